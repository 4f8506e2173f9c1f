package com.evledor.mobile.android.pref.mgr;

import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.pref.gui.PWPreferenceFragmentBase;
import com.evledor.mobile.android.util.CLogger;

import java.util.Map;

/**
 * Holds the SVN revision and version info stored in the shared preferences
 *
 * Class methods may be grouped by the following ability:
 *   Instance methods
 *   Class methods
 */
public class RevisionInfo {

    /**
     * Log tag for every message this class writes.
     */
    private static final String VERS = "SetnVer";

    public static final String INT_SVNREV_KEY  = "Internal_SVNRevision";
    public static final String INT_VERSION_KEY = "Internal_Version";
    public static final int INVALID_REV = -1;
    /**
     * Both sentinels are -1, so isInvalid() treats an instance as invalid if either field was
     * never set.
     */
    public static final int INVALID_VER = -1; 

    public long svnRevision;
    public long version;

    //======  Constructors  ====================================================

    private RevisionInfo() {
        // An instance starts invalid, and load() keeps these values for any key it cannot read.
        svnRevision = INVALID_REV;
        version = INVALID_VER;
    }

    /**
     * The int arguments are widened into the long fields.
     */
    public RevisionInfo( int svnRevision, int version ) {
        this.svnRevision = svnRevision;
        this.version     = version;
    }

    //======  Publics  =========================================================

    public boolean isInvalid() {
        //  defaults are invalid, so both need to be set for a valid instance
        return  ( INVALID_REV == this.svnRevision ) || ( INVALID_VER == this.version );
    }

    @NonNull
    @Override
    public String toString () {

        return "SetnVer( " + this.svnRevision + ", " + this.version + " )";
    }

    //======  Class Methods  ===================================================

    /**
     * Check if the svnVersion ranges indicate that a full data replacement of the
     * data needs to happen before the incomingVers info could be successfully loaded.
     * 
     * @param currentVer      - version info of the existing DB
     * @param incomingVer - version of the Data incoming
     * 
     * @return  true  -  if it appears that a full rebuild of the database should happen;
     *          false -  otherwise, or if either argument is null
     */
    public static boolean needsFullReplacement( RevisionInfo currentVer, RevisionInfo incomingVer ) {

        // Null arguments mean no replacement rather than an exception.
        if ( ( null == currentVer ) || ( null == incomingVer ) ) {
            CLogger.error( VERS, "needsFullReplacement -- invalid arguments" );
            return false;
        }

        // A newer incoming version forces replacement whatever the revisions are.
        if ( currentVer.version < incomingVer.version ) {
            return true;  // need to replace!
        }

        // if here - the current version is not older
        //  - go on and look at the revision .ids
        if ( ( currentVer.svnRevision == 1791 ) && ( incomingVer.svnRevision == 1847 ) ) {
            // known compatible revision pair
            return false;
        }
        // Like the pair above, this exact upgrade is exempt from the revision comparison, so the
        // newer revision does not force a rebuild.
        if ( ( currentVer.svnRevision == 1847 ) && ( incomingVer.svnRevision == 2063 ) ) {
            // known compatible revision pair
            return false;
        }
        // Past the highest listed revision only a warning is logged; the plain comparison below
        // still decides.
        if ( incomingVer.svnRevision > 2063 ){

            CLogger.error( VERS, "WARNING mSvnRevision version checking is probably incorrect...." );
            // IOW - we need a rethink of this exception behavior
        }

        // return simple check .....
        return ( currentVer.svnRevision < incomingVer.svnRevision );
    }

    // returns the second revision if it is newer than the first, else 0
    public static long newerRevision( RevisionInfo svnInfoOne, RevisionInfo svnInfoTwo ) {

        // 0 means "not newer": revisions 10 and 12 give 12, while 12 and 10 give 0. Both arguments
        // must be non-null.
        long retval = 0;

        if ( svnInfoOne.svnRevision < svnInfoTwo.svnRevision ) {
            retval = svnInfoTwo.svnRevision;
        }

        return retval;
    }

    // examine the Shared Preferences for keys of interest
    public static RevisionInfo load() {

        // Fields stay -1 when a key is missing or cannot be converted.
        RevisionInfo svnInfo_local = new RevisionInfo();
        boolean svnFound  = false;
        boolean versFound = false;

        try {
            SharedPreferences instPrefs = EvleDorApp.getAppContext()
                    .getSharedPreferences( PWPreferenceFragmentBase.getPrefFileName() , PWPreferenceFragmentBase.getPrefMode() );

            Map allPrefs = instPrefs.getAll();

            // This is true whenever the key exists, even if the value below fails to convert, so
            // the log reports only absence.
            svnFound = allPrefs.containsKey( INT_SVNREV_KEY );
            Object tmpObj = allPrefs.get( INT_SVNREV_KEY );
            //
            // handling access type punning....

            try {
                // The value may be stored as a String, Long or Integer, and each is widened to
                // long. Any other type leaves the default.
                if ( tmpObj instanceof String ) {

                    svnInfo_local.svnRevision = Long.parseLong( (String) tmpObj );
                    svnFound = true;
                }
                else if ( tmpObj instanceof Long ) {

                    svnInfo_local.svnRevision = (Long) tmpObj;
                    svnFound = true;
                }
                else if ( tmpObj instanceof Integer ) {

                    svnInfo_local.svnRevision = (Integer) tmpObj;
                    svnFound = true;
                }
            }
            catch ( Exception e ) {
                //
                // reached if the stored string is not a valid number
                CLogger.logWithPriority( VERS, Log.ERROR, "Problem converting INT_SVNREV_KEY to a long", e );
            }

            // Unlike svnFound, versFound is set only when a conversion succeeds.
            tmpObj = allPrefs.get( INT_VERSION_KEY );
            try {
                if ( tmpObj instanceof String ) {

                    svnInfo_local.version = Long.parseLong( (String) tmpObj );
                    versFound = true;
                }
                else if ( tmpObj instanceof Long ) {

                    svnInfo_local.version = (Long) tmpObj;
                    versFound = true;
                }
                else if ( tmpObj instanceof Integer ) {

                    svnInfo_local.version = (Integer) tmpObj;
                    versFound = true;
                }
            }
            catch ( Exception e ) {
                //
                // reached if the stored string is not a valid number
                CLogger.logWithPriority( VERS, Log.ERROR, "Problem converting INT_VERSION_KEY to a long", e );
            }
        }
        catch ( Exception e ) {
            // Any failure reaching the preferences returns the all-invalid instance.
            CLogger.logWithPriority( VERS, Log.ERROR, "Problem retrieving preference revision info", e );
        }

        // limit the verbosity, but do make it clear in the logs that the values
        //   for the version info were not present.
        String msg = svnFound ? "svn-rev found " : "svn-rev _MISSING_ ";
        msg += "; ";
        msg += versFound ? "version found" : "version _MISSING_";
        // Logs only when at least one value is missing.
        if ( ! svnFound || ! versFound ) {

            CLogger.log( VERS, Log.ERROR, msg );
        }
        // Never null; callers must check isInvalid().
        return svnInfo_local;
    }
}
