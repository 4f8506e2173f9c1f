/*
 * Fetches the web-view fragment held by the WebViewHolder singleton and returns null whenever it
 * cannot. A null holder is logged, and the exception from then calling it is caught and logged
 * too. Every failure therefore ends as a null return that callers must check.
 */
package com.evledor.util;

import android.util.Log;

import com.evledor.mobile.android.util.CLogger;
import com.evledor.mobile.android.web.PWGWebViewFragment;
import com.evledor.mobile.android.web.WebViewHolder;

public abstract class WebViewHelper
{
    private static final String TAG = "WebHlpr";

    public static PWGWebViewFragment getWebViewFragment()
    {
        // build static prefix for method
        String SEL = TAG + ".getWebviewFragment -- ";

        // initialize return to default
        PWGWebViewFragment webFrag = null;

        // retrieve singleton
        WebViewHolder holder = WebViewHolder.getInstance();
        if (holder == null)
        {
            CLogger.log(TAG, Log.ERROR, SEL + "PWGWebViewFragRef; getSingleton" + " returned null! Yikes!!!");
        }

        try
        {
            // get the fragment from the holder
            webFrag = holder.getWebViewFragment();
        }
        catch (Exception ex1)
        {
            CLogger.errorWithThrowable(TAG, SEL + "Unable to get webviewFragment", ex1);
        }
        // A null fragment is logged at info level only, because the holder may simply have no web
        // view yet.
        if (webFrag == null)
        {
            // the webview may not currently exist

            CLogger.info(TAG, SEL + "webFrag is null [webview may not currently exist?]");
        }
        return webFrag;
    }
}
