/*
 * Decides which product ids are dropped from the product list, by id prefix only.
 */
package filter;

/**
 * Which products get no row in the product list: Google Play's test products.
 */
public abstract class ProductFilter {
    private static final String TEST_PRODUCT_PREFIX = "android.test.";

    public static boolean isExcluded(String productId) {
        // Example: "android.test.purchased" is excluded; null and "Standard" are kept.
        return productId != null && productId.startsWith(TEST_PRODUCT_PREFIX);
    }
}
