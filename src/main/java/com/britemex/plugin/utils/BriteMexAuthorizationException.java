package com.britemex.plugin.utils;

/**
 * Unchecked like BriteMexException: no credentials are set, or the server answered 401.
 */
public class BriteMexAuthorizationException extends RuntimeException {
    public BriteMexAuthorizationException() {
        super("Unauthorized. Please check the AIO Tests credentials in the plugin settings.");
    }
}
