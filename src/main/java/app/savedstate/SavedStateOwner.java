package app.savedstate;

import androidx.lifecycle.s_2;

public interface SavedStateOwner extends s_2 {
    /**
     * Implementers expose the registry that holds their saved state through this accessor.
     */
    StateRegistry getSavedStateRegistry();
}
