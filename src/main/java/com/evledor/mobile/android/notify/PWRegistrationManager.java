package com.evledor.mobile.android.notify;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;

import com.evledor.mobile.android.fcm.FCMUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.EvleDorApp;

public class PWRegistrationManager
{
	@Keep
	public  static final String               TAG                  = "PWRegMgr";
	/**
	 * Only ever set to false in this class.
	 */
	private static boolean                    pending;             // registration attempt in progress?
	private static RegistrationStatus         registrationStatus;
	/**
	 * Created during class initialisation. Its constructor sets the shared status to INVALID, and
	 * every further instance resets that shared state again.
	 */
	private static final PWRegistrationManager instance             = new PWRegistrationManager();


	public PWRegistrationManager()
	{
		resetPending(); // not pending on entry
		setRegistrationStatus(RegistrationStatus.INVALID); // on constructor we have no status
	}


	private static boolean hasSuccessfulStatus()
	{
		RegistrationStatus status = getRegistrationStatus();
		return ((null != status) && status.success());
	}

	
	/**
	 * Never returns null; a null status reads as INVALID.
	 */
	public static RegistrationStatus getRegistrationStatus()
	{
		RegistrationStatus status = registrationStatus;
		if (null == status)
		{
			CLogger.log(TAG, Log.ERROR, "getRegistrationStatus -- value is null; returning INVALID!!");
			status = RegistrationStatus.INVALID;
		}
		return status;
	}


	public static PWRegistrationManager getInstance()
	{
		return instance;
	}


	/**
	 * determine registration state based on the registration status
	 * @return boolean
	 */
	public static boolean isRegistered()
	{
		// Only SUCCESS counts. Other final states such as FAILED or EXPIRED do not.
		return (RegistrationStatus.SUCCESS == getRegistrationStatus());
	}
	
	
	/**
	 * registers for receiving push notifications using FCM
	 * @return RegistrationStatus -- may be INVALID - see method for list of possible cases
	 */
	public static synchronized RegistrationStatus registerForFCM()
	{
		PWRegistrationManager instance = getInstance();

		try
		{
			// Play Services are checked before the network. Each early exit records its status and
			// returns it.
			if (!FCMUtils.checkPlayServices()) // unsupported
			{
				setRegistrationStatus(RegistrationStatus.UNAVAILABLE);
				CLogger.log(TAG, Log.WARN, "registerForFCM -- Unable to register. checkPlayServices() returned false {unavailable}");
				return getRegistrationStatus();
			}

			CLogger.log(TAG, Log.INFO, "registerForFCM -- FCM is supported for device");
			if (!EvleDorApp.hasCurrentActivity())
			{
				setRegistrationStatus(RegistrationStatus.DELAYED);
				CLogger.log(TAG, Log.INFO, "registerForFCM -- no activity presently (background?) {DELAYED}");
				return getRegistrationStatus();
			}

			if (getRegistrationStatus() == null)
			{
				setRegistrationStatus(RegistrationStatus.INVALID);
			}
			getRegistrationStatus();

			//------------------------------------------------------------
			// a non-empty id is registered with our server
			//------------------------------------------------------------
			final String gcmId = FCMUtils.getRegistrationId();

			// An empty id skips server registration and falls through. Failure to start the server
			// task marks FAILED and returns.
			if ((!TextUtils.isEmpty(gcmId)) && (!DeviceRegistrar.registerWithServer(gcmId)))
			{
				setRegistrationStatus(RegistrationStatus.FAILED);
				return getRegistrationStatus(); // return actual status
			}

			// handle expired registration: deregister the device
			final RegistrationStatus testStatusValue = getRegistrationStatus();
			// EXPIRED deregisters the device instead of registering in the background, and the
			// status is returned unchanged.
			if ((testStatusValue != null) && testStatusValue.isExpired())
			{
				FCMUtils.deregisterDevice();
				return testStatusValue;
			}
			FCMUtils.registerInBackground();

		}
		catch (Exception exerc)
		{
			// On an exception the status stays at whatever was last set.
			CLogger.logWithPriority(TAG, Log.ERROR, "registerForFCM -- problem: ", exerc);
		}

		return getRegistrationStatus(); // tell the caller where we are in the process
	}


	private static void resetPending()
	{
		pending = false;
	}
	

	/**
	 * May be in a transient or 'final' state
	 * @param status -- register Status code. See RegistrationStatus.
	 */
	public static void setRegistrationStatus(RegistrationStatus status)
	{
		registrationStatus = status;
	}


	/**
	 * unregisterForFCM -- remove FCM registration
	 * Note that we should only attempt to de-register from service when we know we registered, but trying anyway
	 */
	public static synchronized void unregisterForFCM()
	{
		PWRegistrationManager instance = getInstance();

		// Only logged; deregistration goes ahead whatever the status.
		if (!hasSuccessfulStatus())
		{
			CLogger.unconditionalInfo(TAG,   "unregisterForFCM -- RegistrationStatus implies de-registration not required, but...");
		}

		// Without Play Services the status becomes UNAVAILABLE and server unregistration is
		// skipped.
		if (!FCMUtils.checkPlayServices())
		{
			setRegistrationStatus(RegistrationStatus.UNAVAILABLE);
			CLogger.log(TAG, Log.WARN, "unregisterForFCM -- Unable to register. checkPlayServices() returned false {unavailable}");
			return;
		}

		try {
            CLogger.info(TAG, "unregisterForFCM -- FCM is supported for device");
            DeviceRegistrar.unregisterWithServer(FCMUtils.getRegistrationId());
        } catch (Exception exerc) {
            CLogger.logWithPriority(TAG, Log.ERROR, "unregisterForFCM -- problem: ", exerc);
        }

		resetPending();
	}
}
