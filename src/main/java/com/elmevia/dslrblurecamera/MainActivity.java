/*
 * Main screen of a photo-blur app: it shows a full-screen home layout, asks for camera and storage
 * permissions, and lets the user pick an image from the gallery or take one with the camera, then
 * opens CropActivity with that image's URI as the intent data. cameraFile links
 * onCameraButtonClick, onActivityResult and the save and restore in onSaveInstanceState and
 * onCreate, so a capture still resolves after the activity is recreated. showSettingsButton links
 * onRequestPermissionsResult to permissionDialog, which keeps reopening until all three
 * permissions are held. The history button also loads a rewarded video ad, which is shown as soon
 * as its load callback fires.
 */
package com.elmevia.dslrblurecamera;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources.NotFoundException;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.io.File;

/**
 * Acts as its own click listener for the three home buttons and as the rewarded-ad listener for
 * mAd.
 */
public class MainActivity extends Activity implements View.OnClickListener, RewardedVideoAdListener {
    /**
     * The gallery and camera codes tell apart the results in onActivityResult, so each must stay
     * distinct from the other codes here.
     */
    private static final int SELECT_PICTURE_FROM_GALLERY = 907;
    private static final int SELECT_PICTURE_FROM_CAMERA = 905;
    /**
     * REQUEST_PERMISSION marks the return from the app settings screen. PERMISSIONS_REQUEST marks
     * the runtime permission prompt. The first arrives in onActivityResult, the second in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_PERMISSION = 101;
    private static final int PERMISSIONS_REQUEST = 100;
    /**
     * editor and prefs both open the private "MY_PREFS_NAME" file. preferences and ratePreferences
     * both hold the default shared preferences.
     */
    public SharedPreferences prefs;
    public SharedPreferences.Editor editor;
    SharedPreferences preferences;
    SharedPreferences ratePreferences;
    /**
     * Stays null until the camera button is pressed. After that it names the file the camera app
     * writes to.
     */
    private File cameraFile = null;
    private boolean showSettingsButton = false;

    /**
     * Created again on each history-button click, so it always refers to the ad from the latest
     * request.
     */
    RewardedVideoAd mAd;
    String payload = "ANY_PAYLOAD_STRING";

    /**
     * Restores cameraFile first, because a camera result can arrive right after recreation and
     * needs it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            this.cameraFile = (File) savedInstanceState.getSerializable("cameraFile");
        }

        // Runtime permissions exist only from API 23 (M) on. Only the camera permission is checked
        // before asking, but all three are requested together under PERMISSIONS_REQUEST.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int accessCamera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
            if (accessCamera == PackageManager.PERMISSION_DENIED) {
                String[] permissions = new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // The result of this first request arrives with PERMISSIONS_REQUEST, so a refusal
                // here brings permissionDialog through onRequestPermissionsResult.
                requestPermissions(permissions, PERMISSIONS_REQUEST);
            }
        }

        // Window flags are set before the layout is inflated, so the screen opens without a status
        // bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        // editor and prefs point at the same file, so writes made through editor can be read back
        // through prefs after a commit or apply.
        this.editor = this.getSharedPreferences("MY_PREFS_NAME", MODE_PRIVATE).edit();
        this.prefs = this.getSharedPreferences("MY_PREFS_NAME", Context.MODE_PRIVATE);
        ratePreferences = PreferenceManager.getDefaultSharedPreferences(this);

        ((TextView) this.findViewById(R.id.txtUp)).setTypeface(ExifUtils.getTypeface(this));
        ((TextView) this.findViewById(R.id.txtBtom)).setTypeface(ExifUtils.getTypeface(this));
        ((TextView) this.findViewById(R.id.txtBtom)).setText(Html.fromHtml("<u>" + this.getResources().getString(R.string.app_name1 ) + "</u>"));
        ((TextView) this.findViewById(R.id.txtUp)).setText(Html.fromHtml( "<u>"+ this.getResources().getString(R.string.ddtext1 )+ "</u>"));
    }


    /**
     * Picks the action from the clicked view's id. Ids that match no case are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btmGalry: {
                onGalleryButtonClick();
                return;
            }
            case R.id.btnCam: {
                onCameraButtonClick();
                return;
            }
            case R.id.btnYoImg: {
                // The listener is set before loading, so this activity receives
                // onRewardedVideoAdLoaded and shows the ad.
                mAd = MobileAds.getRewardedVideoAdInstance(this);
                mAd.setRewardedVideoAdListener(this);
                loadRewardedVideo();
                // The history screen starts right away and does not wait for the ad to load or to
                // finish.
                startActivity(new Intent(this, SavedHistoryActivity.class));
                return;
            }
        }
    }

    /**
     * Picked images are handled only when resultCode is RESULT_OK. The settings-screen check
     * further down runs for any resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Example: gallery code 907 with null data shows the message dialog. Camera code 905 with
        // null data skips it and reaches the camera branch.
        if (resultCode == Activity.RESULT_OK) {
            try {
                // The camera writes to cameraFile, so only other requests need returned data
                if (data == null && requestCode != SELECT_PICTURE_FROM_CAMERA) {
                    try {
                        // A single-button dialog. Its button only closes the dialog, so the user
                        // stays on this screen to try again.
                        new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_DeviceDefault_Dialog)
                                .setMessage(PhotoBlurConstant.getSpannableString(this, Typeface.DEFAULT, R.string.picUpImg)).setPositiveButton(PhotoBlurConstant.getSpannableString(this, Typeface.DEFAULT, R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                return;
                            }
                        }).create().show();
                    } catch (OutOfMemoryError e1) {
                        e1.printStackTrace();
                    } catch (ArrayIndexOutOfBoundsException d2) {
                        d2.printStackTrace();
                    } catch (ActivityNotFoundException d2) {
                        d2.printStackTrace();
                    } catch (NotFoundException d2) {
                        d2.printStackTrace();
                    } catch (NullPointerException d2) {
                        d2.printStackTrace();
                    } catch (StackOverflowError d2) {
                        d2.printStackTrace();
                    }
                } else if (requestCode == SELECT_PICTURE_FROM_GALLERY) {
                    Uri selectedImageUri;
                    selectedImageUri = data.getData();
                    Intent cropIntent = new Intent(MainActivity.this, CropActivity.class);
                    cropIntent.setData(selectedImageUri);
                    startActivity(cropIntent);
                } else if (requestCode == SELECT_PICTURE_FROM_CAMERA) {
                    Uri selectedImageUri;
                    try {
                        // This uses the file set in onCameraButtonClick. If the activity is
                        // recreated while the camera is open, onCreate restores it from the saved
                        // instance state.
                        selectedImageUri = Uri.fromFile(this.cameraFile);
                        Intent cropIntent = new Intent(MainActivity.this, CropActivity.class);
                        cropIntent.setData(selectedImageUri);
                        startActivity(cropIntent);
                    } catch (OutOfMemoryError d2) {
                        d2.printStackTrace();
                    } catch (ArrayIndexOutOfBoundsException d2) {
                        d2.printStackTrace();
                    } catch (ActivityNotFoundException d2) {
                        d2.printStackTrace();
                    } catch (NotFoundException d2) {
                        d2.printStackTrace();
                    } catch (NullPointerException d2) {
                        d2.printStackTrace();
                    } catch (StackOverflowError d2) {
                        d2.printStackTrace();
                    }
                }
            } catch (OutOfMemoryError d2) {
                d2.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException d2) {
                d2.printStackTrace();
            } catch (ActivityNotFoundException d2) {
                d2.printStackTrace();
            } catch (NotFoundException d2) {
                d2.printStackTrace();
            } catch (NullPointerException d2) {
                d2.printStackTrace();
            } catch (StackOverflowError d2) {
                d2.printStackTrace();
            }
        }
        // The settings screen is left with the back key, so its resultCode is usually not
        // RESULT_OK. That is why this check sits outside the block above.
        if (requestCode == REQUEST_PERMISSION) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // If any one of the three permissions is still missing, the dialog reopens.
                    // With all three granted, nothing else happens.
                    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        try {
                            permissionDialog();
                        } catch (OutOfMemoryError e1) {

                            e1.printStackTrace();
                        } catch (ArrayIndexOutOfBoundsException e1) {

                            e1.printStackTrace();
                        } catch (ActivityNotFoundException e1) {

                            e1.printStackTrace();
                        } catch (NotFoundException e1) {

                            e1.printStackTrace();
                        } catch (NullPointerException e1) {

                            e1.printStackTrace();
                        } catch (StackOverflowError e1) {

                            e1.printStackTrace();
                        }
                    }
                } catch (OutOfMemoryError e1) {
                    e1.printStackTrace();
                } catch (ArrayIndexOutOfBoundsException e1) {
                    e1.printStackTrace();
                } catch (ActivityNotFoundException e1) {
                    e1.printStackTrace();
                } catch (NotFoundException e1) {
                    e1.printStackTrace();
                } catch (NullPointerException e1) {
                    e1.printStackTrace();
                } catch (StackOverflowError e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    /**
     * Saves cameraFile under the same "cameraFile" key that onCreate reads back. If the camera was
     * never opened, a null is saved and restored.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("cameraFile", this.cameraFile);
    }

    /**
     * Uses one fixed name at the root of external storage, so each capture replaces the previous
     * temporary image.
     */
    public void onCameraButtonClick() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        this.cameraFile = new File(Environment.getExternalStorageDirectory(), ".temp.jpg");
        // The EXTRA_OUTPUT extra names the file where the camera app should save the full image.
        // Because the image goes there, the result Intent for this request may be null.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(this.cameraFile));
        this.startActivityForResult(intent, SELECT_PICTURE_FROM_CAMERA);
    }

    /**
     * An ACTION_PICK for any image type, wrapped in a chooser titled with select_picture. Its
     * result returns under SELECT_PICTURE_FROM_GALLERY.
     */
    public void onGalleryButtonClick() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        this.startActivityForResult(Intent.createChooser(intent, this.getResources().getString(R.string.select_picture)), SELECT_PICTURE_FROM_GALLERY);
    }

    /**
     * Replaces the default back action. The activity closes only through btn_no. Dismissing the
     * dialog in any other way leaves it open.
     */
    @Override
    public void onBackPressed() {
        final Dialog dialog = new Dialog(MainActivity.this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.exit_dialog);
        // Because the dialog can be cancelled, a second back press or a tap outside just closes
        // the dialog.
        dialog.setCancelable(true);
        TextView exittxt = (TextView) dialog.findViewById(R.id.txt_free);
        exittxt.setText(this.getResources().getString(R.string.exit_warning));
        exittxt.setTypeface(Typeface.DEFAULT);
        Button btn_yes = (Button) dialog.findViewById(R.id.btn_yes);
        Button btn_no = (Button) dialog.findViewById(R.id.btn_no);
        btn_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() runs first and the dialog is dismissed after it, so it does not outlive
                // the closing activity.
                MainActivity.this.finish();
                dialog.dismiss();
            }
        });
        btn_yes.setOnClickListener(new View.OnClickListener() {
            // Built once, when the listener is created, from this app's package name. It opens the
            // store listing for this package.
            String url = "https://play.google.com/store/apps/details?id=" + MainActivity.this.getPackageName();

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                MainActivity.this.startActivity(intent);
                // The dialog closes and a thank-you toast appears after the viewer intent is
                // started. The activity itself stays open.
                dialog.cancel();
                Toast.makeText(MainActivity.this, MainActivity.this.getResources().getString(R.string.thank_toast), Toast.LENGTH_SHORT).show();
            }
        });
        dialog.show();
    }

    /**
     * Cannot be cancelled, so only its buttons close it. Each call builds a new Dialog instead of
     * reusing an earlier one.
     */
    public void permissionDialog() {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_DeviceDefault_Dialog_NoActionBar);
        dialog.setContentView(R.layout.permissionsdialog);
        dialog.setTitle(this.getResources().getString(R.string.permission));
        dialog.setCancelable(false);
        Button btnOk = (Button) dialog.findViewById(R.id.ok);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onClick(View view) {
                // All three permissions are requested together each time, even those already
                // granted.
                String[] permissions = new String[]{Manifest.permission.CAMERA,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
                // This request uses PERMISSIONS_REQUEST, like the one in onCreate, so its answer
                // goes to onRequestPermissionsResult and may reopen this dialog.
                requestPermissions(permissions, PERMISSIONS_REQUEST);
                dialog.dismiss();
            }
        });
        // showSettingsButton starts false. It is set to true only in onRequestPermissionsResult,
        // so the first dialog has only the ok button, and the dialogs that follow also show
        // settings.
        if (showSettingsButton) {
            try {
                // Shown only after at least one refusal. It opens this app's details page in
                // system settings.
                Button btnSettings = (Button) dialog.findViewById(R.id.settings);
                btnSettings.setVisibility(View.VISIBLE);
                btnSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Intent detailsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", getPackageName(), null));
                        // Uses REQUEST_PERMISSION, so onActivityResult checks the permissions
                        // again when the user comes back.
                        startActivityForResult(detailsIntent, REQUEST_PERMISSION);
                        dialog.dismiss();
                    }
                });
            } catch (OutOfMemoryError e1) {

                e1.printStackTrace();
            } catch (ArrayIndexOutOfBoundsException e1) {

                e1.printStackTrace();
            } catch (ActivityNotFoundException e1) {

                e1.printStackTrace();
            } catch (NotFoundException e1) {

                e1.printStackTrace();
            } catch (NullPointerException e1) {

                e1.printStackTrace();
            } catch (StackOverflowError e1) {

                e1.printStackTrace();
            }
        }
        dialog.show();
    }

    /**
     * Only PERMISSIONS_REQUEST is handled. Results with any other code are ignored.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST: {
                // Only the first result, the camera permission, decides which branch runs. Both
                // branches then check all three permissions again, so a grant of just some of them
                // still brings the dialog back. An empty grantResults array, from an interrupted
                // request, takes the refusal branch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                try {

                                    // The flag is set before the dialog is built, so
                                    // permissionDialog already shows the settings button on this
                                    // call.
                                    showSettingsButton = true;
                                    permissionDialog();
                                } catch (OutOfMemoryError e1) {

                                    e1.printStackTrace();
                                } catch (ArrayIndexOutOfBoundsException e1) {

                                    e1.printStackTrace();
                                } catch (ActivityNotFoundException e1) {

                                    e1.printStackTrace();
                                } catch (NotFoundException e1) {

                                    e1.printStackTrace();
                                } catch (NullPointerException e1) {

                                    e1.printStackTrace();
                                } catch (StackOverflowError e1) {

                                    e1.printStackTrace();
                                }
                            } else {
                                // All three permissions are held, so no dialog is shown.
                                return;
                            }
                        } catch (OutOfMemoryError e1) {

                            e1.printStackTrace();
                        } catch (ArrayIndexOutOfBoundsException e1) {

                            e1.printStackTrace();
                        } catch (ActivityNotFoundException e1) {

                            e1.printStackTrace();
                        } catch (NotFoundException e1) {

                            e1.printStackTrace();
                        } catch (NullPointerException e1) {

                            e1.printStackTrace();
                        } catch (StackOverflowError e1) {

                            e1.printStackTrace();
                        }
                    }
                } else {
                    // A refusal, or an empty result, leads to the same three-permission check and
                    // the same dialog with the settings button.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        try {
                            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                try {
                                    showSettingsButton = true;
                                    permissionDialog();
                                } catch (OutOfMemoryError e1) {

                                    e1.printStackTrace();
                                } catch (ArrayIndexOutOfBoundsException e1) {

                                    e1.printStackTrace();
                                } catch (ActivityNotFoundException e1) {

                                    e1.printStackTrace();
                                } catch (NotFoundException e1) {

                                    e1.printStackTrace();
                                } catch (NullPointerException e1) {

                                    e1.printStackTrace();
                                } catch (StackOverflowError e1) {

                                    e1.printStackTrace();
                                }
                            } else {
                                return;
                            }
                        } catch (OutOfMemoryError e1) {

                            e1.printStackTrace();
                        } catch (ArrayIndexOutOfBoundsException e1) {

                            e1.printStackTrace();
                        } catch (ActivityNotFoundException e1) {

                            e1.printStackTrace();
                        } catch (NotFoundException e1) {

                            e1.printStackTrace();
                        } catch (NullPointerException e1) {

                            e1.printStackTrace();
                        } catch (StackOverflowError e1) {

                            e1.printStackTrace();
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Returns true only when an active network exists and reports that it is connected. A null
     * active network gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Only calls the superclass. The ad is neither resumed nor paused here.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Needs mAd to be set and its listener attached first, as the history-button case does. The
     * result comes back through the listener methods below.
     */
    private void loadRewardedVideo() {
        Log.i("videoadd reverdad", "add videoadd");
        // The request marks a test device, and the ad is requested under the given unit id.
        mAd.loadAd("YOUR_REWARDED_AD_UNIT_ID",
                new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build());
    }

    /**
     * Only calls the superclass. mAd is not destroyed here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Shows the ad as soon as it is loaded. isLoaded is checked first, so show is called only on a
     * ready ad.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        try {
            if (mAd.isLoaded()) {
                mAd.show();
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * The remaining ad callbacks do nothing, so opening, starting, closing and leaving the app
     * have no effect here.
     */
    @Override
    public void onRewardedVideoAdOpened() {
    }

    @Override
    public void onRewardedVideoStarted() {
    }

    @Override
    public void onRewardedVideoAdClosed() {
    }

    /**
     * A reward earned is not used or stored anywhere in this activity.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
    }

    /**
     * A failed load is ignored, and the history screen that has already opened carries on without
     * an ad.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
    }

    /**
     * Finishing the video triggers no action either.
     */
    @Override
    public void onRewardedVideoCompleted() {
    }
}
