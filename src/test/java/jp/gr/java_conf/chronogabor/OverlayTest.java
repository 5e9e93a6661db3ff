/*
 * Checks that the grid drawn on the Gabor screen can float over other apps and come back through a
 * notification. The first test follows one bitmap along the whole path: the screen hands it to the
 * application object and starts TestService, the service shows it in a window-manager overlay and
 * posts a foreground notification, and the notification opens ResumeService, which reopens
 * SubActivity. Reopening SubActivity stops the service, and destroying the service removes the
 * overlay and clears the shared bitmap. The second test covers the overlay permission request when
 * the permission is missing, and the message shown for each answer.
 */
package jp.gr.java_conf.chronogabor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTest {

    /**
     * The application object carries the grid bitmap between the screen and the service, so getObj
     * is where the test watches it.
     */
    private final ThisApplication app = (ThisApplication) RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // With AsyncTasks paused, nothing the screens queue runs until Ui.settle is called, so
        // each step below decides when drawing happens.
        Ui.pauseTasks();
    }

    private List<View> overlays() {
        // Every view added through the window manager is recorded by this shadow, so the overlay
        // shows up here when the service adds it and goes away when the service removes it.
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        return windows.getViews();
    }

    @Test
    public void showsTheGridOverOtherAppsAndComesBackThroughTheNotification() {
        ShadowSettings.setCanDrawOverlays(true);
        // Column step 0, sigma step 10 and full alpha give a grid that is plainly visible before
        // it is moved over other apps.
        SubActivity activity = SubActivityTest.open();
        Bitmap grid = SubActivityTest.bitmapOf(SubActivityTest.drawGrid(activity, 0, 10, 255));

        activity.findViewById(R.id.button3).performClick();
        assertTrue(activity.isFinishing());
        assertSame(grid, app.getObj());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TestService.class.getName(), start.getComponent().getClassName());

        // The service is created, then started with start id 1, the same way the system would
        // start it from the recorded intent.
        ServiceController<TestService> service = Robolectric.buildService(TestService.class, start).create().startCommand(0, 1);
        // The newest window is the overlay this start has just added.
        View first = overlays().get(overlays().size() - 1);
        int shown = overlays().size();
        // a second start replaces the overlay instead of adding another
        service.startCommand(0, 2);
        assertEquals(shown, overlays().size());
        assertFalse(overlays().contains(first));
        View overlay = overlays().get(overlays().size() - 1);
        ImageView layer = overlay.findViewById(R.id.layer);
        assertSame(grid, ((BitmapDrawable) layer.getDrawable()).getBitmap());
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app.getString(R.string.tapString), notification.extras.getString(Notification.EXTRA_TEXT));

        // The pending intent is unwrapped to the intent it would fire on a tap.
        Intent resume = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(ResumeService.class.getName(), resume.getComponent().getClassName());
        ResumeService resumeService = Robolectric.buildActivity(ResumeService.class, resume).setup().get();
        assertTrue(resumeService.isFinishing());
        Intent back = shadowOf(resumeService).getNextStartedActivity();
        assertEquals(SubActivity.class.getName(), back.getComponent().getClassName());

        // the device still runs the service when the Gabor screen comes back
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, TestService.class);
        // SubActivity decides whether to stop the service from the running-services list, so the
        // service is listed here as running before the screen is reopened.
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(Collections.singletonList(running));
        Robolectric.buildActivity(SubActivity.class, back).setup();
        Intent stop = shadowOf(app).getNextStoppedService();
        assertEquals(TestService.class.getName(), stop.getComponent().getClassName());

        // Destroying the service must remove the overlay window and also drop the bitmap held by
        // the application.
        service.destroy();
        assertFalse(overlays().contains(overlay));
        assertNull(app.getObj());
    }

    @Test
    public void asksForTheOverlayPermissionAndReportsTheAnswer() {
        // Without the permission, clicking button3 must send the user to the settings screen
        // rather than start the service.
        ShadowSettings.setCanDrawOverlays(false);
        SubActivity activity = SubActivityTest.open();
        View content = activity.findViewById(android.R.id.content);

        activity.findViewById(R.id.button3).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        // The request is scoped to this app's own package URI, so the settings screen opens on
        // this app's entry.
        assertEquals("package:" + app.getPackageName(), asked.intent.getDataString());
        assertEquals(SubActivity.ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE, asked.requestCode);
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(activity.isFinishing());

        // A cancelled answer leaves the permission off, and the screen shows permitString2.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        Ui.settle();
        assertNotNull(Ui.findText(content, app.getString(R.string.permitString2)));

        activity.findViewById(R.id.button3).performClick();
        asked = shadowOf(activity).getNextStartedActivityForResult();
        // The permission is turned on before the result arrives, as a grant made in settings would
        // be, so the result is followed by permitString1.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
        Ui.settle();
        assertNotNull(Ui.findText(content, app.getString(R.string.permitString1)));
    }
}
