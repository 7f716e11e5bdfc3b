/*
 * A static logging facade over android.util.Log that prefixes messages with the current thread
 * name and checks isLoggable before writing. It also provides a default uncaught-exception handler
 * that logs and then delegates to the previous handler. Because isLoggable returns false for every
 * level, none of the checked methods writes anything. Only setLogLevel, which calls Log.i
 * directly, produces output.
 */
package com.obbevio.plugins.urlutil;

import android.util.Log;

public class Logger {

    private static final int stackOffset; // Number of elements between the caller stack trace element and the log method
    private static boolean initialized;

    static {
        // Runs once at class load. It finds the first android.util.Log frame on the current stack;
        // stackOffset is the index just past it. Without one it is 2, the caller's frame as
        // getCallerMethodName reads the stack (after getStackTrace and itself).
        int skipElements = 2;
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (int i = 0; i < stackTrace.length; i++) {
            StackTraceElement stackTraceElement = stackTrace[i];
            if (stackTraceElement.getClassName().equals(Log.class.getName())) {
                skipElements = i+1;
                break;
            }
        }
        stackOffset = skipElements;
        initialized = true;
    }

    private static int logLevel = Log.ERROR;

    /**
     * Returns the method name of the frame at stackOffset. When the stack is shorter it falls back
     * to the top frame, and when the stack is empty it returns a fixed text.
     */
    public static String getCallerMethodName() {
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        final StackTraceElement callerStackTrace;
        if (stackTrace.length > stackOffset) {
            callerStackTrace = stackTrace[stackOffset];
        } else if (stackTrace.length > 0) {
            callerStackTrace = stackTrace[0];
        }
        else {
            return "can't read method";
        }
        return callerStackTrace.getMethodName();
    }

    /**
     * Stores the level and announces it through Log.i directly, so this message is written even
     * though isLoggable blocks every other method.
     */
    public static void setLogLevel(int logLevel) {
        Logger.logLevel = logLevel;
        Log.i("MdiApp", "Changing log level to " + logLevel);
    }

	// logging is switched off for every level
	public static boolean isLoggable(int level) {
		return false;
	}

    /**
     * Logs through logErrorWithThrowable, then passes the same thread and throwable to the handler
     * that was the default before installation, so the platform's usual crash handling still runs.
     */
    private static Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            Logger.logErrorWithThrowable("MdiApp", "uncaughtException", e);


            if (defaultExceptionHandler != null) {
                defaultExceptionHandler.uncaughtException(t, e);
            }
        }
    };

    private static Thread.UncaughtExceptionHandler defaultExceptionHandler = null;

    public static void installUncaughtHandler() {
        // Once a non-null previous handler has been saved, later calls do nothing, which keeps
        // uncaughtHandler from recording itself as the handler to delegate to.
        if (defaultExceptionHandler == null) {

            defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);

        }
    }

    /**
     * Untagged variants log under the fixed tag MdiApp, while the Tagged variants take the
     * caller's tag.
     */
    public static void logDebug(String message) {
        if (isLoggable(Log.DEBUG)) {
            logDebugWithThrowable("MdiApp", message, null);
        }
    }

    public static void logError(String message, Throwable t) {
        if (isLoggable(Log.ERROR)) {
            Log.e("MdiApp", Thread.currentThread().getName() + "| " + message, t);
		}
	}

    public static void logErrorMessage(String message) {
        if (isLoggable(Log.ERROR)) {
            logErrorWithThrowable("MdiApp", message, null);
        }
    }

    public static void logInfo(String message) {
        if (isLoggable(Log.INFO)) {
            logInfoWithThrowable("MdiApp", message, null);
		}
	}

    public static void logWarning(String message) {
        if (isLoggable(Log.WARN)) {
            Log.w("MdiApp", Thread.currentThread().getName() + "| " + message);
        }
    }

    public static void logVerbose(String tag, String message) {
        if (isLoggable(Log.VERBOSE)) {
            Log.v(tag, Thread.currentThread().getName() + "| " + message);
        }
    }

    public static void logDebugTimed(String tag, String message, long startTime) {
        // The elapsed time is wall-clock milliseconds and is computed before the level check; a
        // start of 1000 and a current time of 1250 append t=250.
        long elapsed = System.currentTimeMillis() - startTime;
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, message + " t=" + elapsed);
        }
    }

    public static void logInfoTagged(String tag, String message) {
        if (isLoggable(Log.INFO)) {
            Log.i(tag, Thread.currentThread().getName() + "| " + message);
        }
    }

    public static void logDebugTagged(String tag, String message) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, Thread.currentThread().getName() + "| " + message);
        }
    }

    public static void logDebugWithThrowable(String tag, String message, Throwable t) {
        if (isLoggable(Log.DEBUG)) {
            Log.d(tag, Thread.currentThread().getName() + "| " + message, t);
        }
    }

    public static void logErrorTagged(String tag, String message) {
        if (isLoggable(Log.ERROR)) {
            logErrorWithThrowable(tag, message, null);
        }
    }

    public static void logInfoWithThrowable(String tag, String message, Throwable t) {
        if (isLoggable(Log.INFO)) {
            Log.i(tag, Thread.currentThread().getName() + "| " + message, t);
        }
    }

    public static void logErrorWithThrowable(String tag, String message, Throwable t) {
        if (isLoggable(Log.ERROR)) {
            Log.e(tag, Thread.currentThread().getName() + "| " + message, t);
            captureStackTrace();
        }
    }

    private static class StackProbe extends Exception {
    }

    /**
     * Throws a private StackProbe and catches it at once, so the only effect is building the
     * exception's stack trace.
     */
    public static void captureStackTrace() {
        // throws a probe exception and swallows it right away
        try {
            throw new StackProbe();
        } catch (StackProbe e) {
            return;
        }
    }

}
