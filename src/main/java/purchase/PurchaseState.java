/*
 * Store purchase states known to the app, with UNKNOWN for the rest.
 */
package purchase;

/**
 * State of a store purchase, as read from the store's purchase state (1 purchased, 2 pending).
 */
public enum PurchaseState {
    UNKNOWN,
    PURCHASED,
    PENDING
}
