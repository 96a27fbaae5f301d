package com.obvotra.components.utils;

/**
 * Logging entry points over AppUtils: debug output only when AppConfig.debug is set, errors
 * always, reported errors also to the crash log.
 */
public class Logger {

    /**
     * Debug message.
     */
    public static void log(String tag, String msg) {
        AppUtils.logDebug(tag, msg);
    }

    /**
     * Same as log.
     */
    public static void verbose(String tag, String msg) {
        log(tag, msg);
    }

    /**
     * Error message.
     */
    public static void error(String tag, String msg) {
        AppUtils.logError(tag, msg);
    }

    /**
     * Prints the stack trace of an exception that was caught.
     */
    public static void logException(Throwable e) {
        AppUtils.printStackTrace(e);
    }

    /**
     * Logs msg as an error and adds it to the crash log.
     */
    public static void reportError(String msg) {
        AppUtils.logError("Logger", msg);
        AppUtils.logCrashlytics(msg);
    }
}
