/*
 * Tests the matching-tile screen, where 36 tiles sit in one FrameLayout and two tiles are twins
 * when their bitmaps are equal by sameAs. find picks a twin or a non-twin that way, drag sends a
 * tile a down, two moves and an up, and score reads the activity's score field by reflection. A
 * match removes both tiles and adds 2 to the score.
 */
package jp.gr.java_conf.chronogabor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameBTest {

    private GameB_Activity game;
    /**
     * The tiles are its direct children, so its child count is the number of tiles left on the
     * table.
     */
    private FrameLayout table;

    @Before
    public void setUp() {
        Ui.pauseTasks();
        game = Robolectric.buildActivity(GameB_Activity.class).setup().get();
        Ui.settle();
        table = game.findViewById(R.id.te_frame_layout);
    }

    private static Bitmap look(View tile) {
        // Assumes that each tile is an ImageView showing a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) tile).getDrawable()).getBitmap();
    }

    /** The tile that looks like the given one, or one that does not when twin is false. */
    private View find(View tile, boolean twin) {
        for (int i = 0; i < table.getChildCount(); i++) {
            View other = table.getChildAt(i);
            // Returns the first tile in child order that qualifies, never the tile itself, or null
            // when none does.
            if (other != tile && look(other).sameAs(look(tile)) == twin) {
                return other;
            }
        }
        return null;
    }

    /** A finger puts the tile down with its corner at (dx, dy) from the target's corner. */
    private static void drag(View tile, View target, float dx, float dy) {
        float x = tile.getX() + tile.getWidth() / 2f;
        float y = tile.getY() + tile.getHeight() / 2f;
        // The finger moves exactly as far as the corners must. With the tile at x 100, the target
        // at x 300 and dx 0, the finger starts at 100 plus half the width and ends 200 further
        // right.
        float toX = x + target.getX() + dx - tile.getX();
        float toY = y + target.getY() + dy - tile.getY();
        long now = SystemClock.uptimeMillis();
        // All four events go to the tile itself, with positions in its parent's coordinates; the
        // middle move is halfway along.
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_MOVE, toX, toY, 0));
        tile.dispatchTouchEvent(MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private int score() throws Exception {
        Field score = GameB_Activity.class.getDeclaredField("score");
        score.setAccessible(true);
        return score.getInt(game);
    }

    private static AlertDialog scoreDialog(int score) {
        Ui.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(score, ((NumberPicker) dialog.findViewById(R.id.number_picker)).getValue());
        return dialog;
    }

    @Test
    public void draggingEachTileOntoItsTwinClearsTheTable() throws Exception {
        // 36 tiles make 18 pairs, so clearing them all gives 36 points.
        assertEquals(36, table.getChildCount());
        assertNotNull(Ui.findText(game.findViewById(android.R.id.content), game.getString(R.string.startNotice)));
        Ui.wait(Duration.ofSeconds(60));
        // After 60 s of the two-minute limit, the timer reads 01:00 or 00:59, depending on where
        // the tick falls.
        assertTrue(((TextView) game.findViewById(R.id.te_tv)).getText().toString().matches("01:00|00:59"));

        View tile = table.getChildAt(0);
        View twin = find(tile, true);
        drag(tile, twin, 0, 0);
        assertEquals(34, table.getChildCount());
        assertTrue(tile.getParent() == null && twin.getParent() == null);
        assertEquals(2, score());

        while (table.getChildCount() > 0) {
            tile = table.getChildAt(0);
            drag(tile, find(tile, true), 0, 0);
        }
        assertEquals(36, score());
        // With the table empty the score dialog shows 36, and its positive button closes the
        // screen.
        scoreDialog(36).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(game.isFinishing());
    }

    @Test
    public void tilesThatAreNotTwinsOrNotCloseEnoughStay() throws Exception {
        // A fifth of one of six columns: a 720 px table gives 24 px. Offsets of exactly that much
        // are refused, and one less on both axes is accepted.
        int threshold = table.getWidth() / 6 / 5;
        View tile = table.getChildAt(0);
        View other = find(tile, false);
        drag(tile, other, 0, 0);
        assertEquals(36, table.getChildCount());
        // Moves the non-twin off its laid-out spot by (7, 9), so the re-layout below can be
        // checked against that position.
        drag(other, other, 7, 9);
        float x = other.getX();
        float y = other.getY();

        View twin = find(tile, true);
        drag(tile, twin, threshold, 0);
        assertEquals(36, table.getChildCount());
        drag(tile, twin, 0, -threshold);
        assertEquals(36, table.getChildCount());
        drag(tile, twin, threshold - 1, 1 - threshold);
        assertEquals(34, table.getChildCount());
        assertEquals(2, score());
        // the table lays out again without the pair; the other tiles stay where they were put
        Ui.wait(Duration.ofMillis(100));
        assertEquals(x, other.getX(), 0);
        assertEquals(y, other.getY(), 0);
    }

    @Test
    public void timeUpAndBackEachEndTheGame() {
        // After the full two minutes, the timer reads 00:00 and the score dialog shows 0.
        Ui.wait(Duration.ofSeconds(120));
        assertEquals("00:00", ((TextView) game.findViewById(R.id.te_tv)).getText().toString());
        scoreDialog(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(game.isFinishing());

        game = Robolectric.buildActivity(GameB_Activity.class).setup().get();
        Ui.settle();
        // Back does not finish the screen at once; it shows the score dialog, whose button then
        // finishes it.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(!game.isFinishing());
        scoreDialog(0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(game.isFinishing());
    }
}
