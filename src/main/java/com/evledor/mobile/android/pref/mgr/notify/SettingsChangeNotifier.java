package com.evledor.mobile.android.pref.mgr.notify;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.evledor.mobile.android.pref.mgr.SettingsManager;
import com.evledor.mobile.android.pref.mgr.obs.SourceType;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.FragmentStateException;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.webfrag.RequestSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import observer.DataObserver;
import observer.DataSubject;
import observer.ModifiedKey;

/**
 * Manages tracking of changes to settings and passes those updates onto the given observers.
 */
public abstract class SettingsChangeNotifier extends SettingsPrefsBase implements DataSubject, DataObserver {

	private static final String TAG = "SMNotifyChanges";
	private static final String NOTIFY_TAG = "Nfy";
	
	/**
	 * These are the field names of each entry queued in mObserverChangedSettings.
	 * processUpdatesFromObservers reads the entries back by the same names.
	 */
	private static final String KEY = "Key";	
	private static final String VALUE = "Value";
	private static final String NOTIFIER = "Notifier";

	protected static final String OBSERVER = "Observer";
	/**
	 * This separates an observer prefix from the setting name in queued keys, and also joins
	 * "Observer" to a name in the source tag.
	 */
	private static final String OBSERVER_KEY_SEPARATOR = "#";
	private static final String UNKNOWN = "Unknown";
	
	/**
	 * These are the filterUpdateKeys markers for "starts with" and "ends with" patterns.
	 */
	private static final String START_LINE = "^";
	private static final String END_LINE = "$";
	public static final String DONT = "!";
	public static final String DELAYED = "~";
	
	public static final String DONT_OBSERVE = DONT + OBSERVER;

	/**
	 * List of observers to be notified of setting changes.
	 */
	private static final List<DataObserver> sObservers = new ArrayList<DataObserver>();
		
	/** 
	 * Protect the observers from competing attempts to change 
	 */
	private static final Object MUTEX = new Object();
	
	private static boolean sChanged;
	/**
	 * Holds a list of setting updates from the observers.
	 */
	private static JSONArray mObserverChangedSettings = new JSONArray();

	private static RequestSource sCurrentRequestSource = RequestSource.NOT_SET;
	
	/**
	 * Set of keys waiting to be notified.
	 */
	private static final CopyOnWriteArrayList<String> mNotifyKeys = new CopyOnWriteArrayList<String>();
	/**
	 * List of observers that have already gotten this update. They won't get another for the same set of changes.
	 */
	private static final CopyOnWriteArrayList<String> mObserversAlreadyNotified = new CopyOnWriteArrayList<String>();
		
	/** The lock used to access/update the mNotifyKeys and mObserversAlreadyNotified */
	private static final Object NOTIFY_LOCK = new Object();
	
	/** the count of requests to pause notifications */
	private static volatile int sPauseCount = 0;
	
	/**
	 * Adds a setting key to the list of changes to be passed to the observers of the changes. This is for clients of SettingsManager.
	 * If the key is already in the list, this request is ignored. 
	 * @param key the key
	 * @return true if it was a duplicate request, false otherwise
	 */
	protected static boolean addToNotifyList(@NonNull String key) {
		synchronized (NOTIFY_LOCK) {
			// contains and add run under one lock, so a key is never listed twice.
			if (mNotifyKeys.contains(key)) {
				// Check, if the notify list already has this key, if so, don't add again, and just return
				return true;
			}
			
			mNotifyKeys.add(key);
			CLogger.debugTagged(NOTIFY_TAG, "addToNotifyList -- Adding this key: " + key);
		}
		
		return false;
	}
	
	/**
	 * Removes a setting key from the list of changes to be passed to the observers of the changes. 
	 * If the key is not in the list, this request is ignored. 
	 * @param key the key
	 * @return true if the key was found and removed
	 */
	protected static boolean removeFromNotifyList(@NonNull String key) {
		boolean removed = false;
		synchronized (NOTIFY_LOCK) {
			if (!mNotifyKeys.contains(key)) {
				CLogger.log(NOTIFY_TAG, Log.WARN, "removeFromNotifyList -- didn't have this key: " + key);
			} else {
				removed = mNotifyKeys.remove(key);
				CLogger.debugTagged(NOTIFY_TAG, "removeFromNotifyList -- removing this key: " + key);
			}
		}
		
		return removed;
	}
	
	/**
	 * Get the list of setting updates sent by the observers. It resets the list it is returning
	 * by making a copy before resetting the member variable.
	 * @return the JSONArray of setting updates made by the observers, or null on failure
	 */
	private static JSONArray drainObserverUpdates() {
		JSONArray result = null;
		
		synchronized (NOTIFY_LOCK) {
			// make a copy of the object that is being returned
			try {
				// The copy is made by serialising and re-parsing the array. If that throws, null
				// is returned and the pending entries stay in place for the next drain.
				String json = mObserverChangedSettings.toString();	// make a copy of it 
				
				result = new JSONArray(json);
				mObserverChangedSettings = new JSONArray();
			} catch (Exception e) {
				CLogger.logWithPriority(TAG, Log.ERROR, "getObserverUpdates -- problem constructing JSONArray", e);
			}
		}
		
		return result;
	}

	/**
	 * Copies the notify key list.
	 * @return an ArrayList
	 */
	private static ArrayList copyNotifyKeys() {
		synchronized (NOTIFY_LOCK) {
			return new ArrayList(mNotifyKeys);
		}
	}

	/**
	 * Gets updates to setting changes (including the change being made by or for each observer requesting notification). 
	 * 
	 * This returns a copy of the list of setting changes being managed. It also adds the observer's name to the list of observers 
	 * that have been notified so that an observer can't see the same change twice if it makes a change.
	 * 
	 * @param observer the <code>DataObserver</code> for this request
	 * @return the ArrayList
	 */
	private static ArrayList takeNotifyListFor(DataObserver observer) {
		ArrayList list = null;
		
		synchronized (NOTIFY_LOCK) {
			final String observerName = observer.getName();
			
			// Each observer gets the pending keys once per round. Further calls return an empty
			// list until clearNotifyLists starts a new round.
			if (!mObserversAlreadyNotified.contains(observerName)) {
				// Note that this observer has been updated
				mObserversAlreadyNotified.add(observerName);
				
				list = new ArrayList(mNotifyKeys);
			} else {
				CLogger.unconditionalInfo(TAG, "notifyList -- returning empty list. Observer '" + observerName + "' has already seen this update");
				list = new ArrayList();
			}
		}
		
		return list;
	}
	
	/**
	 * Resets the notify lists so that key no longer exist for update to observers. 
	 * It also clears the list of observers that have been notified with a change.
	 */
	public static void discardUpdates() {
		clearNotifyLists();
	}

	/**
	 * Filters the notify list, removing keys that don't match any of the array of given keys.
	 * A ^ at the start of a key indicates a test for <code>startsWith</code>.
	 * A $ at the end of key indicates a test for <code>endsWith</code>. Any other key tests for equality.
	 * @param keysArray a list of key values to compare to the notify list
	 */
	public static void filterUpdateKeys(String[] keysArray) {
		synchronized (NOTIFY_LOCK) {
			int updateSize = mNotifyKeys == null ? 0 : mNotifyKeys.size();
			// With a null or empty pattern array nothing matches, so every pending key is removed.
			int arraySize = keysArray == null ? 0 : keysArray.length;
			for (int isk=0; isk<updateSize; isk++) {
				String uKey = mNotifyKeys.get(isk);
				boolean remove = true;
				
				for (int ijk=0; ijk<arraySize; ijk++) {
					String gKey = keysArray[ijk];
					// A "^" pattern only tests startsWith, even if it also ends in "$". For
					// example, "^map" keeps "mapZoom" and "Zoom$" also keeps it. A bare "^"
					// matches every key.
					if (gKey.startsWith(START_LINE)) {
						// Drop the first character and test if this key starts with the string
						gKey = gKey.substring(1);
						if (uKey.startsWith(gKey)) {
							remove = false;
							break;
						}
					} else if (gKey.endsWith(END_LINE)) {
						int gLength = gKey.length() - 1;
						gKey = gKey.substring(0, gLength);
						if (uKey.endsWith(gKey)) {
							remove = false;
							break;
						}
					} else if (gKey.equals(uKey)) {
						remove = false;
						break;
					}
					
				}
				
				if (remove) {
					CLogger.debugTagged(NOTIFY_TAG, "filterUpdateKeys -- removing key: " + uKey);
					mNotifyKeys.remove(isk);
					// the list has shrunk; check the key that moved into this index
					isk--;
					updateSize--;
				}
			}
		}
	}
	
	/**
	 * Indicates if updates are suspended
	 * @return true if suspended, false otherwise
	 */
	protected static boolean updatesSuspended() {
		synchronized (NOTIFY_LOCK) {
			return sPauseCount > 0;
		}
	}
 
	public static void pauseUpdates(@NonNull String by) {
		synchronized (NOTIFY_LOCK) {
			sPauseCount++;
			CLogger.warn(NOTIFY_TAG, "pauseUpdates[" + sPauseCount + "] -- update notifications are paused by " + by);
		}
	}
	
	public static void resumeUpdates(@NonNull String by) {
		synchronized (NOTIFY_LOCK) {
			if (sPauseCount == 0) {
				// Pause and resume calls must pair. A resume with no pause in effect throws and
				// leaves the count at zero.
				throw new FragmentStateException(TAG + ": Unbalanced calls to pauseUpdates/resumeUpdates");
			}
			sPauseCount--;
			CLogger.warn(NOTIFY_TAG, "resumeUpdates[" + sPauseCount + "] -- update notifications are resumed by " + by);
			
			// Every resume runs a notification pass, whether or not other pauses are still in
			// effect.
			notifyChangeForObservers();
		}
	}
	
	/**
	 * Resets the various notify lists.
	 */
	private static void clearNotifyLists() {
		synchronized (NOTIFY_LOCK) {
			mNotifyKeys.clear();
			mObserversAlreadyNotified.clear();
		}
	}

	/**
	 * Flags a change and notifies all the observers of the settings manager.
	 * They get <code>SourceType.SETTING</code> to flag them as coming from the SettingsManager.
	 */
	protected static void notifyChangeForObservers() {
		setChanged(true);

		SettingsChangeNotifier mgr = SettingsManager.getSingleton();
		// If no singleton exists yet, the changed flag stays set, so the next notifyObservers call
		// still delivers.
		if (mgr == null) {
			CLogger.unconditionalInfo(TAG, "notifyChangeForObservers -- request to notify, but getSingleton() returning null {setup not complete?}");
		} else {
			mgr.notifyObservers();
		}
	}

	/**
	 * Sets the change flag
	 */
	private static void setChanged(boolean changed) {
		sChanged = changed;
	}

	/**
	 * Set current request source for use by subsequent add setting operations
	 */
	protected static void setRequestSource(RequestSource requestSource) {
		sCurrentRequestSource = requestSource;
	}

	/**
	 * Is it ok to pause updates 
	 */
	public static boolean shouldPause() {
		return !updatesSuspended();
	}
	
	private boolean hasChanged() {
		return sChanged;
	}

	public void addObserver(@NonNull DataObserver observer) {
		// NOTE: SourceType is set to SETTING because it will be used for all observers of the settings manager

		String observerName = observer.getName();
		synchronized (MUTEX) {
			boolean sameObserverFound = false;
			
			// All instances share one static observer list. Observers are matched by name, so the
			// new observer's name must be non-null.
			int max = sObservers == null ? 0 : sObservers.size();
			for (int ijx = 0; ijx < max; ijx++) {
				DataObserver oobs = sObservers.get(ijx);
				if (oobs != null) {
					String oName = oobs.getName();
					// One registered observer without a name blocks every later registration.
					if (TextUtils.isEmpty(oName)) {
						CLogger.log(TAG, Log.ERROR, "SMNotifyChanges.addObserver -- observer's name is not set! FAILED!");
						// Refuse to register while an existing observer has no name
						return;
					}

					if (observerName.equals(oName)) {
						sameObserverFound = true;
						// An observer with the same name is replaced at the same index, which
						// keeps the notification order.
						sObservers.remove(ijx);
						sObservers.add(ijx, observer);
						observer.setSubject(this, SourceType.SETTING);
						break;
					}
				}
			}
			
			if (!sameObserverFound) {
				// If setSubject throws, the observer is not added.
				try {
					observer.setSubject(this, SourceType.SETTING);
					sObservers.add(observer);
				} catch (Exception e) {
					CLogger.logWithPriority(TAG, Log.ERROR, "SMNotifyChanges.addObserver -- problem adding observer: ", e);
				}
			} else {
				CLogger.log(TAG, Log.WARN, "SMNotifyChanges.addObserver -- replacing existing observer with same name!");
			}
		}
	}

	 public ArrayList<String> getUpdate(@NonNull DataObserver observer) {
		 return takeNotifyListFor(observer);
	 }

	 public void notifyObservers() {
		List<DataObserver> oList;
		boolean itemsToNotify = false;
		synchronized(MUTEX) {
			if (!hasChanged()) {
				return;
			}
			// duplicate the list so that client can mess with it without impacting the core code
			oList = new ArrayList<DataObserver>(sObservers);

			// The flag is cleared under MUTEX, so a second call returns early unless another
			// change has been flagged in between.
			setChanged(false);
			if (oList.size() == 0) {
				CLogger.unconditionalInfo(TAG, "notifyObservers -- no observers. Nothing to do!");
				return;
			}
		}

		// Iterate through the Observers and notify
		try {
			int max = oList.size();
			DataObserver observer = null;
			// Keys are copied and both lists are cleared before any observer runs. Keys added
			// during the callbacks start a new round, and every observer may take a fresh
			// getUpdate list.
			ArrayList list = copyNotifyKeys();
			itemsToNotify = list.size() > 0;
			try {
				CLogger.debugTagged(TAG, "notifyObservers -- clearing notify lists...");
				clearNotifyLists();
			} catch (Exception e) {
				CLogger.unconditionalInfo(TAG, "notifyObservers -- problem resetting notify lists");
			}
			
			if (itemsToNotify) {
				for (int ijx = 0; ijx < max; ijx++) {
					observer = oList.get(ijx);
					if (observer == null) {
						// skip missing observers
						continue;
					}
					String observerName = observer.getName();
					if (TextUtils.isEmpty(observerName)) {
						observerName = "-obs-nullname-";
					}
					try {
						// The same ArrayList instance is passed to every observer, so a change one
						// observer makes to it is seen by the observers after it.
						observer.update(SourceType.SETTING, list);
					} catch (Exception e) {
						CLogger.logWithPriority(TAG, Log.ERROR, "notifyObservers -- problem sending update to observer: " + observerName, e);
					}
				}
			}
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, "notifyObservers -- problem sending update to observers; all observers affected", e);
		}
		
		// Observer-made updates are applied only when this pass had keys to send.
		if (itemsToNotify) {
			try {
				processUpdatesFromObservers();
			} catch (Exception e) {
				CLogger.unconditionalInfoWithThrowable(TAG, "notifyObservers -- problem processing observer updates", e);
			}
		}
	 }
	 
	 public void removeObserver(@NonNull DataObserver observer) {
		String observerName = observer.getName();
		synchronized (MUTEX) {
			int max = sObservers == null ? 0 : sObservers.size();
			for (int ijx=0; ijx < max; ijx++) {
				DataObserver oobs = sObservers.get(ijx);
				if (oobs != null) {
					String oName = oobs.getName();
					if (TextUtils.isEmpty(oName)) {
						CLogger.log(TAG, Log.ERROR, "SMNotifyChanges.removeObserver -- observer's name is not set! FAILED!");
						return;
					}

					if (observerName.equals(oName)) {
						sObservers.remove(observer);
						return;
					}
				}
			}
			CLogger.log(TAG, Log.ERROR, "SMNotifyChanges.removeObserver -- failed to find observer for removal; name: " + observerName);
		}
	}

	 @Override
	public void removeObservers() {
		 synchronized(MUTEX) {
			 // You can't resize an observer list while iterating over it, so walk through a duplicate list
			 // and remove items from the master
			 List<DataObserver> oList = new ArrayList(sObservers);
			 
			 if (oList.size() > 0) {
				 for (DataObserver item : oList) {
					 if (item == null) {
						 continue;
					 }
					 sObservers.remove(item);
				 }
			 }
		 }
	 }

	 @Override
	 public void setSubject(@NonNull DataSubject subject, @NonNull SourceType type) {
		 // Only SETTING sources are accepted. Any other type throws.
		 if (SourceType.SETTING == type) {
		 } else {
			 throw new FragmentStateException("SMNotifyChanges.setSubject only knows about SETTINGs");
		 }
	 }

	 @Override
	 public void update(@NonNull SourceType type, ArrayList<String> list) {
		 throw new FragmentStateException("SMNotifyChanges.update -- needs to be overridden by subclasses!");
	 }

	public static void rememberUpdatesForObserver(@NonNull String key, @NonNull Object value, @NonNull DataObserver observer) {
		rememberUpdatesForObserver(key, value, observer, null);
	}

	public static void rememberUpdatesForObserver(@NonNull String key, Object value, 
			@NonNull DataObserver observer, String notifiersOfTsUpdate) {
		JSONObject obj = new JSONObject();
		
		// A null observer is recorded as "Unknown".
		String observerName = observer == null ? UNKNOWN : observer.getName();
		try {
			// Without a notifier list the entry is tagged "@all".
			String notifier = notifiersOfTsUpdate == null ? "@all" : notifiersOfTsUpdate;
			
			obj.put(KEY, key);
			// JSONObject.NULL keeps the "Value" field present when the value is null. Putting a
			// plain null would drop the field, and obj.get(VALUE) would then throw while the entry
			// is applied.
			obj.put(VALUE, value == null ? JSONObject.NULL : value);
			obj.put(NOTIFIER, notifier);
			obj.put(OBSERVER, observerName);
		} catch (Exception e) {
			CLogger.errorWithThrowable(TAG, "rememberUpdatesForObserver - problem constructing setting object", e);
			return;
		}
		
		synchronized (NOTIFY_LOCK) {
			try {
				mObserverChangedSettings.put(obj);
			} catch (Exception e) {
				CLogger.unconditionalInfoWithThrowable(TAG, "Failed to save setting update from observer: " + observerName + " , key: " + key, e);
			}
		}
	}

	/**
	 * Receives the updates from the observers and adds them to the settings manager.
	 */
	protected static void processUpdatesFromObservers() {
		// NOTIFY_LOCK is held for every pass. Java monitors are reentrant, so code on this thread
		// that calls rememberUpdatesForObserver still appends to the next batch, while other
		// threads wait until processing ends.
		synchronized (NOTIFY_LOCK) {
			JSONArray changes = drainObserverUpdates();

			int numChanges = changes == null ? 0 : changes.length();

			if (AppUtils.isDebuggable(EvleDorApp.getAppContext())) {
				CLogger.debugTagged(TAG, "processUpdatesFromObservers -- processing updates: " + changes);
			}
			
			String observerName = null;
			int changesProcessed = 0;
			// At most 20 passes run. Each pass applies one drained batch and then drains again,
			// because entries can be appended while a batch is applied. The cap ends the loop even
			// if new entries keep arriving.
			int counter = 20;

			while ((numChanges != 0) && (counter != 0)) {
				CLogger.info(TAG, "processUpdatesFromObservers -- numChanges to process: " + numChanges);

				try {
					for (int ijx=0; ijx < changes.length(); ijx++) {
						String setting = null;
						try {
							setting = "unknown-key";	// if no key, then unknown
							JSONObject obj = changes.optJSONObject(ijx);
							// Missing or empty entries are skipped and not counted as processed.
							if (obj == null || obj.length() == 0) {
								// nothing to write for an empty entry
								continue;
							}

							setting = obj.getString(KEY);
							Object value = obj.get(VALUE);
							// The source passed to addSetting becomes "Observer#" plus the stored
							// observer name, or "Observer#???" when the entry has none.
							observerName = OBSERVER + OBSERVER_KEY_SEPARATOR + obj.optString(OBSERVER, "???");
			
							// Strip any observer prefix from the key; the update is applied as a native request
							int sepIndex = setting.indexOf(OBSERVER_KEY_SEPARATOR);
							if (-1 < sepIndex) {
								sepIndex++;
								setting = setting.substring(sepIndex);
							}
							CLogger.info(TAG, "processUpdatesFromObservers -- about to add key: " + setting + " , for: " + observerName + " , value: " + value);
							SettingsManager.addSetting(setting, value, observerName, RequestSource.NATIVE);
							changesProcessed++;
						} catch (Exception e) {
							CLogger.log(TAG, Log.WARN, "processUpdatesFromObservers -- failed to set setting with key: " + setting);
						}
					}
				} catch (Exception e) {
					CLogger.errorWithThrowable(TAG, "processUpdatesFromObservers -- problem processing observer generated updates", e);
				} finally {
					if (changesProcessed != numChanges) {
						CLogger.log(TAG, Log.WARN, "processUpdatesFromObservers -- not all updates were notified! Yikes!!");
					}
				}
				
				if (counter > 0) {
					counter--;
				}
		
				changes = drainObserverUpdates();
				numChanges = changes == null ? 0 : changes.length();
				if (numChanges != 0) {
					CLogger.unconditionalInfo(TAG, "processUpdatesFromObservers -- more than one set of updates to apply.");
				}
			}
		}
		
		CLogger.debugTagged(TAG, "processUpdatesFromObservers -- done.");
	}

	@Override
	public void updateTs(@NonNull SourceType type, ArrayList<ModifiedKey> list) {
		throw new IllegalStateException("SMNotifyChanges.updateTs -- should NOT be called for SettingsManager");
	}
}
