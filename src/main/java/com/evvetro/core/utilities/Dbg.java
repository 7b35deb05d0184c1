/*
 * Wraps android.util.Log so that each call is dropped unless the current Config is a debug one.
 * The config starts as RELEASE, so nothing is logged until setConfig is given DEBUG or
 * DEBUG_EXTRA_LOGGING. Each log method reads the config on every call, so a change applies at
 * once. A tag can be a string or any object, and for an object its simple class name is used.
 */
package com.evvetro.core.utilities;

import android.util.Log;

import com.evvetro.core.internal.CoreActivity;
import com.evvetro.core.internal.CoreApplication;

/**
 * The generic debug logging utilities class.
 */
public class Dbg {

    // defaults to release build
    private static Config config = Config.RELEASE;

    public static Config getConfig() {
        return config;
    }

    public static void appStart(CoreApplication cX) {
    }

    public static void activityStart(CoreActivity cA) {
    }

    /**
     * Each log method logs only when isRelease() is false, so DEBUG and DEBUG_EXTRA_LOGGING behave
     * the same here.
     */
    public static void logE(Object tag, String msg) {
        if (!config.isRelease()) {
            Log.e(getTag(tag), msg);
        }
    }

    public static void logE(Object tag, String msg, Throwable t) {
        if (!config.isRelease()) {
            Log.e(getTag(tag), msg, t);
        }
    }

    public static void logD(Object tag, String msg) {
        if (!config.isRelease()) {
            Log.d(getTag(tag), msg);
        }
    }

    public static void logD(Object tag, String msg, Throwable t) {
        if (!config.isRelease()) {
            Log.d(getTag(tag), msg, t);
        }
    }

    public static void logW(Object tag, String msg) {
        if (!config.isRelease()) {
            Log.w(getTag(tag), msg);
        }
    }

    public static void logW(Object tag, String msg, Throwable t) {
        if (!config.isRelease()) {
            Log.w(getTag(tag), msg, t);
        }
    }

    public static void logI(Object tag, String msg) {
        if (!config.isRelease()) {
            Log.i(getTag(tag), msg);
        }
    }

    public static void logI(Object tag, String msg, Throwable t) {
        if (!config.isRelease()) {
            Log.i(getTag(tag), msg, t);
        }
    }

    public static void logV(Object tag, String msg) {
        if (!config.isRelease()) {
            Log.v(getTag(tag), msg);
        }
    }

    public static void logV(Object tag, String msg, Throwable t) {
        if (!config.isRelease()) {
            Log.v(getTag(tag), msg, t);
        }
    }

    /**
     * A CharSequence tag is used as its text. Any other object gives its class's simple name; for
     * example, passing an instance of a class named MainActivity gives the tag MainActivity. The
     * tag must be non-null, because getClass() is called on it.
     */
    private static String getTag(Object tag) {
        return tag instanceof CharSequence ?
                ((CharSequence) tag).toString() :
                tag.getClass().getSimpleName();
    }

    /**
     * Replaces the level read by every later log call.
     */
    public static void setConfig(Config debugConfig) {
        config = debugConfig;
    }

    /**
     * Logging configuration for Dbg.log() statements.
     *
     */
    public enum Config {
        /*
         * The type of build used in Dbg logging. Release build will not print any
         * logging cmds while debug builds will allow certain Dbg.log() commands
         */
        DEBUG_EXTRA_LOGGING(true),
        DEBUG(true),
        RELEASE(false);

        private boolean isDebug = false;

        private Config(boolean debug) {
            isDebug = debug;
        }

        public boolean isDebug() {
            return isDebug;
        }

        public boolean isRelease() {
            return !isDebug;
        }
    }

}
