/*
 * Drives the Gabor screen through its settings dialog, grid drawing, saving and storage-permission
 * flow, and checks the Gabor patch builders of all four screens. The static helpers are shared
 * with OverlayTest. open starts SubActivity and lets its tasks finish, openSettings clicks button1
 * to reach the dialog, and drawGrid sets the three seek bars and confirms them. Each step ends
 * with Ui.settle, so the drawing task has run before any pixel is read. Some checks read the
 * stored preferences, and others read SubActivity's private side, rows and grids fields through
 * reflection.
 */
package jp.gr.java_conf.chronogabor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.button.MaterialButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubActivityTest {

    /**
     * Saved frames are expected to land in the external Pictures directory; the tests count the
     * files in it.
     */
    private final File pictures = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES);

    @Before
    public void setUp() {
        Ui.pauseTasks();
        // The directory must exist before the tests call listFiles on it, which returns null for a
        // missing directory.
        pictures.mkdirs();
    }

    /**
     * Ui.settle lets any task that starts with the screen finish before the caller looks at it.
     */
    static SubActivity open() {
        SubActivity activity = Robolectric.buildActivity(SubActivity.class).setup().get();
        Ui.settle();
        return activity;
    }

    static AlertDialog openSettings(SubActivity activity) {
        activity.findViewById(R.id.button1).performClick();
        Ui.settle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** button1, the three seek bars, OK, and the drawing task run to its end. */
    static ImageView drawGrid(SubActivity activity, int columnsStep, int sigmaStep, int alpha) {
        AlertDialog dialog = openSettings(activity);
        ((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(columnsStep);
        ((SeekBar) dialog.findViewById(R.id.seekBar2)).setProgress(sigmaStep);
        ((SeekBar) dialog.findViewById(R.id.seekBar4)).setProgress(alpha);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.settle();
        FrameLayout frame = activity.findViewById(R.id.my_frame_layout);
        // The drawn grid is added as the frame's last child, on top of what the frame already
        // shows.
        return (ImageView) frame.getChildAt(frame.getChildCount() - 1);
    }

    static Bitmap bitmapOf(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** The draw icon is a square, the clear icon a circle: only the square covers the corner. */
    private static boolean showsDrawIcon(MaterialButton button) {
        // mutate keeps the drawing below from changing the icon drawable the button itself holds.
        Drawable icon = button.getIcon().mutate();
        Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, 24, 24);
        icon.draw(new Canvas(bitmap));
        // Pixel (4,4) lies outside a circle filling the 24-pixel box but inside a square filling
        // it, so any alpha there means the draw icon is shown.
        return Color.alpha(bitmap.getPixel(4, 4)) > 0;
    }

    @Test
    public void drawsAndRemovesTheGridAndKeepsTheSettings() {
        SubActivity activity = open();
        FrameLayout frame = activity.findViewById(R.id.my_frame_layout);
        MaterialButton button1 = activity.findViewById(R.id.button1);
        assertTrue(showsDrawIcon(button1));

        ImageView grid = drawGrid(activity, 2, 2, 128);
        // Progress 2 on the first two bars is expected to be stored as 6 columns and a sigma of
        // 0.22, while alpha is stored as the raw progress.
        assertEquals(6, Ui.pref().getInt("columns", 0));
        assertEquals(0.22f, Ui.pref().getFloat("sigma", 0), 1e-6);
        assertEquals(128, Ui.pref().getInt("alpha", 0));
        // Two children means the frame's first child plus the grid image.
        assertEquals(2, frame.getChildCount());
        assertNotNull(bitmapOf(grid));
        assertTrue(!showsDrawIcon(button1));

        // While a grid is shown, button1 removes it and switches back to the draw icon, instead of
        // opening the dialog.
        button1.performClick();
        Ui.settle();
        assertEquals(1, frame.getChildCount());
        assertTrue(showsDrawIcon(button1));

        // the next start shows the stored values; Close changes nothing
        AlertDialog dialog = openSettings(open());
        assertEquals(2, ((SeekBar) dialog.findViewById(R.id.seekBar1)).getProgress());
        assertEquals(2, ((SeekBar) dialog.findViewById(R.id.seekBar2)).getProgress());
        assertEquals(128, ((SeekBar) dialog.findViewById(R.id.seekBar4)).getProgress());
        assertEquals("Sigma 0.22", ((TextView) dialog.findViewById(R.id.text_view2)).getText().toString());
        ((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(6);
        // The neutral button is Close; the changed column bar must not reach the stored "columns"
        // value.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        Ui.settle();
        assertTrue(!dialog.isShowing());
        assertEquals(6, Ui.pref().getInt("columns", 0));
    }

    @Test
    public void savesTheFrameWithTheGridWhenStorageIsGranted() {
        // With storage already granted, button7 saves at once, without asking.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SubActivity activity = open();
        drawGrid(activity, 0, 10, 255);

        activity.findViewById(R.id.button7).performClick();
        Ui.settle();

        File[] saved = pictures.listFiles();
        assertEquals(1, saved.length);
        // The name is four digits followed by five underscore-separated fields of one or two
        // digits, each ending in .png.
        assertTrue(saved[0].getName().matches("\\d{4}(_\\d{1,2}){5}\\.png"));
        View frame = activity.findViewById(R.id.my_frame_layout);
        Bitmap image = BitmapFactory.decodeFile(saved[0].getPath());
        // The saved image has the frame's size, so it is a picture of the whole frame and not only
        // of the grid bitmap.
        assertEquals(frame.getWidth(), image.getWidth());
        assertEquals(frame.getHeight(), image.getHeight());
        boolean dark = false;
        // The scan stops at the first visible pixel with red below 128, which shows that the dark
        // grid lines were painted into the file.
        for (int x = 0; x < image.getWidth() && !dark; x++) {
            for (int y = 0; y < image.getHeight() && !dark; y++) {
                dark = Color.alpha(image.getPixel(x, y)) > 0 && Color.red(image.getPixel(x, y)) < 128;
            }
        }
        assertTrue("the grid is in the saved image", dark);
        assertNotNull(Ui.findText(activity.getWindow().getDecorView(), activity.getString(R.string.fileSavedString)));
    }

    @Test
    public void asksForStorageAndSavesOnlyOnceGranted() {
        SubActivity activity = open();
        // Without the storage permission, button7 only asks for it; the file count stays at 0
        // until a grant arrives.
        activity.findViewById(R.id.button7).performClick();
        Ui.settle();

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(SubActivity.ACTION_STORAGE_REQUEST_CODE, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertEquals(0, pictures.listFiles().length);

        // The results are delivered by hand: a denial must still save nothing, and a later grant
        // on the same request code saves exactly one file.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Ui.settle();
        assertEquals(0, pictures.listFiles().length);

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Ui.settle();
        assertEquals(1, pictures.listFiles().length);
    }

    @Test
    public void everyScreensGaborSumsToZeroAndTurnsWithTheta() {
        // The same parameters go to each screen's createGabor, so all four builders must agree on
        // both properties checked below.
        for (int screen = 0; screen < 4; screen++) {
            double[][] flat = gabor(screen, 0);
            double[][] turned = gabor(screen, Math.PI / 2);
            double sum = 0;
            double change = 0;
            for (int i = 0; i < 40; i++) {
                for (int j = 0; j < 40; j++) {
                    sum += flat[i][j];
                    // a quarter turn swaps the axes of the sampling grid
                    assertEquals(flat[j][i], turned[i][j], 1e-9);
                    change = Math.max(change, Math.abs(flat[i][j] - turned[i][j]));
                }
            }
            // The 40x40 patch sums to zero within 1e-9, so it has no DC component.
            assertEquals(0, sum, 1e-9);
            // A change above 0.5 shows the patch is not symmetric about its diagonal, so the
            // transposition check above really tests rotation.
            assertTrue(change > 0.5);
        }
    }

    private static double[][] gabor(int screen, double theta) {
        switch (screen) {
            case 0: return SubActivity.createGabor(40, theta, 0.8, 0.25, 3.0, 0);
            case 1: return GameA_Activity.createGabor(40, theta, 0.8, 0.25, 3.0, 0);
            case 2: return GameB_Activity.createGabor(40, theta, 0.8, 0.25, 3.0, 0);
            default: return GameC_Activity.createGabor(40, theta, 0.8, 0.25, 3.0, 0);
        }
    }

    @Test
    public void tilesFillTheWidthAndSpreadTheSpareHeightAsGaps() throws Exception {
        SubActivity activity = open();
        View frame = activity.findViewById(R.id.my_frame_layout);
        int viewWidth = frame.getWidth();
        int viewHeight = frame.getHeight();
        // the first layout pass narrows the frame to the display's aspect ratio
        assertTrue(viewWidth < ((View) frame.getParent()).getWidth());
        Bitmap grid = bitmapOf(drawGrid(activity, 2, 10, 255));

        // Six tiles span the width and as many rows as fit span the height; for example, a 480x850
        // frame gives side 80 and rows 10.
        int side = viewWidth / 6;
        int rows = viewHeight / side;
        assertEquals(side, field(activity, "side"));
        assertEquals(rows, field(activity, "rows"));
        assertEquals(6 * rows, field(activity, "grids"));
        assertEquals(viewWidth, grid.getWidth());
        assertEquals(viewHeight, grid.getHeight());

        // The leftover height is spread as equal gaps between rows; in the example, 850 % 80 = 50
        // and 50 / 10 = 5, so each row starts 85 pixels below the previous one.
        int pitch = side + viewHeight % side / rows;
        for (int nn = 0; nn < rows; nn++) {
            for (int mm = 0; mm < 6; mm++) {
                // Columns get the same kind of spread from the width; 480 % 80 = 0 there, so
                // columns sit 80 apart.
                int x = mm * (side + viewWidth % side / 6);
                assertTrue(Color.alpha(grid.getPixel(x + side / 2, nn * pitch + side / 2)) > 0);
            }
            // The gap rows, from the bottom of a tile to the start of the next row, must be fully
            // transparent across the whole width.
            for (int y = nn * pitch + side; y < (nn + 1) * pitch && y < viewHeight; y++) {
                for (int x = 0; x < viewWidth; x++) {
                    assertEquals(0, Color.alpha(grid.getPixel(x, y)));
                }
            }
        }
    }

    @Test
    public void pixelsTakeTheStoredColourAndTheChosenAlpha() {
        // The colour is stored under "colors" before the screen opens, so the drawing picks it up
        // from the preferences.
        Ui.pref().edit().putInt("colors", Color.rgb(0, 192, 0)).commit();
        SubActivity activity = open();
        // The bitmap is copied before the second drawing, so the checks below read the pixels of
        // the first.
        Bitmap strong = bitmapOf(drawGrid(activity, 6, 10, 255)).copy(Bitmap.Config.ARGB_8888, false);
        // This click removes the first grid, so the click inside drawGrid opens the settings
        // dialog again.
        activity.findViewById(R.id.button1).performClick();
        Bitmap none = bitmapOf(drawGrid(activity, 6, 10, 0));

        int most = 0;
        for (int x = 0; x < strong.getWidth(); x++) {
            for (int y = 0; y < strong.getHeight(); y++) {
                int pixel = strong.getPixel(x, y);
                most = Math.max(most, Color.alpha(pixel));
                // two premultiplied blends (point, then tile) round the channels a little
                if (Color.alpha(pixel) > 100) {
                    assertEquals(0, Color.red(pixel), 8);
                    assertEquals(192, Color.green(pixel), 8);
                    assertEquals(0, Color.blue(pixel), 8);
                }
                // With alpha 0 chosen, every pixel of the second grid is fully transparent.
                assertEquals(0, Color.alpha(none.getPixel(x, y)));
            }
        }
        // an anti-aliased hairline point covers a pixel partly: 255 asked gives about 175
        assertTrue(most > 150);
    }

    /**
     * Reads a private int field of SubActivity by name, so the test can compare the screen's own
     * tile sizes with the ones it computes.
     */
    private static int field(SubActivity activity, String name) throws Exception {
        Field field = SubActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(activity);
    }
}
