/*
 * Shows a full-screen overlay window over other apps that displays a bitmap held by the
 * application object, and keeps an ongoing notification while it runs. Each start command rebuilds
 * the overlay from the current bitmap and posts the notification. From Android O the notification
 * promotes the service to the foreground, and on older versions it is only posted. On destroy, the
 * application's bitmap is cleared and the overlay window is removed, using the window manager and
 * view that the last start stored.
 */
package jp.gr.java_conf.chronogabor;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.core.app.NotificationCompat;

public class TestService extends Service {

    private static final String TAG = "Gabor:" + TestService.class.getSimpleName();
    /**
     * Set on every start and read in onDestroy, so onDestroy relies on at least one start having
     * run.
     */
    private WindowManager windowManager;
    /**
     * The overlay currently attached to the window manager, kept so that a later start or
     * onDestroy can remove it.
     */
    private View view;

    /**
     * Used only on the pre-O path; the O and later path passes the literal id 1 to startForeground
     * instead.
     */
    public static int MY_NOTIFICATION_ID = 1110;

    @Override
    public void onCreate() {
        Log.i(TAG,"OnCreate");
    }

    @SuppressLint("RestrictedApi")
    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        Log.i(TAG,"OnStartCommand");

        int type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        // From API 26 apps must use TYPE_APPLICATION_OVERLAY for windows drawn over other apps;
        // older versions fall back to TYPE_SYSTEM_ALERT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        windowManager = (WindowManager) getApplicationContext().getSystemService(Service.WINDOW_SERVICE);
        // Not touchable and not focusable, so taps and key input pass through to the apps
        // underneath; translucent so transparent pixels in the bitmap show what is below.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE  ,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP|Gravity.END;

        Bitmap bitmap = ((ThisApplication)getApplication()).getObj();

        LayoutInflater layoutInflater = LayoutInflater.from(this);
        // A start while running replaces the overlay already shown.
        if (view != null) {
            windowManager.removeView(view);
        }
        // Inflated with no parent, so the window size comes from lp rather than from the root's
        // layout attributes.
        view = layoutInflater.inflate(R.layout.service_layer, null);

        ImageView imageView = view.findViewById(R.id.layer);
        imageView.setImageBitmap(bitmap);
        windowManager.addView(view, lp);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = getApplicationContext();
            // The app name becomes the channel's visible name, while "gabor" is its id and must
            // match the id given to the builder below.
            String CHANNEL_ID = context.getString(R.string.app_name);

            Intent notificationIntent = new Intent(getApplicationContext(), ResumeService.class);
            int requestCode = 0;
            PendingIntent pendingIntent =
                    PendingIntent.getActivity(
                            context,
                            requestCode,
                            notificationIntent,
                            PendingIntent.FLAG_ONE_SHOT);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = new NotificationChannel(
                    "gabor", CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
            // If the manager is null, no channel is created and startForeground is never called,
            // so the service stays in the background.
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
                Notification notification = new NotificationCompat.Builder(context, "gabor")
                        .setAutoCancel(true)
                        .setSmallIcon(R.drawable.notiiconsmall)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notiiconlarge))
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(getString(R.string.tapString))
                        .setOngoing(true)
                        .setContentIntent(pendingIntent).build();
                startForeground(1, notification);
            }
        } else {
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Intent notificationIntent = new Intent(getApplicationContext(), ResumeService.class);
            int requestCode = 0;
            PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            // Builds without a channel id, which the pre-O path does not use.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this)
                    .setAutoCancel(true)
                    .setSmallIcon(R.drawable.notiiconsmall)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.notiiconlarge))
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.tapString))
                    .setOngoing(true);
            notification.setContentIntent(pendingIntent);
            notificationManager.notify(MY_NOTIFICATION_ID, notification.build());
        }

        // Sticky, so the system may restart the service with a null intent; the intent is never
        // read, so the overlay is rebuilt the same way.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.i(TAG,"OnDestroy");

        ((ThisApplication)getApplication()).clearObj();
        windowManager.removeView(view);
    }
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG,"OnBind");
        // Returns null, so the service can only be started, not bound.
        return null;
    }
}
