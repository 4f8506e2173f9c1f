/*
 * Gives a framework PreferenceActivity the AppCompat look and action bar by routing its lifecycle
 * callbacks, content setting and menu handling to an AppCompatDelegate created on first use. Each
 * lifecycle override calls the platform method and the delegate in a fixed order. Every content
 * and menu call goes only to the delegate, so the delegate owns the window's view hierarchy and
 * action bar.
 */
package com.evledor.mobile.android.pref.gui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDelegate;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

	// region Lifecycle

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// The view factory must be installed before both the delegate's and the platform's
		// onCreate, so that views inflated from then on get AppCompat versions.
		getDelegate().installViewFactory();
		getDelegate().onCreate(savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getDelegate().onPostCreate(savedInstanceState);
	}

	@Override
	protected void onTitleChanged(final CharSequence title, final int color) {
		super.onTitleChanged(title, color);
		getDelegate().setTitle(title);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		getDelegate().onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		getDelegate().onPostResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		getDelegate().onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getDelegate().onDestroy();
	}

	// endregion

	// region Content

	@Override
	public void setContentView(int resId) {
		// Content goes only through the delegate, never the platform method, so it lands inside
		// the delegate's decor together with its action bar.
		getDelegate().setContentView(resId);
	}

	@Override
	public void setContentView(final View view) {
		getDelegate().setContentView(view);
	}

	@Override
	public void setContentView(final View view, final ViewGroup.LayoutParams params) {
		getDelegate().setContentView(view, params);
	}

	@Override
	public void addContentView(final View view, final ViewGroup.LayoutParams params) {
		getDelegate().addContentView(view, params);
	}

	// endregion

	// region Menu

	@Override
	public void invalidateOptionsMenu() {
		getDelegate().invalidateOptionsMenu();
	}

	@Override
	public MenuInflater getMenuInflater() {
		return getDelegate().getMenuInflater();
	}

	// endregion

	// region ActionBar

	public ActionBar getSupportActionBar() {
		return getDelegate().getSupportActionBar();
	}

	// endregion

	private AppCompatDelegate getDelegate() {
		if (delegate == null) {
			// Created once on first use and reused for the activity's lifetime; the null argument
			// passes no AppCompatCallback.
			delegate = AppCompatDelegate.create(this, null);
		}
		return delegate;
	}

	private AppCompatDelegate delegate;
}
