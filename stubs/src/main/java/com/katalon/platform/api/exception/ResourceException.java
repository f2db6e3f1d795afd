/* Stand-in for Katalon Studio's platform API: only what the plugin calls and the host stand-in hands in. */
package com.katalon.platform.api.exception;

public class ResourceException extends Exception {
    public ResourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
