package listeners;

/**
 * Receives the result of the post-purchase product check (UpdateCheckTask).
 */
public interface PWUpgradeListener {

    /**
     * The server reports the expected product.
     */
    void onPwUpgradeComplete(String product);

    /**
     * The server reports another product than the one expected.
     */
    void onPwUpgradeMismatch(String actual, String expected);
}
