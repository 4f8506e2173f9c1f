/*
 * Lists the kinds of map tile, which TileUrls uses to pick a MIME type.
 */
package com.evledor.mobile.android.web;

/**
 * Kind of map tile served to the map pages.
 */
public enum TileType {
    VECTOR
}
