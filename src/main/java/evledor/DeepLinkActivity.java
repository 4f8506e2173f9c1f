/*
 * Routes an incoming VIEW link. prepareSetupResult asks resolveTargetPage to map a forecast-host
 * URL to a page, and caches the result in selection. When a page is found, it sets RESULT_OK,
 * reads an optional numeric 'ma' query value as the location, and starts the portrait menu
 * activity with those values as extras. Otherwise it opens the first non-EvleDor handler by label
 * order, or shows a toast, and finishes either way.
 */
package evledor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.menu.PortraitMenuActivity;
import com.evledor.mobile.android.menu.UrlMapHelper;
import com.evledor.mobile.android.pref.mgr.PagesJson;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.PWActivityBase;
import com.evledor.mobile.android.util.PWFragmentActivityBase;

import java.util.ArrayList;
import java.util.List;

//
//==============================================================================
//  Class DeepLinkActivity.java
//
//  Opens forecast deep links in the menu activity; any other link is
//  handed to a browser.
//
//==============================================================================
//
public class DeepLinkActivity extends PWFragmentActivityBase
{
	public static final String TAG = DeepLinkActivity.class.getSimpleName();
	/**
	 * Prefix that a link must start with, once its query is cleared, to count as a forecast page;
	 * the rest of the string becomes the page path.
	 */
	private static final String FCAST_HOST = "https://forecast.marine.example/";

	/**
	 * Result cached by resolveTargetPage; once it is non-null, later calls return it without
	 * parsing the link again.
	 */
	private volatile String selection;

	private volatile String fragment;

	/**
	 * Stays 0 until applyLocationFromUri sets it, and only values above 0 reach the parent intent.
	 */
	private volatile long location;

	private void setFragment(String fragment) {
		this.fragment = fragment;
	}

	private void setLocation(long location) {
		this.location = location;
	}

	/**
	 * Keeps the previous location when 'ma' is missing, empty or not a long: ?ma=42 sets 42, while
	 * ?ma=abc only logs an error. A parsed -1 is ignored as well, since it equals the not-set
	 * marker.
	 */
	private void applyLocationFromUri() {
		String msg = "considerChangingLocation -- ";
		try {
			Uri uri = getIntentUri();
			if (uri != null) {
				long location = -1L;
				String maStr = uri.getQueryParameter("ma");
				if (!TextUtils.isEmpty(maStr)) {
					try {
						long l = Long.parseLong(maStr);
						location = l;
					} catch (NumberFormatException nfe) {
						CLogger.log(TAG, Log.ERROR, msg + "'ma' is not a long: " + maStr);
					}
				}
				if (-1L != location) {
					setLocation(location);
				}
			}
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, msg + "problem: ", e);
		}
	}

	private Intent buildViewIntent(Uri uri) {
		Intent result = new Intent(Intent.ACTION_VIEW);
		result.setData(uri);
		return result;
	}

	/**
	 * Returns null when there is no app context, when the query returns null or when any step
	 * throws, and an empty list when nothing matches; Chrome and Samsung Internet are only logged.
	 */
	private ArrayList<ResolveInfo> queryBrowsers(Intent intent) {
		String msg = TAG + ".getBrowserInfo -- ";
		ArrayList<ResolveInfo> result = new ArrayList<ResolveInfo>();
		try {
			final Context c = PWActivityBase.getAppContext();
			if (c == null) {
				return null;
			}
			PackageManager pm = c.getPackageManager();
			List<ResolveInfo> infoList;
			// API 33 and up take the flags wrapped in ResolveInfoFlags, while older levels take
			// the raw int.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				infoList = pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(PackageManager.MATCH_ALL));
			} else {
				infoList = pm.queryIntentActivities(intent, PackageManager.MATCH_ALL);
			}
			if (infoList == null) {
				return null;
			}
			for (ResolveInfo info : infoList) {
				String name = info.loadLabel(pm).toString();
				if (name.equalsIgnoreCase("EvleDor")) {
					continue;
				}
				result.add(info);
				if (name.equalsIgnoreCase("Chrome")) {
					CLogger.log(TAG, Log.DEBUG, msg + "found " + name);
				}
				if (name.equalsIgnoreCase("Samsung Internet")) {
					CLogger.log(TAG, Log.DEBUG, msg + "found " + name);
				}
			}
		} catch (Exception e) {
			CLogger.logWithPriority(TAG, Log.ERROR, msg + "problem: ", e);
			result = null;
		}
		return result;
	}

	@Override
	protected void onCreateContent() {
		// No layout: this activity only routes the link and finishes.
	}

	@Override
	protected void prepareSetupResult() {
		super.prepareSetupResult();
		// Set to canceled first, so any early return leaves that result.
		setResult(RESULT_CANCELED);
		String targetPageId = resolveTargetPage();
		if (targetPageId == null) {
			Uri uri = getIntentUri();
			if (uri != null) {
				try {
					Intent intent = buildViewIntent(uri);
					if (intent == null) {
						return;
					}
					ArrayList<ResolveInfo> infoList = queryBrowsers(intent);
					final int resultCount = infoList != null ? infoList.size() : 0;
					if (resultCount == 0) {
						AppUtils.showToast("Unable to open url. Please open manually in a browser.");
					} else {
						final PackageManager pm = getPackageManager();
						final ResolveInfo.DisplayNameComparator comparator = new ResolveInfo.DisplayNameComparator(pm);
						// Sorting by display label makes the choice repeatable; the first entry is
						// then launched explicitly by component, so no chooser appears.
						infoList.sort(comparator);
						ResolveInfo info = infoList.get(0);
						ActivityInfo actInfo = info.activityInfo;
						ComponentName componentName = new ComponentName(actInfo.applicationInfo.packageName, actInfo.name);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
						intent.setComponent(componentName);
						startActivity(intent);
					}
				} catch (Exception e) {
					AppUtils.showToast("Unable to open url. Please open manually in a browser.");
				}
			}
			requestFinish();
		} else {
			setResult(RESULT_OK);
			// Must run before getParentActivityIntent, so that the location extra reflects this
			// link's 'ma' value.
			applyLocationFromUri();
			startActivity(getParentActivityIntent());
			requestFinish();
		}
	}

	@Override
	public Intent getParentActivityIntent() {
		// CLEAR_TOP reuses a menu activity already in the task instead of stacking a new one.
		Intent intent = PortraitMenuActivity.createIntent(this);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		final String sourceKey = "com.evledor.mobile.android.menu.EXTRA_DEEPLINK_SOURCE";
		intent.putExtra(sourceKey, "DeepLink");
		final String selectionKey = "com.evledor.mobile.android.menu.EXTRA_DEEPLINK_SELECTION";
		// Selection is always put, even when null; location and fragment are added only when set.
		final String selectionValue = getSelection();
		intent.putExtra(selectionKey, selectionValue);
		final String locationKey = "com.evledor.mobile.android.menu.EXTRA_DEEPLINK_LOCATION";
		long location = getLocation();
		if (location > 0) {
			intent.putExtra(locationKey, location);
		}
		final String fragmentKey = "com.evledor.mobile.android.menu.EXTRA_DEEPLINK_FRAGMENT";
		final String fragmentValue = getFragment();
		if (!TextUtils.isEmpty(fragmentValue)) {
			intent.putExtra(fragmentKey, fragmentValue);
		}
		return intent;
	}

	private String getSelection() {
		return selection;
	}

	private String getFragment() {
		return fragment;
	}

	private long getLocation() {
		return location;
	}

	private Uri getIntentUri() {
		Uri result = null;
		Intent intent = getIntent();
		if (intent != null) {
			result = intent.getData();
		}
		return result;
	}

	/**
	 * Strips the query, requires the FCAST_HOST prefix, splits off any '#' fragment and maps the
	 * path through UrlMapHelper. With a fragment, the mapped name is the result; without one, it
	 * is converted through a PagesJson label lookup. The finally block caches any non-null result,
	 * even if a later step throws.
	 */
	protected String resolveTargetPage() {
		String result = getSelection();
		if (result != null) {
			return result;
		}
		String msg = "getPageId_new -- ";
		String uris = null;
		String path = null;
		try {
			Uri uri = getIntentUri();
			// the query (ma=<id>, read by applyLocationFromUri) is not part of the page path
			uris = uri != null ? uri.buildUpon().clearQuery().build().toString() : null;
			if (uris != null) {
				if (path == null) {
					if (uris.startsWith(FCAST_HOST)) {
						path = uris.substring(FCAST_HOST.length());
					}
				}
				if (path != null) {
					CLogger.log(TAG, Log.ERROR, msg + "path: " + path);
					boolean hasFragment = false;
					// Example: the path 'tides/#north' gives the fragment 'north', and the path
					// becomes 'tides' once its trailing slash is trimmed.
					int idx = path.indexOf("#");
					hasFragment = idx > -1;
					if (hasFragment) {
						String fragment = path.substring(idx + 1);
						setFragment(fragment);
						String trimmedPath = path.substring(0, idx);
						if (trimmedPath.endsWith("/")) {
							trimmedPath = trimmedPath.substring(0, trimmedPath.length() - 1);
						}
						path = trimmedPath;
					}
					// the lookup gets the path without its fragment
					String id = UrlMapHelper.pageNameFromUrl(path, hasFragment);
					if (id != null) {
						if (hasFragment) {
							result = id;
						} else {
							String pageId = PagesJson.getPageIdFromLabel(id);
							result = pageId;
						}
					}
				}
			}
		} finally {
			if (result != null) {
				setSelection(result);
			}
		}
		return result;
	}

	private void setSelection(String id) {
		selection = id;
	}

}
