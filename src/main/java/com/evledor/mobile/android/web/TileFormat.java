/*
 * Lists the map tile file formats, and each constant's toString returns its url suffix.
 */
package com.evledor.mobile.android.web;

/**
 * File format of a map tile; {@link #toString()} gives the file suffix of its urls.
 */
public enum TileFormat {
    /**
     * TileUrls.tileFormatOf matches this suffix against the end of a url's path.
     */
    RAW(".pbf");

    private final String suffix;

    TileFormat(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public String toString() {
        return suffix;
    }
}
