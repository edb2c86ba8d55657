/*
 * Robolectric tests of the launcher screen: its full-screen window and underlined texts, the
 * gallery and camera flows into CropActivity, the saved-images button, the leave dialog and the
 * permission flow. start resolves the launcher activity from the manifest, and launchGranted
 * grants PERMISSIONS first, which CropActivityTest relies on to reach the editor. MediaScanner
 * stands in for the media provider that the camera path calls, and answerPermissions replays the
 * platform's permission answer.
 */
package com.elmevia.dslrblurecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * launchGranted grants these permissions, and answerPermissions reports them back in the same
     * order.
     */
    static final String[] PERMISSIONS = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** Starts the activity that the manifest's launcher intent resolves to, as a user's tap does. */
    static ActivityController<? extends Activity> start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The activity is taken from the manifest's launcher intent, so launchGranted's cast to
        // MainActivity holds only while MainActivity is the launcher.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> activityClass = Class.forName(launcher.getComponent().getClassName());
        // setup drives the activity through create, start and resume.
        return Robolectric.buildActivity(activityClass.asSubclass(Activity.class), launcher).setup();
    }

    static Activity launch() throws Exception {
        return start().get();
    }

    static MainActivity launchGranted() throws Exception {
        // Granting before launch means the activity never requests permissions, as
        // noPermissionRequestWhenAllAreGranted checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        return (MainActivity) launch();
    }

    @Test
    public void startsFullScreenWithUnderlinedTextsAndWritesAScreenshot() throws Exception {
        MainActivity activity = launchGranted();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertText(activity, R.id.txtUp, R.string.ddtext1);
        assertText(activity, R.id.txtBtom, R.string.app_name1);

        View screen = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // Written to target relative to the working directory. The image is not asserted; only its
        // path is printed.
        File png = new File("target", "main-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: " + png.getAbsolutePath());
    }

    private static void assertText(Activity activity, int id, int stringId) {
        TextView text = (TextView) activity.findViewById(id);
        assertEquals(activity.getString(stringId), text.getText().toString());
        Spanned spanned = (Spanned) text.getText();
        // Exactly one UnderlineSpan must cover the text.
        assertEquals(1, spanned.getSpans(0, spanned.length(), UnderlineSpan.class).length);
        // The text's typeface must be the very instance that ExifUtils returns.
        assertSame(ExifUtils.getTypeface(activity), text.getTypeface());
    }

    @Test
    public void galleryPicksAnImageAndOpensTheEditor() throws Exception {
        MainActivity activity = launchGranted();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.btmGalry).performClick();
        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Clearing here ensures that the next started activity is the editor started by the
        // result.
        shadow.clearNextStartedActivities();

        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(picked, editor.getData());

        // A result with no data is the harmless mistake: an alert, and no editor.
        shadow.receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // No editor is started; the alert shows the picUpImg message instead.
        assertNull(shadow.getNextStartedActivity());
        assertEquals(activity.getString(R.string.picUpImg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void cameraWritesTheTempFileAndOpensTheEditorWithIt() throws Exception {
        // Registered under MediaStore.AUTHORITY, so a call to the media provider lands in
        // MediaScanner.call and records the path it was given.
        MediaScanner media = Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY).get();
        MainActivity activity = launchGranted();
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.btnCam).performClick();
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        File temp = new File(Environment.getExternalStorageDirectory(), ".temp.jpg");
        // Clicking the camera button sends the temp file's path to the media provider.
        assertEquals(temp.getPath(), media.scanned);

        // The capture result carries no data, yet the editor still gets the temp file's Uri.
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(CropActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(Uri.fromFile(temp), editor.getData());
    }

    @Test
    public void cameraPhotoReachesTheEditorAfterTheScreenIsRecreated() throws Exception {
        Robolectric.buildContentProvider(MediaScanner.class).create(MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ActivityController<? extends Activity> controller = start();
        controller.get().findViewById(R.id.btnCam).performClick();
        Intent capture = shadowOf(controller.get()).getNextStartedActivityForResult().intent;

        // recreate replaces the activity with a new instance. The result then goes to the new
        // instance, which must still open the editor with the temp file.
        controller.recreate();
        ShadowActivity shadow = shadowOf(controller.get());
        shadow.receiveResult(capture, Activity.RESULT_OK, null);
        Intent editor = shadow.getNextStartedActivity();
        assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), ".temp.jpg")), editor.getData());
    }

    /**
     * The device's media provider: for apps that target an SDK below 30, the platform hands a file
     * Uri given to the camera to it, to be scanned into a content Uri.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * The path from the most recent call, or null before any call.
         */
        String scanned;

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            scanned = path;
            Bundle out = new Bundle();
            // Answers every call with the same content Uri under EXTRA_STREAM.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return out;
        }

        /**
         * The remaining provider methods return null, 0 or true and keep no data.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void myImagesOpensTheSavedScreenAndShowsTheAd() throws Exception {
        MainActivity activity = launchGranted();
        activity.findViewById(R.id.btnYoImg).performClick();
        assertEquals(SavedHistoryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // After the click, mAd must report loaded.
        assertTrue(activity.mAd.isLoaded());
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        MainActivity activity = launchGranted();
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // Yes starts an ACTION_VIEW whose id parameter is the package name, shows the thank-you
        // toast and keeps the screen open.
        dialog.findViewById(R.id.btn_yes).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getPackageName(), store.getData().getQueryParameter("id"));
        assertEquals(activity.getString(R.string.thank_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        // No finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aRefusalBringsThePermissionDialogUntilAllAreGranted() throws Exception {
        MainActivity activity = (MainActivity) launch();
        ShadowActivity shadow = shadowOf(activity);
        // Without granted permissions, the launch requests them, and the same request code is
        // checked again after the dialog's ok.
        assertEquals(0x64, shadow.getLastRequestedPermission().requestCode);

        answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.settings).getVisibility());
        // ok dismisses the dialog and requests the permissions again.
        dialog.findViewById(R.id.ok).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(0x64, shadow.getLastRequestedPermission().requestCode);

        answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        ShadowDialog.getLatestDialog().findViewById(R.id.settings).performClick();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.intent.getAction());
        // The settings button opens the app's details page in system settings, with the package
        // name as a package: Uri.
        assertEquals("package:" + activity.getPackageName(), settings.intent.getData().toString());

        // Back from settings with a permission still missing: the dialog again.
        Dialog beforeSettings = ShadowDialog.getLatestDialog();
        // A permission is still missing on return from settings, so a new dialog instance appears.
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        Dialog afterSettings = ShadowDialog.getLatestDialog();
        assertTrue(afterSettings != beforeSettings && afterSettings.isShowing());

        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        answerPermissions(activity, PackageManager.PERMISSION_GRANTED);
        // Once all permissions are granted, no new dialog appears.
        assertSame(afterSettings, ShadowDialog.getLatestDialog());
    }

    /** The answer to the last permission request, delivered the way the platform delivers it. */
    private static void answerPermissions(Activity activity, int result) {
        // One result for each permission, all with the same value, in PERMISSIONS order.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMISSIONS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result, result, result});
        // Delivered through the activity-result path under the who string that the platform uses
        // for permission requests, with the request code of the last request.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(activity).getLastRequestedPermission().requestCode, Activity.RESULT_OK, answer);
    }

    @Test
    public void noPermissionRequestWhenAllAreGranted() throws Exception {
        MainActivity activity = launchGranted();
        // With all permissions granted at launch, neither a request nor a dialog happens.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
