/*
 * Maps each preference, category, screen and command used by the settings code to its key string
 * by resolving a fixed string resource id. Every public getter takes one path: it calls the
 * private getContext, which asks EvleDorApp for the application context and logs an error under
 * the tag "k" when none is held, then calls Context.getString on that result. With a null context
 * the getter throws a NullPointerException right after that log entry. The getters share no state
 * and may be called in any order.
 */
package com.evledor.mobile.android.pref.mgr;

import android.content.Context;
import android.util.Log;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.EvleDorApp;

/**
 * Access to our shared preference keys.
 */
public abstract class PrefKeys
{
   /**
    * Every getter looks up its key from a string resource through the application context on each
    * call. Nothing is cached, so a key is only available once EvleDorApp holds a context.
    */
   private static final String TAG = "k";



   /**
    * The device uid key resolves the dev_deviceuid__key resource; the other dev_ keys are spread
    * through the class among routing_, units_ and vector_ keys, so their position in the file says
    * nothing about how they relate.
    */
   public static String getDeviceUid()
   {
      // getString returns the resource text for the device's current configuration, so the key is
      // only as stable as the resource: a qualified resource folder that redefined this string
      // would change the key, and values saved under the old key would no longer be found.
      return getContext().getString(R.string.dev_deviceuid__key);
   }

   public static String getWarningsShownOnMap()
   {
      // Resolves a key from the route_display_ resource family; getAnimFollowsBoat and
      // getRouteDisplayCategory read other entries of that family.
      return getContext().getString(R.string.route_display_warningsshownonmap__key);
   }

   public static String getUnitsRainfall()
   {
      // Units keys (units_rainfall, units_temperature, units_wavedirection, units_waveheight,
      // units_winddirection, units_windspeed, units_time, units_distance) each resolve their own
      // resource, so every unit choice is stored under its own preference key.
      return getContext().getString(R.string.units_rainfall__key);
   }

   public static String getDumpDataCommand()
   {
      // The command getters (dump data, events, prefs and settings, logout, slideshow, test
      // notification, clear all data, clear session, deregister) all resolve dev_command_
      // resources; the key returned here is just the resource text.
      return getContext().getString(R.string.dev_command_dumpdata__key);
   }

   public static String getDraught()
   {
      // Boat and routing parameter keys such as this one read routing_ resources; getLwl, getBeam
      // and getDisplacement resolve further entries of that family.
      return getContext().getString(R.string.routing_draught__key);
   }

   public static String getEditableUnitsCategory()
   {
      // Category getters return keys of preference groups rather than stored values; they resolve
      // the same way as value keys, through getContext and getString.
      return getContext().getString(R.string.units_editable_category__key);
   }

   public static String getDumpEventsCommand()
   {
      return getContext().getString(R.string.dev_command_dumpevents__key);
   }

   public static String getEcoFuelConsumption()
   {
      // The resource id is spelled ecofuelconsmptn, so a search for the method name will not find
      // the resource.
      return getContext().getString(R.string.routing_ecofuelconsmptn__key);
   }

   public static String getUnitsTemperature()
   {
      return getContext().getString(R.string.units_temperature__key);
   }

   public static String getDumpPrefsCommand()
   {
      // The dump prefs, dump data, dump events and dump settings commands each resolve a distinct
      // resource, so each yields its own key.
      return getContext().getString(R.string.dev_command_dumpprefs__key);
   }

   public static String getEcoRpm()
   {
      return getContext().getString(R.string.routing_ecorpm__key);
   }

   public static String getUnitsWaveDirection()
   {
      return getContext().getString(R.string.units_wavedirection__key);
   }

   public static String getDumpSettingsCommand()
   {
      // The resource id here ends in dumpsetn rather than repeating the method name; it must be
      // searched under that spelling.
      return getContext().getString(R.string.dev_command_dumpsetn__key);
   }

   public static String getEcoSpeed()
   {
      return getContext().getString(R.string.routing_ecospeed__key);
   }

   public static String getUnitsWaveHeight()
   {
      return getContext().getString(R.string.units_waveheight__key);
   }

   public static String getDebugGpsUpdates()
   {
      // Each debug switch (GPS updates, JS logs, native logs, web view) resolves its own
      // dev_debug_ resource, so each switch is stored and read on its own.
      return getContext().getString(R.string.dev_debug_gpsupdates__key);
   }

   public static String getEnableMotoring()
   {
      return getContext().getString(R.string.routing_enablemotoring__key);
   }

   public static String getWebViewPackageNote()
   {
      return getContext().getString(R.string.dev_webviewpackagenote__key);
   }

   public static String getDebugJsLogs()
   {
      return getContext().getString(R.string.dev_debug_jslogs__key);
   }

   public static String getGybePenalty()
   {
      return getContext().getString(R.string.routing_gybepenalty__key);
   }

   public static String getWebViewVersionNote()
   {
      return getContext().getString(R.string.dev_webviewversionnote__key);
   }

   public static String getEnableNativeBridgeLogs()
   {
      // The two enable getters for native bridge logs and web view client logs read dev_enable_
      // resources, a family separate from the dev_debug_ keys above.
      return getContext().getString(R.string.dev_enable_nativebridgelogs__key);
   }

   public static String getLwl()
   {
      return getContext().getString(R.string.routing_lwl__key);
   }

   public static String getUnitsWindDirection()
   {
      return getContext().getString(R.string.units_winddirection__key);
   }

   public static String getDebugNativeLogs()
   {
      return getContext().getString(R.string.dev_debug_nativelogs__key);
   }

   public static String getMotoringEdit()
   {
      // The motoring getters (edit, boat speed, note, wind speed, enable motoring) resolve
      // separate routing_ resources, so each motoring value has its own key.
      return getContext().getString(R.string.routing_motoring_edit__key);
   }

   public static String getUnitsWindSpeed()
   {
      return getContext().getString(R.string.units_windspeed__key);
   }

   public static String getEnableWebViewClientLogs()
   {
      return getContext().getString(R.string.dev_enable_webviewclientlogs__key);
   }

   public static String getMotoringBoatSpeed()
   {
      return getContext().getString(R.string.routing_motoringboatspeed__key);
   }

   public static String getVectorBuildings()
   {
      // The vector_ getters (buildings, country, marine, places, roads, terrain shading) resolve
      // one resource each.
      return getContext().getString(R.string.vector_buildings__key);
   }

   public static String getIntercomTokenState()
   {
      return getContext().getString(R.string.dev_intercomtokenstate__key);
   }

   public static String getMotoringNote()
   {
      return getContext().getString(R.string.routing_motoringnote__key);
   }

   public static String getVectorCountry()
   {
      return getContext().getString(R.string.vector_country__key);
   }

   public static String getLogoutCommand()
   {
      return getContext().getString(R.string.dev_command_logout__key);
   }

   public static String getMotoringWindSpeed()
   {
      return getContext().getString(R.string.routing_motoringwindspeed__key);
   }

   public static String getVectorMarine()
   {
      return getContext().getString(R.string.vector_marine__key);
   }

   public static String getProdLevelForNotifications()
   {
      // Resolves dev_prodlevelfornotifications__key; like every dev_ key it exists only as the
      // resource text, with no literal in Java to fall back on.
      return getContext().getString(R.string.dev_prodlevelfornotifications__key);
   }

   public static String getOptimiseFor()
   {
      return getContext().getString(R.string.routing_optimisefor__key);
   }

   public static String getVectorPlaces()
   {
      return getContext().getString(R.string.vector_places__key);
   }

   public static String getServerSettingsCategory()
   {
      return getContext().getString(R.string.dev_serversettings_category__key);
   }

   public static String getOptimizeRouteCategory()
   {
      return getContext().getString(R.string.routing_optimizeroute_category__key);
   }

   public static String getVectorRoads()
   {
      return getContext().getString(R.string.vector_roads__key);
   }

   public static String getSlideshowCommand()
   {
      return getContext().getString(R.string.dev_command_slideshow__key);
   }

   public static String getPolarScalingDownwind()
   {
      return getContext().getString(R.string.routing_polarscalingdownwind__key);
   }

   public static String getVectorTerrainShading()
   {
      return getContext().getString(R.string.vector_terrainshading__key);
   }

   public static String getTestNotificationCommand()
   {
      return getContext().getString(R.string.dev_command_testnotification__key);
   }

   public static String getPolarScalingNight()
   {
      return getContext().getString(R.string.routing_polarscalingnight__key);
   }

   public static String getTestServerIndex()
   {
      // The test server index and the use test server switch come from two separate resources, so
      // they are stored under two distinct keys.
      return getContext().getString(R.string.dev_testserverindex__key);
   }

   public static String getPolarScalingUpwind()
   {
      return getContext().getString(R.string.routing_polarscalingupwind__key);
   }

   public static String getTokenRecTime()
   {
      // Token receive time and token send time are separate keys; getDeviceTokenTime reads a third
      // resource, dev_devicetokentime__key.
      return getContext().getString(R.string.dev_tokenrectime__key);
   }

   public static String getPolarSpeedAdjustmentCategory()
   {
      return getContext().getString(R.string.routing_polarspeedadjustment_category__key);
   }

   public static String getTokenSendTime()
   {
      return getContext().getString(R.string.dev_tokensendtime__key);
   }

   public static String getPowerSettingsEdit()
   {
      return getContext().getString(R.string.routing_powersettings_edit__key);
   }

   public static String getUserProduct()
   {
      return getContext().getString(R.string.dev_userproduct__key);
   }

   public static String getPredefinedBoatPolar()
   {
      return getContext().getString(R.string.routing_predefinedboatpolar__key);
   }

   public static String getUserSettingsCategory()
   {
      return getContext().getString(R.string.dev_usersettings_category__key);
   }

   public static String getRouteDefaultsCategory()
   {
      return getContext().getString(R.string.routing_routedefaults_category__key);
   }

   public static String getUserToken()
   {
      return getContext().getString(R.string.dev_usertoken__key);
   }

   public static String getRouteDisplayCategory()
   {
      return getContext().getString(R.string.route_display_category__key);
   }

   public static String getUseTestServer()
   {
      return getContext().getString(R.string.dev_usetestserver__key);
   }

   public static String getRouteSettingsCategory()
   {
      return getContext().getString(R.string.routing_routesettings_category__key);
   }

   public static String getForecastModelAifs()
   {
      // The forecast model getters all read dp_fcstmodel_ resources. Because each R.string field
      // is generated from the resource files, renaming or deleting one of these resources makes
      // this reference fail to compile.
      return getContext().getString( R.string.dp_fcstmodel_aifs__key );
   }

   public static String getRoutingAdvancedCategory()
   {
      // Resolves routing_advanced_category__key, the same resource that getAdvancedCategory reads,
      // so both methods return equal strings and a caller can use either one for that category.
      return getContext().getString(R.string.routing_advanced_category__key);
   }

   public static String getForecastModelCategory()
   {
      return getContext().getString( R.string.dp_fcstmodel_category__key );
   }

   public static String getSailCrossoverChartCategory()
   {
      return getContext().getString(R.string.routing_sailcrossoverchart_category__key);
   }

   public static String getForecastModelEcmwf()
   {
      return getContext().getString( R.string.dp_fcstmodel_ecmwf__key );
   }

   public static String getSailCrossoverChartEditHeadsail()
   {
      return getContext().getString(R.string.routing_sailcrossoverchart_editheadsail__key);
   }

   public static String getChildPaneMotoringCategory()
   {
      return getContext().getString(R.string.childpane_motoring_category__key);
   }

   public static String getForecastModelGfs()
   {
      return getContext().getString( R.string.dp_fcstmodel_gfs__key );
   }

   public static String getSailCrossoverChartEditMainsail()
   {
      return getContext().getString(R.string.routing_sailcrossoverchart_editmainsail__key);
   }

   public static String getComfortAdvancedNote()
   {
      return getContext().getString(R.string.comfort_advancednote__key);
   }

   public static String getForecastModelIcon()
   {
      return getContext().getString( R.string.dp_fcstmodel_icon__key );
   }

   public static String getSailMax15KnotsDownwind()
   {
      // The sail max 15 knots keys for downwind, reaching and upwind come from three resources;
      // the matching power keys further down read routing_powermax15knots resources instead.
      return getContext().getString(R.string.routing_sailmax15knotsdownwind__key);
   }

   public static String getChildPaneAvoidRollCategory()
   {
      return getContext().getString(R.string.childpane_avoidroll_category__key);
   }

   public static String getForecastModelPwa()
   {
      return getContext().getString( R.string.dp_fcstmodel_pwa__key );
   }

   public static String getSailMax15KnotsReaching()
   {
      return getContext().getString(R.string.routing_sailmax15knotsreaching__key);
   }

   public static String getAvoidRollComfortMaxRoll()
   {
      return getContext().getString(R.string.avoidroll_comfortmaxroll__key);
   }

   public static String getForecastModelPwe()
   {
      return getContext().getString( R.string.dp_fcstmodel_pwe__key );
   }

   public static String getSailMax15KnotsUpwind()
   {
      return getContext().getString(R.string.routing_sailmax15knotsupwind__key);
   }

   public static String getAvoidRollComfortMaxRollEnabled()
   {
      // The resource id is spelled comfortmaxrolleanbled, so lookups by the method's spelling of
      // "enabled" will not match it in the resource files.
      return getContext().getString(R.string.avoidroll_comfortmaxrolleanbled__key);
   }

   public static String getForecastModelPwg()
   {
      return getContext().getString( R.string.dp_fcstmodel_pwg__key );
   }

   public static String getSailPolarCategory()
   {
      return getContext().getString(R.string.routing_sailpolar_category__key);
   }

   public static String getComfortAvoidRollScreen()
   {
      return getContext().getString(R.string.comfort_avoidrollscreen__key);
   }

   public static String getForecastModelUkmo()
   {
      return getContext().getString( R.string.dp_fcstmodel_ukmo__key );
   }

   public static String getSailSettingsEdit()
   {
      return getContext().getString(R.string.routing_sailsettings_edit__key);
   }

   public static String getChildPaneAvoidSlammingCategory()
   {
      return getContext().getString(R.string.childpane_avoidslamming_category__key);
   }

   public static String getForecastModelCountNote()
   {
      // Resolves dp_fcstmodel_modelcountnote__key, whose id does not follow the method name word
      // for word.
      return getContext().getString( R.string.dp_fcstmodel_modelcountnote__key);
   }

   public static String getSailType()
   {
      return getContext().getString(R.string.routing_sailtype__key);
   }

   public static String getComfortAvoidSlamInc()
   {
      return getContext().getString(R.string.comfort_avoidslaminc__key);
   }

   /**
    * Returns the app-wide context from EvleDorApp, which may be null. There is no fallback context.
    */
   private static Context getContext()
   {
      // Reads whatever context EvleDorApp holds at the time of the call; a getter called before
      // one is held gets null back here.
      Context ctx = EvleDorApp.getAppContext();

      // A null context is only logged, at ERROR priority; the method still returns it, so the
      // calling getter then throws when it invokes getString on null.
      if( ctx == null )
         CLogger.log( TAG, Log.ERROR, "WARNING: Context is null! Affects returned setting keys!");

      // The context is returned as it came and is not kept, so each getter call goes back to
      // EvleDorApp.
      return ctx;
   }

   public static String getSigHeight()
   {
      return getContext().getString(R.string.routing_sigheight__key);
   }

   public static String getComfortAvoidSlamIncEnabled()
   {
      return getContext().getString(R.string.comfort_avoidslamincenabled__key);
   }

   public static String getGraphsForecastLength()
   {
      return getContext().getString(R.string.graphs_forecastlength__key);
   }

   public static String getTackGybePenaltiesCategory()
   {
      return getContext().getString(R.string.routing_tackgybepenalties_category__key);
   }

   public static String getComfortAvoidSlamIncScreen()
   {
      return getContext().getString(R.string.comfort_avoidslamincscreen__key);
   }

   public static String getMapsForecastModel()
   {
      // The maps forecast model and maps forecast resolution keys read maps_ resources, separate
      // from the graphs_ and tables_ families below.
      return getContext().getString(R.string.maps_forecastmodel__key);
   }

   public static String getTackPenalty()
   {
      return getContext().getString(R.string.routing_tackpenalty__key);
   }

   public static String getChildPaneAvoidVertAccCategory()
   {
      return getContext().getString(R.string.childpane_avoidvertacc_category__key);
   }

   public static String getMapsForecastResolution()
   {
      return getContext().getString(R.string.maps_forecastresolution__key);
   }

   public static String getEnableTidalCurrents()
   {
      return getContext().getString(R.string.routing_enabletidalcurrents__key);
   }

   public static String getAvoidVertAccComfortMaxVertAcc()
   {
      return getContext().getString(R.string.avoidvertacc_comfortmaxvertacc__key);
   }

   public static String getRouteTimeStartTime()
   {
      // Resolves routetime_starttime__key; the start time category, the start now switch and the
      // debug start time each use other resources.
      return getContext().getString(R.string.routetime_starttime__key);
   }

   public static String getWavePolarCategory()
   {
      return getContext().getString(R.string.routing_wavepolar_category__key);
   }

   public static String getAvoidVertAccComfortMaxVertAccEnabled()
   {
      // The resource id reads comfortmaxvertacceanbled; it must be searched under that spelling.
      return getContext().getString(R.string.avoidvertacc_comfortmaxvertacceanbled__key);
   }

   public static String getAdvancedCategory()
   {
      // Resolves routing_advanced_category__key, the same resource as getRoutingAdvancedCategory,
      // so the two keys compare equal.
      return getContext().getString(R.string.routing_advanced_category__key);
   }

   public static String getEnableWavePolar()
   {
      return getContext().getString(R.string.routing_enablewavepolar__key);
   }

   public static String getComfortAvoidVertAccScreen()
   {
      return getContext().getString(R.string.comfort_avoidvertaccscreen__key);
   }

   public static String getAdvancedAdjustmentsEnabled()
   {
      return getContext().getString(R.string.routing_advancedadjustmentsenabled__key);
   }

   public static String getPolarWebsiteNote()
   {
      return getContext().getString(R.string.routing_polarwebsitenote__key);
   }

   public static String getDeviceFriendlyName()
   {
      return getContext().getString(R.string.dev_devicefriendlyname__key);
   }

   public static String getAdvancedSettingsCategory()
   {
      return getContext().getString(R.string.routing_advancedsettings_category__key);
   }

   public static String getTablesShowArome()
   {
      // The tables_ getters (show arome, hrrr, nam, ukmo uk) each resolve their own resource.
      return getContext().getString(R.string.tables_showarome__key);
   }

   public static String getAppInfoCategory()
   {
      return getContext().getString(R.string.dev_appinfo_category__key);
   }

   public static String getTwdAdjustment()
   {
      return getContext().getString(R.string.routing_twdadjustment__key);
   }

   public static String getDirectionIndicator()
   {
      return getContext().getString(R.string.general_directionindicator__key);
   }

   public static String getAppVersionCode()
   {
      return getContext().getString(R.string.dev_appversioncode__key);
   }

   public static String getTwsScaling()
   {
      return getContext().getString(R.string.routing_twsscaling__key);
   }

   public static String getTableSettingsCategory()
   {
      return getContext().getString(R.string.table_settings_category__key);
   }

   public static String getAppVersionName()
   {
      return getContext().getString(R.string.dev_appversionname__key);
   }

   public static String getAiPolarCategory()
   {
      return getContext().getString(R.string.routing_aipolar_category__key);
   }

   public static String getTablesShowHrrr()
   {
      return getContext().getString(R.string.tables_showhrrr__key);
   }

   public static String getClearAllDataCommand()
   {
      return getContext().getString(R.string.dev_command_clearalldata__key);
   }

   public static String getBeam()
   {
      return getContext().getString(R.string.routing_beam__key);
   }

   public static String getLocationForecastModelsCategory()
   {
      return getContext().getString(R.string.table_locationforecastmodels_category__key);
   }

   public static String getClearSessionCommand()
   {
      return getContext().getString(R.string.dev_command_clearsession__key);
   }

   public static String getBoatDimensionsCategory()
   {
      return getContext().getString(R.string.routing_boatdimensions_category__key);
   }

   public static String getTablesShowNam()
   {
      return getContext().getString(R.string.tables_shownam__key);
   }

   public static String getDebugWebView()
   {
      return getContext().getString(R.string.dev_debug_webview__key);
   }

   public static String getBoatPolarCategory()
   {
      return getContext().getString(R.string.routing_boatpolar_category__key);
   }

   public static String getLocationForecastModelsNotApplicable()
   {
      // Resolves a key from the table_locationforecastmodels_ family, which also supplies
      // getLocationForecastModelsCategory.
      return getContext().getString(R.string.table_locationforecastmodels_notapplicable__key);
   }

   public static String getDeregisterCommand()
   {
      return getContext().getString(R.string.dev_command_deregister__key);
   }

   public static String getComfortAdvancedEnabled()
   {
      return getContext().getString(R.string.comfort_advancedenabled__key);
   }

   public static String getTablesShowUkmoUk()
   {
      return getContext().getString(R.string.tables_showukmouk__key);
   }

   public static String getDeviceInfoCategory()
   {
      return getContext().getString(R.string.dev_deviceinfo_category__key);
   }

   public static String getCurrentsModel()
   {
      return getContext().getString(R.string.routing_currentsmodel__key);
   }

   public static String getDynamicCategory()
   {
      return getContext().getString(R.string.dynamic_category__key);
   }

   public static String getDeviceIsRegistered()
   {
      return getContext().getString(R.string.dev_deviceisregistered__key);
   }

   public static String getDepthAvoidance()
   {
      return getContext().getString(R.string.routing_depthavoidance__key);
   }

   public static String getAppCodeNote()
   {
      // Reads units_appcodenote__key from the units_ family, although the note concerns app code;
      // getAppVersionNote reads units_appversionnote__key the same way.
      return getContext().getString(R.string.units_appcodenote__key);
   }

   public static String getDeviceToken()
   {
      return getContext().getString(R.string.dev_devicetoken__key);
   }

   public static String getDisplacement()
   {
      return getContext().getString(R.string.routing_displacement__key);
   }

   public static String getAppVersionNote()
   {
      return getContext().getString(R.string.units_appversionnote__key);
   }

   public static String getDeviceTokenTime()
   {
      return getContext().getString(R.string.dev_devicetokentime__key);
   }

   public static String getAnimFollowsBoat()
   {
      return getContext().getString(R.string.route_display_animfollowsboat__key);
   }

   public static String getUnitsInfoCategory()
   {
      return getContext().getString(R.string.units_info_category__key);
   }

   public static String boatTypeKey()
   {
      // The getters from here on drop the get prefix and end in Key, but resolve exactly like the
      // others, through getContext and getString.
      return getContext().getString(R.string.routing_boattype__key);
   }

   public static String power1CategoryKey()
   {
      return getContext().getString(R.string.routing_power1_category__key);
   }

   public static String power2CategoryKey()
   {
      return getContext().getString(R.string.routing_power2_category__key);
   }

   public static String powerUpwindKey()
   {
      // The power keys for upwind, reaching, downwind and no wind read routing_powermax resources;
      // each is a separate key.
      return getContext().getString(R.string.routing_powermax15knotsupwind__key);
   }

   public static String powerReachingKey()
   {
      return getContext().getString(R.string.routing_powermax15knotsreaching__key);
   }

   public static String powerDownwindKey()
   {
      return getContext().getString(R.string.routing_powermax15knotsdownwind__key);
   }

   public static String powerNoWindKey()
   {
      return getContext().getString(R.string.routing_powermaxnowind__key);
   }

   public static String windSpeedCategoryKey()
   {
      // The wind speed and wave height category keys read optimise_ resources rather than
      // routing_.
      return getContext().getString(R.string.optimise_windspeed_category__key);
   }

   public static String waveHeightCategoryKey()
   {
      return getContext().getString(R.string.optimise_waveheight_category__key);
   }

   public static String comfortWindUpwindKey()
   {
      // The comfort wind and comfort swell keys for upwind, reaching and downwind read six
      // separate routing_comfort resources; the swell keys resolve wave height resources.
      return getContext().getString(R.string.routing_comforttwsupwind__key);
   }

   public static String comfortWindReachingKey()
   {
      return getContext().getString(R.string.routing_comforttwsreaching__key);
   }

   public static String comfortWindDownwindKey()
   {
      return getContext().getString(R.string.routing_comforttwsdownwind__key);
   }

   public static String comfortSwellUpwindKey()
   {
      return getContext().getString(R.string.routing_comfortwaveheightupwind__key);
   }

   public static String comfortSwellReachingKey()
   {
      return getContext().getString(R.string.routing_comfortwaveheightreaching__key);
   }

   public static String comfortSwellDownwindKey()
   {
      return getContext().getString(R.string.routing_comfortwaveheightdownwind__key);
   }

   public static String departurePlanningCategoryKey()
   {
      return getContext().getString(R.string.routetime_deptplanning_category__key);
   }

   public static String timeZoneCategoryKey()
   {
      return getContext().getString(R.string.routetime_timezone_category__key);
   }

   public static String timeZoneKey()
   {
      return getContext().getString(R.string.routetime_timezone__key);
   }

   public static String startTimeCategoryKey()
   {
      return getContext().getString(R.string.routetime_starttime_category__key);
   }

   public static String startTimeNowKey()
   {
      return getContext().getString(R.string.routetime_startnow__key);
   }

   public static String dateKey()
   {
      // Resolves routetime_startdate__key; the start date and start time are stored under separate
      // keys, and their debug variants read two more resources.
      return getContext().getString(R.string.routetime_startdate__key);
   }

   public static String startDateDebugKey()
   {
      return getContext().getString(R.string.routetime_startdate_debug__key);
   }

   public static String startTimeDebugKey()
   {
      return getContext().getString(R.string.routetime_starttime_debug__key);
   }

   // keys of the android.preference settings screens (SettingsCommon)

   public static String getBoatTypeCategoryKey()
   {
      return getContext().getString(R.string.childpane_boattype_category__key);
   }

   public static String getPolarSpeedAdjustmentKey()
   {
      // Resolves routing_polarspeedadjustment__key, which differs from the
      // routing_polarspeedadjustment_category__key read by getPolarSpeedAdjustmentCategory.
      return getContext().getString(R.string.routing_polarspeedadjustment__key);
   }

   public static String getComfortWindLimitKey()
   {
      // The comfort wind limit and its note resolve separate resources, as do the swell limit and
      // its note below.
      return getContext().getString(R.string.routing_comfortwindlimit__key);
   }

   public static String getComfortWindLimitNoteKey()
   {
      return getContext().getString(R.string.routing_comfortwindlimit_note__key);
   }

   public static String getComfortSwellLimitKey()
   {
      return getContext().getString(R.string.routing_comfortswelllimit__key);
   }

   public static String getComfortSwellLimitNoteKey()
   {
      return getContext().getString(R.string.routing_comfortswelllimit_note__key);
   }

   public static String getRouteOptionsKey()
   {
      return getContext().getString(R.string.routing_routeoptions__key);
   }

   public static String getRouteExtrasKey()
   {
      return getContext().getString(R.string.routing_routeextras__key);
   }

   public static String getAppStoreKey()
   {
      return getContext().getString(R.string.dev_appstore__key);
   }

   public static String getAccountKey()
   {
      // Resolves units_accountnote__key, a note resource in the units_ family; getPackageKey reads
      // units_packagenote__key the same way.
      return getContext().getString(R.string.units_accountnote__key);
   }

   public static String getPackageKey()
   {
      return getContext().getString(R.string.units_packagenote__key);
   }

   public static String getTimeKey()
   {
      return getContext().getString(R.string.units_time__key);
   }

   public static String getDistanceKey()
   {
      // Resolves units_distance__key; like every getter here it throws when getContext returns
      // null.
      return getContext().getString(R.string.units_distance__key);
   }
}
