/*
 * Names three wait outcomes: NO_RESULT, TASK and TIMEOUT.
 */
package app.session;

public enum WaitResult {
    NO_RESULT,
    TASK,
    TIMEOUT
}
