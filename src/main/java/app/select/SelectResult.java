/*
 * The four outcomes a select attempt can report, success to already-selected.
 */
package app.select;

public enum SelectResult {
    SUCCESSFUL,
    REREGISTER,
    CANCELLED,
    ALREADY_SELECTED;
}
