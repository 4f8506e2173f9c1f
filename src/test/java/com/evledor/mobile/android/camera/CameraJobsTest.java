/*
 * Checks the camera path of a web page's file upload. A content page is opened and its
 * WebChromeClient is asked to show a file chooser. The test picks the take-photo choice, and the
 * page's ValueCallback receives what CameraActivity's result turns into. A third test starts
 * CameraActivity alone and denies the camera permission. Each test installs the app against
 * Screens.standInServer, and the StubServer is stopped once after the class.
 */
package com.evledor.mobile.android.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.evledor.mobile.android.R;
import com.evledor.mobile.android.Screens;
import com.evledor.mobile.android.xweb.ContentActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** A photo taken for a page's upload, through CameraActivity. */
@RunWith(RobolectricTestRunner.class)
public class CameraJobsTest {
    static {
        // activities get display-bound contexts, as on a device (the web fragments read the display's rotation)
        System.setProperty("robolectric.createActivityContexts", "true");
    }

    /**
     * Robolectric's application for the current test; JUnit makes a new instance of the class per
     * test, so this field is set afresh each time.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void pointAtStandInServer() throws Exception {
        Screens.standInServer("sailor@example.com", "secret");
        Screens.install();
    }

    @AfterClass
    public static void stopServer() {
        StubServer.stop();
    }

    /** Opens a content page and lets it ask for a file, as a page's file input does; returns what the page receives. */
    private Activity openPageAndChooseFile(final Uri[][] received) throws Exception {
        // The camera feature is declared present before the page opens, so the device reports a
        // camera when the chooser is built.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        Activity page = Screens.launch(new Intent(app, ContentActivity.class)
                .putExtra("com.evledor.mobile.android.menu.EXTRA_URL", "https://forecast-host.example/upload")
                .putExtra("com.evledor.mobile.android.menu.EXTRA_TITLE", "Upload"));
        WebView web = Screens.webView(page);
        // The answer arrives through the callback, which writes into a one-slot holder because an
        // anonymous class cannot assign a local variable. The return value true means the page's
        // chooser request was taken.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                received[0] = value;
            }
        }, null));
        return page;
    }

    private static Uri[] await(Uri[][] received) {
        // Polls at most 50 times at 100 ms, about 5 seconds, and stops as soon as the slot holds
        // an answer.
        for (int i = 0; i < 50 && received[0] == null; i++) {
            Screens.settle(Duration.ofMillis(100));
        }
        assertNotNull("the page's file chooser got no answer", received[0]);
        return received[0];
    }

    @Test
    public void takePhotoFromUploadChooserReturnsTheImageToThePage() throws Exception {
        // received[0] stays null until the page has been answered.
        Uri[][] received = new Uri[1][];
        Activity page = openPageAndChooseFile(received);
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        String takePhoto = app.getString(R.string.webview_uploadchoice_takephoto);
        // Take photo must be the first choice, since the next line clicks index 0.
        assertEquals(0, Arrays.asList(chooser.getItems()).indexOf(takePhoto));
        chooser.clickOnItem(0);
        // The choice starts CameraActivity for a result, which is recorded on the page's shadow
        // rather than run.
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());

        // the camera hands back the content URI of the saved photo
        File photo = new File(app.getFilesDir(), "exported/20250101120000.jpg");
        // The photo lives under exported/ in the app's files directory, where the file provider
        // serves it from.
        photo.getParentFile().mkdirs();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 4×3 black RGB image encoded as JPEG; its bytes are kept so they can be compared with
        // what the page receives.
        ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "jpg", out);
        byte[] jpeg = out.toByteArray();
        Files.write(photo.toPath(), jpeg);
        // The authority must match a FileProvider declared for the app, or getUriForFile throws
        // IllegalArgumentException.
        Uri saved = FileProvider.getUriForFile(app, "com.evledor.mobile.android.cp.file", photo);
        // The result carries the content URI as a string extra under IMAGE_URI.
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra(CameraActivity.IMAGE_URI, saved.toString()));

        Uri[] uris = await(received);
        assertEquals(1, uris.length);
        // The page is given a file: URI rather than the content: URI handed back, and the file's
        // bytes equal the saved JPEG.
        assertEquals("file", uris[0].getScheme());
        assertArrayEquals(jpeg, Files.readAllBytes(new File(uris[0].getPath()).toPath()));
    }

    @Test
    public void cameraClosedWithoutPhotoAnswersThePageWithAnEmptyUri() throws Exception {
        Uri[][] received = new Uri[1][];
        Activity page = openPageAndChooseFile(received);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult started = shadowOf(page).getNextStartedActivityForResult();
        // A cancelled camera returns no data intent at all.
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // The page still gets an answer: a one-element array holding Uri.EMPTY, not null and not
        // an empty array.
        assertArrayEquals(new Uri[] {Uri.EMPTY}, await(received));
    }

    @Test
    public void cameraPermissionDeniedShowsSnackbarThenFinishes() throws Exception {
        // setup takes the activity through create, start and resume, by which point it has asked
        // for the camera permission.
        Activity camera = Robolectric.buildActivity(CameraActivity.class, new Intent(app, CameraActivity.class)).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(camera).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.CAMERA}, asked.requestedPermissions);

        // The result is delivered by hand with the request code the activity used, so it matches
        // its own request.
        camera.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // The snackbar is posted, so time must pass before it can be found.
        Screens.settle(Duration.ofMillis(500));
        TextView message = camera.findViewById(com.google.android.material.R.id.snackbar_text);
        assertNotNull("no snackbar", message);
        assertTrue(message.getText().toString(), message.getText().toString().contains("'Camera' permissions were not granted"));
        // Pressing the snackbar's action is what finishes the activity with a cancelled result.
        assertTrue(camera.findViewById(com.google.android.material.R.id.snackbar_action).performClick());

        assertTrue(camera.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
    }
}
