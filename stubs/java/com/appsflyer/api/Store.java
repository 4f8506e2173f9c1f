/*
 * Stand-in for the AppsFlyer purchase connector's com.appsflyer.api.Store: the app store whose
 * purchases the connector observes. The app uses GOOGLE only.
 */
package com.appsflyer.api;

public enum Store {
    GOOGLE
}
