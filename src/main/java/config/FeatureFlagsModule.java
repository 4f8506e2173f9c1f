/*
 * Builds a module whose configure step adds one EnabledOption carrying a boolean taken from its
 * builder. create() goes through builder().build(), and because the builder offers no setter, the
 * flag it copies is always false.
 */
package config;

import contracts.ConfigContract;
import modules.Module;
import options.EnabledOption;

public class FeatureFlagsModule implements ConfigContract.ModuleContract, Module {
    public static class Builder
    {
        private boolean enabled = false;

        public Builder()
        {

        }

        public Module build()
        {
            return new FeatureFlagsModule(this);
        }
    }

    public static Builder builder()
    {
        return new Builder();
    }


    public static Module create()
    {
        return builder().build();
    }


    // ▼▼▼ FIELDS ▼▼▼ //
    private final boolean enabled;


    @Override
    public void configure(ConfigContract.ConfigSink s)
    {
        s.addOption(new EnabledOption(this.enabled));
    }

    /**
     * Copies the flag once at construction, so later changes to the builder do not affect this
     * module.
     */
    private FeatureFlagsModule(Builder builder)
    {
        this.enabled = builder.enabled;
    }
}
