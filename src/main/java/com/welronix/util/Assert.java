package com.welronix.util;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 *
 * Class for asserting that certain conditions in our app are met. If the assert
 * fails, the failure message is logged to Crashlytics and, for the first
 * failure of a session or any severe failure, an AssertionFailureException is
 * recorded there. The assert methods do not throw; they return
 * <code>false</code> when the assertion fails.
 *
 *
 */
public class Assert {
    private static final String SEVERE_TAG = "[SEVERE]";
    private static final Object reportedFailureLock = new Object();

    private static boolean reportedFailure;

    /**
     * Assert if the condition is <code>false</code>.
     *
     * @param condition
     *            the condition to test
     * @param message
     *            the message to assert if the condition is <code>false</code>
     * @param arguments
     *            optional arguments for string formatting
     * @return <code>false</code> if <code>condition</code> is <code>false</code>
     */
    public static boolean isTrue(boolean condition, String message, Object... arguments) {
        if (!condition) {
            return failedAssert(message, arguments);
        }
        return true;
    }

    /**
     * Assert if the condition is <code>true</code>.
     *
     * @param condition
     *            the condition to test
     * @param message
     *            the message to assert if the condition is <code>true</code>
     * @param arguments
     *            optional arguments for string formatting
     * @return <code>false</code> if <code>condition</code> is <code>true</code>
     */
    public static boolean isFalse(boolean condition, String message, Object... arguments) {
        if (condition) {
            return failedAssert(message, arguments);
        }
        return true;
    }

    /**
     * Assert <code>object</code> is not <code>null</code>.
     *
     * @param object
     *            the object to test
     * @param message
     *            the message to assert if <code>object</code> is
     *            <code>null</code>
     * @param arguments
     *            optional arguments for string formatting
     * @return <code>false</code> if <code>object</code> is <code>null</code>
     */
    public static boolean notNull(Object object, String message, Object... arguments) {
        if (object == null) {
            return failedAssert(message, arguments);
        }
        return true;
    }

    /**
     * Assert <code>object</code> is <code>null</code>.
     *
     * @param object
     *            the object to test
     * @param message
     *            the message to assert if <code>object</code> is not
     *            <code>null</code>
     * @param arguments
     *            optional arguments for string formatting
     * @return <code>false</code> if <code>object</code> is not <code>null</code>
     */
    public static boolean isNull(Object object, String message, Object... arguments) {
        if (object != null) {
            return failedAssert(message, arguments);
        }
        return true;
    }

    /**
     * Asserts <code>left</code> is the same object as <code>right</code>.
     *
     * @param left
     *            object1 to compare
     * @param right
     *            object2 to compare
     * @return <code>false</code> if the objects aren't the same
     */
    public static boolean isSame(Object left, Object right) {
        // Compares identity, not equals, so two equal but distinct strings fail.
        if (left != right) {
            return failedAssert("%s != %s", left, right);
        }
        return true;
    }

    /**
     * Asserts <code>left</code> equals <code>right</code>.
     *
     * @param left
     *            value1 to compare
     * @param right
     *            value2 to compare
     * @return <code>false</code> if the values aren't the same
     */
    public static boolean isSame(int left, int right) {
        if (left != right) {
            return failedAssert("%d != %d", left, right);
        }
        return true;
    }

    /**
     * Assert that <code>object</code> is an instance of class <code>type</code>
     * or some subclass. If <code>object</code> is null, this assertion fails.
     *
     * @param object
     *            the object to test
     * @param type
     *            the class that the object should be an instance of
     * @return <code>false</code> if <code>object</code> isn't an instance of
     *         <code>type</code>
     */
    public static boolean instanceOf(Object object, Class<?> type) {
        // isInstance returns false for null, so a null object always fails and is reported with a
        // null class.
        if (!type.isInstance(object)) {
            return failedAssert("Object %s is of type %s. Expected to be an instance of %s.", object, object != null ? object.getClass() : null, type);
        }
        return true;
    }

    /**
     * Assert two things:
     * <ol>
     * <li><code>string</code> is not <code>null</code>.</li>
     * <li><code>string</code> starts with <code>prefix</code>.</li>
     * </ol>
     *
     * @param string
     *            the string to test
     * @param prefix
     *            the desired prefix for the string
     * @return <code>false</code> if <code>string</code> does not start with
     *         <code>prefix</code>, or if <code>string</code> is null
     */
    public static boolean startsWith(String string, String prefix) {
        if (string == null || !string.startsWith(prefix)) {
            return failedAssert("Invalid %s. Does not start with %s", string, prefix);
        }
        return true;
    }

    /**
     * Logs the failure at once and returns the exception instead of throwing it, so callers can
     * write throw Assert.fail(...) to end the branch.
     */
    public static AssertionFailureException fail(String message, Object... args) {
        failedAssert(message, args);
        return new AssertionFailureException(getFailureMessage(message, args), getUsefulStackTrace(Thread.currentThread().getStackTrace()));
    }

    public static AssertionFailureException failSeverely(String message, Object... args) {
        // The tag goes into the message so that isSevereFailure sees it, and this failure is
        // recorded as an exception even after an earlier one in the same session.
        message = SEVERE_TAG + " " + message;
        failedAssert(message, args);
        return new AssertionFailureException(getFailureMessage(message, args), getUsefulStackTrace(Thread.currentThread().getStackTrace()));
    }

    /**
     * Checks whether an assertion failure indicates a "severe" issue or not,
     * because if the issue is known to be severe, we should report it even if
     * an assertion failure has already been reported.
     *
     * @param message
     *            failure message
     * @return the severity of the failure message
     */
    private static boolean isSevereFailure(String message) {
        // The tag is searched for in the formatted message, so an argument whose text contains it
        // also counts as severe.
        return (message != null && message.contains(SEVERE_TAG));
    }

    /**
     * Starts a new reporting session. After this call, the next assert failure
     * will again be recorded as an exception in Crashlytics.
     *
     * @see #isSevereFailure(String)
     */
    public static void newSession() {
        // Takes the same lock as failedAssert so that the next failure on any thread sees the
        // reset.
        synchronized (reportedFailureLock) {
            reportedFailure = false;
        }
    }

    /**
     * Log an assertion failure in Crashlytics.
     *
     * @return always <code>false</code>
     */
    private static boolean failedAssert(String message, Object... arguments) {
        String failureMessage = getFailureMessage(message, arguments);

        try {
            // Only the first failure of a session, or a severe one, is recorded as an exception
            boolean err = false;
            // The flag is read and set under the lock so that two threads failing at once cannot
            // both count as the session's first failure. The Crashlytics calls stay outside the
            // lock.
            synchronized (reportedFailureLock) {
                if (!reportedFailure || isSevereFailure(failureMessage)) {
                    err = true;
                    reportedFailure = true;
                }
            }

            // Every failure is logged as text; only the one flagged above also becomes a recorded
            // exception.
            FirebaseCrashlytics.getInstance().log(failureMessage);
            if (err) {
                FirebaseCrashlytics.getInstance().recordException(
                    new AssertionFailureException(failureMessage, getUsefulStackTrace(Thread.currentThread().getStackTrace()))
                );
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // This is always false, so the assert methods can return it directly as their result.
        return false;
    }

    private static String getFailureMessage(String message, Object... arguments) {
        // A null message prints as the text "null". The message is a format string, so a literal
        // percent sign must be written as %% or String.format throws.
        if (message == null) {
            message = "null";
        }
        return String.format(message, arguments);
    }

    private static StackTraceElement[] getUsefulStackTrace(StackTraceElement[] elements) {
        // Drop the first four frames, which belong to getStackTrace and the
        // Assert class itself.
        int numElements = elements.length - 4;
        StackTraceElement[] result = new StackTraceElement[numElements];
        System.arraycopy(elements, 4, result, 0, numElements);
        return result;
    }

    private Assert() {

    }

}
