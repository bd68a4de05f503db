/*
 * Loads a set of words from a UTF-8 resource, one per line, ignoring lines that begin with '#'.
 * With no URL, or when reading fails, it adds a built-in list. Lookups are exact and
 * case-sensitive.
 */
package com.app.logging;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Scanner;
import java.util.Set;

public class WordList {
    private final Set<String> words = new HashSet<>();

    public static WordList load(URL url) {
        WordList result = new WordList();
        if (url == null) {
            result.addDefaults();
        } else {
            try (Scanner sc = new Scanner(url.openStream(), "utf8")) {
                // Splits on LF or CRLF, so both Unix and Windows line endings give the same words.
                sc.useDelimiter("\r?\n");
                while (sc.hasNext()) {
                    String word = sc.next().trim();
                    // The check runs after trimming, so an indented "  # note" is also skipped.
                    if (!word.startsWith("#")) {
                        result.addWord(word);
                    }
                }
            } catch (IOException ex) {
                // Words read before the failure are kept, and the defaults are added to them.
                result.addDefaults();
            }
        }
        return result;
    }

    private void addWord(String word) {
        this.words.add(word);
    }

    private void addDefaults() {
        this.words.add("ASCII");
        this.words.add("PDF");
        this.words.add("POSTSCRIPT");
        this.words.add("Sender");
        this.words.add("Receiver");
    }

    public boolean contains(String word) {
        return this.words.contains(word);
    }
}
