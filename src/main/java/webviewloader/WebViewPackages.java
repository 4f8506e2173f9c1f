package webviewloader;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

/**
 * Finds the package that currently provides the system WebView.
 */
public final class WebViewPackages {

    private WebViewPackages() {
    }

    /**
     * @return the current WebView package, or null if it cannot be determined
     */
    @SuppressLint("PrivateApi")
    public static PackageInfo getCurrentWebViewPackage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return WebView.getCurrentWebViewPackage();
        }
        // Before API 26 the platform only exposes this through its hidden WebView classes.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Class<?> factory = Class.forName("android.webkit.WebViewFactory");
                return (PackageInfo) factory.getMethod("getLoadedPackageInfo").invoke(null);
            }
            Class<?> updateService = Class.forName("android.webkit.WebViewUpdateService");
            String packageName = (String) updateService.getMethod("getCurrentWebViewPackageName").invoke(null);
            if (packageName == null || context == null) {
                return null;
            }
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }
}
