/*
 * Holds the app's built-in settings model as one JSON string and answers questions about it: a
 * setting's type, its default value, and whether a key is a number, boolean, string, read-only,
 * GUI, nullable, confidential or secret setting. Class initialisation creates the private
 * singleton, whose constructor parses the JSON into settingsObject, builds every key set through
 * setupSettingsLists and then runs checkSettingsSanity. The static query methods read only those
 * sets and return a fixed fallback answer until the matching ready flag has been set.
 * makeSettingDefaults walks the Settings array, resolves each key's type with
 * getSettingTypeFromKey and its default with getSettingDefaultForKey, and returns a PrefEntry for
 * every key that has one.
 */
package com.evledor.mobile.android.pref.mgr;

import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentSetupException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Field names for the settings manager JSON:
 * - Settings
 * - SettingPages
 */

public class SettingsRegistry {

    /**
     * Only the presence of this member on a Settings entry is tested, with has(), so ifValue:false
     * marks an entry as conditional just as ifValue:true does. makeSettingDefaults skips a
     * conditional entry when an earlier entry with the same id has already produced a default.
     */
    private static final String CONDITIONAL_DEFAULT = "ifValue";

    /**
     * General log tag; the RO, GUI and DFT tags keep the read-only, GUI-list and defaults passes
     * apart in the log.
     */
    private static final String TAG = "SetnJSON";
    private static final String RO = "RO";
    private static final String GUI = "gui";
    /**
     * Page names that get special handling: setupGUISettings skips both pages, while
     * setupReadOnlySettingsList takes its keys from the ClientInformation page only.
     */
    private static final String CLIENT_INFORMATION = "ClientInformation";
    private static final String APP_INTERNALS = "AppInternals";

    /**
     * Values of the JSON "type" member. getSettingTypeFromKey accepts only the types in
     * settingTypesList. Any other value, such as customview, childpane, mergepane or button,
     * resolves to UNKNOWN_TYPE there.
     */
    public static final String STRING_TYPE = "string";
    public static final String BOOL_TYPE = "bool";
    public static final String TABLE_TYPE = "table";
    public static final String NUMBER_TYPE = "number";
    /**
     * getSettingTypeFromKey produces this type itself for a number entry that carries a "min"
     * member. For example, Routing_ComfortMaxRoll (number, min 0) comes back as "range", and
     * setupSettingsLists files it with the plain numbers.
     */
    public static final String RANGE_TYPE = "range"; // NOTE: is a "number" in settings JSON
    public static final String TIMESTAMP_TYPE = "timestamp";
    public static final String HEADING_TYPE = "heading";
    public static final String BUTTON_TYPE = "button";
    public static final String VIEW_TYPE = "customview";
    public static final String CHILDPANE_TYPE = "childpane";
    public static final String MERGEPANE_TYPE = "mergepane";
    /**
     * Result of getSettingTypeFromKey for a null or absent key, an entry with an empty type, or a
     * type outside settingTypesList. setupSettingsLists leaves such keys out of every type set,
     * and makeSettingDefaults reports them as not processed.
     */
    public static final String UNKNOWN_TYPE = "UNKNOWN";

    /**
     * Ids of the two columns of the Location_AlertTime table. They are spliced into the JSON text,
     * so they must be declared before JSON for their values to be in place.
     */
    private static final String LABEL_END = "End";
    private static final String LABEL_START = "Start";

    /**
     * The whole settings model. SettingPages maps each page name to an ordered array whose entries
     * are plain references by id, headings, or typed links (childpane, mergepane, button) whose
     * ids often name other pages. Settings is the array of definitions: id, type, label, optional
     * defaultValue, options (either [value, label] pairs or a string naming a list), min, max, dp,
     * nullable, and rows, columns and tabs for tables. Because it calls
     * SettingsManager.getSessionKey() and appends JSONObject.NULL, which prints as null, the text
     * is built during class initialisation and is not a compile-time constant.
     */
    private final static String JSON = "{\"SettingPages\":" + "{\"Tables\":[" + "{\"type\":\"heading\",\"label\":\"Display Settings\"},"
            + "{\"id\":\"Tables_Show40mWind\"}," + "{\"id\":\"Tables_ShowGust\"}," + "{\"id\":\"Tables_ShowCAPE\"},"
            + "{\"id\":\"Tables_ShowLightning\"}," + "{\"id\":\"Tables_ShowPressure\"}," + "{\"id\":\"Tables_ShowFog\"},"
            + "{\"id\":\"Tables_ShowWave\"}," + "{\"id\":\"Tables_ShowTemp\"}," + "{\"id\":\"Tables_ShowRain\"},"
            + "{\"id\":\"Tables_ShowCloud\"}," + "{\"id\":\"Tables_ShowUVIndex\"}," + "{\"id\":\"Tables_ShowMoon\"},"
            + "{\"id\":\"Tables_ShowTide\"}," + "{\"id\":\"General_DirectionIndicator\"}," + "{\"id\":\"Tables_ShowShading\"},"
            + "{\"type\":\"heading\",\"label\":\"Forecast Models\"}," + "{\"id\":\"Tables_ShowPWG\"}," + "{\"id\":\"Tables_ShowPWE\"},"
            + "{\"id\":\"Tables_ShowPWA\"}," + "{\"id\":\"Tables_ShowECMWF\"}," + "{\"id\":\"Tables_ShowGFS\"}," + "{\"id\":\"Tables_ShowUKMO\"},"
            + "{\"id\":\"Tables_ShowICON\"}," + "{\"id\":\"Tables_ShowAIFS\"},"
            + "{\"id\": \"Tables_ShowUKMOUK\",\"ifKey\":\"Tables_hasUKMOUK\",\"ifValue\":true},"
            + "{\"id\": \"Tables_ShowAROME\",\"ifKey\":\"Tables_hasAROME\",\"ifValue\":true},"
            + "{\"id\": \"Tables_ShowHRRR\",\"ifKey\":\"Tables_hasHRRR\",\"ifValue\":true},"
            + "{\"id\": \"Tables_ShowNAM\",\"ifKey\":\"Tables_hasNAM\",\"ifValue\":true}" + "  ]," + "\"Graphs\":[" + "{\"type\":\"heading\",\"label\":\"Display Settings\"},"
            + "{\"id\":\"Graphs_ShowGFSandECMWF\"}," + "{\"id\":\"Graphs_ForecastLength\"}" + "],"
            + "\"SeaTemp\":[           {\"type\":\"heading\",\"label\":\"Display Settings\"},"
            + "{\"id\":\"Maps_ForecastResolution\",\"options\":[[\"8k\",\"8km - 7 Day\"],[\"60k\",\"60km - 7 Day\"]]}" + "],"
            + "\"Observations\":[" + "{\"type\":\"heading\",\"label\":\"Display Settings\"}," + "{\"id\":\"Observations_StationLabel\"},"
            + "{\"id\":\"Observations_WindAverage\"}" + "],"
            + "\"ForecastAlerts\":[        {\"type\":\"heading\",\"label\":\"Forecast Alert Settings\"}," + "{\"id\":\"Location_EnableUpdates\"},"
            + "{\"id\":\"Location_EnableAlerts\"}," + "{\"id\":\"Location_AlertTime\"}," + "{\"id\":\"Location_AlertRange\"},"
            + "{\"id\":\"Location_AlertInAdvance\"}" + "],"
            + "\"SailRouting\":[   {\"id\":\"RoutingCommonUI\", \"type\":\"mergepane\"},"
            + "{\"type\":\"heading\", \"label\":\"Route Optimisation\"},"
            + "{\"id\":\"Routing_OptimiseFor\"},"
            + "{\"id\":\"Routing_AdvancedOptimisation\", \"type\":\"mergepane\"},"
            + "{\"id\":\"RoutingSailSettings\", \"type\":\"mergepane\"}" + "],"
            + "\"PowerRouting\":[   {\"id\":\"RoutingCommonUI\", \"type\":\"mergepane\"},"
            + "{\"type\":\"heading\", \"label\":\"Route Optimisation\"},"
            + "{\"id\":\"Routing_OptimiseFor\",\"options\":[[\"time\",\"Min. Fuel Consumption\"],[\"comfort\",\"Comfort\"]]}"
            + "  ,{\"id\":\"Routing_AdvancedOptimisation\", \"type\":\"mergepane\"},"
            + "   {\"id\":\"RoutingPowerSettings\", \"type\":\"mergepane\"}"
            + "],"
            + "\"SailPlanner\":["
            + "    {\"id\":\"RoutingCommonUI\", \"type\":\"mergepane\"},"
            + "    {\"id\":\"RoutingDepartureModels\", \"type\":\"mergepane\"},"
            + "    {\"id\":\"RoutingSailSettings\", \"type\":\"mergepane\"}"
            + "],"
            + "\"PowerPlanner\":["
            + "    {\"id\":\"RoutingCommonUI\", \"type\":\"mergepane\"},"
            + "    {\"id\":\"TripDepartureModels\", \"type\":\"mergepane\"},"
            + "    {\"id\":\"RoutingPowerSettings\", \"type\":\"mergepane\"}"
            + "],"
            + "\"RoutingCommonUI\":["
            + "    {\"id\":\"Routing_AnimationFollowsBoat\"},"
            + "    {\"id\":\"Routing_WarningsShownOnMap\"}"
            + "],"
            + "\"RoutingOptimisationAndComfort\":["
            + "    {\"type\":\"heading\", \"label\":\"Avoid where possible Wind Speeds greater than\", "
            + "        \"ifKey\":\"Routing_OptimiseFor\", \"ifValue\":\"Routing_OptimiseFor\", "
            + "        \"note\":\" (your speed units, minimum 25 knots)\"},"
            + "    {\"id\":\"Routing_ComfortTwsUpwind\"},"
            + "    {\"id\":\"Routing_ComfortTwsReaching\", "
            + "        \"ifKey\":\"App_CurrentPage\", \"ifValues\":[\"PowerRouting\", \"PowerPlanner\"], \"label\":\"On the Beam\"},"
            + "    {\"id\":\"Routing_ComfortTwsDownwind\"},"
            // start WAVE specific UI
            + "    {\"type\":\"heading\", \"label\":\"Avoid where possible Wave Heights greater than\", "
            + "        \"ifKey\":\"Routing_OptimiseFor\", \"ifValue\":\"Routing_OptimiseFor\", "
            + "        \"note\":\"metres, minimum 2.5, maximum 8m)\"},"
            + "    {\"id\":\"Routing_ComfortWaveHeightUpwind\"},"
            + "    {\"id\":\"Routing_ComfortWaveHeightReaching\", "
            + "        \"ifKey\":\"App_CurrentPage\", \"ifValues\":[\"PowerRouting\", \"PowerPlanner\"], \"label\":\"On the Beam\"},"
            + "    {\"id\":\"Routing_ComfortWaveHeightDownwind\"}" + "],"
            + "\"Routing_AdvancedOptimisation\":["
            + "    {\"id\":\"Routing_OptimiseAdvancedEnabled\","
            + "        \"ifKey\":\"Routing_OptimiseFor\", \"ifValue\":\"comfort\"},"
            + "    {\"id\":\"RoutingComfortMaxRollSetting\","
            + "        \"ifKey\":\"Routing_OptimiseAdvancedEnabled\", \"ifValue\":true},"
            + "    {\"id\":\"RoutingComfortMaxVerticalAccSetting\","
            + "        \"ifKey\":\"Routing_OptimiseAdvancedEnabled\", \"ifValue\":true},"
            + "    {\"id\":\"RoutingComfortMaxSlammingIncSetting\","
            + "        \"ifKey\":\"Routing_OptimiseAdvancedEnabled\", \"ifValue\":true}" + "],"
            + "\"RoutingComfortMaxRollSetting\":["
            + "    {\"id\":\"Routing_ComfortMaxRollEnabled\"}," + "    {\"id\":\"Routing_ComfortMaxRoll\"}" + "],"
            + "\"RoutingComfortMaxVerticalAccSetting\":[" + "    {\"id\":\"Routing_ComfortMaxVerticalAccEnabled\"},"
            + "    {\"id\":\"Routing_ComfortMaxVerticalAcc\"}" + "],"
            + "\"RoutingComfortMaxSlammingIncSetting\":[" + "    {\"id\":\"Routing_ComfortMaxSlammingIncEnabled\"},"
            + "    {\"id\":\"Routing_ComfortMaxSlammingInc\"}" + "],"
            + "\"RoutingDepartureModels\":[" // SailPlanner
            + "    {\"id\":\"Routing_ForecastModelType\", \"ifKey\":\"Feature_DepartureModelsEnabled\", \"ifValue\":false},"
            + "    {\"id\":\"DepartureModels\", \"type\":\"childpane\", \"label\":\"Forecast Models\", \"ifKey\":\"Feature_DepartureModelsEnabled\", \"ifValue\":true}"
            + "],"
            + "\"RoutingSailSettings\":["
            + " {\"type\":\"heading\", \"label\":\"Route Settings\"}," + " {\"id\":\"SailPolars\", \"type\":\"childpane\", \"label\":\"Sail Polars\"},"
            + " {\"id\":\"RoutingMotoring\", \"type\":\"childpane\", \"label\":\"Motoring\"},"
            + " {\"id\":\"RoutingCombinedSettings\", \"type\":\"mergepane\"}," + " {\"type\":\"heading\", \"label\":\"Advanced Routing Settings\", \"note\":\"\"},"
            + " {\"id\":\"Routing_AdvancedAdjustmentsEnabled\"}," + " {\"id\":\"Routing_TwsScaling\", \"ifKey\":\"Routing_AdvancedAdjustmentsEnabled\", \"ifValue\":true},"
            + " {\"id\":\"Routing_TwdAdjustment\", \"ifKey\":\"Routing_AdvancedAdjustmentsEnabled\", \"ifValue\":true}" + "],"
            + "\"RoutingPowerSettings\":[" + " {\"type\":\"heading\", \"label\":\"Route Settings\"},"
            + " {\"id\":\"PowerPolars\", \"type\":\"childpane\", \"label\":\"Power Settings\"},"
            + " {\"id\":\"RoutingCombinedSettings\", \"type\":\"mergepane\"}" + "],"
            + "\"RoutingCombinedSettings\":[  {\"id\":\"Routing_DepthAvoidance\"}," + "{\"type\":\"heading\", \"label\":\"Route Defaults\", \"note\":\"\"},"
            + "{\"id\":\"Routing_EnableTidalCurrents\"},"
            + "  {\"id\":\"Routing_OceanCurrentsSource\", \"ifKey\":\"Routing_EnableTidalCurrents\", \"ifValue\":true}" + "],"
            + "\"DepartureModels\":["
            + " {\"type\":\"heading\", \"label\":\"Forecast Models\"}," + " {\"id\":\"Routing_DepartureModelPWG\"},"
            + " {\"id\":\"Routing_DepartureModelPWE\"}," + " {\"id\":\"Routing_DepartureModelPWA\"},"
            + " {\"id\":\"Routing_DepartureModelECMWF\"}," + " {\"id\":\"Routing_DepartureModelGFS\"},"
            + " {\"id\":\"Routing_DepartureModelUKMO\"}," + " {\"id\":\"Routing_DepartureModelICON\"},"
            + " {\"id\":\"Routing_DepartureModelAIFS\"},"
            + " {\"id\":\"Routing_ErrorDepartureModelCount\", \"type\":\"customview\",\"ifKey\":\"Routing_ErrorDepartureModelCount\", \"ifValue\":true}" + "],"
            + "\"SailPolars\":["
            + " {\"type\":\"heading\", \"label\":\"Sail Polar\"},"
            + " {\"id\":\"Routing_SailPolarType\"},"
            + " {\"id\": \"Routing_PredefinedBoatPolar\",\"ifKey\":\"Routing_SailPolarType\",\"ifValue\":\"predefined\"},"
            + " {\"type\":\"heading\", \"label\":\"Maximum boat speed in 15 knots of wind\",\"ifKey\":\"Routing_SailPolarType\",\"ifValue\":\"sail\"},"
            + " {\"id\": \"Routing_SailMax15KnotsUpwind\",\"ifKey\":\"Routing_SailPolarType\",\"ifValue\":\"sail\"},"
            + " {\"id\": \"Routing_SailMax15KnotsReaching\",\"ifKey\":\"Routing_SailPolarType\",\"ifValue\":\"sail\"},"
            + " {\"id\": \"Routing_SailMax15KnotsDownwind\",\"ifKey\":\"Routing_SailPolarType\",\"ifValue\":\"sail\"},"
            + " {\"type\":\"heading\", \"label\":\"Advanced Polar\", \"note\":\"To set your advanced polar settings please log on to forecast.weather-service.example from your computer.\",\"ifKey\":\"Routing_SailPolarType\",\"ifValue\":\"advanced\"},"
            // UI for datahub polars
            + " {\"type\":\"heading\", \"label\":\"AI Polar\", \"note\":\"To set your AI polar settings please log on to forecast.weather-service.example from your computer.\",\"ifKey\":\"Routing_SailPolarType\",\"ifValue\":\"datahub\"},"
            + " {\"type\":\"heading\", \"label\":\"Polar Speed Adjustment (%)\",\"note\":\"(20% to 200%)\"},"
            + " {\"id\": \"Routing_BoatPolarScalingUpwind\"}," + " {\"id\": \"Routing_BoatPolarScalingDownwind\"},"
            + " {\"id\": \"Routing_BoatPolarScalingNight\"}," + " {\"type\":\"heading\", \"label\":\"Tack/Gybe Penalties (seconds)\"},"
            + " {\"id\": \"Routing_TackPenalty\"}," + " {\"id\": \"Routing_GybePenalty\"}," + " {\"type\":\"heading\", \"label\":\"Wave Polar\"},"
            + " {\"id\": \"Routing_EnableWavePolar\"},"
            + " {\"type\": \"heading\",\"label\":\"Wave Polar Settings\", \"note\":\"To set up your wave polar settings please log on to forecast.weather-service.example from your computer.\", "
            + " \"ifKey\":\"Routing_EnableWavePolar\",\"ifValue\":true}" + "],"
            + "\"PowerPolars\":["
            + " {\"type\":\"heading\", \"label\":\"Boat Polar\"},"
            + " {\"id\":\"Routing_SignificantHeight\"}," + " {\"id\":\"Routing_EconomicBoatSpeed\"},"
            + " {\"id\":\"Routing_EconomicRPM\"}," + " {\"id\":\"Routing_EconomicFuelConsumption\"},"
            + " {\"type\":\"heading\", \"label\":\"Boat Dimensions\"},"
            + " {\"id\":\"Routing_BoatDisplacement\"}," + " {\"id\":\"Routing_BoatLWL\"}," + " {\"id\":\"Routing_BoatBeam\"},"
            + " {\"id\":\"Routing_BoatDraughtXKeel\"}" + "],"
            + "\"RoutingTime\":["
            + " {\"type\":\"heading\", \"label\":\"Departure Spacing\",\"ifKey\":\"App_CurrentPage\",\"ifValue\":\"TripPlanner\"},"
            + " {\"id\": \"TripPlanning_Spacing\",\"ifKey\":\"App_CurrentPage\",\"ifValue\":\"TripPlanner\"},"
            + " {\"type\":\"heading\", \"label\":\"Start Timezone\"}," + " {\"id\": \"Routing_Timezone\"},"
            + " {\"type\":\"heading\", \"label\":\"Start Time\"}," + " {\"id\": \"Routing_StartNow\"},"
            + " {\"id\": \"Routing_StartTimeUnix\",\"ifKey\":\"Routing_StartNow\",\"ifValue\":false}" + "],"
            + "\"RoutingPolars\":[" + " {\"type\":\"heading\", \"label\":\"Boat Polar\"},"
            + "{\"id\": \"Routing_BoatType\"}," + " {\"id\": \"Routing_PredefinedBoatPolar\",\"ifKey\":\"Routing_BoatType\",\"ifValue\":\"predefined\"},"
            + " {\"id\": \"Routing_PowerMax15KnotsUpwind\",\"ifKey\":\"Routing_BoatType\",\"ifValue\":\"power\"},"
            + " {\"id\": \"Routing_PowerMax15KnotsReaching\",\"ifKey\":\"Routing_BoatType\",\"ifValue\":\"power\"},"
            + " {\"id\": \"Routing_PowerMax15KnotsDownwind\",\"ifKey\":\"Routing_BoatType\",\"ifValue\":\"power\"},"
            + " {\"id\": \"Routing_PowerMaxNoWind\",\"ifKey\":\"Routing_BoatType\",\"ifValue\":\"power\"},"
            + " {\"id\": \"Routing_SailMax15KnotsUpwind\",\"ifKey\":\"Routing_BoatType\",\"ifValue\":\"sail\"},"
            + " {\"id\": \"Routing_SailMax15KnotsReaching\",\"ifKey\":\"Routing_BoatType\",\"ifValue\":\"sail\"},"
            + " {\"id\": \"Routing_SailMax15KnotsDownwind\",\"ifKey\":\"Routing_BoatType\",\"ifValue\":\"sail\"},"
            + " {\"type\":\"heading\", \"label\":\"Advanced Polar\", \"note\":\"To set your advanced polar settings please log on to forecast.weather-service.example from your computer.\",\"ifKey\":\"Routing_BoatType\",\"ifValue\":\"advanced\"},"
            + " {\"type\":\"heading\", \"label\":\"Polar Speed Adjustment (%)\",\"note\":\"(20% to 200%)\"},"
            + " {\"id\": \"Routing_BoatPolarScalingUpwind\"}," + " {\"id\": \"Routing_BoatPolarScalingDownwind\"},"
            + " {\"id\": \"Routing_BoatPolarScalingNight\"}," + " {\"type\":\"heading\", \"label\":\"Tack/Gybe Penalties (seconds)\"},"
            + " {\"id\":\"Routing_TackPenalty\"}," + " {\"id\":\"Routing_GybePenalty\"}," + " {\"type\": \"heading\",\"label\":\"Wave Polar\"},"
            + " {\"id\": \"Routing_EnableWavePolar\"},"
            + " {\"type\": \"heading\",\"label\":\"Wave Polar Settings\",\"ifKey\":\"Routing_EnableWavePolar\",\"ifValue\":true,\"note\":\"To set up your wave polar settings please log on to forecast.weather-service.example from your computer.\"}" + "],"
            + "\"RoutingMotoring\":[" + " {\"type\":\"heading\", \"label\":\"Motoring\"}," + " {\"id\": \"Routing_EnableMotoring\"},"
            + " {\"type\": \"heading\",\"label\":\"\",\"ifKey\":\"Routing_EnableWavePolar\",\"ifValue\":true,\"note\":\"Will motor at (motoring speed) when boat speed to your destination is less than (VMC). Speeds\"}," + " {\"id\": \"Routing_MotoringBoatSpeed\",\"ifKey\":\"Routing_EnableMotoring\",\"ifValue\":true},"
            + " {\"id\": \"Routing_MotoringWindSpeed\",\"ifKey\":\"Routing_EnableMotoring\",\"ifValue\":true}" + "],"
            + "\"RoutingDefaults\":[  {\"type\":\"heading\", \"label\":\"Route Defaults\", \"note\":\"\"},"
            + " {\"id\": \"Routing_EnableTidalCurrents\"},"
            + " {\"id\": \"Routing_OceanCurrentsSource\",\"ifKey\":\"Routing_EnableTidalCurrents\",\"ifValue\":true}" + "],"
            + "\"AdvancedRoutingSettings\":["
            + " {\"type\": \"heading\",\"label\":\"Advanced Routing Settings\", \"note\":\"\"}," + " {\"id\": \"Routing_AdvancedAdjustmentsEnabled\"},"
            + " {\"id\": \"Routing_TwsScaling\",\"ifKey\":\"Routing_AdvancedAdjustmentsEnabled\",\"ifValue\":true},"
            + " {\"id\": \"Routing_TwdAdjustment\",\"ifKey\":\"Routing_AdvancedAdjustmentsEnabled\",\"ifValue\":true}" + "],"
            + "\"SatelliteCommunicator\":[" + "{\"id\":\"SatCom_TrackingID\"},"
            + "{\"id\":\"SatCom_EnableTracking\"}," + "{\"id\":\"SatCom_EnableAnchorAlarm\"},"
            + "{\"id\":\"SatCom_EnableUpdates\"}," + "{\"id\":\"SatCom_UpdateLength\"}," + "{\"id\":\"SatCom_UpdateFormat\"}" + "],"
            + "\"Settings\":[" + "{\"type\":\"heading\",\"label\":\"Change Units\"}," + "{\"id\":\"Units_WindSpeed\"}," // 0: knots, 1: bft, 2: mps, 3: kmh, 4: mph
            + "{\"id\":\"Units_WindDirection\"}," + "{\"id\":\"Units_Temperature\"}," + "{\"id\":\"Units_Rainfall\"},"
            + "{\"id\":\"Units_WaveHeight\"}," + "{\"id\":\"Units_WaveDirection\"}," + "{\"type\":\"heading\",\"label\":\"Map Preferences\"},"
            + "{\"id\":\"VectorMap_WaterLabelsEnabled\"}," + "{\"id\":\"VectorMap_CountryLabelsEnabled\"},"
            + "{\"id\":\"VectorMap_StateLabelsEnabled\"}," + "{\"id\":\"VectorMap_PlacesEnabled\"}," + "{\"id\":\"VectorMap_HillShadingEnabled\"},"
            + "{\"id\":\"VectorMap_BuildingsEnabled\"}," + "{\"id\":\"VectorMap_RoadsEnabled\"}" + "],"
            + "\"PageSettings\":[" + "        {\"type\":\"heading\",\"label\":\"Pages\"},"
            + "        {\"id\":\"Tables\",\"label\":\"Tables\",\"type\":\"childpane\"},"
            + "        {\"id\":\"Graphs\",\"label\":\"Graphs\",\"type\":\"childpane\"},"
            + "        {\"id\":\"Observations\",\"label\":\"Observations\",\"type\":\"childpane\"},"
            + "        {\"id\":\"SeaTemp\",\"label\":\"Sea Temp\",\"type\":\"childpane\"},"
            + "        {\"id\":\"WeatherRouting\",\"label\":\"Weather Routing\",\"type\":\"childpane\"},"
            + "        {\"id\":\"TripPlanner\",\"label\":\"Departure Planning\",\"type\":\"childpane\"},"
            + "        {\"id\":\"ForecastAlerts\",\"label\":\"Forecast Alerts\",\"type\":\"childpane\"},"
            + "        {\"id\":\"Settings\",\"label\":\"Settings\",\"type\":\"childpane\"}" + "    ]," + "\"Uncategorised\":["
            + "{\"type\":\"heading\",\"label\":\"Uncategorised\"}" + "],"
            + "        \"AppInternals\":["
            + "                {\"type\":\"heading\",\"label\":\"Current State\"},                {\"id\":\"App_CurrentState\"},"
            + "                {\"id\":\"App_CurrentScreen\"}," + "                {\"id\":\"App_CurrentPage\"},"
            + "                {\"id\":\"App_CurrentLocation\"}," + "                {\"type\":\"heading\",\"label\":\"Billing State\"},                {\"id\":\"Billing_CurrentState\"},"
            + "                {\"id\":\"Billing_CurrentSelection\"}," + "                {\"id\":\"Billing_UserProduct\"}," + "                {\"id\":\"Billing_UseRevenueCat\"},"
            + "                {\"type\":\"heading\",\"label\":\"Additional\"},                {\"id\":\"App_EnableLogging\"},"
            + "                {\"id\":\"App_EnableWebView\"}," + "                {\"id\":\"App_EnableNetworkDebugger\"},"
            + "                {\"id\":\"App_EnableSettings\"}," + "                {\"id\":\"App_EnableTour\"},"
            + "                {\"id\":\"App_HoursBetweenForecasts\"}," + "                {\"id\":\"App_ShouldRefreshAfterReload\"},"
            + "                {\"type\":\"heading\",\"label\":\"Additional (Android Only)\"},                {\"id\":\"App_EnableRefresh\"},"
            + "                {\"id\":\"App_EnableJSLogging\"}," + "                {\"id\":\"App_EnableWebViewDebugging\"}" + "       ],"
            + "       \"ClientInformation\":["
            + "                {\"type\":\"heading\",\"label\":\"Version\"},                {\"id\":\"Client_AppName\"},"
            + "                {\"id\":\"Client_AppVersion\"}," + "                {\"id\":\"Client_AppStore\"}," + "                {\"id\":\"Client_SystemName\"},"
            + "                {\"id\":\"Client_SystemVersion\"}," + "                {\"type\":\"heading\",\"label\":\"Client/Server\"},                {\"id\":\"Client_ServerName\"},"
            + "                {\"id\":\"" + SettingsManager.getSessionKey() + "\"}," + "                {\"id\":\"Client_UserAgent\"}," + "                {\"type\":\"heading\",\"label\":\"Device Information\"},                {\"id\":\"Client_DeviceName\"},"
            + "                {\"id\":\"Client_DeviceModel\"}," + "                {\"id\":\"Client_DeviceFormat\"}," + "                {\"id\":\"Client_DeviceRuntime\"},"
            + "                {\"id\":\"Client_DeviceScaleSuffix\"}," + "                {\"id\":\"Client_DeviceUID\"}," + "                {\"id\":\"Client_DeviceToken\"},"
            + "                {\"id\":\"Client_DeviceRegistered\"}," + "                {\"id\":\"Client_DeviceRegistrationRequired\"}," + "                {\"id\":\"Client_LoggedIn\"},"
            + "               {\"id\":\"Client_Offline\"}," + "                {\"id\":\"Client_HelpSection\"}" + "       ],"
            + "           \"Console\":["
            + "                {\"type\":\"heading\",\"label\":\"Application\"},                {\"id\":\"AppInternals\",\"label\":\"App Internals\",\"type\":\"childpane\"},                {\"id\":\"PageSettings\",\"label\":\"Page Settings\",\"type\":\"childpane\"},                {\"id\":\"ClientInformation\",\"label\":\"Client Information\",\"type\":\"childpane\"},                {\"id\":\"Uncategorised\",\"label\":\"Uncategorised Settings\",\"type\":\"childpane\"},                {\"type\":\"heading\",\"label\":\"Administration\"},                {\"id\":\"Command_rebuildSettings\",\"label\":\"Rebuild Settings\",\"type\":\"button\"},"
            + "                {\"id\":\"Command_showWebConsole\",\"label\":\"Show Web Console\",\"type\":\"button\"},                {\"id\":\"Command_clearLogMessages\",\"label\":\"Clear Log Messages\",\"type\":\"button\"}" + "       ]"
            + "},"
            + "    \"Settings\":[" + "        {\"id\":\"App_CurrentState\",\"type\":\"string\",\"label\":\"Current State\",\"defaultValue\":\"Active\",\"options\":[[\"Active\",\"Active\"],[\"LoggedOut\",\"Logged Out\"],[\"Disconnected\",\"Disconnected\"]]},"
            + "        {\"id\":\"App_CurrentScreen\",\"type\":\"string\",\"label\":\"Current Screen\",\"defaultValue\":\"PageContent\",\"options\":[[\"MainMenu\",\"Main Menu\"],[\"PageContent\",\"Page Content\"],[\"PageSettings\",\"Page Settings\"],[\"Locations\",\"Locations\"]]},"
            + "        {\"id\":\"App_CurrentPage\",\"type\":\"string\",\"label\":\"Current Page\",\"options\":\"Pages\"},"
            + "        {\"id\":\"App_CurrentLocation\",\"type\":\"string\",\"label\":\"Current Location\",\"options\":\"Locations\",\"target\":\"Location\"},"
            + "        {\"id\":\"App_IsRefreshing\",\"type\":\"bool\",\"label\":\"Is Refreshing\",\"defaultValue\":false},"
            + "        {\"id\":\"App_EnableRefresh\",\"type\":\"bool\",\"label\":\"Enable Refresh\",\"defaultValue\":false},"
            + "        {\"id\":\"App_EnableSettings\",\"type\":\"bool\",\"label\":\"Enable Settings\",\"defaultValue\":false},"
            + "        {\"id\":\"App_EnableLogging\",\"type\":\"bool\",\"label\":\"Enable Logging\",\"defaultValue\":false},"
            + "        {\"id\":\"App_EnableWebView\",\"type\":\"bool\",\"label\":\"Enable WebView\",\"defaultValue\":false},"
            + "        {\"id\":\"App_EnableNetworkDebugger\",\"type\":\"bool\",\"label\":\"Enable Network Debugger\",\"defaultValue\":false},"
            + "        {\"id\":\"App_EnableWebViewDebugging\",\"type\":\"bool\",\"label\":\"Debug WebView?\",\"defaultValue\":false},"
            + "        {\"id\":\"App_EnableJSLogging\",\"type\":\"bool\",\"label\":\"Enable JS Logging\",\"defaultValue\":false},"
            + "        {\"id\":\"App_EnableWebClientLogging\",\"type\":\"bool\",\"label\":\"Enable WebClient Logging\",\"defaultValue\":false},"
            + "        {\"id\":\"App_EnableNavigation\",\"type\":\"bool\",\"label\":\"Enable Navigation\",\"defaultValue\":false},"
            + "        {\"id\":\"App_EnableExternalUrls\",\"type\":\"bool\",\"label\":\"Enable External Urls\",\"defaultValue\":false},"
            + "        {\"id\":\"App_EnableTour\",\"type\":\"bool\",\"label\":\"Enable Tour\",\"defaultValue\":true},"
            + "        {\"id\":\"App_HoursBetweenForecasts\",\"type\":\"number\",\"label\":\"Hours Between Forecasts\",\"defaultValue\":12},"
            + "        {\"id\":\"App_ShouldRefreshAfterReload\",\"type\":\"bool\",\"label\":\"Should Refresh After Reload\",\"defaultValue\":false},"
            + "        {\"id\":\"Billing_CurrentState\",\"type\":\"string\",\"label\":\"Current State\",\"defaultValue\":\"Selecting\",\"options\":[[\"Selecting\",\"Selecting\"],[\"Loading\",\"Loading\"],[\"Pending\",\"Pending\"],[\"Restoring\",\"Restoring\"],[\"Retrying\",\"Retrying\"]]},"
            + "        {\"id\":\"Billing_CurrentSelection\",\"type\":\"string\",\"label\":\"Current Selection\",\"options\":\"BillingProducts\"},"
            + "        {\"id\":\"Billing_UserProduct\",\"type\":\"string\",\"label\":\"User Product\",\"defaultValue\":\"free\", " + "            \"options\":[[\"free\",\"Free\"],[\"basic\",\"Basic\"],[\"standard\",\"Standard\"],[\"professional\",\"Professional\"]]},"
            + "        {\"id\":\"Billing_HasFree\",\"type\":\"bool\",\"label\":\"Has Free\",\"defaultValue\":true},"
            + "        {\"id\":\"Billing_HasBasic\",\"type\":\"bool\",\"label\":\"Has Basic\",\"defaultValue\":false},"
            + "        {\"id\":\"Billing_HasStandard\",\"type\":\"bool\",\"label\":\"Has Standard\",\"defaultValue\":false},"
            + "        {\"id\":\"Billing_HasProfessional\",\"type\":\"bool\",\"label\":\"Has Professional\",\"defaultValue\":false},"
            + "        {\"id\":\"Billing_UseRevenueCat\",\"type\":\"bool\",\"label\":\"Enable RevenueCat billing\",\"defaultValue\":false},"
            + "        {\"id\":\"Client_AppName\",\"type\":\"string\",\"label\":\"App Name\"},"
            + "        {\"id\":\"Client_AppVersion\",\"type\":\"string\",\"label\":\"App Version\"},"
            + "        {\"id\":\"Client_AppStore\",\"type\":\"string\",\"label\":\"App Store\"},"
            + "        {\"id\":\"Client_SystemName\",\"type\":\"string\",\"label\":\"System Type\"},"
            + "        {\"id\":\"Client_SystemVersion\",\"type\":\"string\",\"label\":\"System Version\"},"
            + "        {\"id\":\"Client_ServerName\",\"type\":\"string\",\"label\":\"Server Name\"},"
            + "        {\"id\":\"" + SettingsManager.getSessionKey() + "\",\"type\":\"string\",\"label\":\"Session Id\"}," + "        {\"id\":\"Client_UserAgent\",\"type\":\"string\",\"label\":\"User Agent\"},"
            + "        {\"id\":\"Client_DeviceName\",\"type\":\"string\",\"label\":\"Device Name\"},"
            + "        {\"id\":\"Client_DeviceModel\",\"type\":\"string\",\"label\":\"Device Model\"},"
            + "        {\"id\":\"Client_DeviceFormat\",\"type\":\"string\",\"label\":\"Device Format\"},"
            + "        {\"id\":\"Client_DeviceRuntime\",\"type\":\"string\",\"label\":\"Device Runtime\"},"
            + "        {\"id\":\"Client_DeviceScaleSuffix\",\"type\":\"string\",\"label\":\"Device Scale Suffix\"},"
            + "        {\"id\":\"Client_DeviceUID\",\"type\":\"string\",\"label\":\"Device UID\"}," + "        {\"id\":\"Client_DeviceToken\",\"type\":\"string\",\"label\":\"Device Token\"},"
            + "        {\"id\":\"Client_DeviceRegistered\",\"type\":\"bool\",\"label\":\" Device Registered\"}," + "        {\"id\":\"Client_DeviceRegistrationRequired\",\"type\":\"bool\",\"label\":\"Registration Required\"},"
            + "        {\"id\":\"Client_LoggedIn\",\"type\":\"bool\",\"label\":\"Logged In\", \"defaultValue\":false},"
            + "        {\"id\":\"Client_Offline\",\"type\":\"bool\",\"label\":\"Offline\", \"defaultValue\":false},"
            + "        {\"id\":\"Client_HelpSection\",\"type\":\"string\",\"label\":\"Help Section\"},"
            + "        {\"id\":\"Client_ShowHiddenDevSettings\",\"type\":\"bool\",\"label\":\"Show Hidden Dev Params\",\"defaultValue\":false}," + "        {\"id\":\"Units_WindSpeed\",\"label\":\"Speed Units\",\"type\":\"string\", " + "            \"options\":[[\"2\",\"Metres per Second\"],[\"1\",\"Beaufort\"],[\"0\",\"Knots\"],[\"3\",\"Kilometres per Hour\"],[\"4\",\"Miles per Hour\"]],\"defaultValue\":\"0\"},"
            + "        {\"id\":\"Units_WindDirection\",\"label\":\"Direction\",\"type\":\"string\", " + "            \"options\":[[\"0\",\"True\"],[\"1\",\"Magnetic\"]],\"defaultValue\":\"0\"},"
            + "        {\"id\":\"Units_Temperature\",\"label\":\"Temperature\",\"type\":\"string\", " + "            \"options\":[[\"0\",\"Celsius\"],[\"1\",\"Farenheit\"]],\"defaultValue\":\"0\"},"
            + "        {\"id\":\"Units_Rainfall\",\"label\":\"Rainfall\",\"type\":\"string\", " + "            \"options\":[[\"0\",\"Millimetres per Hour\"],[\"1\",\"Inches per Hour\"]],\"defaultValue\":\"0\"},"
            + "        {\"id\":\"Units_WaveHeight\",\"label\":\"Wave/Tide Height\",\"type\":\"string\", " + "            \"options\":[[\"0\",\"Metres\"],[\"1\",\"Feet\"]],\"defaultValue\":\"0\"},"
            + "        {\"id\":\"Units_WaveDirection\",\"label\":\"Wave Direction\",\"type\":\"string\", " + "            \"options\":[[\"0\",\"True\"],[\"1\",\"Magnetic\"]],\"defaultValue\":\"0\"},"
            + "        {\"id\":\"General_DirectionIndicator\",\"label\":\"Directions\",\"type\":\"string\", " + "            \"options\":[[\"arrows\",\"Arrows\"],[\"number\",\"Number\"],[\"cardinal\",\"Cardinal\"]],\"defaultValue\":\"cardinal\"},"
            + "        {\"id\":\"Tables_Show40mWind\",\"label\":\"40m Wind\",\"type\":\"bool\", \"defaultValue\":false}," + "        {\"id\":\"Tables_ShowGust\", \"label\":\"Gust\", \"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Tables_ShowCAPE\",\"label\":\"CAPE\",\"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Tables_ShowLightning\",\"label\":\"Lightning\",\"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Tables_ShowPressure\",\"label\":\"Show Pressure\",\"type\":\"bool\", \"defaultValue\":true}," + "        {\"id\":\"Tables_ShowFog\",\"label\":\"Fog\",\"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Tables_ShowWave\",\"label\":\"Wave\",\"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Tables_ShowTemp\",\"label\":\"Temp\",\"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Tables_ShowRain\",\"label\":\"Rain\",\"type\":\"bool\", \"defaultValue\":true}," + "        {\"id\":\"Tables_ShowCloud\",\"label\":\"Cloud\",\"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Tables_ShowUVIndex\",\"label\":\"UV Index\",\"type\":\"bool\", \"defaultValue\":true}," + "        {\"id\":\"Tables_ShowMoon\",\"label\":\"Moon\",\"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Tables_ShowTide\",\"label\":\"Tide\",\"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Tables_ShowShading\",\"label\":\"Night Shading\",\"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Tables_ShowPWG\",\"label\":\"PWG\",\"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Tables_ShowPWE\",\"label\":\"PWE\",\"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Tables_ShowPWA\",\"label\":\"PWAi\",\"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Tables_ShowECMWF\",\"label\":\"ECMWF\",\"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Tables_ShowGFS\",\"label\":\"GFS\",\"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Tables_ShowUKMO\",\"label\":\"UKMO\",\"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Tables_ShowICON\",\"label\":\"ICON\",\"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Tables_ShowAIFS\",\"label\":\"AIFS\",\"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Tables_ShowUKMOUK\",\"label\":\"UKMO 2K\",\"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Tables_ShowAROME\",\"label\":\"AROME\",\"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Tables_ShowHRRR\",\"label\":\"HRRR\",\"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Tables_ShowNAM\",\"label\":\"NAM\",\"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Graphs_ForecastLength\",\"label\":\"Forecast Length\",\"type\":\"string\",\"options\":[[\"1\",\"1 Day\"],[\"7\",\"7 Day\"]], " + "            \"defaultValue\":\"7\"}," + "        {\"id\":\"Graphs_ShowGFSandECMWF\", \"label\":\"GFS/ECMWF\", \"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Maps_TileOverrideUrl\",\"label\":\"Tile Override Url\",\"type\":\"string\"},"
            + "        {\"id\":\"Maps_TileLayerUrl\",\"label\":\"Tile Layer Url\",\"type\":\"string\",\"defaultValue\":\"https://api.tiles.mapbox.com/v4/YOUR_MAPBOX_MAP_ID/{z}/{x}/{y}.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN\"},"
            + "        {\"id\":\"Maps_TileLayerType\",\"label\":\"Tile Layer Type\",\"type\":\"string\",\"options\":[[\"terrain\",\"Terrain Map\"],[\"street\",\"Street Map\"]]},"
            + "        {\"id\":\"Maps_TileLayerFormat\",\"label\":\"Tile Layer Format\",\"type\":\"string\",\"options\":[[\".png\",\"PNG\"],[\".png256\",\"PNG 256-Colour\"],[\".png128\",\"PNG 128-Colour\"],[\".png64\",\"PNG 64-Colour\"],[\".png32\",\"PNG 32-Colour\"],[\".jpg\",\"JPG\"],[\".jpg90\",\"JPG 90%\"],[\".jpg80\",\"JPG 80%\"],[\".jpg70\",\"JPG 70%\"]]},"
            + "        {\"id\":\"Maps_RainRadarColorScheme\",\"label\":\"RainRadar Color Scheme\",\"type\":\"number\"},"
            + "        {\"id\":\"Location_EnableUpdates\",\"label\":\"Forecast Updates\",\"type\":\"bool\", \"defaultValue\":false},"
            + "        {\"id\":\"Location_EnableAlerts\",\"label\":\"Enable Alerts\",\"type\":\"bool\", \"defaultValue\":false},"
            + "        {\"id\":\"Location_AlertTime\",\"type\":\"table\",\"label\":\"Alert Times\", " + "            \"rows\":[" + "                {\"id\":\"Mon\",\"label\":\"Monday\"}," + "                {\"id\":\"Tue\",\"label\":\"Tuesday\"},"
            + "                {\"id\":\"Wed\",\"label\":\"Wednesday\"}," + "                {\"id\":\"Thu\",\"label\":\"Thursday\"},"
            + "                {\"id\":\"Fri\",\"label\":\"Friday\"}," + "                {\"id\":\"Sat\",\"label\":\"Saturday\"},"
            + "                {\"id\":\"Sun\",\"label\":\"Sunday\"}" + "            ], " + "            \"columns\":[" + "                {\"id\":\"" + LABEL_START + "\",\"label\":\"Start\"},"
            + "                {\"id\":\"" + LABEL_END + "\",\"label\":\"End\"}" + "            ]" + "        },"
            + "        {\"id\":\"Location_AlertRange\",\"type\":\"table\",\"label\":\"Alert Conditions\", " + "            \"rows\":["
            + "                {\"id\":\"Tws\",\"label\":\"Wind Speed (Knots)\",\"note\":\"(0 to 100)\"}," + "                {\"id\":\"Twd\",\"label\":\"Wind Direction (Magnetic)\",\"note\":\"(0 to 360)\"},"
            + "                {\"id\":\"Temp\",\"label\":\"Temperature (Celsius)\",\"note\":\"(-50 to 100)\"}," + "                {\"id\":\"Rain\",\"label\":\"Rainfall (mm/hr)\",\"note\":\"(0 to 50)\"},"
            + "                {\"id\":\"Cloud\",\"label\":\"Cloud Cover (%)\",\"note\":\"(0 to 100)\"}" + "            ], " + "            \"columns\":[" + "                {\"id\":\"Min\",\"label\":\"Min\"},"
            + "                {\"id\":\"Max\",\"label\":\"Max\"}" + "            ]" + "        },"
            + "        {\"id\":\"Location_AlertInAdvance\",\"label\":\"Alert in Advance\",\"type\":\"string\",\"options\":[[\"1\",\"1 Day\"],[\"2\",\"2 Days\"],[\"3\",\"3 Days\"],[\"4\",\"4 Days\"],[\"5\",\"5 Days\"]], \"defaultValue\":\"5\"},"
            + "        {\"id\":\"Observations_StationLabel\",\"label\":\"Display Settings\",\"type\":\"string\",\"options\":[[\"speed\",\"Speed\"],[\"direction\",\"Direction\"]], " + "            \"defaultValue\":\"speed\"}," + "        {\"id\":\"Observations_WindAverage\",\"label\":\"Wind Average\",\"type\":\"string\",\"options\":[[\"1\",\"1 Min\"],[\"5\",\"5 Min\"],[\"15\",\"15 Min\"]], " + "            \"defaultValue\":\"1\"},"
            + "        {\"id\":\"BoatTracking_EnableTracking\",\"label\":\"Enable GPS Tracking\",\"type\":\"bool\",\"defaultValue\":false}," + "        {\"id\":\"BoatTracking_ShowWind\",\"label\":\"Show Wind\",\"type\":\"bool\", \"defaultValue\":false},"
            + "        {\"id\":\"BoatTracking_DisplayTrack\",\"label\":\"Show Track\",\"type\":\"string\",\"options\":[[\"myTrack\",\"My Track\"],[\"friendTrack\",\"My Friend's Track\"]], " + "            \"defaultValue\":\"myTrack\"},"
            + "        {\"id\":\"SatCom_TrackingID\",\"label\":\"Tracking ID\",\"type\":\"string\"},"
            + "        {\"id\":\"SatCom_EnableTracking\",\"label\":\"Tracking\",\"type\":\"bool\",\"defaultValue\":false}," + "        {\"id\":\"SatCom_EnableAnchorAlarm\",\"label\":\"Anchor Alarm\",\"type\":\"bool\", \"defaultValue\":false},"
            + "        {\"id\":\"SatCom_EnableUpdates\",\"label\":\"Automatic Route Updates\",\"type\":\"bool\", \"defaultValue\":false},"
            + "        {\"id\":\"SatCom_UpdateLength\",\"label\":\"Forecast Length\",\"type\":\"string\",\"options\":[[\"3\",\"3 Day Forecast\"],[\"6\",\"6 Day Forecast\"],[\"9\",\"9 Day Forecast\"]], " + "            \"defaultValue\":\"3\"}," + "        {\"id\":\"SatCom_UpdateFormat\",\"label\":\"Update Format\",\"type\":\"string\",\"options\":[[\"routeWind\",\"Route and Wind\"],[\"all\",\"Route, Wind, Currents and Swells\"]], " + "            \"defaultValue\":\"routeWind\"},"
            + "        {\"id\":\"Routing_OptimiseFor\",\"label\":\"Optimise For\",\"type\":\"string\",\"options\":[[\"time\",\"Fastest Time\"],[\"comfort\",\"Comfort\"]], " + "            \"defaultValue\":\"time\"},"
            + "        {\"id\":\"Routing_OptimiseAdvancedEnabled\",\"label\":\"Advanced\",\"type\":\"bool\",\"defaultValue\":false},"
            + "        {\"id\":\"Routing_ComfortMaxRoll\",\"type\":\"number\",\"label\":\"Greater than\", "
            + "            \"defaultValue\":4.0, \"min\":0, \"max\":90, \"dp\":1}," + "        {\"id\":\"Routing_ComfortMaxRollEnabled\",\"label\":\"Avoid Roll (RMS)\",\"type\":\"bool\",\"defaultValue\":true},"
            + "        {\"id\":\"Routing_ComfortMaxVerticalAcc\",\"type\":\"number\",\"label\":\"Greater than\", " + "             \"defaultValue\":0.2, \"min\":0, \"max\":10, \"dp\":1},"
            + "        {\"id\":\"Routing_ComfortMaxVerticalAccEnabled\",\"label\":\"Avoid Vertical Acceleration (G)\"," + "\"type\":\"bool\",\"defaultValue\":true},"
            + "        {\"id\":\"Routing_ComfortMaxSlammingInc\",\"type\":\"number\",\"label\":\"Greater than\", "
            + "            \"defaultValue\":50.0, \"min\":0, \"max\":99.9, \"dp\":1}," + "        {\"id\":\"Routing_ComfortMaxSlammingIncEnabled\",\"label\":\"Avoid Slamming Incidence (/h)\",\"type\":\"bool\",\"defaultValue\":true},"
            + "        {\"id\":\"Routing_AnimationFollowsBoat\",\"label\":\"Map follows boat when animating routes\",\"type\":\"bool\",\"defaultValue\":false}," + "        {\"id\":\"Routing_WarningsShownOnMap\",\"label\":\"Show extreme weather warnings\",\"type\":\"bool\",\"defaultValue\":true},"
            + "        {\"id\":\"Routing_ComfortWindLimit\",\"label\":\"Comfort Wind Speed\",\"type\":\"number\",\"ifKey\":\"Routing_OptimiseFor\",\"ifValue\":\"comfort\", "
            + "            \"comment\":\"User's preferred units\", \"note\":\" (knots, minimum 25)\"}," + "        {\"id\":\"Routing_ComfortTwsUpwind\",\"label\":\"Upwind\",\"type\":\"number\",\"ifKey\":\"Routing_OptimiseFor\",\"ifValue\":\"comfort\", "
            + "            \"comment\":\"User's preferred units\"}," + "        {\"id\":\"Routing_ComfortTwsReaching\",\"label\":\"Reaching\",\"type\":\"number\",\"ifKey\":\"Routing_OptimiseFor\",\"ifValue\":\"comfort\", "
            + "            \"comment\":\"User's preferred units\"}," + "        {\"id\":\"Routing_ComfortTwsDownwind\",\"label\":\"Downwind\",\"type\":\"number\",\"ifKey\":\"Routing_OptimiseFor\",\"ifValue\":\"comfort\", "
            + "            \"comment\":\"User's preferred units\"}," + "        {\"id\":\"Routing_ComfortSwellLimit\",\"label\":\"Comfort Wave Height\",\"type\":\"number\",\"ifKey\":\"Routing_OptimiseFor\",\"ifValue\":\"comfort\", "
            + "            \"comment\":\"User's preferred units\", \"note\":\" (metres, minimum 3.0)\"}," + "        {\"id\":\"Routing_ComfortWaveHeightUpwind\",\"label\":\"Upwind\",\"type\":\"number\",\"dp\":1,\"ifKey\":\"Routing_OptimiseFor\",\"ifValue\":\"comfort\"},"
            + "        {\"id\":\"Routing_ComfortWaveHeightReaching\",\"label\":\"Reaching\",\"type\":\"number\",\"dp\":1,\"ifKey\":\"Routing_OptimiseFor\",\"ifValue\":\"comfort\"},"
            + "        {\"id\":\"Routing_ComfortWaveHeightDownwind\",\"label\":\"Downwind\",\"type\":\"number\",\"dp\":1,\"ifKey\":\"Routing_OptimiseFor\",\"ifValue\":\"comfort\"},"
            + "        {\"id\":\"Routing_BoatPolarScalingUpwind\",\"label\":\"Upwind\",\"type\":\"number\",\"dp\":0}," + "        {\"id\":\"Routing_BoatPolarScalingDownwind\",\"label\":\"Downwind\",\"type\":\"number\",\"dp\":0},"
            + "        {\"id\":\"Routing_BoatPolarScalingNight\",\"label\":\"Night\",\"type\":\"number\",\"dp\":0}," + "        {\"id\":\"Routing_TackPenalty\",\"label\":\"Tack Penalty\",\"type\":\"number\",\"defaultValue\":15.0,\"min\":0,\"dp\":0},"
            + "        {\"id\":\"Routing_GybePenalty\",\"label\":\"Gybe Penalty\",\"type\":\"number\",\"defaultValue\":15.0,\"min\":0,\"dp\":0},"
            + "        {\"id\":\"Routing_BoatType\",\"label\":\"Boat Type\",\"type\":\"string\",\"options\":[[\"predefined\",\"Predefined\"],[\"power\",\"Power\"],[\"sail\",\"Sail\"],[\"advanced\",\"Advanced\"]]},"
            + "        {\"id\":\"Routing_SailPolarType\",\"label\":\"Sail Type\",\"type\":\"string\",\"options\":[[\"predefined\",\"Predefined\"],[\"sail\",\"Sail\"],[\"advanced\",\"Advanced\"],[\"datahub\",\"AI Polar\"]]},"
            + "        {\"id\":\"Routing_PredefinedBoatPolar\",\"label\":\"Predefined Boat Polar\",\"type\":\"string\",\"options\":\"PredefinedBoatPolars\"},"
            + "        {\"id\":\"Routing_PowerMax15KnotsUpwind\",\"label\":\"Upwind\",\"type\":\"number\"}," + "        {\"id\":\"Routing_PowerMax15KnotsReaching\",\"label\":\"90°\",\"type\":\"number\"},"
            + "        {\"id\":\"Routing_PowerMax15KnotsDownwind\",\"label\":\"Downwind\",\"type\":\"number\"}," + "        {\"id\":\"Routing_PowerMaxNoWind\",\"label\":\"Zero knots\",\"type\":\"number\"},"
            + "        {\"id\":\"Routing_SignificantHeight\",\"type\":\"number\",\"label\":\"Height above waterline (m)\", " + "             \"defaultValue\":4.5, \"min\":1.0, \"max\":20.0, \"dp\":1},"
            + "        {\"id\":\"Routing_EconomicBoatSpeed\",\"type\":\"number\",\"label\":\"Economic boat speed (kts)\", "
            + "             \"defaultValue\":8.0, \"min\":1.0, \"max\":50, \"dp\":1}," + "        {\"id\":\"Routing_EconomicRPM\",\"type\":\"number\",\"label\":\"Economic RPM\", "
            + "             \"defaultValue\":2000.0, \"min\":500.0, \"max\":10000.0, \"dp\":10},"
            + "        {\"id\":\"Routing_EconomicFuelConsumption\",\"type\":\"number\",\"label\":\"Economic fuel consumption (L/h)\", "
            + "             \"defaultValue\":11.0, \"min\":0.0, \"max\":1000.0, \"dp\":1},"
            + "        {\"id\":\"Routing_ReplaceLegacyPower\",\"label\":\"(replace legacy power)\",\"type\":\"string\",\"defaultValue\":\"1\"},"
            // note. nullable=true is for Power dimensions
            + "        {\"id\":\"Routing_BoatDisplacement\", \"type\":\"number\", \"nullable\":true, \"label\":\"Displacement (tonnes)\", "
            + "            \"defaultValue\":" + JSONObject.NULL + ", " + "            \"min\":0.1, \"dp\":1}," + "        {\"id\":\"Routing_BoatLWL\", \"type\":\"number\", \"nullable\":true, \"label\":\"LWL (m)\", "
            + "            \"defaultValue\":" + JSONObject.NULL + ", " + "            \"min\":0.1, \"dp\":1}," + "        {\"id\":\"Routing_BoatBeam\", \"type\":\"number\", \"nullable\":true, \"label\":\"Beam (m)\", "
            + "            \"defaultValue\":" + JSONObject.NULL + ", " + "            \"min\":0.1, \"dp\":1},"
            + "        {\"id\":\"Routing_BoatDraughtXKeel\" ,\"type\":\"number\", \"nullable\":true, \"label\":\"Draught (m)\", "
            + "            \"defaultValue\":" + JSONObject.NULL + ", " + "            \"min\":0.1, \"dp\":1},"
            + "        {\"id\":\"Routing_SailMax15KnotsUpwind\",\"label\":\"Upwind 50°\",\"type\":\"number\"},"
            + "        {\"id\":\"Routing_SailMax15KnotsReaching\",\"label\":\"90°\",\"type\":\"number\"},"
            + "        {\"id\":\"Routing_SailMax15KnotsDownwind\",\"label\":\"Downwind 160°\",\"type\":\"number\"},"
            + "        {\"id\":\"Routing_AdvancedPolar\",\"label\":\"Advanced Wind Polar\",\"type\":\"string\"},"
            + "        {\"id\":\"Routing_EnableMotoring\",\"label\":\"Enable Motoring\",\"type\":\"bool\"}," + "        {\"id\":\"Routing_MotoringBoatSpeed\",\"label\":\"Motoring Speed\",\"type\":\"number\"},"
            + "        {\"id\":\"Routing_MotoringWindSpeed\",\"label\":\"VMC\",\"type\":\"number\"}," + "        {\"id\":\"Routing_EnableWavePolar\",\"label\":\"Enable Wave Polar\",\"type\":\"bool\"},"
            + "        {\"id\":\"Routing_WavePolar\",\"type\":\"table\",\"label\":\"Wave Polar\", " + "            \"tabs\":[" + "                {\"id\":\"Tws00\",\"label\":\"0\"},"
            + "                {\"id\":\"Tws10\",\"label\":\"10\"}," + "                {\"id\":\"Tws20\",\"label\":\"20\"}," + "                {\"id\":\"Tws30\",\"label\":\"30\"}" + "            ]," + "            \"rows\":["
            + "                {\"id\":\"W000\",\"label\":\"0°\"}," + "                {\"id\":\"W045\",\"label\":\"45°\"}," + "                {\"id\":\"W090\",\"label\":\"90°\"}," + "                {\"id\":\"W135\",\"label\":\"135°\"},"
            + "                {\"id\":\"W180\",\"label\":\"180°\"}" + "            ]," + "            \"columns\":["
            + "                {\"id\":\"H0\",\"label\":\"0m\"}," + "                {\"id\":\"H1\",\"label\":\"1m\"}," + "                {\"id\":\"H2\",\"label\":\"2m\"}," + "                {\"id\":\"H3\",\"label\":\"3m\"},"
            + "                {\"id\":\"H4\",\"label\":\"4m\"}," + "                {\"id\":\"H5\",\"label\":\"5m\"}" + "            ]" + "        },"
            + " { \"id\":\"Routing_EnableDestinationForecast\", \"label\":\"Show Destination Forecast\", \"type\":\"bool\" },"
            + " { \"id\":\"Routing_EnableOceanCurrents\", \"label\":\"Apply Ocean Currents\", \"type\":\"bool\" },"
            + " { \"id\":\"Routing_EnableTidalCurrents\", \"label\":\"Ocean &amp; Tidal Currents\", \"type\":\"bool\" },"
            + "        {\"id\":\"Routing_ForecastModelType\",\"type\":\"string\",\"label\":\"Forecast model\",\"defaultValue\":\"evledor\",\"options\":[[\"evledor\",\"PWG/PWE\"],[\"gfs_ecmwf\",\"GFS/ECMWF\"],[\"spire_ukmo\",\"SPIRE/UKMO\"]]},"
            + "        {\"id\":\"Routing_DepartureModelPWG\",\"type\":\"bool\",\"label\":\"PWG\",\"defaultValue\":false},"
            + "        {\"id\":\"Routing_DepartureModelPWE\",\"type\":\"bool\",\"label\":\"PWE\",\"defaultValue\":false},"
            + "        {\"id\":\"Routing_DepartureModelPWA\",\"type\":\"bool\",\"label\":\"PWAi\",\"defaultValue\":true},"
            + "        {\"id\":\"Routing_DepartureModelECMWF\",\"type\":\"bool\",\"label\":\"ECMWF\",\"defaultValue\":true}," + "        {\"id\":\"Routing_DepartureModelGFS\",\"type\":\"bool\",\"label\":\"GFS\",\"defaultValue\":true},"
            + "        {\"id\":\"Routing_DepartureModelUKMO\",\"type\":\"bool\",\"label\":\"UKMO\",\"defaultValue\":true}," + "        {\"id\":\"Routing_DepartureModelICON\",\"type\":\"bool\",\"label\":\"ICON\",\"defaultValue\":false},"
            + "        {\"id\":\"Routing_DepartureModelAIFS\",\"type\":\"bool\",\"label\":\"AIFS\",\"defaultValue\":false},"
            + "        {\"id\":\"Routing_ErrorDepartureModelCount\",\"type\":\"bool\",\"label\":\"Error Departure Model Count\", \"defaultValue\":false},"
            + "        {\"id\":\"Routing_StartNow\", \"label\":\"Start time is now\", \"type\":\"" + BOOL_TYPE + "\", \"defaultValue\":true}," + "        {\"id\":\"Routing_StartTimeUnix\",\"type\":\"" + TIMESTAMP_TYPE + "\",\"label\":\"Alternate start date & time\"}," + "        {\"id\":\"Routing_Timezone\",\"type\":\"" + VIEW_TYPE + "\",\"label\":\"Timezone\"}," + "        { \"id\":\"Routing_AdvancedAdjustmentsEnabled\", \"label\":\"Advanced Routing Adjustments\", \"type\":\"bool\" },"
            + "        { \"id\":\"Routing_TwdAdjustment\", \"label\":\"TWD adjustment (-45° to 45°)\", \"type\":\"number\", \"dp\":0 },"
            + "        { \"id\":\"Routing_TwsScaling\", \"label\":\"TWS scale factor (70% - 130%)\", \"type\":\"number\", \"dp\":0 },"
            + "        { \"id\":\"Routing_OceanCurrentsSource\", \"label\":\"Currents Model\", \"type\":\"string\",\"options\":[[\"mercator\",\"Mercator\"],[\"hycom\",\"HyCom\"],[\"rtofs\",\"RTOFS\"]]},"
            + "        {\"id\":\"TripPlanning_Spacing\",\"type\":\"number\",\"label\":\"Space departures by\",\"defaultValue\":24,\"options\":[[1,\"1 hour\"],[2,\"2 hours\"],[3,\"3 hours\"],[6,\"6 hours\"],[12,\"12 hours\"],[24,\"24 hours\"]]},"
            + "        {\"id\":\"Routing_DepthAvoidance\",\"type\":\"number\",\"label\":\"Depth Avoidance:\",\"defaultValue\":2,\"options\":[[0,\"Land1\"],[2,\"2m\"],[5,\"5m\"],[10,\"10m\"],[20,\"20m\"],[30,\"30m\"]]},"
            + "        {\"id\":\"App_CoordinateFormat\",\"type\":\"string\",\"label\":\"Lat/Lon Format\",\"defaultValue\":\"%(+lat)d %(+lat@60)06.3f%(lat$ns)@ %(+lon)d %(+lon@60)06.3f%(lon$ew)@\",\"options\":[[\"%(+lat)d %(+lat@60)06.3f%(lat$ns)@ %(+lon)d %(+lon@60)06.3f%(lon$ew)@\",\"90 00.000n 180 00.000e\"],[\"%(+lat)d %(+lat@60)02d %(+lat@60@60)02d%(lat$ns)@ %(+lon)d %(+lon@60)02d %(+lon@60@60)02d%(lon$ew)@\",\"90 00 00n 180 00 00e\"],[\"%(lat)1.5f %(lon)1.5f\",\"90.00000 180.00000\"]]},"
            + "        {\"id\":\"App_EnableWaypointsControls\", \"label\":\"Show waypoints\", \"type\":\"bool\", \"defaultValue\":true},"
            + "        {\"id\":\"Internal_LastLoginTime\",\"label\":\"Last Login Time\",\"type\":\"" + TIMESTAMP_TYPE + "\"},"
            + "        {\"id\":\"Internal_ShowLoginPage\",\"label\":\"Show Login Page\",\"type\":\"" + BOOL_TYPE + "\",\"defaultValue\":false},"
            + "        {\"id\":\"Internal_LoggingIn\",\"label\":\"Logging In\",\"type\":\"" + BOOL_TYPE + "\",\"defaultValue\":false},"
            + "        {\"id\":\"Internal_ClearedLoginData\",\"label\":\"Cleared login data\",\"type\":\"" + BOOL_TYPE + "\",\"defaultValue\":false},"
            + "        {\"id\":\"Internal_LastLocnFetchTime\",\"label\":\"Location Fetch Time\",\"type\":\"" + TIMESTAMP_TYPE + "\"},"
            + "        {\"id\":\"Internal_LastUrlMapFetchTime\",\"label\":\"UrlMap Fetch Time\",\"type\":\"" + TIMESTAMP_TYPE + "\"},"
            + "        {\"id\":\"Internal_DeletedLocnId\",\"label\":\"Deleted LocationId\",\"type\":\"number\",\"defaultValue\":\"" + -1L + "\"},"
            + "        {\"id\":\"Internal_WebViewPackage\",\"label\":\"Webview package\",\"type\":\"string\"},"
            + "        {\"id\":\"Internal_WebViewVersion\",\"label\":\"Webview version\",\"type\":\"string\"},"
            + "        {\"id\":\"User_IntercomUserId\",\"label\":\"Intercom User Id\",\"type\":\"string\"},"
            + "        {\"id\":\"Client_PushNotificationsRequested\",\"label\":\"Push Notification Request\",\"type\":\"" + BOOL_TYPE + "\"},"
            + "        {\"id\":\"VectorMap_WaterLabelsEnabled\",\"label\":\"Marine and Waterway Labels\",\"type\":\"" + BOOL_TYPE + "\",\"defaultValue\":false},"
            + "        {\"id\":\"VectorMap_CountryLabelsEnabled\",\"label\":\"Country Labels\",\"type\":\"" + BOOL_TYPE + "\",\"defaultValue\":false},"
            + "        {\"id\":\"VectorMap_PlacesEnabled\",\"label\":\"Place Names\",\"type\":\"" + BOOL_TYPE + "\",\"defaultValue\":true},"
            + "        {\"id\":\"VectorMap_HillShadingEnabled\",\"label\":\"Terrain Shading\",\"type\":\"" + BOOL_TYPE + "\",\"defaultValue\":true},"
            + "        {\"id\":\"VectorMap_BuildingsEnabled\",\"label\":\"Buildings\",\"type\":\"" + BOOL_TYPE + "\",\"defaultValue\":true},"
            + "        {\"id\":\"VectorMap_RoadsEnabled\",\"label\":\"Roads\",\"type\":\"" + BOOL_TYPE + "\",\"defaultValue\":true},"
            + "        {\"id\":\"BoatTracking_ShowGroups\",\"label\":\"Boat Tracking Show Groups\",\"type\":\"" + BOOL_TYPE + "\",\"defaultValue\":false},"
            + "        {\"id\":\"User_RegistrationId\",\"type\":\"" + STRING_TYPE + "\",\"label\":\"User Registration\"}," +

            // *** EXP Settings ***
            "        {\"id\":\"Routing_PolarSpeedAdjustment\",\"type\":\"number\",\"label\":\"Polar Speed Adjustment\"},"
            + "        {\"id\":\"Routing_WindSpeedAdjustment\",\"type\":\"number\",\"label\":\"Wind Speed Adjustment\"},"
            + "        {\"id\":\"Routing_TimeAdjustment\",\"type\":\"number\",\"label\":\"Time Adjustment\"},"
            + "        {\"id\":\"Routing_WindFieldSpeed\",\"type\":\"number\",\"label\":\"Wind Field Speed\"},"
            + "        {\"id\":\"Routing_WindFieldDirection\",\"type\":\"number\",\"label\":\"Wind Field Direction\"},"
            + "        {\"id\":\"Dev_TestServerIndex\",\"type\":\"number\",\"label\":\"Test Server Index\"}" + "    ]" + "}";
    // END of settings model

    public static final int V2_SETTINGS_INTERNAL_VERSION_NUMBER = 1;
    public static final int PREFIX_SETTINGS_INTERNAL_VERSION_NUMBER = 2;

    /**
     * Revision constants, listed from largest to smallest. The latest alias points at 2063, and
     * revisionInfo pairs that number with internal version 1.
     */
    public static final int V2_1_8_SVN_REV_2063 = 2063;
    public static final int V2_1_2_SVN_REV_1847 = 1847;
    public static final int V2_1_0_SVN_REV_1791 = 1791;
    public static final int V2_0_2_SVN_REV_1561 = 1561;
    public static final int V2_0_0_SVN_REV_1560 = 1560;
    public static final int V2_SETTINGS_LATEST_SVN_REV = V2_1_8_SVN_REV_2063;
    /**
     * Built once during class initialisation. getVersion hands out this same object on every call.
     */
    private static final RevisionInfo revisionInfo = new RevisionInfo(V2_SETTINGS_LATEST_SVN_REV, V2_SETTINGS_INTERNAL_VERSION_NUMBER);

    // NOTE: must be consistent with specified "type" in above model
    private static final ArrayList<String> settingTypesList = new ArrayList<>(Arrays.asList(STRING_TYPE, BOOL_TYPE, TABLE_TYPE,
            NUMBER_TYPE, RANGE_TYPE, TIMESTAMP_TYPE, HEADING_TYPE, UNKNOWN_TYPE));

    /**
     * Separates the defaults pass of makeSettingDefaults from the type and list setup in the log.
     */
    private static final String DFT = "Dft"; // used to log messages releated to defaults
    /**
     * A Settings entry whose member of this name is true has its id put into nullableKeys by
     * setupSettingsLists. The four boat-dimension entries carry it, and each of them has
     * defaultValue null.
     */
    public static final String NULLABLE = "nullable";

    /**
     * Setting types for which a default value can be resolved.
     */
    private static final ArrayList<String> resolvableDefaultTypes = new ArrayList<>(Arrays.asList(STRING_TYPE, BOOL_TYPE, NUMBER_TYPE, RANGE_TYPE));
    /**
     * Top-level array of setting definitions. Each lookup scans it from the start, matching on the
     * id member.
     */
    private static final String SETTINGS = "Settings";
    /**
     * Top-level object mapping each page name to its ordered entry array. setupGUISettings,
     * setupReadOnlySettingsList and makeSettingDefaults each iterate all of its keys.
     */
    private static final String SETTING_PAGES = "SettingPages";
    private static final String SETTING_ID = "id";
    private static final String SETTING_TYPE = "type";
    /**
     * An explicit default takes precedence over options. Units_WindSpeed therefore defaults to "0"
     * even though its first option is "2".
     */
    private static final String SETTING_DEFAULT = "defaultValue";

    /**
     * The member is either an array of [value, label] pairs or a string such as "Pages" that names
     * a list. optJSONArray returns null for the string form, so only the array form can supply a
     * default.
     */
    private static final String SETTING_OPTIONS = "options";
    // NOTE: currently, the first listed option is the default
    private static final boolean OPTIONS_PROVIDE_DEFAULTS = true;

    /**
     * Only the presence of min is tested, in getSettingTypeFromKey, so min 0 counts just as much
     * as min 0.1.
     */
    private static final String SETTING_MIN = "min";
    private static final String SETTING_MAX = "max";

    /**
     * Each flag guards one key set. The query methods return their fallback answer while a flag is
     * false. The number, bool, string, read-only, GUI and nullable flags are all set together at
     * the end of setupSettingsLists. The confidential and secret flags are set by their own setup
     * methods.
     */
    private static boolean numberKeysReady = false;
    private static boolean boolKeysReady = false;
    private static boolean stringKeysReady = false;
    private static boolean readOnlyKeysReady = false;
    private static boolean guiKeysReady = false;
    private static boolean confidentialKeysReady = false;
    private static boolean secretKeysReady = false;

    // map ids that correspond to nullable==true
    private static boolean nullableKeysReady = false;
    /**
     * Assigned once, by the constructor. Every lookup and setup method reads this parsed tree
     * rather than the text.
     */
    private static JSONObject settingsObject = null;

    /**
     * Holds both "number" and "range" keys, so the four boat dimensions and Routing_TackPenalty
     * land here.
     */
    private static HashSet<String> numberKeys = null;
    private static HashSet<String> boolKeys = null;
    /**
     * Holds "timestamp" keys as well as "string" keys, for example Routing_StartTimeUnix and
     * Internal_LastLoginTime.
     */
    private static HashSet<String> stringKeys = null;
    /**
     * Filled from the ClientInformation page plus three ids added by name.
     */
    private static HashSet<String> readOnlyKeys = null;
    /**
     * Filled from the ids on every page except ClientInformation and AppInternals. It includes the
     * ids of childpane, mergepane and button entries, so page names such as Tables also count as
     * members.
     */
    private static HashSet<String> guiKeys = null;
    // NOTE: things the user shouldn't see...
    private static HashSet<String> confidentialKeys = null;
    /**
     * Holds the single id Client_ShowHiddenDevSettings.
     */
    private static HashSet<String> secretKeys = null;
    /**
     * Filled only for entries with nullable:true whose type maps to a number, bool or string set.
     */
    private static HashSet<String> nullableKeys = null;

    /**
     * Static initializers run in source order. If this line came earlier, the constructor would
     * fill the sets and flags, and the later field initializers above would then reset them to
     * null and false.
     */
    private static final SettingsRegistry instance = new SettingsRegistry(); // NOTE: >must< be after static

    /**
     * Runs once, during class initialisation. The order matters: setupSettingsLists needs
     * settingsObject, and checkSettingsSanity relies on guiKeysReady, which only a completed
     * setupSettingsLists sets.
     */
    private SettingsRegistry() {
        try {
            // Malformed text throws JSONException here, which is the main way the catch below is
            // reached. The setup methods catch their own JSON errors.
            settingsObject = new JSONObject(JSON);
            setupSettingsLists();
            checkSettingsSanity();
        } catch (Exception e) {
            String msg = TAG + " <ctor> -- " + "***** FATAL: Badly formatted JSON? *****\n";
            CLogger.logWithPriority(TAG, Log.ERROR, msg, e);
            // The constructor declares no throws clause, so FragmentSetupException is unchecked.
            // Because it escapes a static initializer, the JVM wraps it in
            // ExceptionInInitializerError, and later uses of the class fail with
            // NoClassDefFoundError.
            throw new FragmentSetupException(msg);
        }
    }

    public static RevisionInfo getVersion() {
        return revisionInfo;
    }

    /**
     * Idempotent once it has succeeded: the flag check returns at once. On a first run the set is
     * created before the try, so the keys added before a failure stay in place even though the
     * flag remains false.
     */
    private static void setupConfidentialSettings() {
        if (confidentialKeysReady) {
            return;
        }

        confidentialKeys = new HashSet<>();
        try {
            addConfidentialSetting("Client_DeviceToken");
            addConfidentialSetting("Client_DeviceUID");
            // Sourced from SettingsManager, the same call that places one id into the
            // ClientInformation page and the Settings array. A null result is left out instead of
            // being added.
            String sessionCookieKey = SettingsManager.getSessionKey();
            if (sessionCookieKey != null) {
                addConfidentialSetting(sessionCookieKey);
            }

            addConfidentialSetting("User_ServerSessionId");
            addConfidentialSetting("Maps_TileLayerUrl");
            addConfidentialSetting("Maps_TileOverrideUrl");
            addConfidentialSetting("User_IntercomJWT");
            addConfidentialSetting("User_IntercomUserId");
            addConfidentialSetting("User_RegistrationId");

            addConfidentialSetting("Internal_BasicAuthUser");
            addConfidentialSetting("Internal_BasicAuthPassword");
            addConfidentialSetting("Internal_BasicAuthHost");

            // Set only after every add has run. If an exception leaves it false,
            // isConfidentialSetting keeps answering true for every key.
            confidentialKeysReady = true;
        } catch (Exception e) {
            CLogger.debugWithThrowable(TAG, "setupConfidentialSettings -- " + "Problem constructing confidential settings list: ", e);
        }
    }

    /**
     * Collects the id of every entry on every page except ClientInformation and AppInternals.
     * Typed entries are included, for example Tables, RoutingCommonUI and Command_rebuildSettings.
     * This method does not set guiKeysReady, so isGuiSetting stays false until setupSettingsLists
     * finishes.
     */
    private static void setupGUISettings() {
        if (guiKeysReady) {
            return;
        }

        guiKeys = new HashSet<>();
        try {
            JSONObject settingPages = null;

            settingPages = settingsObject.getJSONObject(SETTING_PAGES);
            CLogger.info(GUI, "*** Looking for GUI only settings -- Processing SETTING_PAGES...");
            // The iteration order of the page keys does not matter, because the result is a set
            // and duplicate ids across pages collapse into one member.
            for (Iterator<String> it = settingPages.keys(); it.hasNext();) {
                String pageKey = it.next();
                if (pageKey.equals(CLIENT_INFORMATION)) {
                    CLogger.info(GUI, "skipping: " + CLIENT_INFORMATION);
                    continue;
                }

                if (pageKey.equals(APP_INTERNALS)) {
                    CLogger.info(GUI, "skipping: " + APP_INTERNALS);
                    continue;
                }

                // A per-page try: if a page's value is not an array, or one of its entries is not
                // an object, that page is logged and abandoned while the remaining pages are still
                // read.
                try {
                    JSONArray settingIds = settingPages.getJSONArray(pageKey);
                    int len = settingIds.length();
                    for (int index = 0; index < len; index++) {
                        JSONObject jsonobj = settingIds.getJSONObject(index);
                        // optString returns an empty string when id is missing, so headings
                        // without an id fail the isEmpty test and are skipped.
                        String id = jsonobj.optString(SETTING_ID);
                        if (!TextUtils.isEmpty(id)) {
                            guiKeys.add(id);
                        }
                    }
                } catch (JSONException e1) {
                    CLogger.logWithPriority(GUI, Log.ERROR, "SetnJSON.setupGUISettings -- *** Problem with pageKey(" + pageKey + ") : ", e1);
                }
            }
        } catch (Exception e) {
            CLogger.debugWithThrowable(GUI, "setupGUISettings -- " + "Problem constructing list", e);
        }
    }

    /**
     * Adding a key twice leaves one member. Before setupConfidentialSettings has created the set,
     * the call only logs.
     */
    private static void addConfidentialSetting(String key) {
        CLogger.debugTagged(TAG, "addConfidentialSetting -- " + "adding key: " + key);
        if (confidentialKeys != null) {
            confidentialKeys.add(key);
        }
    }

    /**
     * Same pattern as setupConfidentialSettings, with one fixed key. Only the flag set here lets
     * isSecretSetting stop answering true for every key.
     */
    private static void setupSecretSettings() {
        if (secretKeysReady) {
            return;
        }

        secretKeys = new HashSet<>();
        try {
            addSecretSetting("Client_ShowHiddenDevSettings");
            secretKeysReady = true;
        } catch (Exception e) {
            CLogger.debugWithThrowable(TAG, "setupSecretSettings -- " + "Problem constructing secret settings list: ", e);
        }
    }

    /**
     * Builds readOnlyKeys but leaves readOnlyKeysReady untouched. setupSettingsLists sets that
     * flag after its own loop, so isReadOnlySetting answers false until then.
     */
    private static void setupReadOnlySettingsList() {
        if (readOnlyKeysReady) {
            return;
        }

        readOnlyKeys = new HashSet<>();

        // use settings JSON to derive read only settings list,
        // we assume: CLIENT_INFORMATION => read only

        try {
            JSONObject settingPages = null;
            settingPages = settingsObject.getJSONObject(SETTING_PAGES);

            CLogger.info(RO, "*** Looking for read only settings -- " + "Processing SETTING_PAGES...");
            // Every page key is visited, but only the ClientInformation page contributes. Its ids,
            // including the session key id, all become read-only.
            for (Iterator<String> it = settingPages.keys(); it.hasNext();) {
                String pageKey = it.next();
                if (pageKey.equals(CLIENT_INFORMATION)) {
                    try {
                        JSONArray settingIds = settingPages.getJSONArray(pageKey);
                        int len = settingIds.length();
                        for (int index = 0; index < len; index++) {

                            JSONObject jsonobj = settingIds.getJSONObject(index);
                            String id = jsonobj.optString(SETTING_ID);
                            // optString never returns null, so this test in practice only drops
                            // entries without an id, such as the headings on that page.
                            if (id != null && id.length() > 0) {
                                addReadOnlySetting(id);
                            }
                        }
                    } catch (JSONException e1) {
                        CLogger.logWithPriority(RO, Log.ERROR, "*** Problem in setupReadOnlySettingsList: ", e1);
                    }
                }
            }

            // add the other read only settings which aren't part of client info
            addReadOnlySetting("Maps_TileOverrideUrl");
            // Add the keys we never want user to see
            addReadOnlySetting("Internal_SVNRevision");
            // This id and the two above are added by name because none of them is on the
            // ClientInformation page. The two Internal_ ids have no Settings entry at all, so they
            // exist only in this set.
            addReadOnlySetting("Internal_Version");
        } catch (Exception e) {
            // A failure here leaves readOnlyKeys with whatever was added before it.
            // setupSettingsLists goes on to set the ready flag anyway if its own loop succeeds.
            CLogger.debugWithThrowable(RO, "setupReadOnlySettingsList -- " + "Problem constructing read only settings list", e);
        }
    }

    /**
     * Has no null check, so it must run only after setupReadOnlySettingsList has created
     * readOnlyKeys. An earlier call throws NullPointerException.
     */
    private static void addReadOnlySetting(String key) {
        CLogger.debugTagged(RO, "addReadOnlySetting -- " + "adding key: " + key);
        readOnlyKeys.add(key);
    }

    /**
     * Mirrors addConfidentialSetting: duplicates collapse, and a call made before the set exists
     * only logs.
     */
    private static void addSecretSetting(String key) {
        CLogger.debugTagged(TAG, "addSecretSetting -- " + "adding key: " + key);
        if (secretKeys != null) {
            secretKeys.add(key);
        }
    }

    // begin support methods to determine key type
    // OR if key is in a dynamic list

    public static Object getSettingDefaultForKey(String key, String type) {
        // Resolves a default in three tiers: an explicit defaultValue, then the first option's
        // value, then false for bool entries. It returns null when none applies, or when the
        // caller's type is not resolvable. key must be non-null, because key.equals is called on
        // it.
        Object dftValue = null;

        // Tests the type the caller passes in, not the one in the JSON. Timestamp, table, heading
        // and UNKNOWN therefore return null without any scan; Routing_StartTimeUnix (timestamp) is
        // one example.
        if (!resolvableDefaultTypes.contains(type)) {
            return null;
        }

        try {
            JSONArray settings = settingsObject.getJSONArray(SETTINGS);
            int totalNumSettings = (settings == null) ? 0 : settings.length();

            // An empty Settings array throws the unchecked FragmentSetupException. The
            // JSONException catch below does not stop it, so it reaches the caller. In
            // makeSettingDefaults the per-key catch logs it and moves on.
            if (totalNumSettings == 0) {
                throw new FragmentSetupException("getSettingDefaultForKey -- " + "SETTINGS_JSON is improperly constructed/Empty!!");
            }

            int numSettings = totalNumSettings;
            for (int index = 0; index < numSettings; index++) {
                JSONObject settingObj = settings.getJSONObject(index);
                String id = settingObj.optString(SETTING_ID); // "id"
                if ((id != null) && (id.length() > 0)) {
                    if (key.equals(id)) {
                        // The value keeps its JSON form. Internal_DeletedLocnId yields the string
                        // "-1", App_HoursBetweenForecasts yields the number 12. A JSON null is
                        // stored as JSONObject.NULL, not as Java null, so the four boat dimensions
                        // return JSONObject.NULL here and never reach the fallbacks.
                        dftValue = settingObj.opt(SETTING_DEFAULT);// "defaultValue"

                        if (dftValue != null) {
                            CLogger.debugTagged(TAG, "getSettingDefaultForKey -- " + "found 'defaultValue' for key: " + key + " ; value: " + dftValue);
                            return dftValue;
                        }

                        // optJSONArray gives null both when options is absent and when it is a
                        // string such as "Pages". App_CurrentPage therefore falls through with no
                        // default.
                        JSONArray options = settingObj.optJSONArray(SETTING_OPTIONS); // may be null
                        if (OPTIONS_PROVIDE_DEFAULTS && (options != null)) {
                            // default is first value
                            int numOptions = options.length();
                            if (numOptions > 0) {
                                // The first pair's first element is the stored value, not the
                                // label. Routing_BoatType gives "predefined" and
                                // Routing_OceanCurrentsSource gives "mercator". If the first
                                // option is not an array, a JSONException is thrown and the catch
                                // below handles it.
                                JSONArray firstOpt = options.getJSONArray(0);
                                dftValue = firstOpt.getString(0);
                                CLogger.debugTagged(TAG, "getSettingDefaultForKey -- " + "found 'options' for key: " + key + " ; first value: " + dftValue.toString());
                                return dftValue;
                            }
                        }

                        // booleans without an explicit default fall back to false
                        if ("bool".equals(settingObj.optString(SETTING_TYPE, ""))) { // "type"
                            // This test reads the JSON type, not the parameter. There is no return
                            // here: scanning continues and the value comes back after the loop.
                            // Routing_EnableMotoring and Client_DeviceRegistered, both bool
                            // without a default, yield Boolean.FALSE. A string or number entry
                            // with neither a default nor options, such as Routing_TwsScaling,
                            // stays null.
                            dftValue = Boolean.FALSE;
                        }
                    }
                }
            }
        } catch (JSONException jse) {
            // Reached if the Settings array is missing, an entry is not an object, or a first
            // option is malformed. The method then returns whatever dftValue held at that point:
            // null, or FALSE from a bool fallback.
            CLogger.logWithPriority(TAG, Log.ERROR, "Problem getting default value for key: " + key, jse);
        }

        if (dftValue == null) {
            CLogger.log(TAG, Log.VERBOSE, "getSettingDefaultForKey -- " + "Returning 'null' for key: " + key);
        }

        return dftValue;
    }

    /**
     * Method to get the "type" for a setting having the given key string. <br/>
     *
     * @param key -- the key of the setting. <br/>
     *            <br/>
     * @return the setting's type representation, by default -- a String.
     */
    private static String getSettingTypeFromKey(String key) {
        // Never returns null. Each call walks the entire Settings array, so setupSettingsLists and
        // makeSettingDefaults, which call it once per setting, do a number of scans that grows
        // with the square of the setting count.
        String resultType = UNKNOWN_TYPE;

        if (key == null) {
            return resultType; // "UNKNOWN"
        }

        if (settingsObject == null) {
            CLogger.debugTagged(TAG, TAG + ".getSettingTypeFromKey -- " + "SETTINGS_JSON is null!");
            return resultType; // "UNKNOWN"
        }

        // Declared outside the try so the catch can name the last id it examined.
        String currentKey = null;
        String currentType = UNKNOWN_TYPE;

        try {
            JSONArray settings = settingsObject.getJSONArray(SETTINGS);

            boolean keyFound = false;
            int totalNumSettings = settings.length();
            for (int index = 0; index < totalNumSettings; index++) {
                // optJSONObject returns null for a non-object entry instead of throwing, so one
                // bad element costs only that element.
                JSONObject settingObj = settings.optJSONObject(index);
                if (settingObj == null) {
                    CLogger.log(TAG, Log.WARN, TAG + ".getSettingTypeFromKey -- " + "setting at index[" + index + "] is null!");
                    continue; // skip this malformed object.
                }

                currentKey = settingObj.optString(SETTING_ID); // "id"
                if (TextUtils.isEmpty(currentKey)) {
                    CLogger.warn(TAG, "failed to get key for setting!");
                    continue;
                }

                if (!key.equals(currentKey)) {
                    continue;
                }

                String type = settingObj.optString(SETTING_TYPE);

                // optString turns a missing type into an empty string. A matching entry without a
                // type ends the search at once with UNKNOWN_TYPE, even if a later duplicate has
                // one.
                if ((type == null) || (type.length() == 0)) {
                    CLogger.warn(TAG, "No type found for setting; key " + currentKey);
                    return resultType; // "UNKNOWN"
                }

                // An unlisted type also ends the search with UNKNOWN_TYPE. Routing_Timezone
                // (customview) gets this result, so it is never filed in a type set and never gets
                // a default.
                if (!settingTypesList.contains(type)) {
                    CLogger.warn(TAG, "Unexpected type: '" + type + "' found for key: '" + currentKey + "' Ignoring!");
                    return resultType; // "UNKNOWN"
                }

                // a "number" with a min value defined is a "range"
                if (NUMBER_TYPE.equals(type) && (settingObj.opt(SETTING_MIN) != null)) {
                    return RANGE_TYPE;
                }

                // remember the type, but keep scanning the remaining settings
                currentType = type;
                keyFound = true;
            }

            // currentType starts as UNKNOWN_TYPE, so a key with no Settings entry, such as
            // Internal_SVNRevision, ends up UNKNOWN after this log.
            if (!keyFound) {
                CLogger.log(TAG, Log.ERROR, "Failed to find setting with this key: " + key);
            }

            // When an id occurs more than once, the last plain match decides the type, unless an
            // earlier match has already returned.
            resultType = currentType;
        } catch (JSONException jse) {
            // Only getJSONArray can throw inside this try. When it does, resultType is still
            // UNKNOWN_TYPE.
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".getSettingTypeFromKey -- problem with key: " + currentKey, jse);
        }

        return resultType;
    }

    public static boolean isGuiSetting(String key) {
        // Answers false until setupSettingsLists has finished. checkSettingsSanity depends on
        // this. key must be non-null, because startsWith is called on it.
        if (!guiKeysReady || (guiKeys == null)) {
            return false;
        }

        // The Internal_ prefix takes priority over membership, so such ids are never GUI settings
        // even if a page lists them.
        if (key.startsWith("Internal_")) {
            return false;
        }

        return guiKeys.contains(key);
    }

    public static boolean isNullableSetting(String key) {
        // Only the four boat-dimension ids qualify: Routing_BoatDisplacement, Routing_BoatLWL,
        // Routing_BoatBeam and Routing_BoatDraughtXKeel. They do so because they resolve to range,
        // which reaches the nullable check in setupSettingsLists.
        if (nullableKeysReady && (nullableKeys != null)) {
            return nullableKeys.contains(key);
        } else {
            return false;
        }
    }

    public static boolean isConfidentialSetting(String key) {
        // Unlike most of the other queries, this one answers true while the list is not ready. A
        // failed or not-yet-run setup therefore treats every key as confidential.
        if (confidentialKeysReady && (confidentialKeys != null)) {
            return confidentialKeys.contains(key);
        } else {
            // assume confidential while the list is not ready
            return true;
        }
    }

    public static boolean isNumberSetting(String key) {
        // Membership covers both number and range keys. A key that matches isSessionKey is also
        // accepted even if it was filed elsewhere or not at all.
        if (!numberKeysReady || (numberKeys == null)) {
            return false;
        }

        boolean isNumber = numberKeys.contains(key);
        if (!isNumber) {
            // Reached only for keys missing from numberKeys, so the extra string comparison is
            // made only on a miss.
            if (isSessionKey(key)) {
                isNumber = true;
            }
        }
        return isNumber;
    }

    public static boolean isReadOnlySetting(String key) {
        // False before setupSettingsLists completes. Afterwards, true for the ClientInformation
        // ids and the three ids added by name.
        if (!readOnlyKeysReady || (readOnlyKeys == null)) {
            return false;
        }

        return readOnlyKeys.contains(key);
    }

    public static boolean isSecretSetting(String key) {
        // Like isConfidentialSetting, this answers true for every key until setupSecretSettings
        // succeeds. After that, only Client_ShowHiddenDevSettings is secret.
        if (!secretKeysReady || (secretKeys == null)) {
            return true; // default to secret
        }
        return secretKeys.contains(key);
    }

    public static boolean isStringSetting(String key) {
        // Timestamp keys answer true here too, because setupSettingsLists files them with the
        // strings.
        if (!stringKeysReady || (stringKeys == null)) {
            return false;
        }

        return stringKeys.contains(key);
    }

    public static boolean isSessionKey(String key) {
        // The match is exact and case-sensitive against the key from PrefKeys. A null key throws
        // NullPointerException here, and so does any caller that passes one through, such as
        // isNumberSetting.
        if (key.equals(PrefKeys.getRouteTimeStartTime())) {
            return true;
        }
        return false;
    }

    public static ArrayList<PrefEntry> makeSettingDefaults(ArrayList<String> ignoreStringList) {
        // Returns one PrefEntry per Settings entry that yields a default, in array order. Keys in
        // the caller's ignore list and keys with no resolvable default are left out, and every
        // skip is recorded in notProcessedList and the counters for logging.
        CLogger.info(DFT, TAG + ".makeSettingDefaults -- starting...");
        ArrayList<PrefEntry> defaultsList = new ArrayList<>(); // for return
        // Returns an empty list instead of throwing, so a caller always receives a non-null list.
        if (settingsObject == null) {
            CLogger.debugTagged(DFT, TAG + ".makeSettingDefaults -- " + "SETTINGS_JSON is null!");
            return defaultsList; // empty
        }

        CLogger.info(DFT, "### Step 1 -- validating ignoreList");
        List<String> ignoreList = new ArrayList<>();
        // A null argument is treated as an empty ignore list.
        if (ignoreStringList == null) {
            ignoreStringList = new ArrayList<>();
        }

        int len = ignoreStringList.size();
        // Copies the caller's keys in order, keeping the first of any duplicates and warning about
        // the rest. The caller's list itself is not changed.
        for (int i = 0; i < len; i++) {
            String ignorableKey = ignoreStringList.get(i);
            if (!ignoreList.contains(ignorableKey)) {
                ignoreList.add(ignorableKey);
            } else {
                CLogger.warn(DFT, TAG + ".makeSettingDefaults -- " + "Yikes. This key is used more than once: " + ignorableKey);
            }
        }

        CLogger.debugTagged(DFT, "  ignoreList:\n" + ignoreList);

        // Step 2 walks every page and gathers ids of untyped entries, which are the plain setting
        // references, into guiSettingsList (minus ignored keys) and uniqueKeysList.
        final JSONObject settingPages;
        List<String> guiSettingsList = new ArrayList<>();
        List<String> uniqueKeysList = new ArrayList<>();

        try {
            settingPages = settingsObject.getJSONObject(SETTING_PAGES);
            CLogger.info(DFT, "### Step 2 -- Processing SETTING_PAGES...");
            for (Iterator<String> it = settingPages.keys(); it.hasNext();) {
                String pageKey = it.next();
                try {
                    JSONArray settingIds = settingPages.getJSONArray(pageKey);
                    int lengthoflist = settingIds.length();
                    for (int index = 0; index < lengthoflist; index++) {
                        JSONObject jsonobj = settingIds.getJSONObject(index);
                        String id = jsonobj.optString(SETTING_ID); // "id"
                        String type = jsonobj.optString(SETTING_TYPE, ""); // "type"
                        // Headings have an empty id and typed links have a type, so both go to the
                        // else branch. For example, {"id":"RoutingCommonUI","type":"mergepane"} is
                        // logged and skipped. optString never returns null, so calling id.length()
                        // is always safe.
                        if (TextUtils.isEmpty(type) && (id.length() > 0)) {
                            // exclude headings, ignore dups
                            if (!uniqueKeysList.contains(id)) {
                                uniqueKeysList.add(id);
                            }
                            if (!ignoreList.contains(id) && !guiSettingsList.contains(id)) {
                                guiSettingsList.add(id);
                            }
                        } else {
                            CLogger.debugTagged(DFT, "  Ignoring setting of type=" + type + " for key: " + id);
                        }
                    }
                } catch (JSONException e1) {
                    CLogger.logWithPriority(DFT, Log.ERROR, TAG + ".makeSettingDefaults -- *** Problem with pageKey(" + pageKey + ") : ", e1);
                }
            }
        } catch (JSONException je1) {
            CLogger.logWithPriority(DFT, Log.ERROR, TAG + ".makeSettingDefaults -- " + "Problem construction GUI settings list: ", je1);
        }

        // Step 2's lists feed only this log line. The returned list comes from the Settings array
        // alone, in Step 3.
        CLogger.debugTagged(DFT, "  guiSettings:\n" + guiSettingsList);

        List<String> notProcessedList = new ArrayList<>();
        List<String> defaultCreatedList = new ArrayList<>();
        PrefEntry pe = null;

        int totalNumSettings = 0;
        // Incremented for every skip: empty id, conditional duplicate, ignored key, impossible
        // type, or no default. It is not limited to conditional entries.
        int skippedBecauseConditional = 0;
        try {
            CLogger.info(DFT, "### Step 3 -- Processing SETTINGS...");

            JSONArray settings = settingsObject.getJSONArray(SETTINGS);
            totalNumSettings = settings.length();
            CLogger.debugTagged(DFT, "Number of settings: " + totalNumSettings);

            int numSettings = totalNumSettings;

            for (int index = 0; index < numSettings; index++) {
                // Two nested try blocks: the inner one catches failures for a known key, and the
                // outer one catches failures before the key is read, logged by index. Either way
                // the loop moves on to the next entry.
                try {
                    CLogger.info(DFT, "about to process setting number: " + (index + 1));

                    JSONObject settingObj = settings.getJSONObject(index);
                    String key = settingObj.optString(SETTING_ID); // "id"
                    // Tested before the key is even checked, but used only after it. See
                    // CONDITIONAL_DEFAULT for what presence means.
                    boolean hasIfValueCondition = settingObj.has(CONDITIONAL_DEFAULT);

                    CLogger.info(TAG, "  Got key: " + key);
                    // optString returns an empty string rather than null when id is missing, so
                    // this length test is what actually catches id-less entries.
                    if ((key == null) || (key.length() == 0)) {
                        CLogger.warn(DFT, "Setting has no key (aka 'Settings') field");
                        skippedBecauseConditional++;
                        continue;
                    }

                    // Needs both the marker and an earlier successful default for the same id.
                    // Routing_ComfortTwsUpwind has the marker but appears once, so it is processed
                    // normally and ends as "(no default)".
                    if (hasIfValueCondition && (defaultCreatedList.contains(key))) {
                        CLogger.warn(DFT, "  * Ignoring conditional setting, key: " + key + " -- we've already processed it");
                        notProcessedList.add(key + " (conditional/duplicate)");
                        skippedBecauseConditional++;
                        continue;
                    }

                    try {
                        // Checked after the conditional test, so a key that is both a conditional
                        // duplicate and ignored is recorded only as a conditional duplicate.
                        if (ignoreList.contains(key)) {
                            CLogger.debugTagged(DFT, "  . key(" + key + ") is in the ignore list. Ignoring...");
                            skippedBecauseConditional++;
                            continue;
                        }

                        CLogger.debugTagged(DFT, "  . Try to get/make a default value for key (" + key + ")... ");

                        // Another full scan of Settings per key. A table such as
                        // Location_AlertTime and a customview such as Routing_Timezone (which
                        // becomes UNKNOWN) are both stopped by the test below.
                        String type = getSettingTypeFromKey(key);
                        if (HEADING_TYPE.equals(type) // ignore these types
                                || TABLE_TYPE.equals(type) || UNKNOWN_TYPE.equals(type)) {
                            CLogger.info(DFT, "  * Setting has type where a default is not possible; key: " + key);
                            notProcessedList.add(key + " (default not possible for type: " + type + ")");
                            skippedBecauseConditional++;
                            continue;
                        }

                        if (key.equals("Routing_StartTimeUnix")) {
                        }
                        // Passes the resolved type. Timestamps such as Routing_StartTimeUnix
                        // therefore come back null and are recorded as "(no default)", even though
                        // their type passed the test above.
                        Object defaultValue = SettingsRegistry.getSettingDefaultForKey(key, type);

                        // For example, Routing_ComfortMaxRoll yields
                        // PrefEntry("Routing_ComfortMaxRoll", "range", 4.0).
                        // Routing_BoatDisplacement yields an entry whose value is JSONObject.NULL,
                        // because that sentinel counts as non-null.
                        if (defaultValue != null) {
                            pe = new PrefEntry(key, type, defaultValue);

                        } else {
                            if (defaultValue != null) {
                                CLogger.info(DFT, "    No json 'defaultValue' for this key: " + key + " -- DEFAULTING to: " + defaultValue.toString());
                                pe = new PrefEntry(key, type, defaultValue);
                            } else {
                                // No default value anywhere. Let user of this list decide if that's a problem...
                                CLogger.warn(DFT, "    No json 'defaultValue' for this key: " + key);
                                pe = null;
                            }
                        }

                        // Recording the key in defaultCreatedList is what lets a later conditional
                        // entry with the same id be skipped.
                        if (pe != null) {
                            CLogger.debugTagged(DFT, "    Adding default: " + pe);
                            defaultsList.add(pe);
                            defaultCreatedList.add(key);
                        } else {
                            notProcessedList.add(key + " (no default)");
                            skippedBecauseConditional++;
                        }

                    } catch (Exception e) {
                        // catch error for individual setting, yet continue thru outer for loop
                        CLogger.logWithPriority(DFT, Log.ERROR, TAG + ".makeSettingDefaults -- " + "Problem processing setting. key: " + key, e);
                    }
                } catch (Exception e1) {
                    // Reached chiefly when getJSONObject fails for a non-object element. Nothing
                    // is added for that index.
                    CLogger.logWithPriority(DFT, Log.ERROR, TAG + ".makeSettingDefaults -- " + "Problem processing setting, index:" + index, e1);
                }
            }
            CLogger.info(DFT, "Skipping (already setup): " + skippedBecauseConditional);
        } catch (JSONException je2) {
            // A missing Settings array ends up here. The list returned is then whatever was built
            // before the failure, which may be empty.
            CLogger.logWithPriority(DFT, Log.ERROR, TAG + ".makeSettingDefaults -- " + "Problem constructing defaults list: ", je2);
        }

        // These two ids are removed before counting, so the logged ignore count covers only the
        // caller's other keys. Removing an id that is not in the list changes nothing.
        ignoreList.remove("Internal_SVNRevision");
        ignoreList.remove("Internal_Version");
        int vanillaIgnoreCount = ignoreList.size();
        CLogger.info(DFT, TAG + ".makeSettingDefaults -- " + "total count = " + totalNumSettings + "; " + "[ Separate counts: default created = "
                + defaultCreatedList.size() + " ; " + "not processed list = " + notProcessedList.size() + " ; " + "ignore list = " + vanillaIgnoreCount + " ]");
        CLogger.log(TAG, Log.VERBOSE, TAG + ".makeSettingDefaults -- notProcessedList: " + notProcessedList);

        // The caller owns this fresh list. Keys without a default are absent from it, not present
        // with null values.
        return defaultsList;
    }

    /**
     * Sets up the number, boolean, string, read-only, GUI and nullable setting key lists.
     */
    private static void setupSettingsLists() {
        // Without a parsed model there is nothing to classify, and every ready flag stays false.
        if (settingsObject == null) {
            CLogger.debugTagged(TAG, "setupSettingsLists -- " + "SETTINGS_JSON is null!");
            return;
        }

        // These two sets are built before the guard chain and keep their own flags, so they are
        // attempted even when the chain below returns early.
        setupConfidentialSettings(); // NOTE: separate setup
        setupSecretSettings();
        // Each guard returns before the next set is created. All six flags are set together
        // further down, so after a success the first guard stops a repeat call. After a failure
        // none of them is true, and every set is rebuilt from scratch.
        if (numberKeysReady) {
            CLogger.debugTagged(TAG, "setupSettingsLists -- " + "Number settings list already initialized");
            return;
        }

        numberKeys = new HashSet<>();
        if (boolKeysReady) {
            CLogger.debugTagged(TAG, "setupSettingsLists -- " + "Boolean settings list already initialized");
            return;
        }

        boolKeys = new HashSet<>();
        if (stringKeysReady) {
            CLogger.debugTagged(TAG, "setupSettingsLists -- " + "String settings list already initialized");
            return;
        }

        stringKeys = new HashSet<>();
        if (readOnlyKeysReady) {
            CLogger.debugTagged(TAG, "setupSettingsLists -- " + "Read only list already initialized");
            return;
        }

        // Make sure READ-ONLY list is setup before building settings
        setupReadOnlySettingsList();
        // By this point setupReadOnlySettingsList has filled readOnlyKeys. The GUI guard then
        // decides whether setupGUISettings runs and whether the typing loop below runs.
        if (guiKeysReady) {
            CLogger.debugTagged(TAG, "setupSettingsLists -- " + "GUI setting list already initialized");
            return;
        }

        setupGUISettings();
        // A fresh set on every full run, so a retry after an earlier failure does not carry over
        // stale nullable ids.
        nullableKeys = new HashSet<>();
        try {
            JSONArray settings = settingsObject.getJSONArray(SETTINGS);
            int totalNumSettings = settings.length();

            for (int index = 0; index < totalNumSettings; index++) {
                JSONObject settingObj = settings.getJSONObject(index);
                String key = settingObj.optString(SETTING_ID); // "id"

                if ((key != null) && (key.length() > 0)) {
                    // Never null. A duplicate id is simply typed and added twice, which the sets
                    // absorb.
                    String type = getSettingTypeFromKey(key);
                    if (type != null) {
                        // Routes each type to one set. Number and range go to numberKeys, bool
                        // goes to boolKeys, and timestamp falls through to stringKeys.
                        switch (type) {
                            case NUMBER_TYPE:
                            case RANGE_TYPE:
                                numberKeys.add(key);
                                break;
                            case BOOL_TYPE:
                                boolKeys.add(key);
                                break;
                            case TIMESTAMP_TYPE:
                                // for our purposes, a timestamp is a
                                // string.
                            case STRING_TYPE:
                                stringKeys.add(key);
                                break;
                            default:
                                CLogger.warn(TAG, "setupSettingsLists -- Unexpected type: " + type + " ; key: " + key);
                                // This continue applies to the enclosing for loop, so table and
                                // UNKNOWN keys, such as Routing_WavePolar and Routing_Timezone,
                                // also skip the nullable check below.
                                continue;
                        }

                        // optBoolean gives false when the member is absent, so only an explicit
                        // true adds the key.
                        boolean nullableFlag = settingObj.optBoolean(NULLABLE);
                        if (nullableFlag) {
                            nullableKeys.add(key);
                        }
                    }
                }
            }
            // Reached only if the whole loop completed without a JSONException. This is the single
            // point where six of the query methods switch from their fallback answers to set
            // lookups.
            numberKeysReady = true;
            boolKeysReady = true;
            stringKeysReady = true;
            readOnlyKeysReady = true;
            guiKeysReady = true;
            nullableKeysReady = true;
        } catch (JSONException je) {
            // The exception is logged and not rethrown, so the constructor carries on into
            // checkSettingsSanity with all six flags still false.
            CLogger.unconditionalInfoWithThrowable(TAG, "setupSettingsLists -- " + "Problem in setupSettingsLists: ", je);
        } finally {
            // Runs whether or not the loop succeeded, and checks a set only once its flag is true.
            // After a successful run, readOnlyKeys holds at least the three ids added by name.
            if (readOnlyKeysReady && (readOnlyKeys != null) && readOnlyKeys.isEmpty()) {
                CLogger.log(TAG, Log.ERROR, "setupSettingsLists -- READ-ONLY setting list should not be EMPTY!");
            }
            if (guiKeysReady && (guiKeys != null) && guiKeys.isEmpty()) {
                CLogger.log(TAG, Log.ERROR, "setupSettingsLists -- GUI setting list should not be EMPTY!");
            }
            if (confidentialKeysReady && (confidentialKeys != null) && confidentialKeys.isEmpty()) {
                CLogger.log(TAG, Log.ERROR, "setupSettingsLists -- confidential setting list should not be EMPTY!");
            }
            if (nullableKeysReady && (nullableKeys != null) && nullableKeys.isEmpty()) {
                CLogger.log(TAG, Log.ERROR, "setupSettingsLists -- Allowed Nullable setting list should not be EMPTY!");
            }
        }
    }

    private static void checkSettingsSanity() {
        // ensure GUI flags line up correctly
        boolean isKeyGuiSetting = SettingsRegistry.isGuiSetting("App_EnableWebView");
        boolean isRouteGuiSetting = SettingsRegistry.isGuiSetting("Routing_EnableMotoring");
        // The expected pair returns quietly. Any other result, including false for both when
        // setupSettingsLists failed and guiKeysReady stayed false, leads to the error log below.
        if (!isKeyGuiSetting && (true == isRouteGuiSetting)) {
            return;
        }

        // The check only logs. It never throws, so class initialisation completes even when it
        // fails.
        CLogger.error(TAG, "testSanity -- sanity failure. FIX THIS!");
    }
}
