package jp.gr.java_conf.chronogabor;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/** What the screen tests share: the app's AsyncTasks on a paused executor, and view look-ups. */
final class Ui {
    private static PausedExecutorService executor;

    private Ui() {
    }

    /** Runs the app's AsyncTasks only when {@link #settle()} is called. */
    static void pauseTasks() {
        executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
    }

    /** Runs what the main looper has due, then every queued task and what it posts back. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        while (executor.runAll() > 0) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void wait(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    static SharedPreferences pref() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("pref", 0);
    }

    /** The shown TextView under root whose text is the given one, or null. */
    static TextView findText(View root, CharSequence text) {
        if (root instanceof TextView && root.isShown()
                && text.toString().contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
