/*
 * Declares an empty subclass of DMRes that adds no members and inherits everything.
 */
package com.zalrorel.download;

public class DMRes_en
    extends DMRes {

}
