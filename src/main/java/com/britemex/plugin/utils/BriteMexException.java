/*
 * Unchecked exception carrying a failure message; it is thrown when an API reply is rejected.
 */
package com.britemex.plugin.utils;

public class BriteMexException extends RuntimeException {
    public BriteMexException(final String message) {
        super(message);
    }
}
