/*
 * Holds one navigation menu entry: its label, icon, URL, id, paid level and display flags. A row
 * is built from explicit values, from a page JSON object via applyPageInfo, or as a banner.
 * Construction fixes the location flag (a label ending in '#'), the original label and the paid
 * state, which getDisplayLabel, isPaid and the view code then read. The row's kind comes from its
 * id: a 'Hdr_' prefix marks a header, and the ids NextUpdate, Version and Location mark special
 * rows that skip localization. toJSONObject serializes most fields under the short keys declared
 * at the top, and toString gives a one-line debug summary.
 */
package com.evledor.mobile.android.menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evledor.mobile.android.data.Consts;
import com.evledor.mobile.android.pref.mgr.PagesJson;
import com.evledor.mobile.android.util.AppUtils;
import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.util.StringUtils;
import com.evledor.mobile.android.EvleDorApp;
import com.evledor.util.UserAccountHelper;

import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

public class MenuRow {

    private static final String TAG = "PWMenuRow";

    /**
     * Short JSON keys used by toJSONObject; that method writes no mapping, banner text, deep flag
     * or badge count, so those values are absent from its output.
     */
    public static final String ICON_KEY = "ic";
    public static final String LABEL_KEY = "l";
    public static final String HEADING_KEY = "h";
    public static final String MAPPING_KEY = "m";
    public static final String URL_KEY = "u";
    public static final String FRAGMENT_KEY = "f";
    public static final String ID_KEY = "id";
    public static final String SETTINGS_KEY = "s";
    public static final String LEVEL_KEY = "lv";
    public static final String ORIGLABEL_KEY = "ol";
    public static final String DIMMED_KEY = "d";
    public static final String LOCN_KEY = "ln";

    private String heading = null;
    /**
     * Non-null only for rows made by the banner constructor; isBanner tests exactly this.
     */
    private String bannerText = null;
    private String icon = null;
    private String label = null;
    private String mapping = null;
    private String url = null;
    private String fragment = null;
    /**
     * When true, buildUrl composes a server URL from the id; otherwise buildUrl returns null.
     */
    private boolean deep = false;
    private String settings = null;
    private String id = null;
    private String level = null;
    /**
     * Recomputed by updatePaidState from level; true means the account lacks access and the row is
     * drawn dimmed.
     */
    private boolean paid = false;
    /**
     * Set when the label ends in '#'; this is separate from isLocation, which tests for the id
     * 'Location'.
     */
    private boolean locn = false;
    /**
     * Label as first received; setLabel changes only label, so getDisplayLabel can still return
     * this value for non-location rows.
     */
    private String origLabel = null;

    /**
     * Set from outside through setBadgeCount; the row view shows it only when it is non-zero.
     */
    private int badgeCount = 0;

    private void validateText(String nativeRef, String pageRef) {
        if (nativeRef != null) {
            nativeRef.length();
        }
    }

    /**
     * Fills id, labels, mapping and level from a page object, then recomputes the paid state.
     * getString throws when 'id' is missing, so the placeholder id assigned just before is kept
     * and logged by the catch, and every later field keeps its default; the optString reads fall
     * back to empty strings instead of throwing.
     */
    private void applyPageInfo(JSONObject pageInfo) {
        if (pageInfo != null) {
            id = "-id-is-missing-" /* default ID */;
            try {
                //----------------------------------------
                // find and extract values
                //----------------------------------------
                id = pageInfo.getString("id");
                label = pageInfo.optString("label", "");
                origLabel = label;

                // test for location signifier ('#')
                //
                if (label != null) {
                    if (label.endsWith("#")) {
                        locn = true;
                    }
                }

                String setting = pageInfo.optString("setnClass");
                validateText(setting, this.settings);

                //----------------------------------------
                // determine whether using mapping
                //----------------------------------------
                String noWsLabel = label.replaceAll("\\s+", "");
                // A mapping is recorded only when the id differs from the label with all
                // whitespace removed: id 'MyAccount' with label 'My Account' gives no mapping,
                // while label 'Profile' gives mapping 'MyAccount'.
                if (!id.equals(noWsLabel)) {
                    this.mapping = id;
                }

                // An empty or absent 'paidFeature' leaves level unchanged (null for a new row),
                // and updatePaidState checks whatever level is left.
                String paidLevel = pageInfo.optString("paidFeature", "");
                if (!TextUtils.isEmpty(paidLevel)) {
                    this.level = paidLevel;
                }
                updatePaidState();
            } catch (Exception ex) {
                CLogger.unconditionalInfoWithThrowable(TAG,
                        "setDetailsFromPageInfo -- problem reading info from page; 'Id': " + id, ex);
            }
        }
    }

    private Context getContext() {
        return EvleDorApp.getAppContext();
    }

    // the original label (see getDisplayLabel())
    //
    private String getOrigLabel() {
        return this.origLabel;
    }

    private boolean hasHeading() {
        return !TextUtils.isEmpty(this.heading);
    }

    /**
     * Objects.equals lets a null argument match a row whose url is null.
     */
    public boolean matchesUrl(String url) {
        return Objects.equals(url, this.url);
    }

    public boolean isNextUpdate() {
        return "NextUpdate".equals(getId());
    }

    public boolean isVersion() {
        return "Version".equals(getId());
    }

    public void setBadgeCount(int count) {
        this.badgeCount = count;
    }

    public void setFragment(String f) {
        this.fragment = f;
    }

    public void setId(String n) {
        this.id = n;
    }

    public void setDeep(boolean b) {
        this.deep = b;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Special rows keep their incoming text in localize instead of looking up a menu_ resource.
     */
    public boolean isSpecial() {
        return isNextUpdate() || isVersion() || isLocation();
    }

    /**
     * Null fields add no key, because org.json's put removes the mapping for a null value. On any
     * exception the method logs and returns null rather than a partial object.
     */
    public JSONObject toJSONObject() {
        JSONObject result = new JSONObject();
        try {
            result.put(HEADING_KEY, this.heading);
            result.put(ICON_KEY, this.icon);
            result.put(LABEL_KEY, this.label);
            result.put(URL_KEY, this.url);
            if (fragment != null) {
                result.put(FRAGMENT_KEY, this.fragment);
            }
            result.put(SETTINGS_KEY, this.settings);
            result.put(ID_KEY, this.id);
            result.put(LEVEL_KEY, this.level);
            result.put(ORIGLABEL_KEY, this.origLabel);
            result.put(DIMMED_KEY, this.paid);
            result.put(LOCN_KEY, this.locn);

        } catch (Exception ex) {
            CLogger.logWithPriority(TAG, Log.ERROR, "PWMenuRow.toJSONObject -- problem: ", ex);
            return null;
        }
        return result;
    }

    public int getBadgeCount() {
        return this.badgeCount;
    }

    public String getBannerText() {
        return this.bannerText;
    }

    /**
     * Only deep rows produce a URL. It is the test server name plus the id passed through
     * UrlMapHelper.remapUrl, with one trailing '/' trimmed, so a remapped path ending in '/' gives
     * the same URL as one without it.
     */
    public String buildUrl() {
        if (!isDeep())
            return null;

        String url = Consts.getTestServerName() + UrlMapHelper.remapUrl(this.getId());
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }

        return url;
    }

    public String getHeading() {
        return this.heading;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the fields set by the constructors and by page info. bannerText, deep,
        // badgeCount and the cached icon check are ignored, so two rows that differ only in those
        // values are equal.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        MenuRow other = (MenuRow) obj;
        if (!Objects.equals(this.heading, other.heading)) {
            return false;
        }
        if (!Objects.equals(this.icon, other.icon)) {
            return false;
        }
        if (!Objects.equals(this.label, other.label)) {
            return false;
        }
        if (!Objects.equals(this.mapping, other.mapping)) {
            return false;
        }
        if (!Objects.equals(this.url, other.url)) {
            return false;
        }
        if (!Objects.equals(this.fragment, other.fragment)) {
            return false;
        }
        if (!Objects.equals(this.settings, other.settings)) {
            return false;
        }
        if (!Objects.equals(this.id, other.id)) {
            return false;
        }
        if (!Objects.equals(this.level, other.level)) {
            return false;
        }
        if (paid != other.paid) {
            return false;
        }
        if (locn != other.locn) {
            return false;
        }
        if (!Objects.equals(this.origLabel, other.origLabel)) {
            return false;
        }
        return true;
    }

    public String getIcon() {
        return this.icon;
    }

    public String getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }

    public String getMapping() {
        return this.mapping;
    }

    /**
     * returns 'hash code' value for this object
     *
     * @return 'hash code' value
     */
    @Override
    public int hashCode() {
        Object[] objs = {heading, icon, label, mapping, url, fragment, settings, id, level,
                origLabel, level, locn};
        return Arrays.hashCode(objs);
    }

    /**
     * Get current display label. If the row is a location row use the created label, else use the
     * original label.
     *
     * @return display label
     */
    public String getDisplayLabel() {
        return (isLocationRow()) ? getLabel() : getOrigLabel();
    }

    /**
     * Generate MenuRow resource id from this MenuRow's id
     *
     * @return menu row res id e.g. menu_billing
     */
    public String getMenuKey() {
        String id = getId();
        // Lower-casing with Locale.US keeps the key the same whatever the device's default casing
        // rules are. Id 'Billing' gives 'menu_billing', and a null id gives null, so localize
        // skips the lookup.
        return (id == null) ? null : "menu_" + id.toLowerCase(Locale.US);
    }

    /**
     * Localizing incoming label value, if possible
     *
     * @param unlocalizedLabel label to localize
     * @return localedLabel or default if not found
     */
    public String localize(String unlocalizedLabel) {
        // Starts from the input so that special rows, null keys and missing resources all return
        // it unchanged.
        String localizedLabel = unlocalizedLabel;

        if (!isSpecial()) {
            String rowResId = getMenuKey();

            if (rowResId != null) {
                // The resource is chosen by the row id, not by the text passed in, so the heading
                // and the label of one row resolve to the same string.
                String label = StringUtils.getStringResource(rowResId, getContext());

                if (label != null) {
                    localizedLabel = label;
                }
            }
        }

        return localizedLabel;
    }

    public String getUrl() {
        return this.url;
    }

    private boolean iconChecked = false;
    private boolean hasIcon = false;

    /**
     * Does this MenuRow have a valid icon resource
     *
     * @return boolean indicating validity
     */
    public boolean hasIconResource() {
        // The result is computed once per row and cached. If the lookup throws, hasIcon stays
        // false but iconChecked still becomes true, so the lookup is not retried.
        if (!iconChecked) {
            if (TextUtils.isEmpty(icon)) {
                this.hasIcon = false;
            } else {
                try {
                    int id = AppUtils.getImageId(getContext(), icon);
                    // Integer.MIN_VALUE is the not-found value from getImageId.
                    hasIcon = (Integer.MIN_VALUE != id);
                } catch (Exception ex) {
                    CLogger.logWithPriority(TAG, Log.ERROR, "hasIcon -- " + "problem: ", ex);
                }
            }

            iconChecked = true;
        }

        return hasIcon;
    }

    public boolean hasUrl() {
        return !TextUtils.isEmpty(this.url);
    }

    public boolean isLocationRow() {
        return this.locn;
    }

    public boolean isBanner() {
        return this.bannerText != null;
    }

    public boolean isBillingOrUpgrade() {
        String id = getId();

        if ("Billing".equals(id)) {
            return true;
        }

        return "Upgrade".equals(id);
    }

    @Override
    public String toString() {
        String result;

        // Heading rows render as '** HEADING **' and leave out every other field.
        if (hasHeading()) {
            result = "** " + heading.toUpperCase(Locale.US) + " **";
        } else {
            result = "[";
            if ((this.icon != null) && this.icon.length() > 0) {
                result += this.icon;
            }
            result += "] ";

            // append label
            result += "'";
            if ((this.label != null) && this.label.length() > 0) {
                result += this.label;
            }
            result += "' ";

            if ((this.origLabel != null) && this.origLabel.length() > 0) {
                result += " {orig-label: '" + this.origLabel + "'}";
            }

            if ((this.url != null) && this.url.length() > 0) {
                // Line breaks are stripped from the URL so the summary stays on one line.
                result += " ==> " + getUrl().replaceAll("[\n\r]", "");
            }

            if (fragment != null) {
                result += " {frag: '" + fragment + "'}";
            }
            // buildUrl returns null for rows that are not deep, so this part appears only for deep
            // rows.
            if (!TextUtils.isEmpty(buildUrl())) {
                result += " {deep: '" + buildUrl() + "'}";
            }

            if (this.mapping != null) {
                result += " {map: '" + mapping + "'}";
            }
            if (this.settings != null) {
                result += " {cls: '" + settings + "'}";
            }

            String dispId = getId();
            if (dispId == null) {
                dispId = "-null-id-";
            }
            if (dispId != null) {
                result += " {id: " + dispId + "}";
            }
            result += " {level: " + (this.level == null ? "free" : this.level) + "}";
            result += " {dimmed: " + paid + "}";
            result += " {locn: " + this.locn + "}";
        }

        return result;
    }

    public boolean isDeep() {
        return this.deep;
    }

    public boolean isPaid() {
        return this.paid;
    }

    public boolean isLinkable() {
        return hasUrl();
    }

    /**
     * Header rows are recognized by an id that starts with 'Hdr_'; a null id is never a header.
     */
    public boolean isHeader() {
        String mapName = getId();

        if (mapName == null) {
            return false;
        }

        return mapName.startsWith("Hdr_");
    }

    public boolean isLocation() {
        return "Location".equals(getId());
    }

    public boolean isNativeUrl() {
        if (this.url == null) {
            return false;
        } else {
            return this.url.startsWith("/native-");
        }
    }

    /**
     * Must run after level is set. The value constructor and applyPageInfo both call it at that
     * point; the banner constructor does not call it, so a banner's paid flag stays false.
     */
    private void updatePaidState() {
        paid = !UserAccountHelper.hasAccess(level);
    }

    /**
     * Derives origLabel and the location flag from label, then the paid state from level. settings
     * and id are assigned afterwards, which is possible because updatePaidState reads only level.
     */
    public MenuRow(String icon, String label, String mapping, String url, String heading, String settings, String level, String id) {
        this.icon = icon;
        this.label = label;
        this.origLabel = label;
        if (label != null) {
            if (label.endsWith("#")) {
                this.locn = true;
            }
        }
        this.url = url;
        this.mapping = mapping;
        this.heading = heading;
        this.level = level;
        updatePaidState();

        this.settings = settings;
        this.id = id;
    }

    /**
     * url always comes from PagesJson.getBasePath, never from the page object, since applyPageInfo
     * does not touch url; applyPageInfo itself ignores a null page.
     */
    public MenuRow(String icon, JSONObject page) {
        this.icon = icon;
        applyPageInfo(page);
        this.url = PagesJson.getBasePath();
    }

    // banner constructor (i.e. for 'Start Free Trial' button)
    //
    public MenuRow(String label, String banner, String mapping, String settings, String id) {

        CLogger.log(TAG, Log.ERROR, "BANNER CREATION");

        this.icon = null;
        this.bannerText = banner;
        this.label = label;
        this.origLabel = label;
        this.locn = false;
        this.mapping = mapping;
        this.heading = null;
        this.settings = settings;
        this.id = id;
    }

    /**
     * Works like the page constructor but takes the url from the caller, which may be null. A null
     * page leaves id, label and level unset.
     */
    public MenuRow(String icon, JSONObject page, String url) {
        this.icon = icon;
        if (page != null) {
            applyPageInfo(page);
        }
        this.url = url;
    }
}
