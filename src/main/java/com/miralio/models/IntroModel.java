/*
 * Wraps one intro message with value equality.
 */
package com.miralio.models;

import java.io.Serializable;

/**
 * The account's intro message. Two intros are equal when their messages are.
 */
public class IntroModel implements Serializable {

    private String introMessage;

    /**
     * Leaves the message null.
     */
    public IntroModel() {
    }

    public IntroModel(String introMessage) {
        this.introMessage = introMessage;
    }

    public String getIntroMessage() {
        return introMessage;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IntroModel)) {
            return false;
        }
        String other = ((IntroModel) o).introMessage;
        // Null-safe: two intros with null messages are equal.
        return introMessage == null ? other == null : introMessage.equals(other);
    }

    @Override
    public int hashCode() {
        // A null message hashes to 0, so equal intros always share a hash.
        return introMessage == null ? 0 : introMessage.hashCode();
    }
}
