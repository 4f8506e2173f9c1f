/*
 * Immutable record of one store purchase: its sku plus flags for a valid order id, purchased,
 * restored, consumable and subscription.
 */
package purchase;

/**
 * One store purchase as the product catalogue records it.
 */
public class PurchaseInfo {
    public final boolean orderIdValid;
    public final boolean purchased;
    public final boolean restored;
    public final boolean consumable;
    public final boolean subscription;
    public final String sku;

    public PurchaseInfo(boolean orderIdValid, boolean purchased, boolean restored, boolean consumable,
                        boolean subscription, String sku) {
        this.orderIdValid = orderIdValid;
        this.purchased = purchased;
        this.restored = restored;
        this.consumable = consumable;
        this.subscription = subscription;
        this.sku = sku;
    }
}
