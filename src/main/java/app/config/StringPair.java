/*
 * Holds two strings fixed at construction, with no setters. It is Serializable so the pair can be
 * stored or passed whole.
 */
package app.config;

import java.io.Serializable;

public class StringPair implements Serializable {
    private String first;
    private String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() {
        return this.first;
    }

    public String getSecond() {
        return this.second;
    }
}
