/*
 * Derives and rewrites map-tile urls from two settings values, each a url template. baseOf cuts a
 * template at its first '{' to get the fixed prefix. rewriteTileUrlForOverride swaps the layer
 * prefix for the override prefix. tileFormatOf and parseTileCoords read the suffix and the z/x/y
 * numbers from a url or its tail. The settings are read again on every call, so a change takes
 * effect the next time a url is handled.
 */
package com.evledor.mobile.android.web;

import android.text.TextUtils;

import com.evledor.mobile.android.pref.mgr.SettingsManager;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for map-tile urls. Tile urls are templates such as {@code https://host/tiles/{z}/{x}/{y}.pbf},
 * kept in the settings {@code Maps_TileLayerUrl} (set by the map pages) and
 * {@code Maps_TileOverrideUrl} (an optional replacement host).
 */
final class TileUrls {

    private static final String TILE_LAYER_URL = "Maps_TileLayerUrl";
    private static final String TILE_OVERRIDE_URL = "Maps_TileOverrideUrl";

    /** z/x/y at the start of the part of a tile url that follows its base */
    private static final Pattern TILE_COORDS = Pattern.compile("^/?(\\d+)/(\\d+)/(\\d+)");

    private TileUrls() {
    }

    static String mimeTypeOf(TileType type) {
        // Only VECTOR has a MIME type here, and any other value, including null, gives null.
        if (TileType.VECTOR == type) {
            return "application/x-protobuf";
        }
        return null;
    }

    /**
     * @return the fixed start of the tile layer url (the text before its first placeholder); empty
     * when no tile layer url is set
     */
    static String getTileUrlBase() {
        return baseOf(SettingsManager.getSettingAsStringWithConversion(TILE_LAYER_URL, ""));
    }

    /**
     * @return the url with its base replaced by the override base, or null when no override is set
     * or the url does not start with the tile base
     */
    static String rewriteTileUrlForOverride(String url) {
        final String overrideBase = baseOf(SettingsManager.getSettingAsStringWithConversion(TILE_OVERRIDE_URL, ""));
        final String tileBase = getTileUrlBase();
        // The url must start with the layer base, or it is not a tile url this rewrite can map. An
        // empty base on either side means there is nothing to rewrite.
        if (url == null || TextUtils.isEmpty(overrideBase) || TextUtils.isEmpty(tileBase) || !url.startsWith(tileBase)) {
            return null;
        }
        return overrideBase + url.substring(tileBase.length());
    }

    /**
     * @return the format of the tile the url names (by its suffix, query ignored), or null
     */
    static TileFormat tileFormatOf(String url) {
        if (url == null) {
            return null;
        }
        final int query = url.indexOf('?');
        // The query is cut off first, so "…/43.pbf?k=1" still ends with ".pbf" and gives RAW.
        final String path = (query < 0) ? url : url.substring(0, query);
        for (TileFormat format : TileFormat.values()) {
            // The formats are checked in declaration order, and the first suffix that matches
            // wins.
            if (path.endsWith(format.toString())) {
                return format;
            }
        }
        return null;
    }

    /**
     * @param tilePath the part of a tile url after its base, e.g. "7/66/43.pbf"
     * @return {z, x, y}, or null when the path does not start with them
     */
    static String[] parseTileCoords(String tilePath) {
        if (tilePath == null) {
            return null;
        }
        final Matcher m = TILE_COORDS.matcher(tilePath);
        if (!m.find()) {
            return null;
        }
        // The coordinates come back as strings, in z, x, y order, and are not range-checked.
        return new String[]{m.group(1), m.group(2), m.group(3)};
    }

    private static String baseOf(String template) {
        if (TextUtils.isEmpty(template)) {
            return "";
        }
        final int placeholder = template.indexOf('{');
        return (placeholder < 0) ? template : template.substring(0, placeholder);
    }
}
