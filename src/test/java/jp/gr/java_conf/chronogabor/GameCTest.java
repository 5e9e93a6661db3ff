/*
 * Tests the sudoku screen against the puzzle and answer tables read from the daily_create.sql
 * asset. open reads each cell's digit from the grid adapter into givens, and answer finds the
 * t_bio table equal to them and returns the t_ans table with the same number. sameUnit, givenIn
 * and taken work out which digits a row, column or box already holds. A move is made with tap: a
 * tool button, then a cell.
 */
package jp.gr.java_conf.chronogabor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameCTest {

    /**
     * Indexed by digit, with slot 0 unused: DIGITS[d] is the button for d and CANDIDATES[d] is the
     * cell's candidate view for d.
     */
    private static final int[] DIGITS = {0, R.id.te_btn1, R.id.te_btn2, R.id.te_btn3, R.id.te_btn4,
            R.id.te_btn5, R.id.te_btn6, R.id.te_btn7, R.id.te_btn8, R.id.te_btn9};
    private static final int[] CANDIDATES = {0, R.id.text_s1, R.id.text_s2, R.id.text_s3, R.id.text_s4,
            R.id.text_s5, R.id.text_s6, R.id.text_s7, R.id.text_s8, R.id.text_s9};

    private GameC_Activity game;
    private GridView grid;
    /**
     * The shown digit of each of the 81 cells, row by row, read when the screen opens; 0 marks an
     * empty cell.
     */
    private int[] givens;

    @Before
    public void setUp() {
        Ui.pauseTasks();
        open();
    }

    private void open() {
        game = Robolectric.buildActivity(GameC_Activity.class).setup().get();
        Ui.settle();
        Ui.wait(Duration.ofMillis(100));
        grid = game.findViewById(R.id.gridview);
        givens = new int[81];
        for (int p = 0; p < 81; p++) {
            String shown = text(p, R.id.text_view);
            givens[p] = shown.isEmpty() ? 0 : Integer.parseInt(shown);
        }
    }

    /** What the cell shows in one of its text views. */
    private String text(int position, int id) {
        return ((TextView) cell(position).findViewById(id)).getText().toString();
    }

    private View cell(int position) {
        // A fresh view from the adapter with no view to reuse, so it shows the adapter's current
        // state whether or not the cell is on screen.
        return grid.getAdapter().getView(position, null, grid);
    }

    private int firstEmpty() {
        int position = 0;
        // Needs at least one empty cell, or it runs past the end of givens.
        while (givens[position] != 0) {
            position++;
        }
        return position;
    }

    private void tap(int button, int position) {
        game.findViewById(button).performClick();
        // The tool is chosen first and then applied to the clicked cell, and the screen is settled
        // before anything is read.
        grid.performItemClick(grid.getChildAt(position), position, 0);
        Ui.settle();
    }

    /** The puzzle and answer tables of the asset, by table name. */
    static Map<String, int[]> tables() throws IOException {
        Map<String, int[]> tables = new HashMap<>();
        // Matches one INSERT statement per line. Of the values, which are separated by a comma and
        // a space, the first two are skipped and the next 81 are the cells, row by row.
        Pattern insert = Pattern.compile("INSERT INTO (t_\\w+) VALUES \\((.*)\\);");
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                RuntimeEnvironment.getApplication().getAssets().open("daily_create.sql"), "UTF-8"));
        for (String line; (line = reader.readLine()) != null; ) {
            Matcher m = insert.matcher(line);
            if (m.matches()) {
                String[] values = m.group(2).split(", ");
                int[] cells = new int[81];
                for (int i = 0; i < 81; i++) {
                    cells[i] = Integer.parseInt(values[i + 2]);
                }
                tables.put(m.group(1), cells);
            }
        }
        return tables;
    }

    private int[] answer() throws IOException {
        Map<String, int[]> tables = tables();
        // Puzzles 1 to 50 are checked; a shown grid that matches none of them fails the test.
        for (int k = 1; k <= 50; k++) {
            if (Arrays.equals(givens, tables.get("t_bio" + k))) {
                return tables.get("t_ans" + k);
            }
        }
        throw new AssertionError("the shown puzzle is not in the asset");
    }

    private static boolean sameUnit(int a, int b, int unit) {
        switch (unit) {
            case 0: return a / 9 == b / 9;
            case 1: return a % 9 == b % 9;
            // Two cells share a box when both their band of three rows and their stack of three
            // columns agree. Cells 30 (row 3, column 3) and 40 (row 4, column 4) give 30/27 = 1
            // and 40/27 = 1, then 3/3 = 1 and 4/3 = 1.
            default: return a / 27 == b / 27 && a % 9 / 3 == b % 9 / 3;
        }
    }

    /**
     * Only the puzzle's givens count here, not digits the player has entered.
     */
    private Set<Integer> givenIn(int position, int unit) {
        Set<Integer> digits = new HashSet<>();
        for (int p = 0; p < 81; p++) {
            if (givens[p] != 0 && sameUnit(p, position, unit)) {
                digits.add(givens[p]);
            }
        }
        return digits;
    }

    /** The digits given in the cell's row, column or box. */
    private Set<Integer> taken(int position) {
        Set<Integer> taken = givenIn(position, 0);
        taken.addAll(givenIn(position, 1));
        taken.addAll(givenIn(position, 2));
        return taken;
    }

    @Test
    public void playsAPuzzleToSolved() throws IOException {
        int[] answer = answer();
        // The last empty cell is held back, so the puzzle is completed through the answer button
        // rather than a digit button.
        int last = -1;
        for (int p = 0; p < 81; p++) {
            if (givens[p] == 0) {
                if (last >= 0) {
                    tap(DIGITS[answer[last]], last);
                    assertEquals(String.valueOf(answer[last]), text(last, R.id.text_view));
                }
                last = p;
            }
        }
        // No solved dialog is shown yet while one cell is still empty.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        tap(R.id.te_answer, last);
        assertEquals(String.valueOf(answer[last]), text(last, R.id.text_view));

        AlertDialog solved = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(solved.isShowing());
        // The dialog's text is the sudokuClear string, and its positive button closes the screen.
        assertEquals(game.getString(R.string.sudokuClear), ((TextView) solved.findViewById(R.id.number_text)).getText().toString());
        solved.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(game.isFinishing());
    }

    @Test
    public void refusesADigitGivenInTheSameRowColumnOrBox() {
        for (int unit = 0; unit < 3; unit++) {
            boolean tried = false;
            for (int p = 0; p < 81 && !tried; p++) {
                // For each unit, finds an empty cell and a digit that is given in that unit and in
                // neither of the other two, so only that unit's rule can refuse it.
                for (int d = 1; d <= 9 && !tried && givens[p] == 0; d++) {
                    int others = 0;
                    for (int u = 0; u < 3; u++) {
                        others += u != unit && givenIn(p, u).contains(d) ? 1 : 0;
                    }
                    if (givenIn(p, unit).contains(d) && others == 0) {
                        tap(DIGITS[d], p);
                        assertEquals("unit " + unit, "", text(p, R.id.text_view));
                        tried = true;
                    }
                }
            }
            // Fails if the shown puzzle offers no such cell and digit for a unit.
            assertTrue(tried);
        }
        assertNotNull(Ui.findText(game.findViewById(android.R.id.content), game.getString(R.string.ngNotice)));

        // a given stays whatever taps it: a digit free in its row, column and box, erase or edit
        int given = 0;
        int digit = 0;
        // Finds a given cell and a digit that is free in all three of its units, so only the cell
        // being a given can refuse the digit.
        for (int p = 0; p < 81 && digit == 0; p++) {
            for (int d = 1; d <= 9 && givens[p] != 0 && digit == 0; d++) {
                if (!taken(p).contains(d)) {
                    given = p;
                    digit = d;
                }
            }
        }
        for (int tool : new int[]{DIGITS[digit], R.id.te_erase, R.id.te_edit}) {
            tap(tool, given);
            assertEquals(String.valueOf(givens[given]), text(given, R.id.text_view));
            game.findViewById(tool).performClick();
        }
    }

    @Test
    public void editShowsTheCandidatesAndEraseClearsACell() throws IOException {
        int empty = firstEmpty();
        tap(R.id.te_edit, empty);
        for (int d = 1; d <= 9; d++) {
            // A candidate is shown for each digit not given in the cell's row, column or box, and
            // is blank otherwise.
            assertEquals(taken(empty).contains(d) ? "" : String.valueOf(d), text(empty, CANDIDATES[d]));
        }

        // a view that showed these candidates, reused for a cell that has fewer, shows only its own
        int other = empty + 1;
        // The next empty cell whose units hold a given digit that the first cell's units lack, so
        // it has one candidate fewer, which the reused view must blank.
        while (givens[other] != 0 || taken(empty).containsAll(taken(other))) {
            other++;
        }
        tap(R.id.te_edit, other);
        // The first cell's view is passed in to be reused.
        View reused = grid.getAdapter().getView(other, cell(empty), grid);
        for (int d = 1; d <= 9; d++) {
            String shown = ((TextView) reused.findViewById(CANDIDATES[d])).getText().toString();
            assertEquals(taken(other).contains(d) ? "" : String.valueOf(d), shown);
        }

        int digit = answer()[empty];
        tap(DIGITS[digit], empty);
        assertEquals(String.valueOf(digit), text(empty, R.id.text_view));
        // Entering a digit blanks the candidates, checked here for 1 and 9.
        assertEquals("", text(empty, CANDIDATES[1]) + text(empty, CANDIDATES[9]));
        tap(R.id.te_erase, empty);
        assertEquals("", text(empty, R.id.text_view));
    }

    @Test
    public void thePickedColourIsStoredAndUsedForThePlayersDigits() throws IOException {
        game.findViewById(R.id.te_color).performClick();
        Ui.settle();
        Dialog picker = ShadowDialog.getLatestDialog();
        ViewGroup swatches = (ViewGroup) picker.findViewById(android.R.id.content);
        // The dialog's content frame holds the swatch row as its first child; swatch 0, the
        // current colour, is black, and swatch 1 is the first other colour.
        swatches = (ViewGroup) swatches.getChildAt(0);
        assertEquals(Color.BLACK, ((ColorDrawable) swatches.getChildAt(0).getBackground()).getColor());
        int picked = ((ColorDrawable) swatches.getChildAt(1).getBackground()).getColor();
        swatches.getChildAt(1).performClick();
        assertFalse(picker.isShowing());
        // Tapping a swatch closes the picker and stores its colour under sudokuColor.
        assertEquals(picked, Ui.pref().getInt("sudokuColor", 0));

        // The screen is reopened so that the stored colour is the one that gets read.
        open();
        int empty = firstEmpty();
        // The first given cell, with the search starting at 1 when cell 0 is the empty one.
        int given = empty == 0 ? 1 : 0;
        while (givens[given] == 0) {
            given++;
        }
        tap(DIGITS[answer()[empty]], empty);
        assertEquals(picked, ((TextView) cell(empty).findViewById(R.id.text_view)).getCurrentTextColor());
        // Givens stay black; only the player's digit takes the picked colour.
        assertEquals(Color.BLACK, ((TextView) cell(given).findViewById(R.id.text_view)).getCurrentTextColor());
    }

    @Test
    public void everyAnswerInTheAssetIsAValidSudokuThatKeepsItsGivens() throws IOException {
        Map<String, int[]> tables = tables();
        // 50 puzzles and 50 answers.
        assertEquals(100, tables.size());
        Set<String> puzzles = new HashSet<>();
        for (int k = 1; k <= 50; k++) {
            int[] puzzle = tables.get("t_bio" + k);
            int[] answer = tables.get("t_ans" + k);
            // No two puzzles are the same.
            assertTrue(puzzles.add(Arrays.toString(puzzle)));
            for (int p = 0; p < 81; p++) {
                // Every given equals the answer in its cell.
                assertTrue(puzzle[p] == 0 || puzzle[p] == answer[p]);
                for (int unit = 0; unit < 3; unit++) {
                    boolean[] seen = new boolean[10];
                    for (int q = 0; q < 81; q++) {
                        if (sameUnit(p, q, unit)) {
                            assertTrue(answer[q] >= 1 && answer[q] <= 9);
                            // Each unit has nine cells, each from 1 to 9 and none repeated, so
                            // each unit holds every digit exactly once.
                            assertFalse("t_ans" + k, seen[answer[q]]);
                            seen[answer[q]] = true;
                        }
                    }
                }
            }
        }
    }
}
