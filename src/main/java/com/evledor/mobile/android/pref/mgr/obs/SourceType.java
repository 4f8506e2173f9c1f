package com.evledor.mobile.android.pref.mgr.obs;

import androidx.annotation.Keep;

/**
 * The SourceType is meant as a hint as to where we may get this kind of data from
 *   intended audience is one intending to observe changes based on conditions
 */

@Keep
public enum SourceType {

    UNKNOWN,
    SETTING,
    DATA
}
