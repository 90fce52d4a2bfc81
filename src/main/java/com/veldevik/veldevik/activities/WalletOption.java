/*
 * Pairs a value for the backend with a display label; toString returns the label, which is what a
 * spinner adapter shows, while getValue gives the value to send.
 */
package com.veldevik.veldevik.activities;

/** A spinner choice: the value sent to the backend, shown by its label. */
public class WalletOption {

    private final String value;
    private final String label;

    public WalletOption(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }
}
