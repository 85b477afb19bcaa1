package app.config;

import java.io.Serializable;

/**
 * Holds two strings fixed at construction. Either may be null, since nothing is checked.
 */
public class StringPair implements Serializable {
    private String first;
    private String second;

    public StringPair(String str, String str2) {
        this.first = str;
        this.second = str2;
    }

    public String getFirst() {
        return this.first;
    }

    public String getSecond() {
        return this.second;
    }
}
