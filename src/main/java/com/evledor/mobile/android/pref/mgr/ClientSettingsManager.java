package com.evledor.mobile.android.pref.mgr;

import android.util.Log;

import com.evledor.mobile.android.AppClient;
import com.evledor.mobile.android.pref.mgr.obs.SourceType;
import com.evledor.mobile.android.pref.mgr.notify.SMBase;
import com.evledor.mobile.android.pref.mgr.notify.SettingsChangeNotifier;
import com.evledor.mobile.android.pref.mgr.notify.SettingsPrefsBase;
import com.evledor.mobile.android.setn.PWSharedSettings;
import com.evledor.mobile.android.setn.SettingsStore;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FileUtils;
import com.evledor.mobile.android.util.FragmentStateException;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.web.BasicAuthManager;
import com.evledor.mobile.android.webfrag.RequestSource;
import com.evledor.util.SessionHelper;
import app.session.DepartureModelObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Singleton to manage settings for the client application
 */
public class ClientSettingsManager extends SettingsManager {

    /**
     * addInternalDefaults spells this value out in its own tag strings, so renaming it here does
     * not change those.
     */
    private static final String TAG = "PWClientSetnMgr";

    /** Default weather routing source */
    public static final String EVLEDOR  = "evledor";


    /** Server name */
    public static final String FORECAST_EVLEDOR_COM         =  "forecast.weather.example";

    /** Current page */
    public static final String APP_CURRENTPAGE_KEY               =  "App_CurrentPage";

    /** Current preferences */
    public static final String APP_CURRENTPREFERENCES_KEY        =  "App_CurrentPreferences";

    /** Manager's path */
    public static final String APP_MANAGERSPATH_KEY              =  "App_ManagersPath";

    /** EMail folder file path */
    public static final String APP_EMAILPATH_KEY                 =  "App_EmailPath";

    /** Current GRIB Weather Source */
    public static final String APP_GRIBWEATHERSOURCE_KEY         =  "App_GribWeatherSource";

    /** Current GRIB wind symbol */
    public static final String APP_GRIBWINDSYMBOL_KEY            =  "App_GribWindSymbol";

    /** Current GRIB display type */
    public static final String APP_GRIBDISPLAYTYPE_KEY           =  "App_GribDisplayType";

    /** Remove all data onexit */
    public static final String APP_REMOVEALLDATAONEXIT_KEY       =  "App_RemoveAllDataOnExit";

    /** Number of times the app has been opened. */
    public static final String APP_OPENCOUNT_KEY                 =  "App_OpenCount";

    /** The currently selected weather routing source */
    public static final String APP_WEATHERROUTINGSRC_KEY          =  "App_CurrentWeatherRoutingWeatherSource";

    /** Whether the weather routing table is shown */
    public static final String APP_WEATHERROUTINGTABLESHOWN_KEY   =  "App_WeatherRoutingTableShown";

    /** Whether the weather routing route is shown */
    public static final String APP_WEATHERROUTINGROUTESHOWN_KEY   =  "App_WeatherRoutingRouteShown";

    /** Whether the map/tables buttons are shown */
    public static final String APP_MAPTABLEBUTTONSSHOWN_KEY       =  "App_MapTablesButtonsShown";

    // *****

    /** Whether hidden developer settings are shown */
    public static final String CLIENT_SHOWHIDDENDEVSETN_KEY       =  "Client_ShowHiddenDevSettings";

    // *****

    /** Use Revenue Cat to manage in-app-purchases. */
    public static final String BILLING_USEREVENUECAT_KEY                 =  "Billing_UseRevenueCat";

    /** The user has configured Revenue Cat successfully. */
    public static final String BILLING_REVCATCONFIGURED_KEY              =  "Billing_RevenueCatConfigured";

    /** Revenue Cat is currently syncing purchases */
    public static final String BILLING_REVCATSYNCINPROGRESS_KEY          =  "Billing_RevenueCatSyncInProgress";

    /** Whether an email address has been added for Revenue Cat. */
    public static final String BILLING_REVCATEMAILADDED_KEY              =  "Billing_RevenueCatEmailAdded";

    /** The user has a purchase of a basic weather package */
    public static final String BILLING_HASBASIC_KEY                      =  "Billing_HasBasic";

    /** The user has a purchase of a standard weather package */
    public static final String BILLING_HASSTANDARD_KEY                   =  "Billing_HasStandard";

    /** The user has a purchase of a professional weather package */
    public static final String BILLING_HASPRO_KEY                        =  "Billing_HasProfessional";

    /** The user has a purchase of the free weather package */
    public static final String BILLING_HASFREE_KEY                       =  "Billing_HasFree";

    /** Email the user registered for in-app purchases under */
    public static final String BILLING_REVCATEMAIL_KEY                   =  "Billing_RevCatEmail";

    /** The id used by RevenueCat to identify the user. */
    public static final String BILLING_REVCATUSERID_KEY                  =  "Billing_RevCatUserId";

    /** Whether the user should be prompted via the paywall. */
    public static final String BILLING_POPUPTRIALPAYWALL_KEY             =  "Billing_PopupTrialPaywall";

    // *****

    /** Holds the current server session id. */
    public static final String USER_SERVERSESSIONID_KEY          =  "User_ServerSessionId";

    /** The unique id used by Intercom to identify the user. */
    public static final String USER_INTERCOMUSERID_KEY           =  "User_IntercomUserId";

    /** We received a new user identity token. */
    public static final String INT_NEWTOKENRECEIVEDTS_KEY        =  "Internal_NewTokenReceivedTs";

    /** Status of the user's registration with Intercom. */
    public static final String USER_INTERCOMREGSTATE_KEY         =  "User_IntercomRegistrationState";

    /** The JWT used for user identification with Intercom */
    public static final String USER_INTERCOMJWT_KEY              =  "User_IntercomJWT";

    /** Date at which the Intercom JWT was last updated */
    public static final String USER_INTERCOMJWT_LASTUPD_KEY      =  "User_IntercomJWT_LastUpdated";

    /** Date at which the Intercom JWT was last updated by the SDK */
    public static final String USER_INTERCOMJWT_SDKUPD_KEY       =  "User_IntercomJWT_SDKUpdated";

    public static final String USER_SPDLASTUPD_KEY               =  "User_SPD_LastUpdated";

    /** Have the device refresh the main menu */
    public static final String INT_REFRESHMAINMENU_KEY           =  "Internal_RefreshMainMenu";

    /** Indicates the location being deleted */
    public static final String INT_DELETEDLOCNID_KEY             =  "Internal_DeletedLocnId";

    /** The time of the last login check */
    public static final String INT_LASTLOGINCHECKTIME_KEY        =  "Internal_LastLoginCheckTime";

    /** The time of the last successful login for this user. */
    public static final String INT_LASTLOGINTIME_KEY             =  "Internal_LastLoginTime";

    /** The user's login data has been cleared */
    public static final String INT_CLEAREDLOGINDATA_KEY          =  "Internal_ClearedLoginData";

    /** The user is (currently) in the process of logging in */
    public static final String INT_LOGGINGIN_KEY                 =  "Internal_LoggingIn";

    /** The login page is to be shown */
    public static final String INT_SHOWLOGINPAGE_KEY             =  "Internal_ShowLoginPage";

    /** The name of the WebView Package */
    public static final String INT_WEBVIEW_PACKAGE               =  "Internal_WebViewPackage";

    /** The version of the WebView Package */
    public static final String INT_WEBVIEW_VERSION               =  "Internal_WebViewVersion";

    /** List of child pane preference changes */
    public static final String INT_CHILDPANEPREFCHANGELIST_KEY   =  "Internal_ChildpanePrefChangeList";

    /** Whether to show the upgrade option for billing */
    public static final String INT_SHOWUPGRADEFORBILLING         =  "Internal_ShowUpgradeForBilling";

    // *****

    /** The AppsFlyer tracking dialog has been presented. */
    public static final String TRACKING_AFDIALOGPRESENTED_KEY    =  "Tracking_AppsFlyerDialogPresented";

    /** User has opted to allow usage of their data for AppsFlyer tracking purposes */
    public static final String TRACKING_AFTRACKINGENABLED_KEY    =  "Tracking_AppsFlyerEnabled";

    // *****

    /** Client Local Knowledge Settings */
    public static final String LOCALKNOWLEDGE_SETTINGS_KEY       =  "LocalKnowledge_ShowSettings";

    /** Client is to try and group boats. */
    public static final String BOATTRACKING_SHOWGROUPS           =  "BoatTracking_ShowGroups";

    /**
     * The main menu selection has been restored
     */
    public static final String INT_RESTOREDMENUSELECTION_KEY = "Internal_RestoredMenuSelection";

    // *****

    /** Managers folder name */
    public static final String MANAGERS                   = "Managers";

    /** Email folder name */
    public static final String EMAIL                      = "Email";

    // XGATE_

    /** XGate Credentials Enabled Key */
    public static final String XGATE_CREDENTIALSENABLED_KEY      =  "XGate_CredentialsEnabled";

    /** XGate Credentials Present Key */
    public static final String XGATE_CREDENTIALSPRESENT_KEY      =  "XGate_CredentialsPresent";

    /** XGate Username Key */
    public static final String XGATE_USERNAME_KEY                =  "XGate_Username";

    /** XGate Password Key */
    public static final String XGATE_PASSWORD_KEY                =  "XGate_Password";

    /** XGate Defaults Applied */
    public static final String XGATE_DEFAULTSAPPLIED_KEY         =  "XGate_DefaultsApplied";

    /** Show GPS updates */
    public static final String INT_GPSSHOWUPDATES          = "Internal_GPSShowUpdates";

    /** GPS is backgrounded */
    public static final String INT_GPSBACKGROUNDED         = "Internal_GPSBackgrounded";

    /** User denied GPS permission */
    public static final String INT_GPSPERMDENIED           = "Internal_GPSPermDenied";

    /** Push notifications permissions were denied */
    public static final String INT_PUSHNOTIFYPERMSDENIED_KEY = "Internal_PushNotifyPermsDenied";

    // BASICAUTH_
    // ========================

    /** The password to use with basic authentication */
    public static final String INT_BASICAUTHPASS_KEY = "Internal_BasicAuthPassword";

    /** The username to use with basic authentication */
    public static final String INT_BASICAUTHUSER_KEY = "Internal_BasicAuthUser";

    /** The hostname to use with basic authentication */
    public static final String INT_BASICAUTHHOST_KEY = "Internal_BasicAuthHost";

    /** The time of the last fetch for location details */
    public static final String INT_LASTLOCNFETCHTIME_KEY = "Internal_LastLocnFetchTime";

    /** The time of the last fetch for url mapping details */
    public static final String INT_LASTURLMAPFETCHTIME_KEY = "Internal_LastUrlMapFetchTime";

    /** AQuery Cache is to be cleared */
    public static final String INT_CLEARAQERYCACHE_KEY = "Internal_ClearAQueryCache";

    /** Force the WebView cache to be cleared */
    public static final String INT_CLEARWEBCACHE_KEY = "Internal_ClearWebCache";

    // ========================

    /** the app is updating the UI **/
    public static final String APP_ISREFRESHING = "App_IsRefreshing";

    /** the user has migrated to ECMWF **/
    public static final String APP_MIGRATEDTOECMWF_KEY = "App_MigratedToECMWF";

    /** Time until the next automatic update */
    public static final String APP_TIMEUNTILNEXTUPDATE_KEY = "App_TimeUntilNextUpdate";

    // UNITS_
    // ========================

    /** Rainfall Weather Parameter Key **/
    public static final String UNITS_RAINFALL_KEY = "Units_Rainfall";

    /** Graphs Forecast Length Key **/
    public static final String GRAPHS_FORECASTLENGTH_KEY = "Graphs_ForecastLength";

    /** Graphs - Show GFS and ECMWF forecasts **/
    public static final String GRAPHS_SHOWGFSANDECMWF_KEY = "Graphs_ShowGFSandECMWF";

    /** Tables Show Fog Key **/
    public static final String TABLES_SHOWFOG_KEY = "Tables_ShowFog";

    /** Tables Show Lightning Key **/
    public static final String TABLES_SHOWLIGHTNING_KEY = "Tables_ShowLightning";

    /** Maps Rain Radar Color Scheme Key **/
    public static final String MAPS_RAINRADARCOLOURSCHEME_KEY = "Maps_RainRadarColorScheme";

    // Sat img region.
    public static final String SATIMG_REGION =  "SatImageRegion";

    // ========================

    /** Show the G.M.D.S.S. region popup **/
    public static final String APP_GMDSSPOPUPSHOWN_KEY = "App_GMDSSPopupShown";

    /** Enable the waypoint selection controls **/
    public static final String APP_ENABLEWAYPTCONTROLS_KEY = "App_EnableWaypointsControls";

    /** Show the touch screen menu mode option **/
    public static final String APP_TOUCHMENUSHOWN_KEY = "App_TouchMenuShown";

    /** Show the satellite imagery map layer **/
    public static final String APP_SATELLITEIMAGERYSHOWN_KEY = "App_SatelliteImageryShown";

    // GDMSS region.
    public static final String GDMSS_REGION =  "GMDSSRegion";

    // Model, product and value names
    // ========================
    public static final String AIFS = "AIFS";
    public static final String CMC = "CMC";
    public static final String ECMWF = "ECMWF";
    public static final String ECMWF9 = "ECMWF9";
    public static final String GFS = "GFS";
    public static final String ICON = "ICON";
    public static final String PWA = "PWA";
    public static final String PWC = "PWC";
    public static final String PWE = "PWE";
    public static final String PWG = "PWG";
    public static final String SPIRE = "SPIRE";
    public static final String SST = "SST";
    public static final String UKMO = "UKMO";

    public static final String DEPARTURE_PLANNING = "Departure Planning";
    public static final String DESTINATIONFORECAST = "DestinationForecast";
    public static final String DESTINATION_FORECAST = "Destination Forecast";
    public static final String GMDSS_FORECASTS = "GMDSSForecasts";
    public static final String GRIB_HIRES = "GRIBHighResolution";
    public static final String GRIB_OFFSHORE = "GRIBOffshore";
    public static final String SAT_IMAGERY = "SatelliteImagery";
    public static final String TRIPPLANNING = "TripPlanning";
    public static final String WEATHERROUTING = "WeatherRouting";
    public static final String WEATHER_ROUTING = "Weather Routing";

    public static final String PLANNING = "planning";
    public static final String ROUTING = "routing";
    public static final String NETWORKED = "Networked";
    public static final String SIZE = "size";
    public static final String TIME = "time";

    // WEATHERROUTING
    // ========================

    // The default offshore models, as a comma delimited string.
    public static final String DWNLD_OFFSHOREMODEL_DEFAULT = "PWG,PWE,GFS,ECMWF";
    public static final int DWNLD_OFFSHORERESLN_DEFAULT = 100;

    public static final String ROUTING_CURRENTMODE_KEY = "Routing_CurrentMode";
    public static final String ROUTING_STARTTIMEDATE_KEY = "Routing_StartTimeDate";
    public static final String ROUTING_OPTIMISEFOR_KEY = "Routing_OptimiseFor";

    public static final String ROUTING_ENABLECURRENTS_KEY = "Routing_EnableCurrents";
    public static final String ROUTING_ENABLEMOTORING_KEY = "Routing_EnableMotoring";
    public static final String ROUTING_MOTORINGBOATSPEED_KEY = "Routing_MotoringBoatSpeed";
    public static final String ROUTING_MOTORINGTHRESHOLD_KEY = "Routing_MotoringThreshold";
    public static final String ROUTING_TACKPENALTY_KEY = "Routing_TackPenalty";
    public static final String ROUTING_GYBEPENALTY_KEY = "Routing_GybePenalty";
    public static final String ROUTING_COMFORTMAXROLL_KEY = "Routing_ComfortMaxRoll";
    public static final String ROUTING_COMFORTMAXROLLENABLED_KEY = "Routing_ComfortMaxRollEnabled";
    public static final String ROUTING_COMFORTMAXSLAM_KEY = "Routing_ComfortMaxSlammingInc";
    public static final String ROUTING_COMFORTMAXSLAMENABLED_KEY = "Routing_ComfortMaxSlammingIncEnabled";
    public static final String ROUTING_COMFORTMAXVERTACC_KEY = "Routing_ComfortMaxVerticalAcc";
    public static final String ROUTING_COMFORTMAXVERTACCENABLED_KEY = "Routing_ComfortMaxVerticalAccEnabled";
    public static final String ROUTING_DEPTHAVOIDANCE_KEY = "Routing_DepthAvoidance";
    public static final String ROUTING_HEADSAILENABLED_KEY = "Routing_HeadsailChartEnabled";
    public static final String ROUTING_MAINSAILENABLED_KEY = "Routing_MainsailChartEnabled";

    public static final String ROUTING_DEPARTUREMODELPWG_KEY = "Routing_DepartureModelPWG";
    public static final String ROUTING_DEPARTUREMODELPWE_KEY = "Routing_DepartureModelPWE";
    public static final String ROUTING_DEPARTUREMODELGFS_KEY = "Routing_DepartureModelGFS";
    public static final String ROUTING_DEPARTUREMODELECMWF_KEY = "Routing_DepartureModelECMWF";
    public static final String ROUTING_DEPARTUREMODELUKMO_KEY = "Routing_DepartureModelUKMO";
    public static final String ROUTING_DEPARTUREMODELSPIRE_KEY = "Routing_DepartureModelSPIRE";

    /** Offshore weather routing **/
    public static final String DWNLD_OFFSHOREENABLED_KEY = "Download_OffshoreEnabled";
    /** High resolution weather routing **/
    public static final String DWNLD_HIGHRESOLUTIONENABLED_KEY = "Download_HighResolutionEnabled";
    /** Weather routing download **/
    public static final String DWNLD_WEATHERROUTINGENABLED_KEY = "Download_WeatherRoutingEnabled";
    /** Downloads currents **/
    public static final String DWNLD_CURRENTSENABLED_KEY = "Download_CurrentsEnabled";
    /** Downloads GMDSS region forecasts. **/
    public static final String DWNLD_GMDSSFORECASTSENABLED_KEY = "Download_GMDSSForecastsEnabled";
    /** Downloads colour satellite imagery **/
    public static final String DWNLD_SATIMGRYCOLOURENABLED_KEY = "Download_SatelliteImageryColourEnabled";
    /** Downloads black and white satellite imagery **/
    public static final String DWNLD_SATIMGRYBWENABLED_KEY = "Download_SatelliteImageryBWEnabled";

    // ========================
    public static final String DWNLD_OFFSHOREMODELPROXY_KEY = "Download_OffshoreModelProxy";
    /** The download view format */
    public static final String DWNLD_VIEW_FORMAT_KEY = "Download_ViewFormat";
    /** The storage location for downloads */
    public static final String DWNLD_DWNLDFOLDER_KEY = "Download_DownloadFolder";
    /** The timestep selected by the user for offshore routing */
    public static final String DWNLD_OFFSHORETIMESTEP_KEY = "Download_OffshoreTimeStep";
    /** The resolution selected by the user for offshore routing (user proxy resolution values) */
    public static final String DWNLD_OFFSHORERESLNPROXY_KEY = "Download_OffshoreResolutionProxy";
    /** The length selected by the user for offshore routing */
    public static final String DWNLD_OFFSHORELENGTH_KEY = "Download_OffshoreLength";

    /** The total size of the downloadable data */
    public static final String DWNLD_TOTALSIZE_KEY = "Download_TotalSize";
    public static final String DWNLD_CONNECTIONSPEED_KEY = "Download_ConnectionSpeed";
    public static final String DWNLD_AUTOCONXSPDOFFSHORE_KEY = "Download_AutoConnectionSpeedOffshore";
    public static final String DWNLD_AUTOCONXSPDNETWORKED_KEY = "Download_AutoConnectionSpeedNetworked";
    public static final String DWNLD_AUTOCONXSPDTYPE_KEY = "Download_AutoConnectionSpeedType";
    /** The offshore models */
    public static final String DWNLD_OFFSHOREMODEL_KEY = "Download_OffshoreModel";
    /** The high resolution grib type */
    public static final String DWNLD_HIRESGRIBTYPE_KEY = "Download_HighResolutionGribType";
    /** (offshore) resolution selected by the user */
    public static final String DWNLD_OFFSHORERESOLUTION_KEY = "Download_OffshoreResolution";

    public static final String DWNLD_UIMODE_KEY = "Download_UIMode";

    public static final String DWNLD_TOTALENABLEDSIZE_KEY = "Download_TotalEnabledSize";
    public static final String DWNLD_TOTALENABLEDTIME_KEY = "Download_TotalEnabledTime";
    public static final String DWNLD_TOTALENABLEDFMTD_KEY = "Download_TotalEnabledFormatted";
    public static final String DWNLD_OFFSHORERAIN_KEY = "Download_OffshoreRain";
    public static final String DWNLD_OFFSHORECLOUD_KEY = "Download_OffshoreCloud";
    public static final String DWNLD_OFFSHOREPRESSURE_KEY = "Download_OffshorePressure";
    public static final String DWNLD_OFFSHOREWIND_KEY = "Download_OffshoreWind";
    public static final String DWNLD_OFFSHORETEMP_KEY = "Download_OffshoreTemp";
    public static final String DWNLD_OFFSHOREWAVES_KEY = "Download_OffshoreWaves";
    public static final String DWNLD_OFFSHORESST_KEY = "Download_OffshoreSST";

    public static final String DWNLD_GRIBOFFSHORE_SIZE_KEY = "Download_GRIBOffshoreSize";
    public static final String DWNLD_GRIBOFFSHORE_TIME_KEY = "Download_GRIBOffshoreTime";

    public static final String DWNLD_GRIBHIRES_SIZE_KEY = "Download_GRIBHighResolutionSize";
    public static final String DWNLD_GRIBHIRES_TIME_KEY = "Download_GRIBHighResolutionTime";

    // Currents
    public static final String DWNLD_GRIBCURRENTS_TIME_KEY = "Download_CurrentsTime";
    public static final String DWNLD_GRIBCURRENTS_SIZE_KEY = "Download_CurrentsSize";

    // Destination forecast
    public static final String DWNLD_DESTFCST_SIZE_KEY = "Download_DestinationForecastSize";

    // Trip planning download
    public static final String DWNLD_TRIPLANNING_TIME_KEY = "Download_TripPlanningTime";
    public static final String DWNLD_TRIPLANNING_SIZE_KEY = "Download_TripPlanningSize";

    // Weather routing download
    public static final String DWNLD_WEATHERROUTING_TIME_KEY = "Download_WeatherRoutingTime";
    public static final String DWNLD_WEATHERROUTING_SIZE_KEY = "Download_WeatherRoutingSize";

    // GMDSS forecasts download
    public static final String DWNLD_GRIBGMDSSFCST_TIME_KEY = "Download_GMDSSForecastsTime";
    public static final String DWNLD_GRIBGMDSSFCST_SIZE_KEY = "Download_GMDSSForecastsSize";

    // Satellite imagery
    public static final String DWNLD_SATIMGRY_TIME_KEY = "Download_SatelliteImageryTime";
    public static final String DWNLD_SATIMGRY_SIZE_KEY = "Download_SatelliteImagerySize";
    public static final String DWNLD_SATIMGRYCOL_TIME_KEY = "Download_SatelliteImageryColourTime";
    public static final String DWNLD_SATIMGRYCOL_SIZE_KEY = "Download_SatelliteImageryColourSize";
    public static final String DWNLD_SATIMGRYBW_TIME_KEY = "Download_SatelliteImageryBWTime";
    public static final String DWNLD_SATIMGRYBW_SIZE_KEY = "Download_SatelliteImageryBWSize";

    public static final String DWNLD_HIRESMODEL_KEY = "Download_HighResolutionModel";
    public static final String DWNLD_HIRES_WIND_KEY = "Download_HighResolutionWind";
    public static final String DWNLD_HIRES_CPRT_KEY = "Download_HighResolutionCloudPressureRainTemp";
    public static final String DWNLD_HIRES_RESOLUTION_KEY = "Download_HighResolutionResolution";
    public static final String DWNLD_HIRES_TIDETECH_KEY = "Download_HighResolutionTideTech";

    public static final String DWNLD_GRIBHIRESWIND1K_SIZE_KEY = "Download_HighResolutionGribSizeForWind1k";
    public static final String DWNLD_GRIBHIRESALL1K_SIZE_KEY = "Download_HighResolutionGribSizeForAll1k";
    public static final String DWNLD_GRIBHIRESWIND8K_SIZE_KEY = "Download_HighResolutionGribSizeForWind8k";
    public static final String DWNLD_GRIBHIRESALL8K_SIZE_KEY = "Download_HighResolutionGribSizeForAll8k";

    /** Routing warnings **/
    public static final String ROUTING_WARNINGSSHOWNONMAP_KEY = "Routing_WarningsShownOnMap";

    public static final String ROUTING_ERRORDEPMODELCOUNT_KEY = "Routing_ErrorDepartureModelCount";

    /**
     * Whether to have the map view follow the boat during routing.
     */
    public static final String ROUTING_MAPFOLLOWSBOAT_KEY = "Routing_AnimationFollowsBoat";

    /** The timestep selected by the user for trip planning. */
    public static final String TRIPPLAN_SPACING_KEY = "TripPlanning_Spacing";

    /** Whether routing is optimised for comfort */
    public static final String ROUTING_OPTIMISEFORCOMFORT_KEY = "Routing_OptimiseForComfort";

    /** Downloads / uploads folder names */
    public static final String DOWNLOADS = "Downloads";
    public static final String UPLOADS = "Uploads";

    public static final boolean SHOWUPGRADE_FREEDEFAULT = true;

    // units_

    /** units for temperature */
    public static final String UNITS_TEMPERATURE_KEY = "Units_Temperature";

    /** units for pressure */
    public static final String UNITS_PRESSURE_KEY = "Units_Pressure";

    /** units for wind speed */
    public static final String UNITS_WINDSPEED_KEY = "Units_WindSpeed";

    /** units for wind direction */
    public static final String UNITS_WINDDIRECTION_KEY = "Units_WindDirection";

    /** units for wave height */
    public static final String UNITS_WAVEHEIGHT_KEY = "Units_WaveHeight";

    /** units for wave period */
    public static final String UNITS_WAVEPERIOD_KEY = "Units_WavePeriod";

    /** units for wave direction */
    public static final String UNITS_WAVEDIRECTION_KEY = "Units_WaveDirection";

    /** units for cloud cover */
    public static final String UNITS_CLOUDCOVER_KEY = "Units_CloudCover";

    public static final String FORECAST = "forecast";

    public static final double UPDATEREFRESHINTERVAL = 60;
    /**
     * This field must stay above the static block. Static initialisers run in textual order, so
     * getInstance() in that block returns this object only because it is already built; moved
     * below, the block would get null.
     */
    private static final ClientSettingsManager instance = new ClientSettingsManager();

    /** Keys whose values are stored as integers */
    private static final String[] integerKeys = {DWNLD_OFFSHORETIMESTEP_KEY, DWNLD_OFFSHORELENGTH_KEY,
            DWNLD_OFFSHORERESOLUTION_KEY, TRIPPLAN_SPACING_KEY, DWNLD_HIRES_RESOLUTION_KEY};

    /** Keys whose values are stored as longs */
    private static final String[] longKeys = {"Routing_StartTimeUnix", INT_LASTLOCNFETCHTIME_KEY,
            INT_LASTURLMAPFETCHTIME_KEY, ROUTING_DEPTHAVOIDANCE_KEY, ROUTING_TACKPENALTY_KEY, ROUTING_GYBEPENALTY_KEY,
            INT_LASTLOGINTIME_KEY, INT_LASTLOGINCHECKTIME_KEY};

    /**
     * Declared after instance, so this initialiser runs after the constructor; both assign false,
     * and the static block sets it to true.
     */
    private static boolean initialised = false;

    private static final boolean FORCE_CLEAN_CACHES = false;

    // ---------------------------------------------------------------------------------------------
    // static setup of client settings
    // ---------------------------------------------------------------------------------------------
    private static final String CSM_FOR_WHAT = "C++ i/f";
    static
    {
        CLogger.info(TAG, "<static> ClientSettingsManager - starting 'static' init...");
        ClientSettingsManager csm = getInstance();
        // Version migrations run first, before numeric keys are registered and before any defaults
        // are written. Removals for older versions therefore act on the stored values as they were
        // before this launch.
        csm.applyAppVersionSpecificChanges();

        // Integer and long keys are registered before initialiseSettingsAndData writes defaults.
        // Keys such as TRIPPLAN_SPACING_KEY and ROUTING_TACKPENALTY_KEY are then already known as
        // numeric when their defaults go in.
        SettingsPrefsBase.addNumericKeys( integerKeys , SettingsPrefsBase.NumericType.INTEGER, "CSM <ctor>" );

        SettingsPrefsBase.addNumericKeys( longKeys , SettingsPrefsBase.NumericType.LONG, "CSM <ctor>");

        // now, initialise all settings and data
        csm.initialiseSettingsAndData(instance);

        // Persists everything the steps above added, replaced or removed, once, after all of them
        // have run.
        SettingsPrefsBase.saveCurrentSettingsToStorage("CSM <ctor>");

        // print whole cache to logcat
        SettingsPrefsBase.dumpAllPrefs();

        // Set only after every step above has returned. The constructor and the field initialiser
        // both leave it false until this point.
        initialised = true;

        CLogger.info(TAG, "<ctor+static> ClientSettingsManager - Done!");

    }

    /**
     * The constructor is private and runs once, for the instance field; it leaves initialised
     * false.
     */
    private ClientSettingsManager()
    {
        initialised = false;
    }

    /** Initial app setup */
    private static void addAppClientDefaults()
    {
        final RequestSource SRC = RequestSource.NOT_SET;
        try
        {
            addPlaceholderDefaults();
            addOfflineDefaults();
        }
        catch (Exception e)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, "addAppClientDefaults -- " + "problem: ", e);
        }
    }

    /** Initial app setup */
    private static void addAppDelegateDefaults()
    {
        final RequestSource SRC = RequestSource.NATIVE;
        try
        {
            // A null directory or path throws inside the try. The catch then logs it, and every
            // default after that point in this method is skipped for this launch.
            File pathFile = FileUtils.getFilesDirFile(MANAGERS);
            Objects.requireNonNull(pathFile, "managersDir cannot be null");
            String path = pathFile.getAbsolutePath();
            Objects.requireNonNull(path, "managersPath cannot be null");
            // The folder paths are written with setClientSetting on every launch, unlike the
            // setDefault calls, which take a default value instead.
            setClientSetting(APP_MANAGERSPATH_KEY, path);

            pathFile = FileUtils.getFilesDirFile(EMAIL);
            Objects.requireNonNull(pathFile, "emailDir cannot be null");
            path = pathFile.getAbsolutePath();
            Objects.requireNonNull(path, "emailPath cannot be null");
            setClientSetting(APP_EMAILPATH_KEY, path);

            // GRIB settings

            setDefaultString(APP_GRIBWINDSYMBOL_KEY, "ColourArrow", TAG + ".addAppDelegateDefaults -- ", SRC);

            setDefaultString("Client_DeviceScaleSuffix", "", TAG + ".addAppDelegateDefaults -- ", SRC);
            setDefaultString("Client_DeviceUID", "", TAG + ".addAppDelegateDefaults -- ", SRC);
            setDefaultString("Client_DeviceToken", "", TAG + ".addAppDelegateDefaults -- ", SRC);
            setDefaultString("Client_ServerName", FORECAST_EVLEDOR_COM, TAG + ".addAppDelegateDefaults -- ", SRC);
            setDefaultBoolean("Client_Offline", false, TAG + ".addAppDelegateDefaults -- ", SRC);

            pathFile = FileUtils.getFilesDirFile(DOWNLOADS);
            Objects.requireNonNull(pathFile, "downloadsDir cannot be null");
            path = pathFile.getAbsolutePath();
            Objects.requireNonNull(path, "downloadsPath cannot be null");
            setClientSetting(DWNLD_DWNLDFOLDER_KEY, path);

            setDefaultString(DWNLD_VIEW_FORMAT_KEY, SIZE, TAG + ".addAppDelegateDefaults -- ", SRC);
            setDefaultLong(DWNLD_CONNECTIONSPEED_KEY, 0, TAG + ".addAppDelegateDefaults -- ", SRC);
            setDefaultLong(DWNLD_AUTOCONXSPDOFFSHORE_KEY, 2000, TAG + ".addAppDelegateDefaults -- ", SRC);
            setDefaultLong(DWNLD_AUTOCONXSPDNETWORKED_KEY, 1000000, TAG + ".addAppDelegateDefaults -- ", SRC);

            setDefaultString(DWNLD_AUTOCONXSPDTYPE_KEY, NETWORKED, TAG + ".addAppDelegateDefaults -- ", SRC);
            setDefaultString(DWNLD_HIRESMODEL_KEY, PWG, TAG + ".addAppDelegateDefaults -- ", SRC);

            setDefaultString(DWNLD_HIRESGRIBTYPE_KEY, "all", TAG + ".addAppDelegateDefaults -- ", SRC);
            setDefaultBoolean(DWNLD_HIRES_TIDETECH_KEY, false, TAG + ".addAppDelegateDefaults -- ", SRC);

            ////////////////////////////////////////////////////////

            setDefaultString(APP_CURRENTPREFERENCES_KEY, "EvleDor", TAG + ".addAppDelegateDefaults -- ", SRC);

            String current = getCurrentPage();
            // A missing or empty current page falls back to "Tables"; any other stored page is
            // kept.
            if( current == null || current.length() == 0  )
                saveCurrentPage( "Tables", SRC);

            setDefaultString(APP_WEATHERROUTINGSRC_KEY, EVLEDOR, TAG + ".addAppDelegateDefaults -- ", SRC);

            setDefaultBoolean(APP_WEATHERROUTINGTABLESHOWN_KEY, true, TAG + ".addAppDelegateDefaults -- ", SRC);
            setDefaultBoolean(APP_WEATHERROUTINGROUTESHOWN_KEY, true, TAG + ".addAppDelegateDefaults -- ", SRC);
            setDefaultBoolean(APP_MAPTABLEBUTTONSSHOWN_KEY, false, TAG + ".addAppDelegateDefaults -- ", SRC);

            setDefaultString("Routing_Timezone", getDefaultTimeZoneId(), TAG + ".addAppDelegateDefaults -- ", SRC);

            setDefaultBoolean("Routing_StartNow", true, TAG + ".addAppDelegateDefaults -- ", SRC);

            // the routing mode is always reset to 'routing'
            SettingsManager.replaceSetting(ROUTING_CURRENTMODE_KEY, ROUTING, TAG + ".addAppDelegateDefaults -- ", SRC);

            setDefaultLong(TRIPPLAN_SPACING_KEY, 24, TAG + ".addAppDelegateDefaults -- ", SRC);

            setDefaultBoolean(ROUTING_OPTIMISEFORCOMFORT_KEY, false, TAG + ".addAppDelegateDefaults -- ", SRC);

            setDefaultDouble(ROUTING_COMFORTMAXROLL_KEY, 4, TAG + ".addAppDelegateDefaults -- ", SRC);
            setDefaultBoolean(ROUTING_COMFORTMAXROLLENABLED_KEY, true, TAG + ".addAppDelegateDefaults -- ", SRC);

            setDefaultDouble(ROUTING_COMFORTMAXSLAM_KEY, 50, TAG + ".addAppDelegateDefaults -- ", SRC);
            setDefaultBoolean(ROUTING_COMFORTMAXSLAMENABLED_KEY, true, TAG + ".addAppDelegateDefaults -- ", SRC);

            setDefaultDouble(ROUTING_COMFORTMAXVERTACC_KEY, 0.2, TAG + ".addAppDelegateDefaults -- ", SRC);
            setDefaultBoolean(ROUTING_COMFORTMAXVERTACCENABLED_KEY, true, TAG + ".addAppDelegateDefaults -- ", SRC);

            setDefaultBoolean(ROUTING_ENABLEMOTORING_KEY, false, TAG + ".addAppDelegateDefaults -- ", SRC);
            setDefaultBoolean(ROUTING_ENABLECURRENTS_KEY, true, TAG + ".addAppDelegateDefaults -- ", SRC);
            setDefaultDouble(ROUTING_MOTORINGBOATSPEED_KEY, 8, TAG + ".addAppDelegateDefaults -- ", SRC);
            setDefaultDouble(ROUTING_MOTORINGTHRESHOLD_KEY, 4, TAG + ".addAppDelegateDefaults -- ", SRC);
            setDefaultLong(ROUTING_TACKPENALTY_KEY, 15, TAG + ".addAppDelegateDefaults -- ", SRC);
            setDefaultLong(ROUTING_GYBEPENALTY_KEY, 15, TAG + ".addAppDelegateDefaults -- ", SRC);

            setDefaultBoolean(ROUTING_MAPFOLLOWSBOAT_KEY, false, TAG + ".addAppDelegateDefaults -- ", SRC);

            setDefaultBoolean(ROUTING_WARNINGSSHOWNONMAP_KEY, true, TAG + ".addAppDelegateDefaults -- ", SRC);

            // This is forced to true on every launch, whatever was stored before.
            setClientSetting(BILLING_USEREVENUECAT_KEY, Boolean.TRUE);

            // Only presence is tested. A stored false for tracking still counts as a choice and
            // keeps the prompt flag.
            boolean promptExists = hasSetting(TRACKING_AFDIALOGPRESENTED_KEY);
            boolean trackingOn = hasSetting(TRACKING_AFTRACKINGENABLED_KEY);

            // if the prompt was recorded but no tracking choice exists, reset the prompt
            if (promptExists && !trackingOn)
            {
                // With no tracking choice recorded, the prompt flag is dropped so the dialog is no
                // longer counted as presented.
                removeSetting(TRACKING_AFDIALOGPRESENTED_KEY, TAG + ".addAppDelegateDefaults -- ", SRC);
            }

            setDefaultBoolean(CLIENT_SHOWHIDDENDEVSETN_KEY, false, TAG + ".addAppDelegateDefaults -- ", SRC);

        }
        catch (Exception e)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".addAppDelegateDefaults -- " + "problem: ", e);
        }
    }

    /** Other setup */
    private static void addInternalDefaults()
    {
        final RequestSource SRC = RequestSource.NATIVE;

        try
        {
            // These flags are removed on every start. Each launch therefore begins without a
            // recorded push-permission denial, menu restore, or RevenueCat configured, syncing or
            // email-added state.
            removeSetting(INT_PUSHNOTIFYPERMSDENIED_KEY, "PWClientSetnMgr.add_Internal_Defaults -- ", SRC);

            removeSetting(INT_RESTOREDMENUSELECTION_KEY, "PWClientSetnMgr.add_Internal_Defaults -- ", SRC);

            // Forcing RevenueCat to redo configuration.
            removeSetting(BILLING_REVCATCONFIGURED_KEY, "PWClientSetnMgr.add_Internal_Defaults -- ", SRC);

            removeSetting(BILLING_REVCATSYNCINPROGRESS_KEY, "PWClientSetnMgr.add_Internal_Defaults -- ", SRC);

            removeSetting(BILLING_REVCATEMAILADDED_KEY, "PWClientSetnMgr.add_Internal_Defaults -- ", SRC);

            setDefaultBoolean(INT_SHOWUPGRADEFORBILLING, true, "PWClientSetnMgr.add_Internal_Defaults -- ", SRC);
        }
        catch (Exception e)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".add_Internal_Defaults -- " + "problem: ", e);
        }
    }

   /** Apply any departure model settings to the departure model observer */
    private static void applyDepartureModelSettings()
    {
        DepartureModelObserver depMdlObsr = DepartureModelObserver.getInstance();

        // If there is no observer instance, departure models are neither defaulted nor registered,
        // and no error is raised.
        if (depMdlObsr != null)
        {
            depMdlObsr.setDefaultDepartureModels();
            DepartureModelObserver.ensureRegistered();
        }
    }

    /**
     * Resets the offline, registration and refreshing states
     */
    private static void addOfflineDefaults()
    {
        // The offline and override flags are cleared on every start, so offline mode never
        // survives a relaunch.
        setClientSetting("Client_Offline", Boolean.FALSE);

        setClientSetting("Internal_OfflineOverride", Boolean.FALSE);

        // This only ever sets the flag to true. It is not cleared here when the device is
        // registered.
        if (!AppClient.isDeviceRegistered())
        {
            setClientSetting("Client_DeviceRegistrationRequired", Boolean.TRUE);
        }

        // Refreshing is reset to false on every start.
        setClientSetting(APP_ISREFRESHING, Boolean.FALSE);
    }

    /** Placeholders */
    private static void addPlaceholderDefaults()
    {
    }

    /**
     * Clears the client's device and server settings.
     */
    public static void clearClientSettings()
    {
        getInstance(); // ensures that all init has been done

        boolean alreadySuspended = SettingsChangeNotifier.updatesSuspended();
        boolean pausedUpdates = !alreadySuspended;

        try
        {
            // Updates are paused only if nobody else had paused them. The finally block then
            // resumes only what this call paused, so a caller that already suspended updates stays
            // suspended.
            if (!alreadySuspended)
            {
                SettingsChangeNotifier.pauseUpdates(TAG + ".clearClientSettings");
            }

            CLogger.debugTagged(TAG, TAG + ".clearClientSettings" + " -- " + "already suspended? " + alreadySuspended
                                            + "; pausedUpdates? " + pausedUpdates);

            // Clear device info
            setClientSetting("Client_DeviceUID", null);
            setClientSetting("Client_DeviceToken", null);

            // The server name is nulled here. The next launch's defaults run the setDefaultString
            // call for "Client_ServerName" again.
            setClientSetting("Client_ServerName", null); // Server Name

            // The server session is cleared along with the device info. Basic auth credentials
            // follow below.
            SessionHelper.setSession( null );

            // Basic Auth Stuff
            BasicAuthManager.clearBasicAuthCredentials();
        }
        catch( Exception e )
        {
            CLogger.errorWithThrowable( TAG , TAG + ".clearClientSettings" + " -- " + "problem: " , e );
        }
        finally
        {
            // Resumes even when a step above threw, because the exception is caught and logged
            // rather than rethrown.
            if ( !alreadySuspended )
            {
                SettingsChangeNotifier.resumeUpdates(TAG + ".clearClientSettings");
                CLogger.debugTagged(TAG, TAG + ".clearClientSettings" + " -- " + "resumedUpdates (we previously paused them)");
            }
        }
    }

    /**
     * Perform 'reset' for SharedSettings
     */
    private static void resetSharedSettings()
    {
        // The purchase state is reset before the save, so the saved shared prefs already reflect
        // the reset.
        SettingsStore.getInstance().resetPurchaseState();

        PWSharedSettings.savePrefs();
    }

    /**
     * The first call from outside triggers the static initialiser. This is why the clear methods
     * call it before doing any work.
     */
    public static ClientSettingsManager getInstance()
    {
        return instance;
    }

    /**
     * Same result as hasSetting.
     */
    public static boolean checkSetting(String key)
    {
        return hasSetting(key);
    }

    /**
     * Remove list of deprecated ClientSettings
     */
    private static void removeDeprecatedSettings()
    {
        final RequestSource SRC = RequestSource.NATIVE;
        try
        {
            removeSetting("Routing_TripPlanningMode", TAG + ".removeDeprecatedSettings -- ", SRC);
            removeSetting("Routing_ComfortSwellLimit", TAG + ".removeDeprecatedSettings -- ", SRC);
            removeSetting("Tables_ShowSPIREBETA", TAG + ".removeDeprecatedSettings -- ", SRC);
            removeSetting(ROUTING_DEPARTUREMODELSPIRE_KEY, TAG + ".removeDeprecatedSettings -- ", SRC);
            removeSetting("Routing_ForecastModelType", TAG + ".removeDeprecatedSettings -- ", SRC);
            removeSetting("Feature_DepartureModelsEnabled", TAG + ".removeDeprecatedSettings -- ", SRC);
        }
        catch (Exception e)
        {
            CLogger.logWithPriority(TAG, Log.ERROR, TAG + ".removeDeprecatedSettings -- " + "problem: ", e);
        }
    }

    /**
     *   Set default on a _CLIENT_ setting
     */
    public static void setDefaultBoolean(String aKey, boolean aBool, String aTag, final RequestSource aSource)
    {
        setDefaultSetting(aKey, aBool, aTag, aSource);
    }

    /**
     * Set default on a *CLIENT_* setting (local to app); an existing non-double value is converted
     */
    public static void setDefaultDouble(String key, double value, String aTag, final RequestSource src)
    {
        // Only an existing key takes this path. A missing key gets the plain default via
        // setDefaultSetting.
        if ( SettingsManager.hasSetting(key) )
        {
            SMBase base = SettingsManager.getSingleton();

            Object oldValue = null;

            try
            {
                // If reading the old value throws, oldValue stays null and the default replaces
                // the stored entry.
                oldValue = base.getCurrentSetting( key );
            }
            catch( Exception e )
            {
                CLogger.logWithPriority( TAG , Log.DEBUG , "setDefaultDouble -- problem getting setting for key: " + key , e );
            }

            // An existing Double is left untouched, whatever the default is.
            if( oldValue instanceof Double)
            {
                return;
            }

            if( oldValue instanceof String)
            {
                // keep the old value if it parses as a number
                try
                {
                    // A numeric String keeps its value but changes type. For example, a stored
                    // "4.5" is written back as the Double 4.5, replacing the default passed in.
                    value = Double.valueOf( oldValue.toString() );
                }
                catch( Exception e )
                {
                    CLogger.logWithPriority( TAG , Log.ERROR , "problem in setDefaultDouble; old value (string) is not a number!" , e );
                    // fall through
                }
            }

            // Any stored value that is neither a Double nor a numeric String is overwritten with
            // the default. For example, a stored Long 6 becomes the default, not 6.0, and a stored
            // "abc" also becomes the default.
            replaceSetting( key , value , TAG + ".setDefaultDouble" , src );
        }
        else
            setDefaultSetting( key, value , aTag, src );
    }

    /**
     * Set default on a _CLIENT_ setting
     */
    public static void setDefaultLong(String aKey, long aNumber, String aTag, final RequestSource aSource)
    {
        setDefaultSetting(aKey, aNumber, aTag, aSource);
    }

    /**
     * Set default on a (client) setting
     */
    public static void setDefaultString(String aKey, String aStr, String aTag, final RequestSource aSource)
    {
        setDefaultSetting(aKey, aStr, aTag, aSource);
    }

    public static void setClientSetting(String key, Object value)
    {
        SettingsManager base = SettingsManager.getSingleton();

        // A null key is logged and ignored, and nothing is stored.
        boolean good2go = (key != null);

        if( !good2go )
        {
            String msg = "setSetting -- key cannot be null. Exiting!";
            CLogger.log(TAG, Log.ERROR, msg);
            return;
        }

        String type = "-null-";
        // A null value skips type coercion and is passed on as null. The clear methods rely on
        // this to blank entries such as "Client_DeviceToken".
        boolean hasValue = (value != null);
        // a null value is passed on as is
        boolean good2cont = true;

        if (hasValue) {
            type = value.getClass().getSimpleName();
        }

        if (hasValue)
        {
            // Supported values are replaced by their coerced form. Unsupported types are not
            // stored, and only an error is logged.
            SettingsManager.CoercedValue checkedValueWrapper = base.coerceValueToSupportedType( key , value );
            if ( checkedValueWrapper.supported)
                value = checkedValueWrapper.value;
            else
                good2cont = checkedValueWrapper.supported;
        }

        if (good2cont)
        {
            SettingsManager.addSettingNatively(key, value, CSM_FOR_WHAT);
        }
        else
        {
            // The key can only be non-null here because the null case returned earlier.
            String msg = "setSetting -- did not save value for key: " + (good2go ? key : "-null-") + " ; type: " + type + " << IGNORING!";
            CLogger.log(TAG, Log.ERROR, msg);
        }
    }

    public static void clearUserSettings()
    {
        // ensures that all init (done in static block) has been done
        getInstance();

        boolean alreadySuspended = SettingsChangeNotifier.updatesSuspended();
        boolean pausedUpdates = !alreadySuspended;
        boolean clearedAll = false;

        CLogger.log(TAG, Log.DEBUG, TAG + ".clearUserSettings -- Starting");

        try
        {
            // The same pause and resume pairing as clearClientSettings: nested callers keep their
            // suspension.
            if (!alreadySuspended)
            {
                SettingsChangeNotifier.pauseUpdates(TAG + ".clearUserSettings -- ");
            }

            CLogger.debugTagged(TAG, TAG + ".clearUserSettings -- " + "already suspended? " + alreadySuspended
                                            + "; pausedUpdates? " + pausedUpdates);

            // The bulk clear runs first. The current page, product and null entries written below
            // all come after it.
            SettingsManager.clearUserSettings();

            final RequestSource SRC = RequestSource.NATIVE;
            final String TAG1 = TAG + ".clearUserSettings -- ";
            removeSetting("Billing_CurrentSelection", TAG1, SRC);

            // Open straight on the Tables page
            saveCurrentPage("Tables", SRC);

            // Clearing user settings leaves the product set to "free" rather than absent.
            setBillingUserProduct( "free" );

            setClientSetting("Billing_UserEmail", null);
            setClientSetting(USER_INTERCOMUSERID_KEY, null);
            setClientSetting(USER_INTERCOMREGSTATE_KEY, null);
            setClientSetting(USER_INTERCOMJWT_KEY, null);
            setClientSetting(USER_INTERCOMJWT_LASTUPD_KEY, null);
            setClientSetting(USER_INTERCOMJWT_SDKUPD_KEY, null);

            // Basic Auth Stuff
            BasicAuthManager.clearBasicAuthCredentials();

            removeSetting(INT_PUSHNOTIFYPERMSDENIED_KEY, TAG1, SRC);

            // Both tracking keys are removed together. This also prevents the launch-time check in
            // addAppDelegateDefaults from finding a prompt without a choice.
            removeSetting(TRACKING_AFDIALOGPRESENTED_KEY, TAG1, SRC);
            removeSetting(TRACKING_AFTRACKINGENABLED_KEY, TAG1, SRC);

            clearedAll = true;
        }
        catch( Exception e )
        {
            CLogger.logWithPriority( TAG, Log.ERROR, TAG + ".clearUserSettings -- " + "problem: " , e );
        }
        finally
        {
            if ( !alreadySuspended )
            {
                SettingsChangeNotifier.resumeUpdates(TAG + ".clearUserSettings -- ");
                CLogger.debugTagged( TAG , TAG + ".clearUserSettings -- " + "resumedUpdates (we previously paused them)");
            }

            // The failure is only logged. Because the exception was caught above, the shared
            // settings reset after this block still runs even when clearing stopped part way.
            if (!clearedAll)
            {
                CLogger.log(TAG, Log.ERROR, TAG + ".clearUserSettings -- " + "failed to clear all V2 settings!" );
            }
        }


        // Shared
        resetSharedSettings();

        // end
        CLogger.log(TAG, Log.DEBUG, TAG + ".clearUserSettings --  -- Done");
    }

    public static Object getSetting( String key )
    {
        // ensures that all init (done in static block) has been done
        SettingsManager.getSingleton();
        // Null is returned for a null key, for a lookup that throws, and for whatever
        // SettingsManager returns. A null result does not by itself mean the key is absent.
        Object val = null;

        if( key == null )
        {
            CLogger.log( TAG , Log.ERROR , "getSetting" + " -- " + "key cannot be null. returning null!" );
            return null;
        }

        try
        {
            val = SettingsManager.getSetting( key );
        }
        catch( Exception e )
        {
            CLogger.errorWithThrowable(TAG, "getSetting" + " -- " + "problem: " , e);
        }

        return val;
    }

    /**
     * Check if a setting exists.
     * <p>
     * Returns true if key is present, otherwise false
     */
    public static boolean hasSetting(String aKey)
    {
        SettingsManager.getSingleton(); // will also have the side effect of ensuring static init

        return SettingsManager.hasSetting(aKey);
    }

    /**
     *  Apply settings changes needed after the app has been upgraded.
     */
    public void applyAppVersionSpecificChanges()
    {
        // With no previous version recorded, "0" is used, so it never equals the current version
        // and every migration block below runs.
        if (mPreviousAppVersion == null)
        {
            mPreviousAppVersion = "0";
        }

        // Returns before the finally block below, so a relaunch of the same version neither logs
        // "new version launched" nor saves settings here.
        if (mPreviousAppVersion.equals(mCurrentAppVersion))
        {
            CLogger.log(TAG, Log.VERBOSE, TAG + ".applyAppVersionSpecificChanges" + " -- " + "relaunching existing app; version(s) identical");
            return; // nothing to do
        }

        // If simplifyNumber returns null or its result does not parse, prevAsNumber stays 0 and
        // every migration runs.
        String simplPrevious = StringUtils.simplifyNumber(mPreviousAppVersion);
        double prevAsNumber = 0;
        boolean valueSet = false;

        try
        {
            if( simplPrevious != null )
            {
                prevAsNumber = Double.parseDouble(simplPrevious);
                valueSet = true;
            }
        }
        catch (Exception e)
        {
            CLogger.log(TAG, Log.ERROR, TAG + ".applyAppVersionSpecificChanges -- failed to parse 'simplifiedPrevNumber': " + simplPrevious);
        }

        if (!valueSet)
        {
            CLogger.log(TAG, Log.ERROR, TAG + ".applyAppVersionSpecificChanges" + " -- " + "Version defaulting to 0.0");
        }

        try
        {
            final RequestSource SRC = RequestSource.NATIVE;

            // Versions are compared as decimal numbers, so each block runs for every earlier
            // version up to its bound. For example, a previous version of 4.5 skips this block but
            // runs the 4.81 and 5.54 blocks. A previous version of 0, from a null or unparseable
            // value, runs all three.
            if (prevAsNumber <= 4.12)
            {
                // The key is removed from the settings store and also from the settings file.
                // Removing it from only one would leave a copy behind.
                removeSetting("Client_DeviceFriendlyName", "applyAppVersionSpecificChanges", SRC);

                // pref is also in the settings file and must be removed there too
                SettingsPrefsBase.removeGUIPrefFromSettingsFile( "Client_DeviceFriendlyName" );
            }

            if (prevAsNumber <= 4.81)
            {
                // The old value is read before it is removed. Reversing these steps would lose the
                // value before it reaches Dev_TestServerIndex.
                if ( hasSetting("Dev_TestServerName") )
                {
                    // remove the (old) server key, after grabbing it to pass to the new key
                    Object value = getSetting("Dev_TestServerName");
                    removeSetting("Dev_TestServerName", TAG + ".applyAppVersionSpecificChanges -- ", SRC);

                    // pref is also in the settings file and must be removed there too
                    SettingsPrefsBase.removeGUIPrefFromSettingsFile("Dev_TestServerName");

                    // and finally, use the new key to set the retrieved value
                    setClientSetting("Dev_TestServerIndex", value);
                }
            }

            // remove the advanced comfort settings
            if( prevAsNumber <= 5.54 )
            {
                // Each key in mAdvancedComfortSettings is removed individually; these keys are
                // only dropped when upgrading from 5.54 or earlier.
                String[] keysToRemove = mAdvancedComfortSettings;
                for( String key : keysToRemove )
                    removeSetting( key, "applyAppVersionSpecificChanges", SRC);
            }

        }
        finally
        {
            // There is no catch here. An exception from a migration step still reaches this log
            // and the save below, then propagates to the caller.
            CLogger.log(TAG, Log.INFO, TAG + ".applyAppVersionSpecificChanges" + " -- " + "new version launched");

            SettingsPrefsBase.saveCurrentSettingsToStorage( TAG + "." + TAG +  ".applyAppVersionSpecificChanges -- " );
        }
    }

    /**
     * Initialise all settings and data.
     */
    public void initialiseSettingsAndData( Object caller )
    {
        // caller must not be null, because its class name is logged before any step runs.
        CLogger.info(TAG, "initialiseSettingsAndData" + " -- " +"called by: " + caller.getClass().getSimpleName());

        try
        {
            // Each step has its own try, so a failure in one step is logged and the later steps
            // still run.
            try
            {
                addAppDelegateDefaults();
            }
            catch (Exception e)
            {
                CLogger.logWithPriority(TAG, Log.ERROR, "initialiseSettingsAndData" + " -- " + "One or more defaults may not have been set! " +
                        "(addAppDelegateDefaults): " , e);
            }

            try
            {
                addAppClientDefaults();
            }
            catch (Exception e)
            {
                CLogger.logWithPriority(TAG, Log.ERROR, "initialiseSettingsAndData" + " -- " + "One or more defaults may not have been set! (addAppClientDefaults): " , e);
            }

            try
            {
                applyDepartureModelSettings();
            }
            catch (Exception e)
            {
                CLogger.logWithPriority(TAG, Log.ERROR, "initialiseSettingsAndData" + " -- " + "One or more defaults may not have been set! (applyDepartureModelSettings): " , e);
            }

            try
            {
                addInternalDefaults();
            }
            catch (Exception e)
            {
                CLogger.logWithPriority(TAG, Log.ERROR, "initialiseSettingsAndData" + " -- " + "One or more defaults may not have been set! (add_Internal_Defaults)" , e);
            }

            try
            {
                // This runs after the departure model step, so the keys it lists are removed last,
                // unless an earlier removal in that method throws.
                removeDeprecatedSettings();
            }
            catch (Exception e)
            {
                CLogger.logWithPriority(TAG, Log.ERROR, "initialiseSettingsAndData" + " -- " + "One or more defaults may not have been set! (removeDeprecatedSettings): " , e);
            }

            try
            {
                // Only logs. A failure here does not affect any stored setting.
                SettingsManager.logAdvancedComfortSettings();
            }
            catch (Exception e)
            {
                CLogger.logWithPriority(TAG, Log.ERROR, "problem logging 'AdvancedComfort' settings:", e);
            }
        }
        finally
        {
            CLogger.log(TAG, Log.INFO, "initialiseSettingsAndData" + " -- " + "done");
        }
    }

    /**
     * Only SETTING updates are accepted; the keys kept after filtering are only logged.
     */
    @Override
    public void update( SourceType sourceType , ArrayList keys )
    {
        if( SourceType.SETTING != sourceType )
        {
            // Any source type other than SETTING throws, rather than being ignored.
            throw new FragmentStateException( TAG + ".update -- only know about SETTINGs" );
        }

        // A null list is treated as empty, and nothing further is logged for it.
        int numberOfKeys  = ( keys != null ) ? keys.size() : 0;

        if ( 0 == numberOfKeys )
            return;

        CLogger.debugTagged( TAG , "ClientSettingsManager settings update received; [SourceType: " + sourceType + "] -- key count: " + numberOfKeys );

        ArrayList<String> _plainKeys = new ArrayList();

        for (int i=0; i < numberOfKeys; i++)
        {
            // Each element is cast to String. A non-String element throws ClassCastException, and
            // a null element fails at indexOf below.
            String key = ( String) keys.get(i);

            // if there's a notifier, extract key (at start) and any notifier (subsequent)
            String notifier = null;
            // Compound keys have the form "key^notifier" and are split at the first '^'. For
            // example, "Units_Rainfall^@none" gives key "Units_Rainfall" and notifier "@none", so
            // it is skipped. "a^b^c" gives key "a" and notifier "b^c".
            int posOfCaratMarker = key.indexOf("^");
            if (-1 != posOfCaratMarker)
            {
                notifier = key.substring(posOfCaratMarker + 1);
                key = key.substring(0, posOfCaratMarker);
                CLogger.info(TAG, "update -- compound key; notifier: "+ notifier + " ; key: "+ key);
            }

            // keys for the '@none' notifier are skipped
            if ( "@none".equals(notifier) )
            {
                CLogger.info(TAG, "update -- skipping update for notifier: "+ notifier);
            }
            else
            {
                // A key with no '^' has a null notifier and is always kept.
                _plainKeys.add(key);
            }
        }

        CLogger.info( TAG , "ClientSettingsManager settings update; 'plain' keys are -- " + _plainKeys);

    }
}
