/* Stand-in for Katalon Studio's platform API: only what the plugin calls and the host stand-in hands in. */
package com.katalon.platform.api.exception;

public class InvalidDataTypeFormatException extends RuntimeException {
    public InvalidDataTypeFormatException(String message) {
        super(message);
    }
}
