/*
 * Prints tagged log lines to standard output and skips null or empty text. Error output wraps the
 * message in a heading and asterisk rules.
 */
package com.britemex.plugin;

import org.apache.commons.lang3.StringUtils;

public class AIOUtils {
    public static void log(String str) {
        if (!StringUtils.isEmpty(str)) {
            System.out.println("AIO Tests : " + str);
        }
    }

    public static void logError(String str) {
        log("Error Details");
        log(StringUtils.leftPad("", 50, "*"));
        if (!StringUtils.isEmpty(str)) {
            System.out.println("AIO Tests : " + str);
        }
        log(StringUtils.leftPad("", 100, "*"));
    }

}
