/*
 * Each put appends one NAME:value line to a list, and toString frames those lines with BEGIN, the
 * VERSION line and END.
 */
package com.oblevik.mycard.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes a vCard line by line, in the order the properties are put.
 */
public class SimpleVCard {

    public enum Version {
        V21("2.1");

        private final String text;

        Version(String text) {
            this.text = text;
        }
    }

    private final Version version;
    private final List<String> lines = new ArrayList<>();

    public SimpleVCard(Version version) {
        this.version = version;
    }

    public void put(String name, Object value) {
        // The value goes in as its string form with no escaping; null becomes the text null.
        lines.add(name + ":" + value);
    }

    /**
     * Joins the values with ';', as N and ADR take them.
     */
    public void putMulti(String name, Object... values) {
        // Example: putMulti("N", "Doe", "Jane") adds the line N:Doe;Jane.
        putMulti(name, ";", values);
    }

    public void putMulti(String name, String separator, Object[] values) {
        List<String> parts = new ArrayList<>();
        for (Object value : Arrays.asList(values))
            parts.add(String.valueOf(value));
        put(name, StringUtil.join(separator, parts));
    }

    @Override
    public String toString() {
        // Every line ends in CRLF, the vCard line ending.
        StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:" + version.text + "\r\n");
        for (String line : lines)
            card.append(line).append("\r\n");
        return card.append("END:VCARD\r\n").toString();
    }
}
