/*
 * Tests the falling-block screen through its real start dialog, key-bar touches and timer, while
 * setting blocks and the 20-by-10 map directly through the activity's fields. As the assertions
 * show, te_tv1 moves left, te_tv2 rotates, te_tv3 moves right and te_tv4 drops. Fixed-length waits
 * let drops, line clears and the two-minute limit be checked at known moments.
 */
package jp.gr.java_conf.chronogabor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameATest {

    /**
     * Kept so that a test can pause, stop, restart and resume the same screen it started.
     */
    private ActivityController<GameA_Activity> controller;

    @Before
    public void setUp() {
        Ui.pauseTasks();
    }

    /** Opens the screen and taps Start in the start dialog. */
    private GameA_Activity start() {
        controller = Robolectric.buildActivity(GameA_Activity.class).setup();
        Ui.settle();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.settle();
        return controller.get();
    }

    /** Starts a game, leaves it in the background and lets the two minutes run out. */
    private AlertDialog timeUp() {
        start();
        controller.pause();
        // 121 s is one second past the two-minute limit.
        Ui.wait(Duration.ofSeconds(121));
        return dialog();
    }

    private static AlertDialog dialog() {
        // Returns whichever dialog was shown last, cast to the androidx AlertDialog that the game
        // uses.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String[] numbers(AlertDialog dialog) {
        // The scores appear as the picker's displayed strings, for example {"40", "30"} for the
        // score and then the high score.
        return ((NumberPicker) dialog.findViewById(R.id.number_picker)).getDisplayedValues();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(R.id.number_text)).getText().toString();
    }

    /** A finger put down on the middle of one of the key bar's labels. */
    private static void touch(GameA_Activity game, int key) {
        Rect rect = new Rect();
        game.findViewById(key).getGlobalVisibleRect(rect);
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart, sent through the activity so the key bar
        // receives them as a tap in window coordinates.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0);
        game.dispatchTouchEvent(down);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0);
        game.dispatchTouchEvent(up);
    }

    private static void place(GameA_Activity game, int type, int x, int y) {
        // Sets the falling block and its top-left cell directly, skipping the game's own choice of
        // block.
        game.block = game.blocks[type];
        game.posX = x;
        game.posY = y;
    }

    /** Every row from the bottom up to the given count full, but for the first column. */
    private static void fillBottomRows(GameA_Activity game, int count) {
        // Row 0 is the top. Column 0 stays empty, so no row is full until something fills it: a
        // count of 1 fills columns 1 to 9 of row 19 with the value 3.
        game.map = new int[20][10];
        for (int y = 20 - count; y < 20; y++) {
            for (int x = 1; x < 10; x++) {
                game.map[y][x] = 3;
            }
        }
    }

    @Test
    public void playsFromTheStartDialogToGameOver() {
        // The stored high score of 30 is what the start dialog then shows.
        Ui.pref().edit().putInt("high", 30).commit();
        controller = Robolectric.buildActivity(GameA_Activity.class).setup();
        Ui.settle();
        AlertDialog startDialog = dialog();
        assertEquals("High score", message(startDialog));
        assertArrayEquals(new String[]{"30"}, numbers(startDialog));
        startDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.settle();
        GameA_Activity game = controller.get();

        fillBottomRows(game, 1);
        // Block 6 stands as a bar four cells high and one wide; placed at column 0, it lines up
        // with the gap left in row 19.
        place(game, 6, 0, 0);
        touch(game, R.id.te_tv3);
        assertEquals(1, game.posX);
        touch(game, R.id.te_tv1);
        assertEquals(0, game.posX);
        touch(game, R.id.te_tv2);
        assertEquals(1, game.block.length);
        touch(game, R.id.te_tv2);
        assertEquals(4, game.block.length);
        touch(game, R.id.te_tv4);
        // Rows 16 to 19 put the bar's bottom cell into the gap in row 19.
        assertEquals(16, game.posY);
        Ui.wait(Duration.ofSeconds(1));
        // One second later the bar has landed and the full row has been cleared for 40 points.
        assertEquals(40, game.score);

        // new blocks keep coming in at the top left until one cannot leave the top row
        for (int i = 0; i < 240 && dialog() == startDialog; i++) {
            Ui.wait(Duration.ofMillis(500));
        }
        // The loop above stops once a dialog other than the start dialog is shown, or after 240
        // half-second waits.
        AlertDialog over = dialog();
        assertEquals("Score / high score", message(over));
        // Score 40, then the old high of 30; after this the pref holds the new high of 40.
        assertArrayEquals(new String[]{"40", "30"}, numbers(over));
        assertEquals(40, Ui.pref().getInt("high", 0));
        over.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(game.isFinishing());
    }

    @Test
    public void movesAreRefusedByWallsFloorAndOtherBlocks() {
        GameA_Activity game = start();
        place(game, 2, 0, 0);
        // Block 2 is a 2-by-2 square: at column 0 it cannot go left, and at column 8 it already
        // touches the right wall.
        touch(game, R.id.te_tv1);
        assertEquals(0, game.posX);

        place(game, 2, 8, 0);
        touch(game, R.id.te_tv3);
        assertEquals(8, game.posX);

        // This is where the square's lower right cell would land after moving right from (1, 4).
        game.map[5][3] = 1;
        place(game, 2, 1, 4);
        touch(game, R.id.te_tv3);
        assertEquals(1, game.posX);

        // the drop stops on the floor, or on the block below
        place(game, 2, 5, 0);
        touch(game, R.id.te_tv4);
        // Being two rows tall, the square stops with its top at row 18 on the floor, and at row 8
        // above the cell in row 10.
        assertEquals(18, game.posY);
        game.map[10][0] = 1;
        place(game, 2, 0, 0);
        touch(game, R.id.te_tv4);
        assertEquals(8, game.posY);
    }

    @Test
    public void rotatesClockwiseOnlyWhereTheTurnedBlockFits() {
        GameA_Activity game = start();
        place(game, 0, 3, 3);
        touch(game, R.id.te_tv2);
        assertArrayEquals(new int[][]{{0, 0, 1}, {1, 1, 1}}, game.block);

        place(game, 6, 8, 3);
        int[][] standing = game.block;
        touch(game, R.id.te_tv2);
        // Lying flat at column 8, the bar would need columns 8 to 11, past the wall, so the turn
        // is refused and the same array stays.
        assertSame(standing, game.block);
    }

    @Test
    public void fullRowsClearScoreAndLetTheRowsAboveDown() {
        GameA_Activity game = start();
        // Points for the number of rows cleared at once: 40, 100, 300 and 1200 for one to four
        // rows.
        int[] points = {0, 40, 100, 300, 1200};
        // the first drop comes a second after Start, then one every half second
        Ui.wait(Duration.ofSeconds(1));
        for (int rows = 1; rows <= 4; rows++) {
            fillBottomRows(game, rows);
            // A marker in column 5, on the row just above the full ones.
            game.map[19 - rows][5] = 2;
            game.score = 0;
            place(game, 6, 0, 0);
            // For rows = 2, the bar fills column 0 of rows 16 to 19. Rows 18 and 19 clear, and the
            // bar's upper two cells (value 7) and the marker from row 17 drop into rows 18 and 19.
            touch(game, R.id.te_tv4);
            Ui.wait(Duration.ofMillis(500));

            assertEquals(points[rows], game.score);
            // the marker above the full rows came down by their count; what stays is the bar's rest
            assertEquals(2, game.map[19][5]);
            for (int y = 0; y < 20; y++) {
                for (int x = 1; x < 10; x++) {
                    assertEquals(y == 19 && x == 5 ? 2 : 0, game.map[y][x]);
                }
                assertEquals(y >= 20 - (4 - rows) ? 7 : 0, game.map[y][0]);
            }
        }
    }

    @Test
    public void theFallGoesOnWhenTheScreenComesBack() {
        GameA_Activity game = start();
        place(game, 2, 0, 0);
        // While stopped for two seconds the block does not fall; after resuming, 1.2 s brings it
        // one step down.
        controller.pause().stop();
        Ui.wait(Duration.ofSeconds(2));
        assertEquals(0, game.posY);
        controller.restart().resume();
        Ui.wait(Duration.ofMillis(1200));
        assertEquals(1, game.posY);
    }

    @Test
    public void timeUpAsksToGoOnOrToStop() {
        // paid: Yes goes on at once
        Ui.pref().edit().putBoolean("paid", true).putInt("high", 100).commit();
        AlertDialog pause = timeUp();
        GameA_Activity game = controller.get();
        assertEquals(game.getString(R.string.resumeAsk), message(pause));
        pause.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(pause.isShowing());
        Ui.wait(Duration.ofMillis(1500));
        // The timer is running again, showing between 1:50 and 1:59.
        assertTrue(game.timerText.getText().toString().startsWith("01:5"));

        // unpaid: Yes asks for a video, which never comes; the toast says so and play goes on
        Ui.pref().edit().putBoolean("paid", false).commit();
        pause = timeUp();
        game = controller.get();
        assertEquals(game.getString(R.string.continueAsk), message(pause));
        pause.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(pause.isShowing());
        assertEquals(game.getString(R.string.finishLost), ShadowToast.getTextOfLatestToast());
        Ui.wait(Duration.ofMillis(1500));
        assertTrue(game.timerText.getText().toString().startsWith("01:5"));

        // No stores a higher score and closes the screen
        pause = timeUp();
        game = controller.get();
        // 500 is above the stored high of 100, so No saves it.
        game.score = 500;
        pause.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertEquals(500, Ui.pref().getInt("high", 0));
        assertTrue(game.isFinishing());
    }
}
