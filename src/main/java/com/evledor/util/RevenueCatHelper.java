/*
 * Wraps the RevenueCat Purchases singleton in static calls that configure it, log users in and
 * out, sync an email attribute, fetch offerings, start subscription changes, and derive
 * subscription and trial-eligibility state from CustomerInfo. Foreground calls store one weakly
 * held SubscriptionCallback tagged with a source string. The library callback later consumes that
 * slot once and forwards the result to it. Background calls (backgroundLogin, backgroundAddEmail,
 * refreshCustomerInfo, checkTrialEligibility, checkForSubscription) instead update the static
 * forecast flags and subscription state, which fan out to registered listeners on the main thread.
 * Atomic in-progress flags keep one sync, login, refresh, trial check and subscription check in
 * flight at a time, and most calls need configure2 to have succeeded first.
 */
package com.evledor.util;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.billingmodule.subs.ForecastProduct;
import com.evledor.mobile.android.billingmodule.subs.SubscriptionCallback;
import com.evledor.mobile.android.billingmodule.subs.SubscriptionStatus;
import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.notify.SettingsChangeNotifier;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.FragmentStateException;
import com.revenuecat.purchases.CustomerInfo;
import com.revenuecat.purchases.LogLevel;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.PurchaseParams;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesConfiguration;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.PurchasesErrorCode;
import com.revenuecat.purchases.interfaces.LogInCallback;
import com.revenuecat.purchases.interfaces.PurchaseCallback;
import com.revenuecat.purchases.interfaces.ReceiveCustomerInfoCallback;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsCallback;
import com.revenuecat.purchases.interfaces.SyncAttributesAndOfferingsCallback;
import com.revenuecat.purchases.models.GoogleReplacementMode;
import com.revenuecat.purchases.models.GoogleStoreProduct;
import com.revenuecat.purchases.models.StoreTransaction;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Every member is static, so this state is shared by every caller in the process.
 */
public abstract class RevenueCatHelper {
	private static final String TAG = "RevCatHlpr";
	/**
	 * Set true only by a backgroundLogin whose result still matched the pending user id.
	 * backgroundAddEmail refuses to run and isReady reports false until then, and resetHelper or a
	 * failed login for the pending id sets it back to false.
	 */
	private static volatile boolean loginReady;
	/**
	 * User id of the latest checkForSubscription call. Its login callbacks drop results whose id
	 * no longer matches this value.
	 */
	private static volatile String checkUserId;
	/**
	 * True only after onLoginReceived handed customer info to a live callback that returned
	 * normally. It is reset when each login starts and on error.
	 */
	private static volatile boolean loginSucceeded;
	/**
	 * The single pending foreground callback. It is held weakly so a finished Activity can be
	 * collected, and setting a new one replaces any earlier pending callback.
	 */
	private static volatile WeakReference activityRef;
	/**
	 * Tag of the call that stored activityRef. consumeActivityRef compares it with the consumer's
	 * tag.
	 */
	private static volatile String activityRefSource;
	private static volatile boolean emailSynced;
	/**
	 * Latest id asked of backgroundLogin, set even while another login is running. A finishing
	 * login compares against it to tell whether its result is stale.
	 */
	private static volatile String pendingLoginUserId;
	public static final String BILLING_EMAIL = "Billing_UserEmail";
	public static final String USER_ID = "User_IntercomUserId";
	public static final String SYNC_EMAIL_KEY = "Billing_RevCatEmail";
	public static final String SYNC_USERID_KEY = "Billing_RevCatUserId";
	/**
	 * Tri-state. Null means unknown and forces a fetch, true means a forecast product was bought
	 * at some time, and false means never bought, which is what makes the user trial eligible.
	 */
	private static volatile Boolean historicalForecastFlag;
	/**
	 * Tri-state for a currently active forecast subscription. Null makes checkForSubscription
	 * fetch again instead of answering from this cache.
	 */
	private static volatile Boolean activeForecastFlag;
	/**
	 * The active forecast subscription the last check found, e.g. "pw_standard_subscription:monthly".
	 * Null while none is known; cleared whenever the active flag is not true.
	 */
	private static volatile String activeForecastSubscription;
	/**
	 * Together with logLevel, controls and levels the trace lines written when the callback slot
	 * is set, consumed or cleared.
	 */
	private static volatile boolean verboseLogging = true;
	private static volatile int logLevel = Log.VERBOSE;
	/**
	 * Start timestamps for the background login and email sync, read by logDuration when those
	 * callbacks finish.
	 */
	private static volatile long backgroundLoginTime;
	private static volatile long backgroundEmailTime;
	private static volatile Long historicalCheckTime = 0L;

	/**
	 * Copy-on-write lists let the notify loops iterate a snapshot while listeners are added or
	 * removed on other threads.
	 */
	private static final CopyOnWriteArrayList<TrialEligibilityListener> eligibilityListeners = new CopyOnWriteArrayList<>();
	private static final CopyOnWriteArrayList<SubscriptionListener> subscriptionListeners = new CopyOnWriteArrayList<>();
	/**
	 * Only updateSubscriptionState (ACTIVE, INACTIVE or UNKNOWN) and reportSubscriptionError
	 * (ERROR) write this, so PAID is sent to listeners but never stored.
	 */
	private static final AtomicReference<SubscriptionState> subscriptionState = new AtomicReference<>(SubscriptionState.UNKNOWN);
	/**
	 * Each in-progress flag here is taken with compareAndSet(false, true) and must be released on
	 * every completion path. Otherwise later requests of that kind are skipped until something
	 * resets it.
	 */
	private static final AtomicBoolean trialCheckInProgress = new AtomicBoolean(false);
	/**
	 * Mirrors the last value passed to notifyTrialEligibility; read by isTrialEligible.
	 */
	private static final AtomicBoolean trialEligible = new AtomicBoolean(false);

	private final static AtomicBoolean syncInProgress = new AtomicBoolean(false);

	private static final AtomicBoolean loginInProgress = new AtomicBoolean(false);
	/**
	 * Stamped with the wall-clock time on each stored update; zeroed when a check fails.
	 */
	private static final AtomicLong subscriptionCheckTime = new AtomicLong(0);
	private static final AtomicBoolean subscriptionCheckInProgress = new AtomicBoolean(false);

	private static final String mApiKey = "YOUR_REVENUECAT_API_KEY";
	private static final Object initLock = new Object();

	private static final Object emailLock = new Object();
	private static final AtomicBoolean customerInfoRefreshing = new AtomicBoolean(false);

	/**
	 * Starts with both flags false and no CustomerInfo.
	 */
	private static final AtomicReference<CachedCustomerState> cachedCustomerState = new AtomicReference<>(new CachedCustomerState(false, false, null));

	/**
	 * Immutable snapshot of the two flags and the CustomerInfo they came from. hasCustomerInfo is
	 * derived once from whether customerInfo is non-null.
	 */
	static class CachedCustomerState {
		private final boolean trialFlag;
		private final boolean activeFlag;
		private final CustomerInfo customerInfo;
		private final boolean hasCustomerInfo;

		public CachedCustomerState(boolean trialFlag, boolean activeFlag, CustomerInfo customerInfo) {
			this.trialFlag = trialFlag;
			this.activeFlag = activeFlag;
			this.customerInfo = customerInfo;
			this.hasCustomerInfo = customerInfo != null;
		}
	}

	/**
	 * UNKNOWN is the starting value. ACTIVE and INACTIVE come from CustomerInfo, PAID
	 * short-circuits checks for paid accounts, and ERROR marks a failed check.
	 */
	public enum SubscriptionState {
		UNKNOWN,
		PAID,
		ACTIVE,
		INACTIVE,
		ERROR
	}

	/**
	 * Non-negative codes mean the email is already synced (0) or a sync was started (1). Negative
	 * codes mean this call left no sync of its own running.
	 */
	public enum AddEmailResult {
		ALREADY_ADDED(0),
		ADDING(1),
		SYNC_IN_PROGRESS(-1),
		ERROR(-2),
		UNKNOWN(-3);

		public final int code;

		AddEmailResult(int val) {
			code = val;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * Listener for subscription state changes
	 */
	public interface SubscriptionListener {
		/**
		 * Called on the main thread with the new or cached state, including repeats of an
		 * unchanged state.
		 */
		void onSubscriptionStateChanged(SubscriptionState state);
	}

	/**
	 * Listener that fires whenever trial eligibility is (re)checked.
	 * Will be fired on the UI thread.
	 */
	public interface TrialEligibilityListener {
		void onEligibilityChanged(boolean eligible);
	}

	/**
	 * Runs the listener inline when already on the main thread, otherwise posts it to the main
	 * handler, so listeners run on the main thread either way. A throwing listener is only logged
	 * and does not stop the loop over the others.
	 */
	private static void notifyEligibilityListener(final TrialEligibilityListener listener, final boolean eligible) {
		Runnable task = () -> {
			try {
				listener.onEligibilityChanged(eligible);
			} catch (Exception ex) {
				CLogger.logWithPriority(TAG, Log.ERROR, "RevCatHlpr.notifyEligibilityListener -- problem: ", ex);
			}
		};

		if (AppUtils.isOnMainThread()) {
			task.run();
		} else {
			getHandler().post(task);
		}
	}

	/**
	 * Synchronized on the class, like the other synchronized entry points, and asks the shared
	 * Purchases instance whether it has no app user id of its own.
	 */
	public static synchronized boolean isAnonymous2() {
		return Purchases.getSharedInstance().isAnonymous();
	}

	/**
	 * Persists the flag that isConfigured reads. doConfigure calls this only after
	 * Purchases.configure has returned without throwing.
	 */
	private static void saveConfiguredSetting() {
		SettingsManager.addSettingNatively("Billing_RevenueCatConfigured", Boolean.TRUE, "setConfigured");
	}

	/**
	 * Returns null when the current user id is invalid or the stored pair belongs to a different
	 * user.
	 */
	private static String getLastSyncedEmailForCurrentUser() {
		return getLastSyncedEmail(getUserId());
	}

	private static boolean isEmailAlreadySynced(String requestingUserId, String requestedEmail) {
		// An empty or null requested email never counts as synced.
		if (TextUtils.isEmpty(requestedEmail))
			return false;

		String lastEmail = getLastSyncedEmail(requestingUserId);
		return requestedEmail.equals(lastEmail);
	}

	private static Handler getHandler() {
		return AppUtils.getMainHandler();
	}

	/**
	 * Notifies each listener in the current snapshot, in registration order, through
	 * notifySubscriptionListener.
	 */
	private static void notifySubscriptionListeners(final SubscriptionState newState) {
		for (SubscriptionListener listener : subscriptionListeners) {
			notifySubscriptionListener(listener, newState);
		}
	}

	/**
	 * A null callback means clear. Otherwise the callback replaces any pending one, and source
	 * becomes the tag that consumeActivityRef expects back.
	 */
	private synchronized static void setActivityRef(SubscriptionCallback callback, String source) {
		boolean clear = callback == null;
		String name = clear ? "clear" : "set";

		if (verboseLogging) {
			logMessage(logLevel, "RevCatHlpr.setActivityRef -- " + name + " by " + source);
		}

		activityRefSource = source;

		if (clear) {
			clearActivityRef(source);
			return;
		}

		activityRef = new WeakReference(callback);
	}

	/**
	 * Derives the state from CustomerInfo, stores it with a timestamp and tells all listeners. Any
	 * exception is logged, and the stored state and time then keep their previous values.
	 */
	private static void updateSubscriptionState(CustomerInfo customerInfo) {
		try {
			SubscriptionState newState = SubscriptionState.UNKNOWN;

			// checkForCurrentForecastProduct always leaves the flag true or false, so the state
			// becomes ACTIVE or INACTIVE unless another thread nulls the flag in between.
			checkForCurrentForecastProduct(customerInfo);
			Boolean activeFlag = getActiveForecastFlag();
			if (activeFlag != null) {
				newState = isTrueValue(activeFlag) ? SubscriptionState.ACTIVE : SubscriptionState.INACTIVE;
			}

			SubscriptionState oldState = subscriptionState.getAndSet(newState);
			subscriptionCheckTime.set(System.currentTimeMillis());

			// Listeners hear every update, changed or not, unlike reportSubscriptionError, which
			// only fires on a change into ERROR.
			notifySubscriptionListeners(newState);
		} catch (Exception ex) {
			logMessage(Log.ERROR, "RevCatHlpr.withCustInfo_checkSubscription -- problem: " + ex.getMessage());
		}
	}

	/**
	 * Package-level hooks like this one let the anonymous callbacks reach private logic.
	 */
	static void checkTrialEligibilityFromInfo(CustomerInfo customerInfo) {
		checkEligibility(customerInfo);
	}

	static void onRefreshDone() {
		clearRefreshInProgress();
	}

	/**
	 * Whatever the previous value, the two compareAndSet calls together leave trialEligible equal
	 * to eligible.
	 */
	private static void notifyTrialEligibility(boolean eligible) {
		if (eligible) {
			trialEligible.compareAndSet(false, true);
		} else {
			trialEligible.compareAndSet(true, false);
		}

		// Listeners are called on every check, even when eligibility did not change.
		for (TrialEligibilityListener listener : eligibilityListeners) {
			notifyEligibilityListener(listener, eligible);
		}
	}

	/**
	 * Any non-null account type from UserAccountHelper counts as paid, which lets the subscription
	 * and trial checks skip RevenueCat.
	 */
	private static boolean isPaidSubscriber() {
		return UserAccountHelper.getAccountTypeOrNull() != null;
	}

	public static boolean isSyncInProgress() {
		return syncInProgress.get();
	}

	public static SubscriptionState getSubscriptionState() {
		return subscriptionState.get();
	}

	public static boolean isTrialEligible() {
		return trialEligible.get();
	}

	static void resetActiveForecastFlag(Boolean newValue) {
		setActiveForecastFlag(newValue);
	}

	static void resetHistoricalForecastFlag(Boolean newValue) {
		setHistoricalForecastFlag(newValue);
	}

	static void updateTrialEligible(boolean eligible) {
		notifyTrialEligibility(eligible);
	}

	/**
	 * Exceptions from doConfigure are logged and reported as false. A true result also covers the
	 * disabled and already-configured cases, where nothing is done.
	 */
	public synchronized static boolean configure2(EvleDorApp appCtx) {
		try {
			return doConfigure(appCtx);
		} catch (Exception ex) {
			logError(Log.ERROR, "RevCatHlpr.configure -- configuration failed:", ex);
		}
		return false;
	}

	/**
	 * Fire-and-forget. The received CustomerInfo updates the subscription state (listeners hear it),
	 * and the in-progress flag is released on success, error, or a throw from the call itself.
	 */
	public static void refreshCustomerInfo() {
		// Skips silently when disabled or unconfigured. isAppUserIdValid then rejects anonymous
		// ids and ids without the expected prefix.
		if (!isRevenueCatEnabled())
			return;

		if (!isConfigured())
			return;

		if (!isAppUserIdValid()) {
			logMessage(Log.WARN, "RevCatHlpr.refreshCustomerInfo -- userId not valid, skipping");
			return;
		}

		// Make sure we don't start too many of these in-flight.
		if (!tryStartRefresh()) {
			return;
		}

		try {
			// Exactly one of the two callbacks below runs, and each releases the refresh flag.
			Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
				@Override
				public void onReceived(CustomerInfo customerInfo) {
					// updateSubscriptionFromInfo catches its own exceptions, so onRefreshDone is
					// always reached here.
					updateSubscriptionFromInfo(customerInfo);
					onRefreshDone();
				}

				@Override
				public void onError(PurchasesError error) {
					try {
						logMessage(Log.ERROR, "refreshCustomerInfo#onError -- Failed to get customer info: " + error);
					} finally {
						onRefreshDone();
					}
				}
			});
		} catch (Exception ex) {
			// If getCustomerInfo throws synchronously no callback will come, so the flag is
			// released here instead.
			try {
				logMessage(Log.ERROR, "RevCatHlpr.refreshCustomerInfo -- problem: " + ex.getMessage());
			} finally {
				clearRefreshInProgress();
			}
		}
	}

	private static void clearRefreshInProgress() {
		customerInfoRefreshing.set(false);
	}

	/**
	 * Public so other callers can reserve the refresh slot; whoever wins must release it later
	 * through onRefreshDone.
	 */
	public static boolean tryStartRefresh() {
		return customerInfoRefreshing.compareAndSet(false, true);
	}

	/**
	 * Example: a stored pair (evledor_1, E) gives true for (evledor_1, E) and false for
	 * (evledor_2, E). A null userId is rejected inside getLastSyncedEmail, which then returns
	 * null, so the answer is false.
	 */
	public static boolean isEmailSynced(String userId, String userEmail) {
		String lastEmail = getLastSyncedEmail(userId);

		if (TextUtils.isEmpty(lastEmail))
			return false;

		return lastEmail.equals(userEmail);
	}

	public static void addSubscriptionListener(SubscriptionListener listener) {
		// addIfAbsent ignores a duplicate registration, but the current stored state is still sent
		// to the listener straight away.
		subscriptionListeners.addIfAbsent(listener);
		notifySubscriptionListener(listener, getSubscriptionState());
	}

	public static void addEligibilityListener(TrialEligibilityListener listener) {
		// Unlike subscription listeners, nothing is sent on registration; the listener first hears
		// from the next eligibility check.
		eligibilityListeners.addIfAbsent(listener);
	}

	public static boolean hasStoredEmail() {
		String lastEmail = getLastSyncedEmailForCurrentUser();
		return !TextUtils.isEmpty(lastEmail);
	}

	public static String getUserEmail() {
		// This is the email from settings that backgroundAddEmail pushes, not the last synced one.
		return SettingsManager.getSettingAsStringWithConversion(BILLING_EMAIL);

	}

	/**
	 * Read errors become null, which isValidUserId later rejects by throwing.
	 */
	public static String getUserId() {
		try {
			return SettingsManager.getSettingAsStringWithConversion(USER_ID);
		} catch (Exception ex) {
			CLogger.logWithPriority(TAG, Log.ERROR, "RevCatHlpr.getUserId -- problem: ", ex);
			return null;
		}
	}

	public static void removeSubscriptionListener(SubscriptionListener listener) {
		subscriptionListeners.remove(listener);
	}

	/**
	 * Logs the error, then hands it to the callback stored under source, consuming that callback.
	 */
	private static synchronized void onSyncError(String source, PurchasesError error) {
		try {
			// report error to activity
			logMessage(Log.ERROR, "SyncAttributesAndOfferingsCallback.onError -- problem syncing 'email': " + error.toString());
			reportEmailFailure(source, error);
		} catch (Exception ex) {
			CLogger.logWithPriority(TAG, Log.ERROR, "SyncAttributesAndOfferingsCallback.onError -- problem: ", ex);
		}
	}

	private static boolean isNonNullFalse(Boolean value) {
		// Null gives false, so an unknown purchase history never reports the user as eligible.
		return value != null && !value;
	}

	/**
	 * Starts a store purchase that replaces oldSku with product under replaceMode. The outcome
	 * reaches the callback, not the return value.
	 */
	public synchronized static boolean changeSubscriptionWithMode(SubscriptionCallback subscriptionCallback, String oldSku, GoogleStoreProduct product, GoogleReplacementMode replaceMode) {
		try {
			if (!isConfigured()) {
				throw new IllegalStateException("RevCatHlpr.changeSubscriptionWithMode -- need to call configure() first!");
			}

			// The callback must itself be the Activity, because PurchaseParams needs an Activity
			// to launch the store flow.
			Activity subsActivity = subscriptionCallback instanceof Activity ? (Activity) subscriptionCallback : null;

			if (subsActivity == null) {
				throw new IllegalArgumentException("RevCatHlpr.changeSubscriptionWithMode -- subsActivity is not an Activity");
			}

			// We are about to launch a UI activity and wait for a listener callback
			setActivityRef(subscriptionCallback, "RevCatHlpr.changeSubscriptionWithMode");

			PurchaseParams.Builder packageBuilder = new PurchaseParams.Builder(subsActivity, product);

			// Lower-Level details of the actual change
			packageBuilder.oldProductId(oldSku).googleReplacementMode(replaceMode);


			if (isDebugLogging()) {
				CLogger.log(TAG, Log.INFO, "RevCatHlpr.changeSubscriptionWithMode -- calling purchase() (Awaiting listener callback)");
			}

			// Both outcomes consume with the same tag used when the callback was set, so the
			// set/consume check passes.
			Purchases.getSharedInstance().purchase(packageBuilder.build(), new PurchaseCallback() {
				@Override
				public void onCompleted(StoreTransaction transaction, CustomerInfo customerInfo) {
					SubscriptionCallback actyRef = consumeActivity("RevCatHlpr.changeSubscriptionWithMode");
					if (actyRef != null) {
						actyRef.onCustomerInfoReceived(customerInfo);
					} else {
						logNullActivity("PurchaseCallback.onCompleted -- acty ref was null (no callback)");
					}
				}

				@Override
				public void onError(PurchasesError error, boolean userCanceled) {
					SubscriptionCallback actyRef = consumeActivity("RevCatHlpr.changeSubscriptionWithMode");
					if (actyRef != null) {
						actyRef.onRestoreError(error);
					} else {
						logNullActivity("PurchaseCallback.onError -- acty ref was null (no callback)");
					}
				}
			});

			// True only means the purchase flow was started.
			return true;
		} catch (Exception ex) {
			CLogger.logWithPriority(TAG, Log.ERROR, "RevCatHlpr.changeSubscriptionWithMode -- problem: ", ex);
			// Drops the pending callback so a failed launch does not leave an Activity waiting for
			// a result that will never come.
			clearActivityRef("RevCatHlpr.changeSubscriptionWithMode");
		}

		return false;
	}

	/**
	 * Sets the user's email on Purchases and starts one attribute sync. The code returned says
	 * whether anything was started, and a started sync reports to the callback later.
	 */
	public synchronized static AddEmailResult addEmail(SubscriptionCallback subscriptionCallback, String userEmail) {
		boolean syncStarted = false;
		// Captured before any check, so the success callback can detect a user switch that
		// happened during the sync.
		final String userId = getUserId();

		try {
			if (!isConfigured()) {
				throw new IllegalStateException("RevCatHlpr.addEmail -- need to call configure() first!");
			}

			if (!isValidUserId(userId)) {
				throw new IllegalStateException("RevCatHlpr.addEmail -- userId invalid");
			}

			if (TextUtils.isEmpty(userEmail)) {
				throw new IllegalArgumentException("RevCatHlpr.addEmail -- userEmail was null/empty"); // we'll catch this below & exit
			}

			Purchases purchases = Objects.requireNonNull(Purchases.getSharedInstance(), "{Shared} Purchases was null");

			// Already synced for this user: no sync is started and the callback is never stored or
			// called.
			if (isEmailSynced(userId, userEmail)) {
				// nothing to do
				return AddEmailResult.ALREADY_ADDED;
			}

			if (isDebugLogging()) {
				CLogger.log(TAG, Log.INFO, "RevCatHlpr.addEmail -- attempting to set email: " + "-userEmail-");
			}

			// The email is set before the sync slot is checked, so it is already set on Purchases
			// even when SYNC_IN_PROGRESS is returned.
			purchases.setEmail(userEmail);

			syncStarted = canStartSync("addEmail");
			if (!syncStarted) {
				logMessage(Log.WARN, "RevCatHlpr.addEmail -- sync already in progress; Exiting.");
				return AddEmailResult.SYNC_IN_PROGRESS;
			}

			// The callback is stored only after the sync slot is won, so a rejected call leaves
			// any other pending callback untouched.
			setActivityRef(subscriptionCallback, "addEmail");

			purchases.syncAttributesAndOfferingsIfNeeded(new SyncAttributesAndOfferingsCallback() {
				@Override
				public void onSuccess(Offerings unused) {
					try {
						logMessage(Log.INFO, "addEmail^onSuccess -- starting");

						// The user changed during the sync, so the error goes to the callback and
						// the email is not recorded for the old id.
						if (!userId.equals(getUserId())) {
							reportEmailError("addEmail^onSuccess -- ", getUserIdChangedError());
							return;
						}
						setEmailSynced(true);
						// Recorded asynchronously on the main handler, so the next isEmailSynced
						// call may still see the old pair.
						saveLastSyncedEmail(userId, userEmail);

						SubscriptionCallback actyRef = consumeActivity("addEmail");
						if (actyRef != null) {
							actyRef.onOfferingsUpdated(unused);
						} else {
							logNullActivity("addEmail^onSuccess -- acty ref was null (no callback)");
						}

						logMessage(Log.INFO, "addEmail^onSuccess -- completed");
					} catch (Exception ex) {
						CLogger.logWithPriority(TAG, Log.ERROR, "addEmail^onSuccess -- problem: ", ex);
					} finally {
						// The sync slot is released whether the success handling worked or threw.
						onSyncDone("addEmail^onSuccess");
					}
				}

				@Override
				public void onError(PurchasesError purchasesError) {
					try {
						handleSyncError("addEmail", purchasesError);
					} catch (Exception ex) {
						CLogger.logWithPriority(TAG, Log.ERROR, "addEmail^onError -- problem: ", ex);
					} finally {
						onSyncDone("addEmail^onError");
					}
				}
			});

			// The sync callbacks now own both the sync slot and the stored callback.
			return AddEmailResult.ADDING;
		} catch (IllegalArgumentException | IllegalStateException ex) {
			CLogger.logWithPriority(TAG, Log.ERROR, "RevCatHlpr.addEmail -- problem: ", ex);
		} catch (Exception ex) {
			CLogger.logWithPriority(TAG, Log.ERROR, "RevCatHlpr.addEmail -- problem: ", ex);

			clearActivityRef("addEmail");
		}

		// Releases the slot only if this call took it. On the ADDING path the sync callbacks
		// release it instead.
		if (syncStarted) {
			clearSync("addEmaildone");
		}

		return AddEmailResult.ERROR;
	}

	static void onSyncDone(String source) {
		clearSync(source);
	}

	/**
	 * Integer form of addEmail. For example ADDING gives 1, SYNC_IN_PROGRESS gives -1 and ERROR
	 * gives -2.
	 */
	public static synchronized int addEmailCode(SubscriptionCallback subscriptionCallback, String userEmail) {
		AddEmailResult result = addEmail(subscriptionCallback, userEmail);
		if (result == null) {
			return AddEmailResult.ERROR.getCode();
		}

		return result.getCode();
	}

	static PurchasesError getUserIdChangedError() {
		return userIdChangedError();
	}

	private static PurchasesError userIdChangedError() {
		// Reported to the pending callback when the user id changes while an email sync is in
		// flight.
		return new PurchasesError(PurchasesErrorCode.UnknownError, "RevCatHelper -- 'userId' changed unexpectedly");
	}

	/**
	 * Atomically takes the single sync slot. True means the caller now owns it and must release it
	 * through onSyncDone or clearSync. Every attempt is logged at WARN.
	 */
	public static boolean canStartSync(final String source) {
		boolean canStart = syncInProgress.compareAndSet(false, true);
		logMessage(Log.WARN, "RevCatHlpr.canStartSync -- in-progress (" + canStart + ") for " + source);
		return canStart;
	}

	/**
	 * Logs Purchases in as userId. The result reaches the callback through onLoginReceived or
	 * onLoginError.
	 */
	public synchronized static void loginUser(SubscriptionCallback callback, String userId) {

		try {
			if (!RevenueCatHelper.isConfigured()) {
				throw new IllegalStateException("RevCatHlpr.loginUser -- need to call configure() first!");
			}

			if (TextUtils.isEmpty(userId)) {
				throw new IllegalArgumentException("RevCatHlpr.loginUser -- userId was null/empty"); // we'll catch this below & exit
			}

			// Reset before the attempt, so an old true value cannot survive a login that later
			// fails.
			loginSucceeded = false;

			// We wait for a listener callback
			setActivityRef(callback, "RevCatHlpr.loginUser");

			if (isDebugLogging()) {
				CLogger.log(TAG, Log.INFO, "RevCatHlpr.loginUser -- calling logIn(" + "'" + "-userId-" + "'" + "). (Awaiting listener callback)");
			}

			Purchases.getSharedInstance().logIn(userId, new LogInCallback() {
				@Override
				public void onReceived(CustomerInfo customerInfo, boolean created) {
					onLoginReceived(customerInfo, "RevCatHlpr.loginUser");
				}

				@Override
				public void onError(PurchasesError error) {
					onLoginError(error);
				}
			});
		} catch (IllegalArgumentException | IllegalStateException ex) {
			CLogger.logWithPriority(TAG, Log.ERROR, "RevCatHlpr.loginUser -- problem: ", ex);
		} catch (Exception ex) {
			CLogger.logWithPriority(TAG, Log.ERROR, "RevCatHlpr.loginUser -- problem: ", ex);

			// Any other failure happens after the callback was stored, so it is dropped here.
			clearActivityRef("RevCatHlpr.loginUser");
		}
	}

	/**
	 * Nulls both forecast flags so the next checks refetch, marks login not ready, and releases
	 * the sync and trial-check slots. The stored subscription state, the listeners, and the
	 * refresh and subscription-check slots are left as they are.
	 */
	public synchronized static void resetHelper() {
		setHistoricalForecastFlag(null);
		setActiveForecastFlag(null);
		loginReady = false;

		resetHook();

		clearSync("RevCatHlpr.resetHelper");
		clearTrialCheckInProgress();
	}

	public synchronized static void resetHook() {

	}

	/**
	 * Answers listeners with the user's subscription state, from the cached active flag when there
	 * is one, otherwise by fetching CustomerInfo through logIn.
	 */
	public static void checkForSubscription() {
		if (!RevenueCatHelper.isConfigured()) {
			// Unlike refreshCustomerInfo and checkTrialEligibility, which return quietly, this
			// throws when not configured.
			throw new IllegalStateException("RevCatHlpr.checkForSubscription -- need to call configure() first!");
		}

		String userId = getUserId();
		if (TextUtils.isEmpty(userId)) {
			// A missing user id is reported as ERROR, which also releases the check slot.
			reportSubscriptionError(null, "userId empty");
			return;
		}

		// Callbacks for a different (later) user are ignored
		checkUserId = userId;

		// PAID goes to listeners but is not stored, so getSubscriptionState keeps its previous
		// value.
		if (RevenueCatHelper.isPaidSubscriber()) {
			// no need to check subscriptions
			notifySubscriptionListeners(SubscriptionState.PAID);
			return;
		}

		// If another check holds the slot, this call does nothing, and listeners hear from the
		// check that holds it.
		if (subscriptionCheckInProgress.compareAndSet(false, true)) {
			Boolean cachedFlag = getActiveForecastFlag();

			if (cachedFlag == null) {
				try {
					setActiveForecastFlag(null);

					// logIn is used to get CustomerInfo for this id. It also makes userId the
					// Purchases user.
					Purchases.getSharedInstance().logIn(userId, new LogInCallback() {
						@Override
						public void onReceived(CustomerInfo customerInfo, boolean created) {
							try {
								// Only the latest requested id may update the state. The slot is
								// released either way.
								if (userId.equals(getCheckUserId())) {
									updateSubscriptionFromInfo(customerInfo);
								}
							} finally {
								getSubscriptionCheckInProgress().set(false);
							}
						}

						@Override
						public void onError(PurchasesError error) {
							try {
								if (userId.equals(getCheckUserId())) {
									// Nulling the flag makes the next check fetch again instead of
									// trusting a stale cache.
									resetActiveForecastFlag(null);
									reportSubscriptionFailure(null, String.valueOf(error));
								}
							} finally {
								getSubscriptionCheckInProgress().set(false);
							}
						}
					});
				} catch (Exception ex) {
					// A synchronous throw means no callback will come, so the slot is released
					// here.
					try {
						if (userId.equals(checkUserId)) {
							// report back to subscriptions screen
							reportSubscriptionError(ex, "exception");
						}
					} finally {
						getSubscriptionCheckInProgress().set(false);
					}
				}

				return;
			}

			// else just notify anyone listening for our
			// current subscription state
			boolean sameUser = userId.equals(checkUserId);
			// Cached path: listeners hear the cached flag as ACTIVE or INACTIVE, and the stored
			// state is not changed.
			if (sameUser) {
				try {
					boolean val = isTrueValue(cachedFlag);
					notifySubscriptionListeners(val ? SubscriptionState.ACTIVE : SubscriptionState.INACTIVE);
				} catch (Throwable ex) {
					getSubscriptionCheckInProgress().set(false);
					return;
				}

				getSubscriptionCheckInProgress().set(false);
			}
		}
	}

	/**
	 * Stores ERROR, zeroes the check time and releases the check slot. Listeners are told only on
	 * a change into ERROR: two failures in a row fire once.
	 */
	private static void reportSubscriptionError(Throwable err, String msg) {
		SubscriptionState oldState = subscriptionState.getAndSet(SubscriptionState.ERROR);
		subscriptionCheckTime.set(0L);
		subscriptionCheckInProgress.set(false);

		if (oldState != SubscriptionState.ERROR) {
			// fire events on state-change
			notifySubscriptionListeners(SubscriptionState.ERROR);
		}

		// Logging is skipped only when there is neither an exception nor a message.
		if (err == null && msg == null)
			return;

		CLogger.logWithPriority(TAG, Log.ERROR, "RevCatHlpr.reportSubscriptionError -- " + (msg != null ? msg : ""), err);
	}

	static void reportSubscriptionFailure(Throwable err, String msg) {
		reportSubscriptionError(err, msg);
	}

	static AtomicBoolean getSubscriptionCheckInProgress() {
		return subscriptionCheckInProgress;
	}

	static String getCheckUserId() {
		return checkUserId;
	}

	private static Boolean getActiveForecastFlag() {
		return activeForecastFlag;
	}

	/**
	 * Anything but true, including null, also drops the stored subscription id, so
	 * getActiveForecastSubscription never outlives the flag.
	 */
	private static void setActiveForecastFlag(Boolean flag) {
		activeForecastFlag = flag;
		if (!isTrueValue(flag)) {
			activeForecastSubscription = null;
		}
	}

	public static String getActiveForecastSubscription() {
		return activeForecastSubscription;
	}

	/**
	 * Package-level entry point used by the login and refresh callbacks.
	 */
	static void updateSubscriptionFromInfo(CustomerInfo customerInfo) {
		updateSubscriptionState(customerInfo);
	}

	/**
	 * Tells eligibility listeners whether the user may get a trial: from the cached purchase
	 * history when known, otherwise from freshly fetched CustomerInfo.
	 */
	public static void checkTrialEligibility() {
		if (!isRevenueCatEnabled())
			return;

		if (!isConfigured())
			return;

		if (!isAppUserIdValid()) {
			logMessage(Log.WARN, "RevCatHlpr.checkTrialEligibility -- App User ID not valid, skipping");
			return;
		}

		// A paid account is treated as not eligible without asking RevenueCat.
		if (RevenueCatHelper.isPaidSubscriber()) {
			// no need to check history
			notifyTrialEligibility(false);
			return;
		}

		// Make sure we don't start/allow too many
		// trial checks in-flight.
		if (!trialCheckInProgress.compareAndSet(false, true)) {
			return;
		}

		Boolean cachedHistoricalFlag = getHistoricalForecastFlag();

		// Cached history: eligible only when the flag is false. A true flag gives not eligible.
		if (cachedHistoricalFlag != null) {
			try {
				boolean eligible = isNonNullFalse(cachedHistoricalFlag);
				notifyTrialEligibility(eligible);
			} finally {
				clearTrialCheckInProgress();
			}

			return;
		}

		Purchases.getSharedInstance().getCustomerInfo(new ReceiveCustomerInfoCallback() {
			@Override
			public void onReceived(CustomerInfo customerInfo) {
				try {
					checkTrialEligibilityFromInfo(customerInfo);
				} finally {
					onTrialCheckDone();
				}
			}

			@Override
			public void onError(PurchasesError error) {
				try {
					logMessage(Log.ERROR, "checkTrialEligibility#onError -- Failed to get customer info: " + error);
					// Nulling the flag forces the next check to fetch again. Meanwhile listeners
					// hear not eligible.
					resetHistoricalForecastFlag(null);
					updateTrialEligible(false);
				} finally {
					onTrialCheckDone();
				}
			}
		});
	}

	private static Boolean getHistoricalForecastFlag() {
		return historicalForecastFlag;
	}

	/**
	 * Same main-thread rule as notifyEligibilityListener: inline on the main thread, posted
	 * otherwise, with listener exceptions logged.
	 */
	private static void notifySubscriptionListener(final SubscriptionListener listener, final SubscriptionState newState) {
		Runnable task = () -> {
			try {
				listener.onSubscriptionStateChanged(newState);
			} catch (Exception ex) {
				CLogger.logWithPriority(TAG, Log.ERROR, "RevCatHlpr.notifySubscriptionState -- problem: ", ex);
			}
		};

		if (AppUtils.isOnMainThread()) {
			task.run();
		} else {
			getHandler().post(task);
		}
	}

	static void reportEmailError(String source, PurchasesError error) {
		reportEmailFailure(source, error);
	}

	static void handleSyncError(String source, PurchasesError error) {
		onSyncError(source, error);
	}

	/**
	 * Marks the email as not synced, then hands the error to the callback stored under source,
	 * consuming it.
	 */
	private static void reportEmailFailure(String source, PurchasesError error) {
		emailSynced = false;

		try {
			SubscriptionCallback actyRef = consumeActivity(source);
			if (actyRef != null) {
				actyRef.onSubscriptionError(error);
			} else {
				logNullActivityRef("RevCatHlpr.reportEmailFailure -- acty ref was null (no callback)");
			}
		} catch (Exception ex) {
			CLogger.logWithPriority(TAG, Log.ERROR, "RevCatHlpr.reportEmailFailure -- problem: ", ex);
		}
	}

	static SubscriptionCallback consumeActivity(String source) {
		return consumeActivityRef(source);
	}

	/**
	 * One-shot: returns the callback if it is still reachable and then clears the slot, so a
	 * second consume, or one after a clear, gets null. The weak reference also yields null once
	 * the Activity has been collected.
	 */
	private synchronized static SubscriptionCallback consumeActivityRef(String source) {
		SubscriptionCallback callback = null;

		if (verboseLogging) {
			logMessage(logLevel, "RevCatHlpr.consumeActivityRef -- consume requested by " + source);
		}

		try {
			// A tag that differs from the one given to setActivityRef is only logged; the callback
			// is still returned and the slot is still cleared.
			if (!Objects.equals(source, activityRefSource)) {
				throw new FragmentStateException("RevCatHlpr.consumeActivityRef -- set/consume mismatch: " + activityRefSource + " != " + source);
			}
		} catch (Exception ex) {
			logError(Log.ERROR, "RevCatHlpr.consumeActivityRef -- problem: ", ex);
		}

		if (activityRef != null) {
			callback = (SubscriptionCallback) activityRef.get();
		} else {
			logMessage(Log.ERROR, "RevCatHlpr.consumeActivityRef -- activity ref was null!?");
		}

		clearActivityRef(source);

		return callback;
	}

	private static boolean isTrueValue(final Boolean flag) {
		return flag != null && flag;
	}

	static void onTrialCheckDone() {
		clearTrialCheckInProgress();
	}

	/**
	 * Clears the weak reference and the tag together, so the next consume finds no callback and
	 * its tag check sees null.
	 */
	private synchronized static void clearActivityRef(String source) {
		if (verboseLogging) {
			logMessage(logLevel, "RevCatHlpr.clearActivityRef -- called by " + source);
		}

		if (activityRef != null) {
			activityRef.clear(); // abandon reference without calling .get()
		}

		activityRef = null;
		activityRefSource = null;
	}

	private static void clearTrialCheckInProgress() {
		trialCheckInProgress.set(false);
	}

	static void logNullActivity(String msg) {
		logNullActivityRef(msg);
	}

	private static void logNullActivityRef(String msg) {
		logMessage(Log.ERROR, "RevCatHlpr.logNullActivityRef -- " + "message : " + msg);
	}

	/**
	 * Logs the stored user-id/email pair for caller, read under the same lock as the writes.
	 * "-missing-" stands in for an absent setting.
	 */
	public static void logEmailState(final String caller) {
		String sId = "-missing-";
		String sE = "-missing-";

		synchronized (emailLock) {
			sId = SettingsManager.getSettingAsStringWithConversion(SYNC_USERID_KEY, sId);
			sE = SettingsManager.getSettingAsStringWithConversion(SYNC_EMAIL_KEY, sE);
		}

		logMessage(Log.WARN, String.format(Locale.US, "RevCatHlpr.logEmail -- (%s) uId:%s ; uE:%s", caller, sId, sE));
	}

	/**
	 * Releases the sync slot unconditionally, whoever took it.
	 */
	private static void clearSync(String caller) {
		syncInProgress.set(false);
		logMessage(Log.WARN, "RevCatHlpr.clearSync -- finished for: " + caller);

	}

	static AtomicBoolean getLoginInProgress() {
		return loginInProgress;
	}

	static void setEmailSynced(boolean synced) {
		emailSynced = synced;
	}

	static String getPendingLoginUserId() {
		return pendingLoginUserId;
	}

	/**
	 * Consumes under its own tag, which the set/consume check compares with the tag loginUser
	 * stored.
	 */
	public static void onLoginError(PurchasesError error) {
		CLogger.log(TAG, Log.ERROR, "LogInCallback.onError -- purchase error: " + error);
		loginSucceeded = false;

		try {
			SubscriptionCallback actyRef = consumeActivityRef("LogInCallback.onError");

			if (actyRef != null) {
				actyRef.onPurchaseError(error);
			} else {
				logNullActivityRef("LogInCallback.onError -- acty ref was null (no callback)");
			}
		} catch (Exception ex) {
			logError(Log.ERROR, "LogInCallback.onError -- problem: ", ex);
		}
	}

	/**
	 * loginSucceeded becomes true only after a live callback accepted the customer info without
	 * throwing.
	 */
	public static void onLoginReceived(CustomerInfo customerInfo, String callerType) {

		try {
			CLogger.debugTagged(TAG, "LogInCallback.onReceived -- customerInfo updated (with name)");
			loginSucceeded = false;

			SubscriptionCallback actyRef = consumeActivity(callerType);

			if (actyRef != null) {
				actyRef.onPurchaseCompleted(customerInfo);
				loginSucceeded = true;
			} else {
				logNullActivityRef("LogInCallback.onReceived -- acty ref was null (no callback)");
			}
		} catch (Exception ex) {
			logError(Log.ERROR, "LogInCallback.onReceived -- problem: ", ex);
		}
	}

	/**
	 * Logs elapsed wall-clock milliseconds, e.g. a start of 1000 read at 1250 logs 250.
	 */
	public static void logDuration(final String msg, final long startTime) {
		logMessage(Log.WARN, String.format(Locale.US, "Operation:%s ; Duration (msec):%d", msg, System.currentTimeMillis() - startTime));
	}

	/**
	 * DEBUG is always dropped. isDebugLogging returns true here, so every other level reaches
	 * CLogger.
	 */
	public static void logMessage(final int level, final String msg) {
		// never log debug level, even if verbose setting is on

		if (Log.DEBUG != level) {
			if (isDebugLogging()) {
				CLogger.log(TAG, level, msg);
			}
		}
	}

	/**
	 * Same level rule as logMessage, with the exception attached to the log entry.
	 */
	public static void logError(final int level, final String msg, final Exception ex) {
		// never log debug level, even if verbose setting is on

		if (Log.DEBUG != level) {
			if (isDebugLogging()) {
				CLogger.logWithPriority(TAG, level, msg + " ", ex);
			}
		}
	}

	/**
	 * Discards the cached CustomerInfo in Purchases, so the next fetch goes to the network.
	 * Returns false only if the call throws.
	 */
	public static synchronized boolean invalidateCache() {
		try {
			if (isDebugLogging()) {
				CLogger.log(TAG, Log.INFO, "RevCatHlpr.invalidateCache -- calling invalidateCustomerInfoCache().");
			}

			Purchases.getSharedInstance().invalidateCustomerInfoCache();
		} catch (Exception ex) {
			CLogger.logWithPriority(TAG, Log.ERROR, "RevCatHlpr.invalidateCache -- problem: ", ex);
			return false;
		}

		return true;
	}

	/**
	 * The pending callback is cleared first, so a library callback that arrives later finds no
	 * callback to deliver to.
	 */
	public static synchronized boolean logoutUser() {
		try {
			clearActivityRef("RevCatHlpr.logoutUser");

			if (isDebugLogging()) {
				CLogger.log(TAG, Log.INFO, "RevCatHlpr.logoutUser -- calling logOut()");
			}

			Purchases.getSharedInstance().logOut();
		} catch (Exception ex) {
			CLogger.logWithPriority(TAG, Log.ERROR, "RevCatHlpr.logoutUser -- problem: ", ex);
			return false;
		}

		return true;
	}

	/**
	 * Pushes the settings email to RevenueCat for userId without a callback. It runs only after a
	 * background login succeeded, and it records the pair once the sync succeeds.
	 */
	private static void backgroundAddEmail(final String userId) {
		backgroundEmailTime = System.currentTimeMillis();
		logMessage(Log.INFO, "RevCatHlpr.backgroundAddEmail -- starting...");

		try {
			if (!isConfigured()) {
				throw new IllegalStateException("RevCatHlpr.backgroundAddEmail -- need to call configure() first!");
			}

			// Needs a backgroundLogin whose result matched the pending id.
			if (!loginReady) {
				throw new IllegalStateException("RevCatHlpr.backgroundAddEmail -- background login failed. Can't continue!");
			}

			if (!isValidUserId(userId)) {
				logMessage(Log.INFO, "RevCatHlpr.backgroundAddEmail -- invalid userId; Exiting");
				return;
			}

			String userEmail = getUserEmail();
			if (TextUtils.isEmpty(userEmail)) {
				logMessage(Log.INFO, "RevCatHlpr.backgroundAddEmail -- userEmail currently empty");
				return;
			}

			// Checked before taking the slot, so an already synced email does not block other
			// syncs even briefly.
			if (isEmailAlreadySynced(userId, userEmail)) {
				return;
			}

			// Errors are only logged here; nothing is reported via the activity ref.
			if (!canStartSync("B_addEmail")) {
				// Only a single sync at a time
				logMessage(Log.INFO, "RevCatHlpr.backgroundAddEmail -- sync already in progress; Exiting.");
				return;
			}

			logMessage(Log.INFO, "RevCatHlpr.backgroundAddEmail -- sync in progress...");

			try {
				// Re-check now that we hold the sync flag; the flag is not released on this path.
				if (isEmailAlreadySynced(userId, userEmail)) {
					logDuration("bkrdAddEmail-success#1", backgroundEmailTime);
					return;
				}

				Purchases purchases = Purchases.getSharedInstance();
				purchases.setEmail(userEmail);

				purchases.syncAttributesAndOfferingsIfNeeded(new SyncAttributesAndOfferingsCallback() {
					@Override
					public void onError(PurchasesError purchasesError) {
						try {
							logMessage(Log.ERROR, "RevCatHlpr.backgroundAddEmail -- sync failed: " + purchasesError.getCode() + " / " + purchasesError.getMessage());
						} finally {
							onSyncDone("B_addEmail^onError");
							logDuration("bkrdAddEmail-failure", getBackgroundEmailTime());
						}
					}

					@Override
					public void onSuccess(Offerings offerings) {
						try {
							if (userId.equals(getUserId())) {
								saveLastSyncedEmail(userId, userEmail);

								logMessage(Log.INFO, "RevCatHlpr.backgroundAddEmail -- email synced");
							}
						} finally {
							onSyncDone("B_addEmail^onSuccess");
							logDuration("bkrdAddEmail-success#2", getBackgroundEmailTime());
						}
					}
				});

			} catch (Exception e) {
				// The sync call threw, so no callback will release the slot. It is released here,
				// and the rethrow reaches the outer log.
				clearSync("B_addEmail^exception");
				throw e;
			}
		} catch (Exception ex) {
			CLogger.logWithPriority(TAG, Log.ERROR, "RevCatHlpr.backgroundAddEmail -- problem: ", ex);
			logDuration("bkrdAddEmail-exception", backgroundEmailTime);
		}
	}

	/**
	 * Logs Purchases in as userId in the background. On success it updates trial eligibility and
	 * subscription state from the returned CustomerInfo and then queues backgroundAddEmail.
	 */
	public static void backgroundLogin(final String userId) {
		backgroundLoginTime = System.currentTimeMillis();

		try {
			if (!isConfigured()) {
				logMessage(Log.INFO, "RevCatHlpr.backgroundLogin -- not configured; Exiting");
				return;
			}

			if (!isValidUserId(userId)) {
				logMessage(Log.INFO, "RevCatHlpr.backgroundLogin -- invalid userId; Exiting");
				return;
			}

			// Set before the slot check, so a login already running sees this newer id when it
			// finishes and discards its own result.
			pendingLoginUserId = userId;

			// Another login is running. It will compare its id against the pending id that was
			// just set.
			if (!loginInProgress.compareAndSet(false, true)) {
				// let other thread finish work
				return;
			}

			loginReady = false;

			Purchases purchases = Purchases.getSharedInstance();
			purchases.logIn(userId, new LogInCallback() {
				@Override
				public void onReceived(CustomerInfo customerInfo, boolean created) {
					boolean ready = false;

					try {
						// Stale result check: e.g. a login for evledor_1 that finishes after
						// evledor_2 was requested updates nothing and leaves loginReady false.
						if (userId.equals(getPendingLoginUserId())) {
							checkTrialEligibilityFromInfo(customerInfo);
							updateSubscriptionFromInfo(customerInfo);
							ready = true;
						}
					} catch (Exception ex) {
						logMessage(Log.ERROR, "backgroundLogin#onReceived -- problem: " + ex.getMessage());
					} finally {
						// loginReady is published and the slot released before the email step is
						// queued.
						loginReady = ready;
						logMessage(Log.INFO, "backgroundLogin#onReceived -- login success/cached: " + ready);
						loginInProgress.set(false);
						logDuration("bkrdLogin-success", getBackgroundLoginTime());
					}

					// After a successful login, sync the email in the background
					if (ready) {
						// Posted to the main handler, so the email sync runs after this callback
						// returns.
						getHandler().post(() -> backgroundAddEmail(userId));
					}
				}

				@Override
				public void onError(PurchasesError error) {
					try {
						logMessage(Log.ERROR, "backgroundLogin#onError -- RevenueCat login failed: " + error.getCode() + " / " + error.getMessage());

						if (userId.equals(getPendingLoginUserId())) {
							// Only a failure for the pending id clears the cached flags, forcing
							// later checks to fetch again.
							resetHistoricalForecastFlag(null);
							resetActiveForecastFlag(null);
							loginReady = false;
						}
					} finally {
						loginInProgress.set(false);
						logDuration("bkrdLogin-failure", getBackgroundLoginTime());
					}
				}
			});
		} catch (Exception ex) {
			CLogger.logWithPriority(TAG, Log.ERROR, "RevCatHlpr.backgroundLogin -- problem: ", ex);
			loginInProgress.set(false);
			logDuration("bkrdLogin-exception", backgroundLoginTime);
		}
	}

	/**
	 * Also stamps the time of the change, null included.
	 */
	private static void setHistoricalForecastFlag(Boolean newValue) {
		historicalForecastFlag = newValue;
		historicalCheckTime = System.currentTimeMillis();
	}

	// Stores the user-id / email pair last synced to RevenueCat.
	public static void saveLastSyncedEmail(final String id, final String email) {
		// The writes run later on the main handler, so getLastSyncedEmail called right after may
		// still return the old pair. Both writes happen under emailLock, so a reader holding the
		// lock sees both old or both new values.
		Runnable task = () -> {
			// use a single lock across both calls
			// to ensure data integrity on read.
			synchronized (emailLock) {
				// When shouldPause is true, settings-change notifications are paused around the
				// pair of writes and always resumed in finally.
				boolean lockDebug = SettingsChangeNotifier.shouldPause();

				try {
					if (lockDebug) {
						SettingsChangeNotifier.pauseUpdates("RevCatHlpr.setLastSyncedEmail");
					}

					SettingsManager.addSettingNatively(SYNC_USERID_KEY, id, "RevCatHlpr.setLastSyncedEmail");
					SettingsManager.addSettingNatively(SYNC_EMAIL_KEY, email, "RevCatHlpr.setLastSyncedEmail");
				} finally {
					if (lockDebug) {
						SettingsChangeNotifier.resumeUpdates("RevCatHlpr.setLastSyncedEmail");
					}
				}

				// set after both save/update calls
				logMessage(Log.VERBOSE, "RevCatHlpr.setLastSyncedEmail SM vars updated");
			}
		};

		getHandler().post(task);
	}

	/**
	 * Returns the stored email only when the stored id equals id. Example: stored (evledor_1, E)
	 * returns E for evledor_1 and null for evledor_2.
	 */
	public static String getLastSyncedEmail(final String id) {
		String storedId;
		String storedEmail;

		try {
			// A null id makes isValidUserId throw, which is caught here and also returns null.
			if (!isValidUserId(id)) {
				logMessage(Log.INFO, "RevCatHlpr.getLastSyncedEmail -- invalid 'id'; Exiting");
				return null;
			}
		} catch (Exception ex) {
			logMessage(Log.INFO, "RevCatHlpr.getLastSyncedEmailproblem: " + ex.getMessage());
			return null;
		}

		// Single lock for both reads
		synchronized (emailLock) {
			storedId = SettingsManager.getSettingAsStringWithConversion(SYNC_USERID_KEY);
			storedEmail = SettingsManager.getSettingAsStringWithConversion(SYNC_EMAIL_KEY);

			if (!id.equals(storedId)) {
				// stored email belongs to a different user-id
				return null;
			}
		}

		return storedEmail;
	}

	/**
	 * Throws on null instead of returning false, so callers rely on their own try/catch. Only ids
	 * starting with "evledor_" are valid (the same id PWIntercomHelper.isUserIdValid accepts).
	 */
	private static boolean isValidUserId(String userId) {
		if (userId == null) {
			throw new IllegalArgumentException("RevCatHlpr.validateUserId -- 'userId' cannot be null");
		}

		// Example: "evledor_7" gives true; "" or "user_7" gives false.
		return userId != null && userId.startsWith("evledor_");
	}

	static long getBackgroundEmailTime() {
		return backgroundEmailTime;
	}

	static long getBackgroundLoginTime() {
		return backgroundLoginTime;
	}

	/**
	 * Null when no current status is stored or it has no product.
	 */
	public static String getForecastProductName() {
		SubscriptionStatus status = SubscriptionStatus.loadCurrent();

		ForecastProduct product = status == null ? null : status.getProduct();
		return product == null ? null : product.getName();
	}

	/**
	 * Fetches offerings and returns to the callback the offering of the first placement id that
	 * has one, falling back to the current offering.
	 */
	public synchronized static void getPlacementOffering(SubscriptionCallback subscriptionCallback, ArrayList offeringIds) {
		try {
			if (!isConfigured()) {
				throw new IllegalStateException("RevCatHlpr -- need to call configure() first!");
			}

			// We wait for a listener callback
			setActivityRef(subscriptionCallback, "RevCatHlpr.getPlacementOffering");

			if ((offeringIds.size()) == 0) {
				throw new IllegalArgumentException("RevCatHlpr -- 'offeringIds' is empty"); // we'll catch this below & exit
			}

			if (isDebugLogging()) {
				CLogger.log(TAG, Log.INFO, "RevCatHlpr -- calling getOfferings() (Awaiting listener callback)");
			}

			Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
				@Override
				public void onReceived(Offerings offerings) {
					SubscriptionCallback actyRef = consumeActivity("RevCatHlpr.getPlacementOffering");

					Offering currentOffering = null;

					// first placement with an offering wins
					for (String offeringId : (ArrayList<String>) offeringIds) {
						currentOffering = offerings.getCurrentOfferingForPlacement(offeringId);
						if (currentOffering != null) break;
					}

					if (currentOffering == null) {
						currentOffering = offerings.getCurrent();
					}

					if (actyRef != null) {
						actyRef.onOfferingReceived(currentOffering);
					} else {
						logNullActivity("ReceiveOfferingsCallback.onReceived #3 -- acty ref was null (no callback)");
					}
				}

				@Override
				public void onError(PurchasesError error) {
					// Error
					SubscriptionCallback actyRef = consumeActivity("RevCatHlpr.getPlacementOffering");

					if (actyRef != null) {
						actyRef.onProductsError(error);
					} else {
						logNullActivity("ReceiveOfferingsCallback.onError #3 -- acty ref was null (no callback)");
					}
				}
			});
		} catch (Exception ex) {
			CLogger.logWithPriority(TAG, Log.ERROR, "RevCatHlpr -- problem: ", ex);

			clearActivityRef("RevCatHlpr.getPlacementOffering");
		}
	}

	/**
	 * Sets the active-forecast flag from whether any of the customer's
	 * active subscriptions is a forecast subscription.
	 *
	 * @param customerInfo Retrieved from RevenueCat
	 */
	private static void checkForCurrentForecastProduct(CustomerInfo customerInfo) {
		// Example: active ids [x, forecast-id] stop at the forecast id, store it and end true. No
		// forecast id gives false, which also clears the stored id.
		Boolean result = null;

		try {
			// See if the subscription is currently active
			result = false;
			for (String productId : customerInfo.getActiveSubscriptions()) {
				if (ForecastProduct.isForecastSubscription(productId)) {
					result = true;
					// Stored before the flag; setActiveForecastFlag(true) keeps it.
					activeForecastSubscription = productId;
					break;
				}
			}
		} catch (Exception ex) {
			result = false;
			logMessage(Log.ERROR, "RevCatHlpr.checkForCurrentForecastProduct -- problem: " + ex.getMessage());
		} finally {
			setActiveForecastFlag(result);
		}
	}

	/**
	 * Recomputes the purchase history and tells listeners; eligible means no forecast product was
	 * ever bought.
	 */
	private static void checkEligibility(CustomerInfo customerInfo) {
		try {
			checkForHistoricalForecastProduct(customerInfo);
			notifyTrialEligibility(isNonNullFalse(getHistoricalForecastFlag()));
		} catch (Exception ex) {
			logMessage(Log.ERROR, "RevCatHlpr.withCustInfo_checkEligibility -- problem: " + ex.getMessage());
			return;
		}
	}

	/**
	 * Scans every product ever purchased. One forecast id anywhere makes the flag true, which
	 * makes the user not eligible.
	 */
	private static void checkForHistoricalForecastProduct(CustomerInfo customerInfo) {
		Boolean result = null;

		try {
			// See if the customer has purchased a forecast product at anytime in the past
			result = false;
			for (String productId : customerInfo.getAllPurchasedProductIds()) {
				if (ForecastProduct.isForecastSubscription(productId)) {
					result = true;
					break;
				}
			}
		} catch (Exception ex) {
			logMessage(Log.ERROR, "RevCatHlpr.checkForHistoricalForecastProduct -- problem: " + ex.getMessage());
		} finally {
			setHistoricalForecastFlag(result);
		}
	}

	/**
	 * True only after a matching background login and once both forecast flags are known.
	 */
	public static boolean isReady() {
		return loginReady && (historicalForecastFlag != null && activeForecastFlag != null);
	}

	public static boolean isDebugLogging() {
		return true;
	}

	/**
	 * Fetches all offerings for the callback. An error goes to onCustomerInfoError.
	 */
	public synchronized static void fetchOfferings(SubscriptionCallback subscriptionCallback) {
		try {
			if (!isConfigured()) {
				throw new IllegalStateException("RevCatHlpr -- need to call configure() first!");
			}

			// We wait for a listener callback
			setActivityRef(subscriptionCallback, "RevCatHlpr.fetchOfferings");

			if (isDebugLogging()) {
				CLogger.log(TAG, Log.INFO, "RevCatHlpr -- calling getOfferings() (Awaiting listener callback)");
			}
			Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsCallback() {
				@Override
				public void onReceived(Offerings offerings) {
					SubscriptionCallback actyRef = consumeActivity("RevCatHlpr.fetchOfferings");

					if (actyRef != null) {
						actyRef.onOfferingsReceived(offerings);
					} else {
						logNullActivity("ReceiveOfferingsCallback.onReceived #1 -- acty ref was null (no callback)");
					}
				}

				@Override
				public void onError(PurchasesError error) {
					// Error
					SubscriptionCallback actyRef = consumeActivity("RevCatHlpr.fetchOfferings");

					if (actyRef != null) {
						actyRef.onCustomerInfoError(error);
					} else {
						logNullActivity("ReceiveOfferingsCallback.onError #1 -- acty ref was null (no callback)");
					}
				}
			});
		} catch (Exception ex) {
			CLogger.logWithPriority(TAG, Log.ERROR, "RevCatHlpr -- problem: ", ex);

			clearActivityRef("RevCatHlpr.fetchOfferings");
		}
	}

	/**
	 * Reads the persisted setting, not the state of Purchases itself.
	 */
	public static boolean isConfigured() {
		return SettingsManager.getSettingAsBooleanWithConversion("Billing_RevenueCatConfigured");
	}

	/**
	 * Returns true without configuring when RevenueCat is disabled or the setting says configured.
	 * Otherwise configures Purchases once and persists that fact.
	 */
	private static boolean doConfigure(EvleDorApp appCtx) {
		// short-circuit here
		if (!isRevenueCatEnabled()) return true;
		if (isConfigured()) return true;

		try {
			// Sets the library's own log level, separate from this class's logging.
			Purchases.setLogLevel(LogLevel.DEBUG);

			String userId = getUserId();
			if (userId != null) {
				isValidUserId(userId);
			}

			String msg = "setup";

			// With a stored id Purchases starts as that user. Without one it starts anonymous, and
			// isAppUserIdValid then reports false.
			if (!TextUtils.isEmpty(userId)) {
				Purchases.configure(new PurchasesConfiguration.Builder(appCtx, mApiKey)
						.appUserID(userId).build());

				msg += " with userId";
			} else {
				Purchases.configure(new PurchasesConfiguration.Builder(appCtx, mApiKey).build());
			}

			if (isDebugLogging()) {
				CLogger.log(TAG, Log.INFO, "RevCatHlpr.doRevenueCatInitWithId -- configured: " + msg);
			}
			saveConfiguredSetting();

			return true;
		} catch (Exception ex) {
			CLogger.logWithPriority(TAG, Log.ERROR, "RevCatHlpr.doRevenueCatInitWithId -- problem configuring RevCat: ", ex);
		}

		return false;
	}

	public static boolean isRevenueCatEnabled() {
		// Feature switch read from settings. When false, refresh and trial checks return early and
		// configure2 reports true without doing anything.
		return SettingsManager.getSettingAsBooleanWithConversion("Billing_UseRevenueCat");
	}

	/**
	 * False when unconfigured, anonymous, or the app user id lacks the expected prefix. Any
	 * exception also ends as false.
	 */
	public static boolean isAppUserIdValid() {
		try {
			if (!isConfigured()) {
				throw new IllegalStateException("RevCatHlpr.isAppUserIdValid -- need to call configure() first!");
			}

			Purchases purchases = Objects.requireNonNull(Purchases.getSharedInstance(), "{Shared} Purchases was null");

			// Anonymous users have no valid app user id
			if (isAnonymous2()) {
				return false;
			}

			String appUserId = purchases.getAppUserID();
			return appUserId != null && isValidUserId(appUserId);
		} catch (Exception ex) {
			logError(Log.ERROR, "RevCatHlpr.isAppUserIdValid -- problem: ", ex);
		}

		return false;
	}
}
