package com.welronix.util;

/**
 * This exception is created when an Assert method fails.
 * <p/>
 * Generally speaking, you should never have to catch this exception.
 */
public class AssertionFailureException extends RuntimeException {

    /**
     * These fields shadow the values RuntimeException would hold; getMessage and getStackTrace
     * below report these instead.
     */
    private String message;
    private StackTraceElement[] stackTrace;

    AssertionFailureException(String message, StackTraceElement[] stackTrace) {
        this.message = message;
        this.stackTrace = stackTrace;
    }

    @Override
    public String getMessage() {
        // A null or empty message is replaced by a fixed placeholder.
        if (message == null || message.equals("")) {
            return "Exception was thrown without a message assigned!";
        } else {
            return message;
        }
    }

    @Override
    public StackTraceElement[] getStackTrace() {
        // Never returns null; a missing or empty trace becomes an empty array.
        if (stackTrace == null || stackTrace.length <= 0) {
            return new StackTraceElement[0];
        } else {
            return stackTrace;
        }
    }
}
