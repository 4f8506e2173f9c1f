/*
 * Holds one integer view-tree id, assigned once in a static initializer.
 */
package app.savedstate;

public abstract class SavedStateIds {

    public static final int view_tree_saved_state_registry_owner;

    static {
        view_tree_saved_state_registry_owner = 2131362666;
    }
}
