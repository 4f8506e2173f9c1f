/*
 * Shows the weather routing options screen with two of its base class hooks switched on, adding
 * forecast models and hiding route optimisation.
 */
package com.evledor.mobile.android.pref.gui;

/**
 * The departure planning options: the weather routing options with the forecast models added and
 * the route optimisation category removed.
 */
public class DeparturePlanningOptionsFragment extends WeatherRoutingOptionsFragment
{
    /**
     * Returns true so the base fragment adds the forecast model rows to this screen.
     */
    @Override
    protected boolean shouldAddForecastModels() { return true; }

    @Override
    protected boolean shouldHideRouteOptimization() { return true; }

} // end DeparturePlanningOptionsFragment class
