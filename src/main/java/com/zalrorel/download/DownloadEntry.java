/*
 * Wraps a downloaded file for list display, pairing it with a sibling .txt file and a readable
 * label taken from its name.
 */
package com.zalrorel.download;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.StringTokenizer;

class DownloadEntry {

                        File source;
                        File textFile;
                        String displayName;

                        DownloadEntry(File f) {
                            source = f;

                            String name = f.getName();
                            // The last four characters are cut whatever they are, then a trailing
                            // ".zip" is cut as well. For example, "1500000000000_a.zip" gives
                            // "1500000000000_a" and the text file "1500000000000_a.txt".
                            String baseName = name.substring(0, name.length() - 4);
                            if (baseName.endsWith(".zip")) {
                                baseName = baseName.substring(0, baseName.length() - 4);
                            }
                            textFile = new File(f.getParent(), baseName + ".txt");

                            // The part before the first underscore is read as epoch milliseconds
                            // and shown as a medium date-time; if parsing fails, the raw token
                            // stays as the label.
                            displayName = new StringTokenizer(baseName, "_").nextToken();
                            try {
                                displayName = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(
                                        new Date(Long.parseLong(displayName)));
                            } catch (Exception e) {
                                // displayName won't be changed if there's an error
                            }
                        }

                        @Override
                        public String toString() {
                            return displayName;
                        }
                    }
