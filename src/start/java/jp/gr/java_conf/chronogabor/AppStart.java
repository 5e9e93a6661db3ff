/*
 * Runs each launcher activity through Robolectric's full setup in turn. For each one it drains the
 * background work the activity starts and the main looper, then draws the decor view into a bitmap
 * and writes it as a PNG. Each activity gets its own paused executor, so its background tasks run
 * only during the settling rounds.
 */
package jp.gr.java_conf.chronogabor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/**
 * The app's start on Robolectric, its host here: opens every MAIN/LAUNCHER activity of the
 * manifest, lets it settle and saves a screenshot of each screen to target/screens/NAME.png.
 * Run it with: mvn test -Dtest=AppStart (the test command does not run it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> entries = app.getPackageManager().queryIntentActivities(launcher, 0);
        File dir = new File("target/screens");
        dir.mkdirs();
        for (ResolveInfo entry : entries) {
            PausedExecutorService executor = new PausedExecutorService();
            // A fresh executor per activity keeps tasks queued by one screen from running while
            // the next screen is set up.
            ShadowPausedAsyncTask.overrideExecutor(executor);
            Class<? extends Activity> type =
                    Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            // The activity receives the launcher action and category with its own class set, just
            // as when it is opened from a launcher.
            Activity activity = Robolectric.buildActivity(type,
                    new Intent(launcher).setClassName(app, entry.activityInfo.name)).setup().get();
            // Five rounds of running the queued tasks and then advancing the looper by one second:
            // about five simulated seconds, and work that a task posts runs in a later round.
            for (int i = 0; i < 5; i++) {
                executor.runAll();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            }
            View root = activity.getWindow().getDecorView();
            // createBitmap rejects a zero width or height, so the decor view must already be laid
            // out by this point.
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            File file = new File(dir, type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + file);
        }
    }
}
