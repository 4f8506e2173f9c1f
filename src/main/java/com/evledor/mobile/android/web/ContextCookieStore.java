/*
 * Stores HTTP cookies in memory by delegating every CookieStore call to a private store taken from
 * a new java.net.CookieManager. Each instance owns its own store, so cookies are lost when the
 * instance is gone and are never shared between instances. The constructor takes a context only to
 * fit its caller and does nothing with it.
 */
package com.evledor.mobile.android.web;

import android.content.Context;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

/**
 * Cookie store handed to {@link PWGCookieMgr} for the app's context. PWGCookieMgr keeps its cookies
 * in the WebKit cookie manager and does not expose this store; it holds the cookies in memory for
 * the life of the app.
 */
public class ContextCookieStore implements CookieStore {

    /**
     * A CookieManager built without a store uses the JDK's in-memory store, so this field holds
     * this instance's only copy of its cookies.
     */
    private final CookieStore store = new CookieManager().getCookieStore();

    public ContextCookieStore(Context context) {
        // the cookies are not persisted, so the context is not kept
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        // Each override forwards its call and returns the delegate's result as it is, so matching
        // and expiry follow the JDK store's rules.
        store.add(uri, cookie);
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        return store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        return store.removeAll();
    }
}
