/*
 * Sends the app's log messages to android.util.Log under one fixed tag, which defaults to "JZ".
 * Only debug accepts format arguments, and it also picks a trailing Throwable out of them for
 * Log's stack-trace overload.
 */
package com.lormevio.accounting.utils;

import android.util.Log;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * Thin wrapper over android.util.Log with one tag per logger. debug formats its message with the
 * arguments (String.format); a trailing Throwable argument is logged with its stack trace.
 */
public class Logger {
    private final String tag;

    public Logger() {
        this("JZ");
    }

    public Logger(String tag) {
        this.tag = tag;
    }

    public void debug(String msg, Object... args) {
        // The Throwable stays in args, so format still sees it. With no '%' in msg it appears in
        // the appended list, and String.format ignores it if no specifier uses it.
        Throwable error = args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        Log.d(tag, format(msg, args), error);
    }

    public void info(String msg) {
        Log.i(tag, msg);
    }

    public void warn(String msg) {
        Log.w(tag, msg);
    }

    public void warn(String msg, Throwable error) {
        Log.w(tag, msg, error);
    }

    public void error(String msg) {
        Log.e(tag, msg);
    }

    public void error(String msg, Throwable error) {
        Log.e(tag, msg, error);
    }

    /**
     * Falls back to appending Arrays.toString(args) when msg has no '%' or its specifiers don't
     * match the arguments. For example, debug("n=%d", "x") logs "n=%d [x]".
     */
    private static String format(String msg, Object[] args) {
        if (args.length == 0) {
            return msg;
        }
        try {
            return msg.contains("%") ? String.format(msg, args) : msg + " " + Arrays.toString(args);
        } catch (IllegalFormatException e) {
            return msg + " " + Arrays.toString(args);
        }
    }
}
