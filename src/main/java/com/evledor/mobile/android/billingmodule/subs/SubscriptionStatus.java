/*
 * Holds one subscription snapshot (product, expiry date and whether it renews), built either from
 * fields or from the stored JSON record. loadCurrent fetches that record from PurchaseDataStore
 * and parses it through initFromJson, which fills the fields via assign. A Date of 0 milliseconds
 * counts as no expiry for both the formatted expiry and the expiry check. Dates for display are
 * formatted in the language chosen in the app's settings.
 */
package com.evledor.mobile.android.billingmodule.subs;

import android.util.Log;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.intro.SupportedLocale;
import com.evledor.mobile.android.util.CLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import purchase.PurchaseDataStore;

import org.json.JSONObject;

/**
 * SubscriptionStatus class
 * 
 * Conveys pertinent aspects of a subscription status
 * including
 *   active product 
 *   recurring/expiry 
 *   expired
 *   
 * Example of the stored data value:
 * <pre>
 * {
 *    "product_name": "Standard",
 *    "expiry":  1655551224,
 *    "recurring":  false
 * }
 * </pre>
 */
@SuppressWarnings("ClassCanBeRecord")
public class SubscriptionStatus {
    /**
     * Stays null if JSON parsing fails, because initFromJson then leaves the fields untouched.
     */
    private ForecastProduct product;
    /**
     * Both null and Date(0) mean no expiry to isExpired and getFormattedExpiry.
     */
    private Date expiryDate;
    private boolean recurring;

    ///////////////////////////////////////////////////////
    // Data key for the stored billing purchases.
    ///////////////////////////////////////////////////////
    static final String         mDataKey = "BillingPurchases";
    static final String		TAG = "c";

    
    //////////////////////////////////////////////////////////
    // Memberwise construction
    //////////////////////////////////////////////////////////
    public 
    SubscriptionStatus(ForecastProduct prod, Date exp, boolean isrec) {
        assign(prod, exp, isrec);
    }

    
    //////////////////////////////////////////////////////////
    // fetches a SubscriptionStatus instance for the 
    // current PW mobile android data management system.
    //
    // RETURNS
    //	SubscriptionStatus instance if sucessful
    //	null otherwise
    //////////////////////////////////////////////////////////
    public static SubscriptionStatus 
    loadCurrent() {
    	JSONObject data;
    	SubscriptionStatus status;
        final String logmsg = TAG + ".currentFromDataManager -- ";
        
    	status = null; // NONE
        // Returns null both when no record is stored and when fetching or building throws; a
        // record that parses badly still gives an instance whose fields keep their defaults.
        try {
            data = PurchaseDataStore.fetchPurchaseData();
            if (data == null)
            	// NONE
            	return null;
        	
        	status = new SubscriptionStatus(data);
        } 
        catch(Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, logmsg + "problem: ", ex);
        }
    	
    	return status;
    } // end loadCurrent()
    
    
    ///////////////////////////////////////////////////////////
    // Perform formatting of date for display
    ///////////////////////////////////////////////////////////
    public static String 
    formatDate(Date date) {
    	// Null in gives null out; getFormattedExpiry turns that null into an empty string.
    	if(date == null)
    		return null; // NONE
    	
    	String result;
    	SimpleDateFormat df;
    	Locale np;
    	
    	try {
        	np = currentLocale();
            // The pattern gives weekday name, day, month name and year, with names in the app
            // locale; any formatting error also yields null.
            df = new SimpleDateFormat("EEE d MMM, yyyy", np);
            result = df.format(date);
        }
		catch(Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "getFormattedDate -- unable to format date: ", ex);
			result = null;
        }
    	return result;
    } // end formatDate()

    public static Locale
    currentLocale() {
        // Only the language of the settings locale is passed to SupportedLocale.valueFor, so the
        // region part of that setting does not reach the formatter.
        return SupportedLocale.valueFor(SupportedLocale.getSettingsLocale(EvleDorApp.getAppContext()).getLanguage()).getLocale();
    }
    
    //////////////////////////////////////////////////////////
    //
    // Member-wise assignment
    //
    //////////////////////////////////////////////////////////
    private void assign(
		ForecastProduct prod
    ,   Date exp
    ,   boolean isrec
	) {
		product = prod;
    	expiryDate = exp;
    	recurring = isrec;
    } // end assign()
    
    
    //////////////////////////////////////////////////////////
    //
    // Initialize memberwise from JSON object
    //
    //////////////////////////////////////////////////////////
    private void initFromJson(JSONObject data) {

    	ForecastProduct prod;
    	Date exp;
    	boolean isrec, hasname, hasrec, hasexp;
    	String name;
        final String logmsg = TAG + ".init #2 -- ";
    	
		try {
		    // Any failure below (null data, a product name that does not resolve, a JSON error) is
		    // logged and skips assign, so all three fields keep their defaults: null product, null
		    // expiry, false.
		    Objects.requireNonNull(data, "data cannot be null");

			hasname = data.has("product_name");
			hasrec = data.has("recurring");
			hasexp = data.has("expiry");
			
	    	// A missing name is passed on as an empty string; if fromProductName gives null for
	    	// it, requireNonNull throws.
	    	name = hasname ? data.getString("product_name") : "";
	    	prod = ForecastProduct.fromProductName(name);
	    	Objects.requireNonNull(prod, "product cannot be null");
	    	
	    	// An absent or unreadable recurring value defaults to false.
	    	isrec = hasrec ? data.optBoolean("recurring", false) : false;
	    	
	    	exp = null;
	    	if(hasexp) {
	    		// expiry is stored in seconds and multiplied by 1000 to get Date's milliseconds,
	    		// so 1655551224 becomes 1655551224000; an unreadable value falls back to 0, which
	    		// gives Date(0) and is read elsewhere as no expiry.
	    		long exptime = data.optLong("expiry", 0);
		    	exp = new Date(exptime * 1000);
	    	}
        	
        	assign(prod, exp, isrec);
		}
		catch(Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, logmsg + "problem: ", ex);
		}
    } // end initFromJson()

    
    //////////////////////////////////////////////////////////
    //
    // Constructor
    //
    //////////////////////////////////////////////////////////
    public 
    SubscriptionStatus(JSONObject init) {
    	initFromJson(init);
    }

	//-------------------------------------------------------
	//
	//-------------------------------------------------------
	public
	String describe() {
		ForecastProduct prod = getProduct();
		String name = (prod == null)
				? "-null-product- "
				: prod.getTitle();

		Date dt = getExpiryDate();
		String exp = (dt == null)
				? "no expiry"
				: dt.toString();

		// Locale.US keeps the output independent of the user's locale; it looks like { title;
		// expiry; true }.
		return String.format(Locale.US, "{ %s; %s; %b }"
				,	name
				,	exp
				,	isRecurring());
	} // end describe()


	//////////////////////////////////////////////////////////
    //
    // Accessors
    //
    //////////////////////////////////////////////////////////
    public Date getExpiryDate() {
		return expiryDate;
	}

    //------------------------------------------------------
    // Returns getExpiryDate() in string format
    //------------------------------------------------------
    public String getFormattedExpiry() {
        String expstr;
	    Date expdate;
		// Date(0) is mapped to null so that, like a missing date, it becomes an empty string
		// rather than a formatted epoch date.
		final Date zerodate = new Date(0);

        expdate = null;
        if(expiryDate != null) {
        	if(!expiryDate.equals(zerodate))
        		expdate = expiryDate;
        }
        expstr = SubscriptionStatus.formatDate(expdate);
        if(expstr == null)
        	expstr = "";
        
        return expstr;
    } // end getFormattedExpiry()

	public ForecastProduct getProduct() {
		return product;
	}

	public String getProductName() {
		ForecastProduct prod = getProduct();
		return (prod == null)
			? null
			: prod.getName();
	}

	public boolean isRecurring() {
		return recurring;
	}
    
    //////////////////////////////////////////////////////////
    //
    // helpers
    //
    //////////////////////////////////////////////////////////
    public boolean isExpired() {
    	Date expiry = getExpiryDate();
    	if(expiry == null)
    		return false;

		Date zerodate = new Date(0);
		// An expiry of exactly 0 ms counts as no expiry, so it is never expired.
		if(zerodate.compareTo(expiry) == 0)
			return false;
    	
    	Date now = new Date();
    	// Expired only once the current time is strictly after the expiry; an equal instant is not
    	// expired.
    	return (now.compareTo(expiry) > 0);
    }

    public boolean isOneOff() {
    	return !isRecurring();
	}

    /**
     * Gives the same result as isRecurring.
     */
    public boolean isAutoRenewing() {
		if(isRecurring()) 
			return true;
		
		return false;
	}

	///////////////////////////////////////
    //
    // Overrides
    //
    ///////////////////////////////////////

    @Override
    public String toString() {
        // Delegates to describe, so logging a status prints the bracketed summary.
        return describe();
    }

} // end class SubscriptionStatus
