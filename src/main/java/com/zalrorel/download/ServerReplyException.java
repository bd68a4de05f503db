/*
 * Carries a server reply's numeric code and message as an IOException, and keeps each available
 * apart from the combined text.
 */
package com.zalrorel.download;

import java.io.IOException;

public class ServerReplyException
  extends IOException
{
  private final int code;
  private final String message;
  
  public ServerReplyException(int code, String message)
  {
    super("Server replied " + code + ":" + message);
    this.code = code;
    this.message = message;
  }
  
  public int getCode()
  {
    return this.code;
  }
  
  public String getReplyMessage()
  {
    return this.message;
  }
}
