/*
 * Draws a grid of Gabor patches over a frame layout and keeps the finished grid in mainBitmap. The
 * grid can be saved as a PNG or handed to an overlay service. onCreate reads the stored settings
 * and wires the buttons. The grid button's dialog stores the new columns, sigma and opacity and
 * starts Task_DrawGabor. That task sizes the grid on the UI thread, paints each cell with a kernel
 * from createGabor in the background, and adds the result as the newest child of fLayout. Pressing
 * the button again removes those children. When the activity opens while TestService is running,
 * onCreate stops that service and cancels its notification.
 */
package jp.gr.java_conf.chronogabor;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The fields below are shared by the click handlers, the drawing task and the save path, all of
 * which run on the main thread except doInBackground.
 */
public class SubActivity extends AppCompatActivity {

    private static final String TAG = "Gabor:SubActivity";
    /**
     * Request code for the storage permission request. onRequestPermissionsResult matches it to
     * start the save again once permission is granted.
     */
    public static int ACTION_STORAGE_REQUEST_CODE = 4358;
    /**
     * Request code for the overlay-permission settings screen. onActivityResult matches it to
     * report the outcome in a Snackbar.
     */
    public static int ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 5469;
    /**
     * Notification id that onCreate cancels after stopping a running TestService.
     */
    public static int MY_NOTIFICATION_ID = 1110;
    /**
     * Request code for the image document picker. onActivityResult matches it.
     */
    private static final int RESULT_PICK_IMAGE_FILE = 1000;
    /**
     * Pan-and-zoom view showing the last picked image. Each pick creates a new one and adds it to
     * fLayout.
     */
    private ImageViewTouch touchView;

    /**
     * Display size from onCreate. The first layout pass uses it to give the frame the display's
     * aspect ratio.
     */
    private int displayWidth;
    private int displayHeight;
    /**
     * Frame size captured on the first layout pass. viewWidth is then replaced by the adjusted
     * width.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Number of grid columns. It is read from preferences and set from the dialog in the range 4
     * to 10.
     */
    private int columns;
    /**
     * rows is how many whole cells of edge side fit the height. side is the cell edge in pixels,
     * the available width divided by columns. grids is columns times rows and serves as the
     * progress maximum. Task_DrawGabor.onPreExecute sets all three.
     */
    private int rows;
    private int side;
    private int grids;
    /**
     * Packed color from preferences. Only its red, green and blue bytes reach the drawing, so its
     * alpha byte is ignored.
     */
    private int colors;
    /**
     * Gaussian envelope width in the kernel's -1..1 coordinates. The dialog allows 0.20 to 0.30.
     */
    private double sigma;
    /**
     * Opacity scale from 0 to 255. Each pixel's alpha is the kernel value times this.
     */
    private int alpha;

    /**
     * True once a grid view has been added to fLayout. It decides whether the grid button draws or
     * removes.
     */
    private boolean gaborOn = false;
    /**
     * These flags choose how Task_DrawGabor sizes the grid and how button1 removes it. rotateOn
     * records that a picked landscape image was turned 90 degrees, so saveAsPngImage turns the
     * capture back.
     */
    private boolean photoOn = false;
    private boolean zoomOn = false;
    private boolean rotateOn = false;
    /**
     * Size of the R.id.photo view as measured in onPreExecute. The height is clamped to the frame
     * height.
     */
    private int photoWidth;
    private int photoHeight;

    /**
     * Limits the global layout listener to its first call.
     */
    private boolean mFirstDraw = true;
    private FrameLayout fLayout; //レイアウト
    /**
     * Most recent rendered grid. The overlay button passes it to the application object for
     * TestService.
     */
    private Bitmap mainBitmap;
    /**
     * Non-null only while Task_DrawGabor is running. The dialog's OK button checks it so a second
     * task is not started.
     */
    private ProgressDialog p_Dlg;

    /**
     * Stored purchase flag. When true, no banner or interstitial ad is loaded.
     */
    private boolean paid;
    /**
     * Static, so it is shared by every instance of this activity. It is assigned only when paid is
     * false.
     */
    private static InterstitialAd interstitialAd;
    private static final String I_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        // Set content view
        setContentView(R.layout.activity_main);

        fLayout = findViewById(R.id.my_frame_layout);
        // This acts only on the first layout pass, once the frame has a measured height. It then
        // sets the width, and viewWidth with it, so the frame keeps the display's aspect ratio.
        // For example, a 1080x1920 display with a 1600 px tall frame gets a width of 900.
        // displayWidth and displayHeight are assigned later in onCreate, but before any layout
        // pass runs.
        fLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Without this flag, the width change below would trigger another layout pass.
                // That pass would resize the frame again from the already adjusted size.
                if (mFirstDraw) {
                    viewWidth = fLayout.getWidth();
                    viewHeight = fLayout.getHeight();

                    // 画面全体に広げる
                    fLayout.setLayoutParams(new LinearLayout.LayoutParams((int) ((float) viewHeight / (float) displayHeight * (float) displayWidth), viewHeight));
                    // Read back from the new layout params because getWidth still reports the old
                    // width until the next layout pass.
                    viewWidth = fLayout.getLayoutParams().width;

                    mFirstDraw = false;
                }
            }
        });

        // ディスプレイのサイズを取得
        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        display.getSize(point);

        displayWidth = point.x;
        displayHeight = point.y;

        // Defaults are black, 4 columns, sigma 0.3 and full opacity. New values are stored only
        // when the dialog's OK button is pressed.
        SharedPreferences sharedPref = getSharedPreferences("pref", MODE_PRIVATE);
        colors = sharedPref.getInt("colors", Color.BLACK);
        columns = sharedPref.getInt("columns", 4);
        sigma = sharedPref.getFloat("sigma", 0.3f);
        alpha = sharedPref.getInt("alpha", 255);
        paid = sharedPref.getBoolean("paid", false);

        // The banner view stays in the layout in both cases. It only receives a request when the
        // user has not paid.
        AdView adView = findViewById(R.id.adView);
        if (!paid) {
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(I_AD_UNIT_ID);
            // AdMob用
            AdRequest interRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(interRequest);
        }

        // Only button1 (draw or remove grid), button7 (save) and button3 (overlay) stay visible.
        // The others are hidden just below.
        final MaterialButton button1 = findViewById(R.id.button1);
        final MaterialButton button9 = findViewById(R.id.button9);
        final MaterialButton button3 = findViewById(R.id.button3);
        final MaterialButton button4 = findViewById(R.id.button4);
        final MaterialButton button6 = findViewById(R.id.button6);
        final MaterialButton button8 = findViewById(R.id.button8);
        final MaterialButton button7 = findViewById(R.id.button7);
        final MaterialButton button5 = findViewById(R.id.button5);

        // 使わないボタンを隠す
        button9.setVisibility(View.GONE);
        button4.setVisibility(View.GONE);
        button6.setVisibility(View.GONE);
        button8.setVisibility(View.GONE);
        button5.setVisibility(View.GONE);

        // Gabor:メインの処理
        // ダイアログの設定
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With zoomOn, only the last child, the most recent grid, is removed. Otherwise
                // removeGabor clears every child above the first.
                if (gaborOn) {
                    if (zoomOn) {
                        gaborOn = false;
                        button1.setIcon(getDrawable(R.drawable.ic_gradient_black_24dp));
                        int fragCounts = fLayout.getChildCount();
                        fLayout.removeViewAt(fragCounts - 1);
                    } else {
                        removeGabor();
                        gaborOn = false;
                        button1.setIcon(getDrawable(R.drawable.ic_gradient_black_24dp));
                    }
                } else {
                    // カスタムビューを設定
                    LayoutInflater layoutInflater = LayoutInflater.from(SubActivity.this);

                    // A new dialog view is inflated on each press, so the seek bars always start
                    // from the current field values.
                    final View dialogView = layoutInflater.inflate(R.layout.dialog_gabor, null);
                    final TextView textView1 = dialogView.findViewById(R.id.text_view1);
                    final TextView textView2 = dialogView.findViewById(R.id.text_view2);
                    final TextView textView4 = dialogView.findViewById(R.id.text_view4);
                    final SeekBar seekBar1 = dialogView.findViewById(R.id.seekBar1);
                    final SeekBar seekBar2 = dialogView.findViewById(R.id.seekBar2);
                    final SeekBar seekBar4 = dialogView.findViewById(R.id.seekBar4);

                    // 列数の設定
                    textView1.setText(getString(R.string.columnString) + String.format(Locale.US, " %d", columns));
                    // Progress 0..6 maps to 4..10 columns by adding 4. For example, 7 columns is
                    // shown as progress 3.
                    seekBar1.setMax(6);
                    seekBar1.setProgress(columns - 4);
                    seekBar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            String colStrings = getString(R.string.columnString) + String.format(Locale.US, " %d", progress + 4);
                            textView1.setText(colStrings);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    // シグマの設定
                    textView2.setText(getString(R.string.sigmaString) + String.format(Locale.US, " %1.2f", sigma));
                    seekBar2.setMax(10);
                    // The seek bar runs 0..10 in hundredths and is offset by 0.2, so sigma ranges
                    // from 0.20 to 0.30. The default 0.3 maps to progress 10. Rounding keeps a
                    // stored float such as 0.22f from coming back one step lower.
                    seekBar2.setProgress((int) Math.round(sigma * 100 - 20));
                    seekBar2.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            String sigmaString = getString(R.string.sigmaString) + String.format(Locale.US, " %1.2f", progress / 100.0f + 0.2f);
                            textView2.setText(sigmaString);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    // 透過度の設定
                    textView4.setText(getString(R.string.alphaString) + String.format(Locale.US, " %d", alpha));
                    // Opacity maps one to one to progress 0..255.
                    seekBar4.setMax(255);
                    seekBar4.setProgress(alpha);
                    seekBar4.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            String alphaString = getString(R.string.alphaString) + String.format(Locale.US, " %d", progress);
                            textView4.setText(alphaString);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });

                    // The buttons get null listeners here. getButton only returns them once the
                    // dialog is shown, so the real handlers are attached in onShow.
                    AlertDialog.Builder builder = new AlertDialog.Builder(SubActivity.this);
                    builder.setView(dialogView)
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.okString), null)
                            .setNeutralButton(getString(R.string.closeString), null);

                    // Create the AlertDialog object
                    final AlertDialog alertDialog2 = builder.create();
                    alertDialog2.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {

                            Button posBtn = alertDialog2.getButton(DialogInterface.BUTTON_POSITIVE);
                            Button neuBtn = alertDialog2.getButton(DialogInterface.BUTTON_NEUTRAL);
                            posBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Same mappings as the seek bar labels. sigma is computed in
                                    // float, so it holds the float's value, such as 0.25f, as a
                                    // double.
                                    columns = seekBar1.getProgress() + 4;
                                    sigma = seekBar2.getProgress() / 100.0f + 0.2f;
                                    alpha = seekBar4.getProgress();

                                    SharedPreferences sharedPref = getSharedPreferences("pref", MODE_PRIVATE);
                                    SharedPreferences.Editor editor = sharedPref.edit();
                                    editor.putInt("columns", columns);
                                    editor.putFloat("sigma", (float) sigma);
                                    editor.putInt("alpha", alpha);
                                    // apply writes in the background. The fields are already
                                    // updated, so the task below uses the new values at once.
                                    editor.apply();

                                    // When a task is still running, the new settings are stored
                                    // but no second drawing starts.
                                    if (p_Dlg == null) {
                                        new Task_DrawGabor().execute();
                                    }
                                    alertDialog2.dismiss();
                                }
                            });
                            neuBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    alertDialog2.dismiss();
                                }
                            });
                        }
                    });
                    alertDialog2.show();
                }
            }
        });

        // Opens the system picker for any image type. The chosen Uri arrives in onActivityResult
        // under RESULT_PICK_IMAGE_FILE.
        button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                startActivityForResult(intent, RESULT_PICK_IMAGE_FILE);
            }
        });

        button7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When permission is missing, isStoragePermissionGranted requests it and returns
                // false. The save then runs from onRequestPermissionsResult if the user grants it.
                if (isStoragePermissionGranted()) {
                    saveAsPngImage();
                }
            }
        });

        // 他のアプリの上に重ねて表示
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On API 23 and later without overlay permission, the user is sent to the system
                // settings page for this package. Otherwise the current grid is handed over
                // through the application object, the service is started and this activity closes.
                if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(SubActivity.this)) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE);
                } else {
                    ((ThisApplication) getApplication()).setObj(mainBitmap);
                    startService(new Intent(SubActivity.this, TestService.class));
                    finish();
                }
            }
        });

        // Serviceの停止
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Scans running services for TestService by class name. Stopping it and cancelling its
        // notification means that reopening this activity ends the overlay.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);

        boolean serviceAlive = false;
        for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
            if (TestService.class.getName().equals(serviceInfo.service.getClassName())) {
                serviceAlive = true;
                break;
            }
        }
        if (serviceAlive) {
            Intent stopIntent = new Intent(this, TestService.class);
            stopService(stopIntent);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(MY_NOTIFICATION_ID);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // interstitialAd is assigned only when paid is false in onCreate. The ad is shown only if
        // it has finished loading by the time the activity is destroyed.
        if (!paid) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent intent) {

        // The picked image is decoded at full size. Landscape images ask whether to rotate, and
        // portrait images are added directly. Each pick stacks a new ImageViewTouch above the
        // existing children of fLayout.
        if (requestCode == RESULT_PICK_IMAGE_FILE) {
            if (resultCode == RESULT_OK && intent != null) {
                Uri uri = intent.getData();
                try {
                    final Bitmap bmp = getBitmapFromUri(uri);
                    if (bmp.getWidth() > bmp.getHeight()) {
                        AlertDialog.Builder builder2 = new AlertDialog.Builder(SubActivity.this);
                        builder2.setMessage(getString(R.string.rotateAsk))
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.yesString), null)
                                .setNeutralButton(getString(R.string.noString), null);
                        // Create the AlertDialog object
                        final AlertDialog alertDialog6 = builder2.create();
                        alertDialog6.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {

                                Button posBtn = alertDialog6.getButton(AlertDialog.BUTTON_POSITIVE);
                                Button neuBtn = alertDialog6.getButton(AlertDialog.BUTTON_NEUTRAL);
                                posBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        rotateOn = true;
                                        Matrix matrix = new Matrix();
                                        matrix.postRotate(90);
                                        // Rotating by 90 degrees swaps the dimensions. For
                                        // example, a 4000x3000 bitmap becomes a 3000x4000 copy,
                                        // which fills the portrait frame better.
                                        Bitmap rotateBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);

                                        alertDialog6.dismiss();
                                        touchView = new ImageViewTouch(SubActivity.this, null);
                                        touchView.setImageBitmap(rotateBmp);
                                        fLayout.addView(touchView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                    }
                                });
                                neuBtn.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        rotateOn = false;
                                        alertDialog6.dismiss();
                                        touchView = new ImageViewTouch(SubActivity.this, null);
                                        touchView.setImageBitmap(bmp);
                                        fLayout.addView(touchView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                    }
                                });
                            }
                        });
                        alertDialog6.show();
                    } else {
                        rotateOn = false;
                        touchView = new ImageViewTouch(SubActivity.this, null);
                        touchView.setImageBitmap(bmp);
                        fLayout.addView(touchView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                } catch (IOException e) {
                    // A failed open or decode is only printed, and no view is added.
                    e.printStackTrace();
                }
            }
        }

        // The permission is checked again on return from settings. The service does not start
        // here, so the user presses the overlay button again.
        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            if (Build.VERSION.SDK_INT >= 23 && !Settings.canDrawOverlays(SubActivity.this)) {
                View view = findViewById(android.R.id.content);
                if (view == null) {
                    return;
                }
                Snackbar.make(view, getString(R.string.permitString2), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            } else {
                View view = findViewById(android.R.id.content);
                if (view == null) {
                    return;
                }
                Snackbar.make(view, getString(R.string.permitString1), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 0 is PackageManager.PERMISSION_GRANTED. Only the first result is checked, and only a
        // storage request leads to a save.
        if (grantResults.length > 0 && grantResults[0] == 0) {
            Log.v(TAG, "Permission: " + permissions[0] + "was " + grantResults[0]);
            if (requestCode == ACTION_STORAGE_REQUEST_CODE) {
                saveAsPngImage();
            }
        }
    }

    /**
     * Returns true at once below API 23, where the permission is granted at install. On later
     * versions, a false result starts an asynchronous request whose answer arrives in
     * onRequestPermissionsResult.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is granted");
                return true;
            } else {
                Log.v(TAG, "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE}, ACTION_STORAGE_REQUEST_CODE);
                return false;
            }
        } else {
            Log.v(TAG, "Permission is granted");
            return true;
        }
    }

    /**
     * Removes children from the end down to index 1 and keeps the first child. Working from the
     * end keeps the indices valid. With 3 children, j=1 removes index 2 and j=2 removes index 1.
     */
    public void removeGabor() {
        int childCount = fLayout.getChildCount();
        for (int j = 1; j < childCount; j++) {
            fLayout.removeViewAt(childCount - j);
        }
    }

    /**
     * Builds a side-by-side kernel. Indices map to x and y in [-1, 1); for side 4 they are -1,
     * -0.5, 0 and 0.5. The point is rotated by theta, weighted by a Gaussian of width sigma whose
     * y axis is scaled by gamma, and multiplied by a cosine of xPrime * PI * frequency shifted by
     * psi. The caller passes 3.5, 3.0 or 2.5 as frequency.
     */
    static double[][] createGabor(int side, double theta, double gamma, double sigma, double frequency, double psi) {
        double[][] m = new double[side][side];
        double sum = 0.0;
        for (int i = 0; i < side; i++) {
            for (int j = 0; j < side; j++) {
                double x = i * 2 / (double) side - 1.0;
                double y = j * 2 / (double) side - 1.0;
                double xPrime = Math.cos(theta) * x + Math.sin(theta) * y;
                double yPrime = -x * Math.sin(theta) + y * Math.cos(theta);
                m[i][j] = Math.exp(-(xPrime * xPrime + gamma * gamma * yPrime * yPrime) / (2.0 * sigma * sigma)) *
                        Math.cos(xPrime * Math.PI * frequency + psi);
                sum += m[i][j];
            }
        }
        // Subtracting the mean makes the kernel sum to zero, so values can be negative. The
        // drawing code uses their absolute value.
        double average = sum / (side * side);

        // center the values on 0
        for (int i = 0; i < side; i++) {
            for (int j = 0; j < side; j++) {
                m[i][j] -= average;
            }
        }
        return m;
    }

    /**
     * Destroying the cache first forces a fresh capture of what the view shows now. The copy is
     * taken before the cache is disabled, because disabling it releases the cached bitmap. Returns
     * null when the view cannot produce a cache.
     */
    public Bitmap getViewBitmap(View v) {
        v.setDrawingCacheEnabled(true);
        v.destroyDrawingCache();
        Bitmap cache = v.getDrawingCache();
        if (cache == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(cache);
        v.setDrawingCacheEnabled(false);
        return bitmap;
    }

    /**
     * Captures fLayout, including any picked image and grid, and writes it as a PNG to the public
     * Pictures folder. Callers check the storage permission first.
     */
    public void saveAsPngImage() {

        // File name
        String fileName = getFileName();

        Matrix matrix = new Matrix();
        matrix.postRotate(270);
        Bitmap viewBmp;
        // A 270 degree turn undoes the 90 degree turn applied to a rotated landscape pick, so the
        // file matches the image's orientation.
        if (rotateOn) {
            viewBmp = Bitmap.createBitmap(getViewBitmap(fLayout), 0, 0, getViewBitmap(fLayout).getWidth(), getViewBitmap(fLayout).getHeight(), matrix, true);
        } else {
            viewBmp = getViewBitmap(fLayout);
        }
        // 保存用画像
        Bitmap saveBitmap;
        // In photo mode, the target uses the measured photo size, swapped when rotated. Otherwise
        // it uses the capture size. ARGB_4444 keeps 4 bits per channel. The capture is drawn at
        // 0,0 without scaling, so anything beyond the target edges is cut off.
        if (photoOn) {
            if (rotateOn) {
                saveBitmap = Bitmap.createBitmap(photoHeight, photoWidth, Bitmap.Config.ARGB_4444);
            } else {
                saveBitmap = Bitmap.createBitmap(photoWidth, photoHeight, Bitmap.Config.ARGB_4444);
            }
        } else {
            saveBitmap = Bitmap.createBitmap(viewBmp.getWidth(), viewBmp.getHeight(), Bitmap.Config.ARGB_4444);
        }
        // 合成
        Canvas mCanvas = new Canvas(saveBitmap);
        mCanvas.drawBitmap(viewBmp, 0, 0, null);

        try {
            // The path is built from getExternalStorageDirectory. The name has one-second
            // resolution, so two saves within the same second write to the same file.
            File cardDir = Environment.getExternalStorageDirectory();
            File saveDir = new File(cardDir.getAbsolutePath() + "/" + Environment.DIRECTORY_PICTURES);

            File file = new File(saveDir, fileName);
            FileOutputStream fos = new FileOutputStream(file);
            saveBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.close();

            // ギャラリーへの登録
            galleryAddPic(file);

            // プレビュー用
            Bitmap previewBmp = BitmapFactory.decodeFile(file.getAbsolutePath());
            ImageView imgView = new ImageView(SubActivity.this);
            imgView.setImageBitmap(previewBmp);
            imgView.setAdjustViewBounds(true);

            View view = findViewById(android.R.id.content);
            if (view == null) {
                return;
            }
            Snackbar.make(view, getString(R.string.fileSavedString), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the Uri read-only, decodes from its descriptor, then closes it. BitmapFactory returns
     * null when the data is not a decodable image.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = getContentResolver().openFileDescriptor(uri, "r");
        FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
        Bitmap image = BitmapFactory.decodeFileDescriptor(fileDescriptor);
        parcelFileDescriptor.close();
        return image;
    }

    private void galleryAddPic(File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

    /**
     * Calendar.MONTH counts from 0, hence the +1. Fields are not zero-padded, so one-digit values
     * stay one digit and names do not sort by time as plain text.
     */
    protected String getFileName() {
        Calendar mCal = Calendar.getInstance();
        return mCal.get(Calendar.YEAR) + "_"
                + (mCal.get(Calendar.MONTH) + 1) + "_"
                + mCal.get(Calendar.DAY_OF_MONTH) + "_"
                + mCal.get(Calendar.HOUR_OF_DAY) + "_"
                + mCal.get(Calendar.MINUTE) + "_"
                + mCal.get(Calendar.SECOND) + ".png";
    }

    /**
     * Runs as execute() with no arguments. onPreExecute fixes the grid size and shows the progress
     * dialog, doInBackground paints mainBitmap, and onPostExecute attaches it and clears p_Dlg.
     */
    public class Task_DrawGabor extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Integer division sets the cell size. For a 900x1600 frame with 4 columns, side is
            // 225, rows is 1600/225=7 and grids is 28, which also becomes the progress maximum.
            if (zoomOn) {
                side = viewWidth / columns;
                rows = viewHeight / side;
                grids = columns * rows;
            } else if (photoOn) {

                ImageView image3 = findViewById(R.id.photo);
                photoWidth = image3.getWidth();
                photoHeight = image3.getHeight();

                // The clamp keeps the row count within the frame's height.
                if (photoHeight > viewHeight) {
                    photoHeight = viewHeight;
                }

                side = photoWidth / columns;
                rows = photoHeight / side;
                grids = columns * rows;
            } else {
                side = viewWidth / columns;
                rows = viewHeight / side;
                grids = columns * rows;
            }

            p_Dlg = new ProgressDialog(SubActivity.this);
            p_Dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            p_Dlg.setMessage(getString(R.string.makingString));
            p_Dlg.setCanceledOnTouchOutside(false);
            p_Dlg.setCancelable(false);
            p_Dlg.setMax(grids);
            p_Dlg.setProgress(0);
            p_Dlg.show();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Splits out the color bytes. For the default black, all three are 0.
            int cr = (colors & 0xff0000) >> 16;
            int cg = (colors & 0x00ff00) >> 8;
            int cb = (colors & 0x0000ff);

            ArrayList<Double> arr_theta = new ArrayList<>();
            ArrayList<Double> arr_psi = new ArrayList<>();
            ArrayList<Double> arr_gamma = new ArrayList<>();
            ArrayList<Double> arr_amplitude = new ArrayList<>();

            // Each cell adds two identical entries to each list and i steps by 2, so the lists
            // hold 2*grids entries and i ends at 2*grids. theta is PI/grids*i, spread over 0 to
            // just under 2*PI. psi uses an even i, so it is always a multiple of PI. gamma and
            // amplitude follow i%3: i=0, 2, 4, 6 give 0, 2, 1, 0, that is 0.7, 0.9, 0.8, 0.7.
            int i = 0;
            for (int k = 0; k < columns; k++) {
                for (int l = 0; l < rows; l++) {
                    arr_theta.add(Math.PI / grids * i);
                    arr_theta.add(Math.PI / grids * i);
                    arr_psi.add(i * Math.PI / 2.0);
                    arr_psi.add(i * Math.PI / 2.0);

                    if (i % 3 == 0) {
                        arr_gamma.add(0.7);
                        arr_gamma.add(0.7);
                        arr_amplitude.add(3.5);
                        arr_amplitude.add(3.5);
                    } else if (i % 3 == 1) {
                        arr_gamma.add(0.8);
                        arr_gamma.add(0.8);
                        arr_amplitude.add(3.0);
                        arr_amplitude.add(3.0);
                    } else {
                        arr_gamma.add(0.9);
                        arr_gamma.add(0.9);
                        arr_amplitude.add(2.5);
                        arr_amplitude.add(2.5);
                    }
                    i += 2;
                }
            }

            // The shuffled indices cover all 2*grids entries. Only the first grids of them are
            // used below, so each cell draws a random set of parameters, and a duplicated pair can
            // be picked twice.
            ArrayList<Integer> int_arr = new ArrayList<>();
            for (int j = 0; j < i; j++) {
                int_arr.add(j);
            }
            Collections.shuffle(int_arr);

            Paint mPen;
            // In photo mode the bitmap keeps the frame's width but uses the clamped photo height.
            if (zoomOn) {
                mainBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            } else if (photoOn) {
                mainBitmap = Bitmap.createBitmap(viewWidth, photoHeight, Bitmap.Config.ARGB_8888);
            } else {
                mainBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            }

            Canvas mainCanvas = new Canvas(mainBitmap);
            // The cleared background stays transparent, so the views under the grid remain
            // visible.
            mainCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            int k = 0;

            for (int mm = 0; mm < columns; mm++) {
                for (int nn = 0; nn < rows; nn++) {

                    // k counts cells in column-major order, so cell k takes the k-th shuffled
                    // parameter set.
                    double[][] gaborFilter = createGabor(side, arr_theta.get(int_arr.get(k)), arr_gamma.get(int_arr.get(k)),
                            sigma, arr_amplitude.get(int_arr.get(k)), arr_psi.get(int_arr.get(k)));
                    Bitmap gaborBmp = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(gaborBmp);
                    mPen = new Paint();
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    mPen.setStrokeWidth(1);
                    mPen.setAntiAlias(true);

                    // A pixel's opacity follows the kernel's magnitude and its color is always the
                    // same, so positive and negative lobes look alike. Pixel (l, m) is at x=l,
                    // y=m, matching the kernel's i and j.
                    for (int l = 0; l < side; l++) {
                        for (int m = 0; m < side; m++) {
                            mPen.setColor(Color.argb((int) Math.abs(gaborFilter[l][m] * alpha), cr, cg, cb));
                            canvas.drawPoint(l, m, mPen);
                        }
                    }
                    Paint paint = new Paint();
                    if (zoomOn) {
                        // The leftover pixels are spread across the gaps. With width 900 and side
                        // 225 the step is 225, placing cells at 0, 225, 450 and 675. With height
                        // 1600 and 7 rows, the remainder 25/7 adds 3, so rows step by 228 and the
                        // last one ends at 1368+225=1593.
                        mainCanvas.drawBitmap(gaborBmp,
                                mm * (side + viewWidth % side / columns),
                                nn * (side + viewHeight % side / rows), paint);
                    } else if (photoOn) {
                        mainCanvas.drawBitmap(gaborBmp,
                                mm * (side + photoWidth % side / columns),
                                nn * (side + photoHeight % side / rows), paint);
                    } else {
                        mainCanvas.drawBitmap(gaborBmp,
                                mm * (side + viewWidth % side / columns),
                                nn * (side + viewHeight % side / rows), paint);
                    }
                    k++;
                    // After the last cell, k equals grids, which is the dialog's maximum.
                    p_Dlg.setProgress(k);
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // The grid is added as the newest child, aligned top-left at its natural size. In
            // photo mode it is first scaled to the photo view's current size.
            ImageView iv = new ImageView(SubActivity.this);
            FrameLayout.LayoutParams lp;
            if (zoomOn) {
                iv.setImageBitmap(mainBitmap);
            } else if (photoOn) {
                ImageView image2 = findViewById(R.id.photo);
                int w = image2.getWidth();
                int h = image2.getHeight();
                iv.setImageBitmap(Bitmap.createScaledBitmap(mainBitmap, w, h, false));
            } else {
                iv.setImageBitmap(mainBitmap);
            }
            lp = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = android.view.Gravity.TOP | android.view.Gravity.LEFT;
            lp.leftMargin = 0;
            lp.topMargin = 0;
            fLayout.addView(iv, lp);
            gaborOn = true;

            // Clearing p_Dlg lets the dialog's OK button start a new drawing.
            if (p_Dlg != null) {
                p_Dlg.dismiss();
                p_Dlg = null;
            }
            MaterialButton button1 = findViewById(R.id.button1);
            button1.setIcon(getDrawable(R.drawable.ic_clear_black_24dp));
        }
    }
}
