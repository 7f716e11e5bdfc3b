/*
 * Robolectric tests that drive a cheque capture end to end. The page's CameraHandler actions start
 * the deposit screen, which starts the camera workflow activity. The workflow's picture goes back
 * to the deposit screen and from there to the main activity, which answers the page with a
 * thumbnail. Because Robolectric records started activities without launching them, each hop is
 * built and its result handed back by hand. show() stores the intents and the deposit screen in
 * fields for the later steps. Other tests cover the upload to the test Server, cancelling, a
 * capture with no picture, the camera permission and the deposit entry from the menu setting.
 */
package com.obbevio.mobileapp;

import static com.obbevio.testsupport.Calls.exec;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceView;
import android.webkit.CookieManager;

import com.lanlazo.imaging.ImageConverter;
import com.lanlazo.misnap.camera.CameraController;
import com.lanlazo.misnap.camera.PreviewSize;
import com.lanlazo.misnap.misnapworkflow_UX2.MiSnapWorkflowActivity_UX2;
import com.obbevio.plugins.commonplugin.EnvironmentData;
import com.obbevio.plugins.feature.deposit.model.ImageHolder;
import com.obbevio.plugins.feature.deposit.ui.DepositCaptureActivity;
import com.obbevio.testsupport.AppState;
import com.obbevio.testsupport.Calls;
import com.obbevio.testsupport.Server;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TiffConstants;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import md.classic.at.blackville.R;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private MainActivity main;

    @Before
    public void start() {
        // Runs before the activity is built, so each test starts from the state
        // AppState.newProcess sets up.
        AppState.newProcess();
        Server.get();
        // Registers camera 0 as back-facing with a sensor orientation of 90, so the workflow finds
        // a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        // The camera feature and permission are granted before MainActivity exists, so the
        // workflow never asks for permission; the permission test denies it again afterwards.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // ImageHolder is a singleton, so images from an earlier test would otherwise leak into
        // checks such as the null front thumbnail.
        ImageHolder.getInstance().clear();
    }

    /**
     * getDeclaredField searches only the object's own class, so a field inherited from a
     * superclass throws NoSuchFieldException here.
     */
    private static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Runs the tasks already posted to the main looper, so callbacks queued by the code under test
     * happen before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Set by show() and read by the rest of the same test; JUnit builds a new instance for each
     * test, so nothing carries over between tests.
     */
    private Intent depositIntent;
    private Activity deposit;
    private Intent workflowIntent;

    /** The page's "show" for one side: the deposit screen it opens, and the capture that screen starts. */
    private Calls show(int side) throws Exception {
        // The argument is a JSON array string; side 1 gives [{"chequeImageSide":1}]. The returned
        // Calls keeps collecting, so the answer that arrives after the capture can still be read
        // from it.
        Calls shown = exec(main.primaryWebView, "CameraHandler", "show", "[{\"chequeImageSide\":" + side + "}]");
        idle();
        // Main only records the intent it started, so the deposit screen is built from that intent
        // and set up here. The workflow intent is taken from the deposit screen the same way.
        depositIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        deposit = Robolectric.buildActivity(DepositCaptureActivity.class, depositIntent).setup().get();
        workflowIntent = shadowOf(deposit).getNextStartedActivityForResult().intent;
        return shown;
    }

    /** One side through the page's "show": deposit screen, camera workflow, frame, JPEG, thumbnail. */
    private String captureSide(int side, int shade) throws Exception {
        Calls shown = show(side);
        assertEquals(MiSnapWorkflowActivity_UX2.class.getName(), workflowIntent.getComponent().getClassName());

        MiSnapWorkflowActivity_UX2 workflow = Robolectric.buildActivity(MiSnapWorkflowActivity_UX2.class, workflowIntent).setup().get();
        CameraController controller = (CameraController) field(workflow, "controller");
        // The surface view and the capture button appear asynchronously, so polling continues
        // until both exist and the click below cannot miss.
        Server.waitFor(() -> controller.getSurfaceView() != null && workflow.findViewById(R.id.capture_button) != null);
        SurfaceView surface = controller.getSurfaceView();
        // Reports a 1920x1080 surface to the controller; the idle call then runs whatever that
        // posts on the main looper before the camera is read.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 1920, 1080);
        idle();
        Camera camera = (Camera) field(field(controller, "cameraHolder"), "camera");
        PreviewSize size = controller.getCamera().getPreviewSize();
        // A YUV 4:2:0 frame has one luma byte per pixel plus half as much chroma, so a 640x480
        // preview needs 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[size.getWidth() * size.getHeight() * 3 / 2];
        // The front uses shade 60 and the back 200, so the two sides' frames differ.
        java.util.Arrays.fill(frame, (byte) shade);
        shadowOf(camera).invokePreviewCallback(frame); // the first frame reports the preview started
        idle();
        // The focus callback is delivered only if the controller asked for focus, as a real camera
        // would.
        if (shadowOf(camera).hasRequestedAutoFocus()) {
            shadowOf(camera).invokeAutoFocusCallback(true, camera); // the lens settles
        }
        workflow.findViewById(R.id.capture_button).performClick();
        // The test checks the workflow is finishing only after a second frame has been delivered
        // following the click.
        shadowOf(camera).invokePreviewCallback(frame);
        idle();
        assertTrue(workflow.isFinishing());
        Intent picture = shadowOf(workflow).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(workflow).getResultCode());
        byte[] jpeg = picture.getByteArrayExtra("com.lanlazo.misnap.PICTURE");
        // FF D8 is the JPEG start-of-image marker, which shows the extra holds an encoded JPEG and
        // not raw frame bytes.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);

        // Hands the workflow's result to the deposit screen, then waits, because the deposit
        // screen finishes asynchronously.
        shadowOf(deposit).receiveResult(workflowIntent, Activity.RESULT_OK, picture);
        Server.waitFor(() -> deposit.isFinishing());
        // The deposit screen's own result is passed on to main, which answers the page call made
        // in show().
        shadowOf(main).receiveResult(depositIntent, Activity.RESULT_OK, shadowOf(deposit).getResultIntent());
        idle();
        // The answer is a JSON array: index 0 echoes the side and index 2 holds the thumbnail as a
        // JPEG data URL.
        JSONArray answer = new JSONArray(shown.last().getMessage());
        assertEquals(side, answer.getInt(0));
        assertTrue(answer.getString(2).startsWith("data:image/jpeg;base64,"));
        return answer.getString(2);
    }

    @Test
    public void bothSidesCaptureThumbnailsAndTheDepositUploadsThem() throws Exception {
        assertEquals("\"Yes\"", exec(main.primaryWebView, "CameraHandler", "showDepositPage", "[]").last().getMessage());
        String front = captureSide(0, 60);
        captureSide(1, 200);

        // Strips the data URL prefix by its length before decoding the base64, so the bitmap is
        // decoded from the bare JPEG bytes.
        byte[] thumb = Base64.decode(front.substring("data:image/jpeg;base64,".length()), Base64.DEFAULT);
        Bitmap small = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
        assertEquals(100, small.getWidth());
        assertEquals(42, small.getHeight());
        // cleanUpImages 0 leaves the images in place; the front thumbnail comes back first, equal
        // to the one the capture returned.
        JSONArray both = new JSONArray(exec(main.primaryWebView, "CameraHandler", "loadChequeThumbnails", "[{\"cleanUpImages\":0}]").last().getMessage());
        assertEquals(front, both.getString(0));

        final Calls signedOut;
        // While this test holds the monitor of the server's private log, the server answers
        // nothing. submitDeposit returning no result inside the block shows that it hands the
        // uploads off instead of blocking the page's call.
        Field log = Server.get().getClass().getDeclaredField("log");
        log.setAccessible(true);
        synchronized (log.get(Server.get())) { // the server answers nothing while its log is held
            signedOut = exec(main.primaryWebView, "CameraHandler", "submitDeposit", "[]");
            assertTrue("the page's thread is free while the uploads wait", signedOut.results.isEmpty());
        }
        // No session cookie exists yet, so once the server answers, the upload result reports
        // Unauthorized.
        Server.waitFor(() -> !signedOut.results.isEmpty());
        assertEquals("Unauthorized", new JSONObject(signedOut.last().getMessage()).getString("uploadStatus"));

        signIn();
        Calls submitted = exec(main.primaryWebView, "CameraHandler", "submitDeposit", "[]");
        Server.waitFor(() -> !submitted.results.isEmpty());
        // Calls stores the status as an int, so it is compared with the enum's ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), submitted.last().getStatus());
        Path uploads = Server.data().resolve("uploads");
        // The uploaded files must match ImageHolder's bytes exactly, one file for each side.
        assertTrue(java.util.Arrays.equals(ImageHolder.getInstance().getFrontImageData(), Files.readAllBytes(uploads.resolve("rdcFrontSide.jpg"))));
        assertTrue(java.util.Arrays.equals(ImageHolder.getInstance().getBackImageData(), Files.readAllBytes(uploads.resolve("rdcBackSide.jpg"))));
        // The back JPEG carries a JSON report in its EXIF ImageDescription tag; Sanselan reads it
        // straight from the uploaded bytes.
        JSONObject report = new JSONObject(((JpegImageMetadata) Sanselan.getMetadata(Files.readAllBytes(uploads.resolve("rdcBackSide.jpg"))))
                .findEXIFValue(TiffConstants.EXIF_TAG_IMAGE_DESCRIPTION).getStringValue());
        assertEquals("CheckBack", report.getString("Document"));
        String events = report.getJSONArray("UXP").toString();
        // Splitting on "SS" yields one more piece than there are matches, so 2 pieces means
        // exactly one event. This shows that events from the front capture were not added to the
        // back's report.
        assertEquals("this capture's events only: " + events, 2, events.split("\"SS\"").length);

        Calls cleaned = exec(main.primaryWebView, "CameraHandler", "cleanUpChequeImages", "[]");
        // cleanUpChequeImages sends no result; after it the thumbnails are gone and
        // loadChequeThumbnails sends nothing either.
        assertTrue(cleaned.results.isEmpty());
        assertEquals(null, ImageHolder.getInstance().getFrontThumbnail());
        assertTrue(exec(main.primaryWebView, "CameraHandler", "loadChequeThumbnails", "[{\"cleanUpImages\":0}]").results.isEmpty());
    }

    private void signIn() throws Exception {
        String apiBase = EnvironmentData.getInstance().getApiBase();
        // Redirects are not followed, so the Set-Cookie header is read from the login response
        // itself.
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
        try (Response r = client.newCall(new Request.Builder().url(apiBase + "/Login")
                .post(new FormBody.Builder().add("user", "demo").add("password", "demo123").build()).build()).execute()) {
            // Keeps only name=value before the first ';' and drops attributes such as Path. A
            // missing header throws here and fails the test.
            String cookie = r.header("Set-Cookie").split(";")[0];
            // The cookie is set for the CU base URL, the URL it is stored under for the app's
            // WebView requests to use.
            CookieManager.getInstance().setCookie(EnvironmentData.getInstance().getCuBaseUrl(), cookie);
        }
    }

    @Test
    public void cancellingTheCameraReturnsNothingToThePage() throws Exception {
        Calls shown = show(0);
        MiSnapWorkflowActivity_UX2 workflow = Robolectric.buildActivity(MiSnapWorkflowActivity_UX2.class, workflowIntent).setup().get();
        // The back button cancels the workflow. The canceled result with no data is then passed to
        // the deposit screen, which finishes as canceled.
        workflow.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(workflow).getResultCode());
        shadowOf(deposit).receiveResult(workflowIntent, Activity.RESULT_CANCELED, null);
        assertTrue(deposit.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(deposit).getResultCode());
        // The page's show call gets no answer at all on cancel, and no thumbnail is stored.
        assertTrue(shown.results.isEmpty());
        assertEquals(null, ImageHolder.getInstance().getFrontThumbnail());
    }

    @Test
    public void aCaptureWithoutAPictureShowsTheFailureAndKeepsTheScreen() throws Exception {
        show(0);
        // An OK result that has only a result code and no picture extra. The deposit screen must
        // show the failure toast and stay open so the user can retry.
        shadowOf(deposit).receiveResult(workflowIntent, Activity.RESULT_OK, new Intent()
                .putExtra("com.lanlazo.misnap.ResultCode", "SuccessVideo")); // its JPEG could not be encoded
        Server.waitFor(() -> deposit.getString(R.string.fail_to_use_image_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(deposit.isFinishing());
    }

    @Test
    public void leavingTheCaptureScreenCancelsItAndLetsTheCameraGo() throws Exception {
        show(0);
        ActivityController<MiSnapWorkflowActivity_UX2> screen = Robolectric.buildActivity(MiSnapWorkflowActivity_UX2.class, workflowIntent).setup();
        CameraController controller = (CameraController) field(screen.get(), "controller");
        Server.waitFor(() -> controller.getSurfaceView() != null);
        Camera camera = (Camera) field(field(controller, "cameraHolder"), "camera");

        // Pausing and stopping the workflow makes it finish as canceled and release the camera.
        screen.pause().stop();
        assertTrue(screen.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
        assertTrue(shadowOf(camera).isReleased());
        shadowOf(deposit).receiveResult(workflowIntent, Activity.RESULT_CANCELED, null);
        // The deposit screen answers a canceled workflow with a toast.
        assertEquals("Operation canceled!!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchingToVideoKeepsThePreviewRunningAndOddSizedFramesConvert() throws Exception {
        // The workflow is started directly with an empty JSON job settings extra, without the
        // deposit screen in between.
        Intent start = new Intent(main, MiSnapWorkflowActivity_UX2.class).putExtra("misnap.lanlazo.com.JobSettings", "{}");
        MiSnapWorkflowActivity_UX2 workflow = Robolectric.buildActivity(MiSnapWorkflowActivity_UX2.class, start).setup().get();
        CameraController controller = (CameraController) field(workflow, "controller");
        Server.waitFor(() -> controller.getSurfaceView() != null);
        shadowOf(controller.getSurfaceView()).getFakeSurfaceHolder().emitSurfaceChanged(0, 1920, 1080);
        idle();
        Camera camera = (Camera) field(field(controller, "cameraHolder"), "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        // After a capture mode change, the camera must still be previewing.
        controller.onCaptureModeChanged(2);
        assertTrue(shadowOf(camera).isPreviewing());

        // Odd sizes round the chroma up: a 3x3 image has 9 luma bytes plus 2x2 chroma blocks of 2
        // bytes each, so 9 + 8 = 17 bytes.
        byte[] yuv = ImageConverter.bitmapToYuv(Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888));
        assertEquals(9 + 8, yuv.length);
    }

    @Test
    public void withoutTheCameraPermissionTheWorkflowAsksAndARefusalCancels() throws Exception {
        // Overrides the grant made in start(), so the workflow must ask for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Intent start = new Intent(main, MiSnapWorkflowActivity_UX2.class).putExtra("misnap.lanlazo.com.JobSettings", "{}");
        MiSnapWorkflowActivity_UX2 workflow = Robolectric.buildActivity(MiSnapWorkflowActivity_UX2.class, start).setup().get();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(workflow).getLastRequestedPermission();
        assertEquals(2, asked.requestCode);
        assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
        // A refusal delivered under the same request code 2 must finish the workflow as canceled.
        workflow.onRequestPermissionsResult(2, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(workflow.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(workflow).getResultCode());
    }

    @Test
    public void depositEntryFromTheSettingOpensTheDepositPageOrTheNotSupportedDialog() throws Exception {
        // The page's JavaScript interface is looked up under the name mdiLocal on the primary
        // WebView.
        MdiLocalJavaScriptInterface js = (MdiLocalJavaScriptInterface)
                shadowOf((android.webkit.WebView) main.primaryWebView.getView()).getJavascriptInterface("mdiLocal");
        assertEquals("true", js.getIsPaymentsEnabled());
        // With the camera available, the deposit section shows the secondary WebView loaded at the
        // API base plus /OnlineBanking/Deposit.
        main.changeToSection(com.obbevio.mobileapp.deposit.RemoteDepositManager.buildFeatureConfig());
        Server.waitFor(() -> main.secondaryWebView.getView().getVisibility() == android.view.View.VISIBLE);
        assertEquals(EnvironmentData.getInstance().getApiBase() + "/OnlineBanking/Deposit",
                shadowOf((android.webkit.WebView) main.secondaryWebView.getView()).getLastLoadedUrl());

        // The start's upgrade grace message comes first, so it cannot come after the dialog watched here.
        Server.waitFor(() -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null);
        // With the camera feature turned off, the same entry shows the not-supported dialog
        // instead of the page.
        shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        main.changeToSection(com.obbevio.mobileapp.deposit.RemoteDepositManager.buildFeatureConfig());
        idle();
        assertEquals("This device has no camera, so cheques cannot be deposited with it.",
                shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
