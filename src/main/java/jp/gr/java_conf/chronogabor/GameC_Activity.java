/*
 * Runs one sudoku round on a grid where every cell sits over a Gabor-pattern tile. On the first
 * layout pass it picks a random puzzle and its solution from a bundled SQLite database and fills
 * the given, current and answer boards. It then starts a background task that renders nine rotated
 * pattern tiles behind a non-cancelable progress dialog. When the tiles are ready, the grid gets
 * its adapter and a tap handler: the button row sets one tool code in vote, and a tap on a
 * non-given cell applies that tool, redraws and clears the selection. The board is kept both as
 * 9x9 tables and as flat 81-element arrays, and each edit writes both; a full match with the
 * answer opens a closing dialog that ends the activity.
 */
package jp.gr.java_conf.chronogabor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * All game state lives in fields shared by the layout listener, the button handlers, the adapter
 * and the background task. The boards and tiles are null until the first layout pass, so any code
 * that reads them must run after Task_CreateMosaic has finished.
 */
public class GameC_Activity extends AppCompatActivity {

    GridView gridView;
    /**
     * Used by DatabaseHelper to open its SQL script assets; it is set in that helper's
     * constructor, not in onCreate.
     */
    private Context mContext;

    /**
     * Passed to SQLiteOpenHelper; raising it makes an existing database run
     * DatabaseHelper.onUpgrade the next time it is opened.
     */
    static final int DB_VERSION = 1;
    /**
     * Created and opened in the first layout pass; onDestroy closes the helper, which also closes
     * db.
     */
    private DatabaseHelper helper;
    private SQLiteDatabase db;

    /**
     * File name of the database that holds the puzzle tables t_bio1..t_bio50 and the answer tables
     * t_ans1..t_ans50 read below.
     */
    static final String DB = "chronogabor4.db";
    /**
     * Givens of the chosen puzzle as [row][column], where 0 is an empty cell. Nothing writes this
     * board after loading, and binCheck and doubleCheck consult only the givens.
     */
    private int[][] initialTable;
    /**
     * Player's board as [row][column]: a digit 1..9, 0 for empty, or a candidate bitmask from
     * binCheck when the flat copy holds 10.
     */
    private int[][] currentTable;
    /**
     * Solution from the matching t_ans table; matchCheck compares currentTable against it, and the
     * reveal tool copies single cells from it.
     */
    private int[][] answerTable;
    /**
     * Per-cell index 0..8 into mosaicBitmap, drawn once at random, so a cell keeps the same
     * background tile for the whole round.
     */
    private int[] gaborArray;
    /**
     * Flat row-major copies of the given and current boards, with index = row * 9 + column; row 2,
     * column 4 is index 22. currentArray also serves as the adapter's per-cell display code.
     */
    private int[] initialArray;
    private int[] currentArray;
    /**
     * Tool code chosen on the button row and decoded by the grid tap handler. Each button handler
     * only moves it between 0 and its own code, so at most one button is highlighted at a time.
     */
    private int vote = 0;
    /**
     * tv1..tv9, tvEdit, tvErase and tvAnswer take part in the vote toggle; tvColor only opens the
     * color picker.
     */
    TextView tv1, tv2, tv3, tv4, tv5, tv6, tv7, tv8, tv9, tvEdit, tvErase, tvAnswer, tvColor;

    /**
     * Nine pattern tiles, one per orientation step, created by Task_CreateMosaic. They are null
     * until that task runs, which is why the adapter is attached only after it finishes.
     */
    private Bitmap[] mosaicBitmap;
    /**
     * Shown while the tiles are rendered, advanced once per tile, and set to null after it is
     * dismissed.
     */
    private ProgressDialog p_Dlg;
    private int viewWidth;
    /**
     * Side of one square cell in pixels: the grid width divided by 9 with the remainder dropped,
     * so a 1080-pixel grid gives 120. It sizes the tiles, the Gabor kernel and every cell view.
     */
    private int mos_side;

    /**
     * Guards the one-time setup in the global-layout listener, which can fire on every layout
     * pass.
     */
    private boolean mFirstDraw = true;
    /**
     * Supplies the adapter's item count. The adapter keeps this same list object, so edits clear
     * and refill it with 81 entries instead of assigning a new list.
     */
    private List<Integer> imgList = new ArrayList<>();

    /**
     * Text color for digits that are not givens; loaded from preferences and changed through the
     * color picker.
     */
    private int sudokuColor;
    /**
     * Read from preferences; when it is true, no ad request is sent.
     */
    boolean paid;

    /**
     * Seeded from the clock; it picks the puzzle number and the tile for each cell.
     */
    Random mRand = new Random(System.currentTimeMillis());

    /**
     * Only views and listeners are wired here. Board loading waits for the first layout pass,
     * because the cell size depends on the measured grid width, which is 0 before layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_sudoku);

        gridView = findViewById(R.id.gridview);

        // The listener stays registered, so the mFirstDraw check below keeps the database read and
        // the tile rendering from running again on later layout passes.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (mFirstDraw) {
                            viewWidth = gridView.getWidth();
                            mos_side = viewWidth / 9;
                            initialTable = new int[9][9];
                            currentTable = new int[9][9];
                            answerTable = new int[9][9];
                            gaborArray = new int[81];
                            initialArray = new int[81];
                            currentArray = new int[81];
                            // データベースＤＯ
                            helper = new DatabaseHelper(GameC_Activity.this);
                            // On the first launch this call creates the database file, running
                            // DatabaseHelper.onCreate; later launches open the existing file.
                            db = helper.getWritableDatabase();
                            // nextInt(50) yields 0..49, so index is 1..50 and names one puzzle
                            // table and its matching answer table, for example t_bio7 and t_ans7.
                            int index = mRand.nextInt(50) + 1;
                            // 問題 (t_bio1〜t_bio50)
                            Cursor cursor = db.query(
                                "t_bio" + index, // テーブル名
                                new String[] {"number","name","ce01","ce02","ce03","ce04","ce05","ce06","ce07","ce08","ce09","ce10","ce11","ce12","ce13","ce14","ce15","ce16","ce17","ce18","ce19","ce20","ce21","ce22","ce23","ce24","ce25","ce26","ce27","ce28","ce29","ce30","ce31","ce32","ce33","ce34","ce35","ce36","ce37","ce38","ce39","ce40"
                                        ,"ce41","ce42","ce43","ce44","ce45","ce46","ce47","ce48","ce49","ce50","ce51","ce52","ce53","ce54","ce55","ce56","ce57","ce58","ce59","ce60","ce61","ce62","ce63","ce64","ce65","ce66","ce67","ce68","ce69","ce70","ce71","ce72","ce73","ce74","ce75","ce76","ce77","ce78","ce79","ce80","ce81"
                                }, // 取り出す列名
                                null, // 条件式
                                null, // 条件式パラメータ
                                null, // グループ化条件
                                null, // 条件式(having)
                                null  // ソート
                            );
                            // Only the first row is read, so each table must hold at least one row
                            // for getString to return data.
                            cursor.moveToFirst();
                            // Column 0 is number and column 1 is name, so the 81 cells start at
                            // column 2. i - 2 then runs 0..80 in row-major order, matching d * 9 +
                            // e.
                            int i = 2;
                            for (int d=0;d < 9; d++){
                                for (int e=0;e < 9; e++){
                                    // Each cell is parsed as an integer; a non-numeric value
                                    // throws NumberFormatException and stops the setup.
                                    initialTable[d][e] = Integer.parseInt(cursor.getString(i));
                                    currentTable[d][e] = Integer.parseInt(cursor.getString(i));
                                    initialArray[i-2] = Integer.parseInt(cursor.getString(i));
                                    currentArray[i-2] = Integer.parseInt(cursor.getString(i));
                                    // imgList receives the same 81 values in the same order, which
                                    // gives the adapter its count of 81.
                                    imgList.add(Integer.parseInt(cursor.getString(i)));
                                    i++;
                                }
                            }
                            cursor.close();

                            // 解答 (t_ans1〜t_ans50)
                            Cursor cursorA = db.query(
                                    "t_ans" + index, // テーブル名
                                    new String[] {"number","name","ce01","ce02","ce03","ce04","ce05","ce06","ce07","ce08","ce09","ce10","ce11","ce12","ce13","ce14","ce15","ce16","ce17","ce18","ce19","ce20","ce21","ce22","ce23","ce24","ce25","ce26","ce27","ce28","ce29","ce30","ce31","ce32","ce33","ce34","ce35","ce36","ce37","ce38","ce39","ce40"
                                            ,"ce41","ce42","ce43","ce44","ce45","ce46","ce47","ce48","ce49","ce50","ce51","ce52","ce53","ce54","ce55","ce56","ce57","ce58","ce59","ce60","ce61","ce62","ce63","ce64","ce65","ce66","ce67","ce68","ce69","ce70","ce71","ce72","ce73","ce74","ce75","ce76","ce77","ce78","ce79","ce80","ce81"
                                    }, // 取り出す列名
                                    null, // 条件式
                                    null, // 条件式パラメータ
                                    null, // グループ化条件
                                    null, // 条件式(having)
                                    null  // ソート
                            );
                            cursorA.moveToFirst();
                            // Same column offset as the puzzle query: the cells start at column 2.
                            int j = 2;
                            for (int d=0;d < 9; d++){
                                for (int e=0;e < 9; e++){
                                    answerTable[d][e] = Integer.parseInt(cursorA.getString(j));
                                    j++;
                                }
                            }
                            cursorA.close();

                            // Each cell gets a random tile index 0..8, unrelated to its digit.
                            for (int m=0;m < 81; m++){
                                gaborArray[m] = mRand.nextInt(9);
                            }

                            // Progress runs from 0 to 9, one step per tile. The dialog cannot be
                            // cancelled, so the grid stays covered until the task dismisses it.
                            p_Dlg = new ProgressDialog(GameC_Activity.this);
                            p_Dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            p_Dlg.setMessage(getString(R.string.makingString));
                            p_Dlg.setCanceledOnTouchOutside(false);
                            p_Dlg.setCancelable(false);
                            p_Dlg.setMax(9);
                            p_Dlg.setProgress(0);
                            p_Dlg.show();

                            // Started last, after mos_side and the boards are set, because the
                            // task renders tiles at mos_side and then attaches the adapter that
                            // reads the boards.
                            new Task_CreateMosaic().execute();
                            mFirstDraw = false;
                        }
                    }
                }
        );

        tv1 = findViewById(R.id.te_btn1);
        tv2 = findViewById(R.id.te_btn2);
        tv3 = findViewById(R.id.te_btn3);
        tv4 = findViewById(R.id.te_btn4);
        tv5 = findViewById(R.id.te_btn5);
        tv6 = findViewById(R.id.te_btn6);
        tv7 = findViewById(R.id.te_btn7);
        tv8 = findViewById(R.id.te_btn8);
        tv9 = findViewById(R.id.te_btn9);
        tvEdit = findViewById(R.id.te_edit);
        tvErase = findViewById(R.id.te_erase);
        tvAnswer = findViewById(R.id.te_answer);
        tvColor = findViewById(R.id.te_color);
        // Only the edit and erase buttons use the font loaded from assets.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fontawesome-webfont-v450.ttf");
        tvEdit.setTypeface(typeface);
        tvErase.setTypeface(typeface);

        // Every tool button uses this toggle. With nothing selected, a tap selects the button's
        // code and greys it. A second tap on the same button clears the selection. While another
        // button is selected, the tap does nothing.
        tv1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vote == 0) {
                    vote = 1;
                    tv1.setBackgroundColor(Color.LTGRAY);
                } else if (vote == 1) {
                    vote = 0;
                    tv1.setBackgroundColor(Color.WHITE);
                }
            }
        });

        tv2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vote == 0) {
                    vote = 2;
                    tv2.setBackgroundColor(Color.LTGRAY);
                } else if (vote == 2) {
                    vote = 0;
                    tv2.setBackgroundColor(Color.WHITE);
                }
            }
        });

        tv3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vote == 0) {
                    vote = 3;
                    tv3.setBackgroundColor(Color.LTGRAY);
                } else if (vote == 3) {
                    vote = 0;
                    tv3.setBackgroundColor(Color.WHITE);
                }
            }
        });

        tv4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vote == 0) {
                    vote = 4;
                    tv4.setBackgroundColor(Color.LTGRAY);
                } else if (vote == 4) {
                    vote = 0;
                    tv4.setBackgroundColor(Color.WHITE);
                }
            }
        });

        tv5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vote == 0) {
                    vote = 5;
                    tv5.setBackgroundColor(Color.LTGRAY);
                } else if (vote == 5) {
                    vote = 0;
                    tv5.setBackgroundColor(Color.WHITE);
                }
            }
        });

        tv6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vote == 0) {
                    vote = 6;
                    tv6.setBackgroundColor(Color.LTGRAY);
                } else if (vote == 6) {
                    vote = 0;
                    tv6.setBackgroundColor(Color.WHITE);
                }
            }
        });

        tv7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vote == 0) {
                    vote = 7;
                    tv7.setBackgroundColor(Color.LTGRAY);
                } else if (vote == 7) {
                    vote = 0;
                    tv7.setBackgroundColor(Color.WHITE);
                }
            }
        });

        tv8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vote == 0) {
                    vote = 8;
                    tv8.setBackgroundColor(Color.LTGRAY);
                } else if (vote == 8) {
                    vote = 0;
                    tv8.setBackgroundColor(Color.WHITE);
                }
            }
        });

        tv9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vote == 0) {
                    vote = 9;
                    tv9.setBackgroundColor(Color.LTGRAY);
                } else if (vote == 9) {
                    vote = 0;
                    tv9.setBackgroundColor(Color.WHITE);
                }
            }
        });

        // Code 10 makes the next tapped empty cell show the digits that binCheck leaves open.
        tvEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vote == 0) {
                    vote = 10;
                    tvEdit.setBackgroundColor(Color.LTGRAY);
                } else if (vote == 10) {
                    vote = 0;
                    tvEdit.setBackgroundColor(Color.WHITE);
                }
            }
        });

        tvErase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vote == 0) {
                    vote = 11;
                    tvErase.setBackgroundColor(Color.LTGRAY);
                } else if (vote == 11) {
                    vote = 0;
                    tvErase.setBackgroundColor(Color.WHITE);
                }
            }
        });

        tvAnswer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (vote == 0) {
                    vote = 12;
                    tvAnswer.setBackgroundColor(Color.LTGRAY);
                } else if (vote == 12) {
                    vote = 0;
                    tvAnswer.setBackgroundColor(Color.WHITE);
                }
            }
        });

        // Not part of the vote toggle. It opens the picker seeded with the current color, and
        // refreshPanel never resets this button's background.
        tvColor.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ColorPickerDialog dialog = new ColorPickerDialog(GameC_Activity.this, new ColorPickerDialog.OnColorChangedListener() {
                    @Override
                    public void colorChanged(int color) {
                        // The color is saved under the key that is read at startup. Cells pick it
                        // up the next time the adapter draws them, because nothing here asks the
                        // grid to redraw.
                        sudokuColor = color;
                        SharedPreferences sharedPref = getSharedPreferences("pref", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putInt("sudokuColor", sudokuColor);
                        editor.apply();
                    }
                }, sudokuColor );
                dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
                dialog.show();
            }
        });

        // Reads the same "pref" file the color picker writes. Until a color has been saved,
        // Color.BLACK is used; paid defaults to false, so a fresh install requests ads.
        SharedPreferences sharedPref = getSharedPreferences("pref", MODE_PRIVATE);
        paid = sharedPref.getBoolean("paid", false);
        sudokuColor = sharedPref.getInt("sudokuColor", Color.BLACK);

        AdView mAdView = findViewById(R.id.adView1);

        // The ad view stays in the layout either way; when paid is set, only the request is
        // skipped.
        if (!paid) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }

    }


    /**
     * helper is still null if the activity ends before the first layout pass, hence the null check
     * below.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (helper != null) {
            helper.close();
        }
    }


    // 行・列・ブロックに既にある数字をビットで返す（9が最上位ビット）
    private int binCheck(int area){
        // area is a flat cell index 0..80. The row and column are checked through initialArray and
        // the 3x3 box through initialTable, so digits the player placed never set a flag. The
        // flags are written as a nine-character binary string, flg9 first, and parsed in base 2.
        // If the digits 1, 5 and 9 appear, the string is 100010001 and the result is 273.
        String str = "";
        int flg1 = 0;
        int flg2 = 0;
        int flg3 = 0;
        int flg4 = 0;
        int flg5 = 0;
        int flg6 = 0;
        int flg7 = 0;
        int flg8 = 0;
        int flg9 = 0;
        // Row cells are (area / 9) * 9 + p and column cells are area % 9 + p * 9. For area 22 (row
        // 2, column 4), the row cells are 18..26 and the column cells are 4, 13, ..., 76.
        int p, q;
        // 横チェック
        for (p=0;p<9;p++){
            // 1
            if (initialArray[(area/9)*9+p] == 1){ flg1 = 1;}
            // 2
            if (initialArray[(area/9)*9+p] == 2){ flg2 = 1;}
            //　3
            if (initialArray[(area/9)*9+p] == 3){ flg3 = 1;}
            // 4
            if (initialArray[(area/9)*9+p] == 4){ flg4 = 1;}
            // 5
            if (initialArray[(area/9)*9+p] == 5){ flg5 = 1;}
            // 6
            if (initialArray[(area/9)*9+p] == 6){ flg6 = 1;}
            // 7
            if (initialArray[(area/9)*9+p] == 7){ flg7 = 1;}
            // 8
            if (initialArray[(area/9)*9+p] == 8){ flg8 = 1;}
            // 9
            if (initialArray[(area/9)*9+p] == 9){ flg9 = 1;}
            // 縦チェック
            if (initialArray[(area%9)+p*9] == 1){ flg1 = 1;}
            // 2
            if (initialArray[(area%9)+p*9] == 2){ flg2 = 1;}
            //　3
            if (initialArray[(area%9)+p*9] == 3){ flg3 = 1;}
            // 4
            if (initialArray[(area%9)+p*9] == 4){ flg4 = 1;}
            // 5
            if (initialArray[(area%9)+p*9] == 5){ flg5 = 1;}
            // 6
            if (initialArray[(area%9)+p*9] == 6){ flg6 = 1;}
            // 7
            if (initialArray[(area%9)+p*9] == 7){ flg7 = 1;}
            // 8
            if (initialArray[(area%9)+p*9] == 8){ flg8 = 1;}
            // 9
            if (initialArray[(area%9)+p*9] == 9){ flg9 = 1;}
        }


        // 同じ九宮内
        if(area/9 < 3){
            // The box is chosen by row band first (area / 9 below 3, above 5, or the middle) and
            // then by column band in the same way. Area 22 has row 2 and column 4, so its box is
            // rows 0..2, columns 3..5.
            if(area%9 < 3){
                for(p=0;p<3;p++){
                    for (q=0;q<3;q++){
                        // 1
                        if (initialTable[p][q] == 1){ flg1 = 1;}
                        // 2
                        if (initialTable[p][q] == 2){ flg2 = 1;}
                        //　3
                        if (initialTable[p][q] == 3){ flg3 = 1;}
                        // 4
                        if (initialTable[p][q] == 4){ flg4 = 1;}
                        // 5
                        if (initialTable[p][q] == 5){ flg5 = 1;}
                        // 6
                        if (initialTable[p][q] == 6){ flg6 = 1;}
                        // 7
                        if (initialTable[p][q] == 7){ flg7 = 1;}
                        // 8
                        if (initialTable[p][q] == 8){ flg8 = 1;}
                        // 9
                        if (initialTable[p][q] == 9){ flg9 = 1;}
                    }
                }
            }
            else if((area%9) > 5){
                for(p=0;p<3;p++){
                    for (q=6;q<9;q++){
                        // 1
                        if (initialTable[p][q] == 1){ flg1 = 1;}
                        // 2
                        if (initialTable[p][q] == 2){ flg2 = 1;}
                        //　3
                        if (initialTable[p][q] == 3){ flg3 = 1;}
                        // 4
                        if (initialTable[p][q] == 4){ flg4 = 1;}
                        // 5
                        if (initialTable[p][q] == 5){ flg5 = 1;}
                        // 6
                        if (initialTable[p][q] == 6){ flg6 = 1;}
                        // 7
                        if (initialTable[p][q] == 7){ flg7 = 1;}
                        // 8
                        if (initialTable[p][q] == 8){ flg8 = 1;}
                        // 9
                        if (initialTable[p][q] == 9){ flg9 = 1;}
                    }
                }
            }
            else{
                for(p=0;p<3;p++){
                    for (q=3;q<6;q++){
                        // 1
                        if (initialTable[p][q] == 1){ flg1 = 1;}
                        // 2
                        if (initialTable[p][q] == 2){ flg2 = 1;}
                        //　3
                        if (initialTable[p][q] == 3){ flg3 = 1;}
                        // 4
                        if (initialTable[p][q] == 4){ flg4 = 1;}
                        // 5
                        if (initialTable[p][q] == 5){ flg5 = 1;}
                        // 6
                        if (initialTable[p][q] == 6){ flg6 = 1;}
                        // 7
                        if (initialTable[p][q] == 7){ flg7 = 1;}
                        // 8
                        if (initialTable[p][q] == 8){ flg8 = 1;}
                        // 9
                        if (initialTable[p][q] == 9){ flg9 = 1;}
                    }
                }
            }
        }
        else if((area/9) > 5){
            if(area%9 < 3){
                for(p=6;p<9;p++){
                    for (q=0;q<3;q++){
                        // 1
                        if (initialTable[p][q] == 1){ flg1 = 1;}
                        // 2
                        if (initialTable[p][q] == 2){ flg2 = 1;}
                        //　3
                        if (initialTable[p][q] == 3){ flg3 = 1;}
                        // 4
                        if (initialTable[p][q] == 4){ flg4 = 1;}
                        // 5
                        if (initialTable[p][q] == 5){ flg5 = 1;}
                        // 6
                        if (initialTable[p][q] == 6){ flg6 = 1;}
                        // 7
                        if (initialTable[p][q] == 7){ flg7 = 1;}
                        // 8
                        if (initialTable[p][q] == 8){ flg8 = 1;}
                        // 9
                        if (initialTable[p][q] == 9){ flg9 = 1;}
                    }
                }
            }
            else if((area%9) > 5){
                for(p=6;p<9;p++){
                    for (q=6;q<9;q++){
                        // 1
                        if (initialTable[p][q] == 1){ flg1 = 1;}
                        // 2
                        if (initialTable[p][q] == 2){ flg2 = 1;}
                        //　3
                        if (initialTable[p][q] == 3){ flg3 = 1;}
                        // 4
                        if (initialTable[p][q] == 4){ flg4 = 1;}
                        // 5
                        if (initialTable[p][q] == 5){ flg5 = 1;}
                        // 6
                        if (initialTable[p][q] == 6){ flg6 = 1;}
                        // 7
                        if (initialTable[p][q] == 7){ flg7 = 1;}
                        // 8
                        if (initialTable[p][q] == 8){ flg8 = 1;}
                        // 9
                        if (initialTable[p][q] == 9){ flg9 = 1;}
                    }
                }
            }
            else{
                for(p=6;p<9;p++){
                    for (q=3;q<6;q++){
                        // 1
                        if (initialTable[p][q] == 1){ flg1 = 1;}
                        // 2
                        if (initialTable[p][q] == 2){ flg2 = 1;}
                        //　3
                        if (initialTable[p][q] == 3){ flg3 = 1;}
                        // 4
                        if (initialTable[p][q] == 4){ flg4 = 1;}
                        // 5
                        if (initialTable[p][q] == 5){ flg5 = 1;}
                        // 6
                        if (initialTable[p][q] == 6){ flg6 = 1;}
                        // 7
                        if (initialTable[p][q] == 7){ flg7 = 1;}
                        // 8
                        if (initialTable[p][q] == 8){ flg8 = 1;}
                        // 9
                        if (initialTable[p][q] == 9){ flg9 = 1;}
                    }
                }
            }
        }
        else{
            if(area%9 < 3){
                for(p=3;p<6;p++){
                    for (q=0;q<3;q++){
                        // 1
                        if (initialTable[p][q] == 1){ flg1 = 1;}
                        // 2
                        if (initialTable[p][q] == 2){ flg2 = 1;}
                        //　3
                        if (initialTable[p][q] == 3){ flg3 = 1;}
                        // 4
                        if (initialTable[p][q] == 4){ flg4 = 1;}
                        // 5
                        if (initialTable[p][q] == 5){ flg5 = 1;}
                        // 6
                        if (initialTable[p][q] == 6){ flg6 = 1;}
                        // 7
                        if (initialTable[p][q] == 7){ flg7 = 1;}
                        // 8
                        if (initialTable[p][q] == 8){ flg8 = 1;}
                        // 9
                        if (initialTable[p][q] == 9){ flg9 = 1;}
                    }
                }
            }
            else if((area%9) > 5){
                for(p=3;p<6;p++){
                    for (q=6;q<9;q++){
                        // 1
                        if (initialTable[p][q] == 1){ flg1 = 1;}
                        // 2
                        if (initialTable[p][q] == 2){ flg2 = 1;}
                        //　3
                        if (initialTable[p][q] == 3){ flg3 = 1;}
                        // 4
                        if (initialTable[p][q] == 4){ flg4 = 1;}
                        // 5
                        if (initialTable[p][q] == 5){ flg5 = 1;}
                        // 6
                        if (initialTable[p][q] == 6){ flg6 = 1;}
                        // 7
                        if (initialTable[p][q] == 7){ flg7 = 1;}
                        // 8
                        if (initialTable[p][q] == 8){ flg8 = 1;}
                        // 9
                        if (initialTable[p][q] == 9){ flg9 = 1;}
                    }
                }
            }
            else{
                for(p=3;p<6;p++){
                    for (q=3;q<6;q++){
                        // 1
                        if (initialTable[p][q] == 1){ flg1 = 1;}
                        // 2
                        if (initialTable[p][q] == 2){ flg2 = 1;}
                        //　3
                        if (initialTable[p][q] == 3){ flg3 = 1;}
                        // 4
                        if (initialTable[p][q] == 4){ flg4 = 1;}
                        // 5
                        if (initialTable[p][q] == 5){ flg5 = 1;}
                        // 6
                        if (initialTable[p][q] == 6){ flg6 = 1;}
                        // 7
                        if (initialTable[p][q] == 7){ flg7 = 1;}
                        // 8
                        if (initialTable[p][q] == 8){ flg8 = 1;}
                        // 9
                        if (initialTable[p][q] == 9){ flg9 = 1;}
                    }
                }
            }
        }


        // The flags are appended from 9 down to 1, so digit k becomes bit k - 1 of the parsed
        // value. The string always has nine characters, which keeps the result in 0..511.
        if(flg9 != 0){
            str = str + "1";
        }
        else{
            str = str + "0";
        }
        if(flg8 != 0){
            str = str + "1";
        }
        else{
            str = str + "0";
        }
        if(flg7 != 0){
            str = str + "1";
        }
        else{
            str = str + "0";
        }
        if(flg6 != 0){
            str = str + "1";
        }
        else{
            str = str + "0";
        }
        if(flg5 != 0){
            str = str + "1";
        }
        else{
            str = str + "0";
        }
        if(flg4 != 0){
            str = str + "1";
        }
        else{
            str = str + "0";
        }
        if(flg3 != 0){
            str = str + "1";
        }
        else{
            str = str + "0";
        }
        if(flg2 != 0){
            str = str + "1";
        }
        else{
            str = str + "0";
        }
        if(flg1 != 0){
            str = str + "1";
        }
        else{
            str = str + "0";
        }
        return Integer.parseInt(str,2);
    }

    /**
     * Clears the selection after each completed action or rejected digit, so a tool choice applies
     * to one tap. tvColor is left alone because it never takes part in the vote toggle.
     */
    private void refreshPanel(){
        vote = 0;
        tv1.setBackgroundColor(Color.WHITE);
        tv2.setBackgroundColor(Color.WHITE);
        tv3.setBackgroundColor(Color.WHITE);
        tv4.setBackgroundColor(Color.WHITE);
        tv5.setBackgroundColor(Color.WHITE);
        tv6.setBackgroundColor(Color.WHITE);
        tv7.setBackgroundColor(Color.WHITE);
        tv8.setBackgroundColor(Color.WHITE);
        tv9.setBackgroundColor(Color.WHITE);
        tvEdit.setBackgroundColor(Color.WHITE);
        tvErase.setBackgroundColor(Color.WHITE);
        tvAnswer.setBackgroundColor(Color.WHITE);

    }


    /**
     * Returns false when the selected digit already appears among the givens in the cell's row,
     * column or box; cells the player filled are not consulted. On a hit it calls refreshPanel,
     * which also clears the selection, so the player has to pick the digit again after the tap
     * handler's warning.
     */
    private boolean doubleCheck(int area){
        int p;
        // After the first hit, vote is 0, so later comparisons also match empty givens and call
        // refreshPanel again; the result stays false either way. In the box loops, break leaves
        // only the column loop, and the row loop continues.
        boolean trueFlg = true;
        // 横チェック
        for (p=0;p<9;p++){
            if (initialTable[area/9][p] == vote){
                refreshPanel();
                trueFlg = false;
                break;
            }
        }
        // 縦チェック
        for (p=0;p<9;p++){
            if (initialTable[p][area%9] == vote){
                refreshPanel();
                trueFlg = false;
                break;
            }
        }

        // 同じ九宮内
        if(area/9 < 3){
            if(area%9 < 3){
                for(int p1=0;p1<3;p1++){
                    for (int p2=0;p2<3;p2++)
                        if (initialTable[p1][p2] == vote){
                            refreshPanel();
                            trueFlg = false;
                            break;
                        }
                }
            }
            else if((area%9) > 5){
                for(int p1=0;p1<3;p1++){
                    for (int p2=6;p2<9;p2++)
                        if (initialTable[p1][p2] == vote){
                            refreshPanel();
                            trueFlg = false;
                            break;
                        }
                }
            }
            else{
                for(int p1=0;p1<3;p1++){
                    for (int p2=3;p2<6;p2++)
                        if (initialTable[p1][p2] == vote){
                            refreshPanel();
                            trueFlg = false;
                            break;
                        }
                }
            }
        }
        else if((area/9) > 5){
            if(area%9 < 3){
                for(int p1=6;p1<9;p1++){
                    for (int p2=0;p2<3;p2++)
                        if (initialTable[p1][p2] == vote){
                            refreshPanel();
                            trueFlg = false;
                            break;
                        }
                }
            }
            else if((area%9) > 5){
                for(int p1=6;p1<9;p1++){
                    for (int p2=6;p2<9;p2++)
                        if (initialTable[p1][p2] == vote){
                            refreshPanel();
                            trueFlg = false;
                            break;
                        }
                }
            }
            else{
                for(int p1=6;p1<9;p1++){
                    for (int p2=3;p2<6;p2++)
                        if (initialTable[p1][p2] == vote){
                            refreshPanel();
                            trueFlg = false;
                            break;
                        }
                }
            }
        }
        else{
            if(area%9 < 3){
                for(int p1=3;p1<6;p1++){
                    for (int p2=0;p2<3;p2++)
                        if (initialTable[p1][p2] == vote){
                            refreshPanel();
                            trueFlg = false;
                            break;
                        }
                }
            }
            else if((area%9) > 5){
                for(int p1=3;p1<6;p1++){
                    for (int p2=6;p2<9;p2++)
                        if (initialTable[p1][p2] == vote){
                            refreshPanel();
                            trueFlg = false;
                            break;
                        }
                }
            }
            else{
                for(int p1=3;p1<6;p1++){
                    for (int p2=3;p2<6;p2++)
                        if (initialTable[p1][p2] == vote){
                            refreshPanel();
                            trueFlg = false;
                            break;
                        }
                }
            }
        }
        return trueFlg;
    }

    /**
     * Draws one grid cell per list entry. imageList supplies only the count. What a cell shows
     * comes from names (the activity's currentArray) together with the activity's boards, tiles
     * and color, so changes to these appear after notifyDataSetChanged.
     */
    public class GridAdapter extends BaseAdapter {

        private List<Integer> imageList = new ArrayList<>();
        private int names[];
        private LayoutInflater inflater;
        private int layoutId;

        /**
         * Both collections are stored by reference, so the adapter reads the activity's later
         * edits to imgList and currentArray directly.
         */
        GridAdapter(Context context, int layout, List<Integer> imgList, int names[]) {
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutId = layout;
            imageList = imgList;
            this.names = names;
        }

        @Override
        public int getCount() {
            return imageList.size();
        }

        /**
         * No per-item object or stable id is used; the click handler works from the position
         * alone.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * There are three cases, based on names[position]. 0 draws the tile only. A value below 10
         * draws that digit. 10 or more draws the candidate grid from the bitmask in currentTable.
         * Each branch resets every text view, because a recycled convertView still shows the
         * previous cell's content.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            // A new view is inflated once and its child views are looked up once and stored in the
            // tag; a recycled view reuses the stored holder.
            if (convertView == null) {
                convertView = inflater.inflate(layoutId, parent, false);
                holder = new ViewHolder();
                holder.imageView = convertView.findViewById(R.id.image_view);
                holder.textView = convertView.findViewById(R.id.text_view);
                holder.txtS1 = convertView.findViewById(R.id.text_s1);
                holder.txtS2 = convertView.findViewById(R.id.text_s2);
                holder.txtS3 = convertView.findViewById(R.id.text_s3);
                holder.txtS4 = convertView.findViewById(R.id.text_s4);
                holder.txtS5 = convertView.findViewById(R.id.text_s5);
                holder.txtS6 = convertView.findViewById(R.id.text_s6);
                holder.txtS7 = convertView.findViewById(R.id.text_s7);
                holder.txtS8 = convertView.findViewById(R.id.text_s8);
                holder.txtS9 = convertView.findViewById(R.id.text_s9);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            if (names[position] != 0) {
                if (names[position] < 10) {
                    // The tile comes from gaborArray, not from the digit, so a cell keeps its
                    // background whatever is entered.
                    holder.imageView.setImageBitmap(mosaicBitmap[gaborArray[position]]);
                    holder.textView.setText(String.valueOf(names[position]));
                    // The given board, not names, decides the color: givens are black, and any
                    // other digit, including a revealed answer, takes the chosen color.
                    if (initialTable[position/9][position%9] == 0) {
                        holder.textView.setTextColor(sudokuColor);
                    } else {
                        holder.textView.setTextColor(Color.BLACK);
                    }
                    holder.txtS1.setText(null);
                    holder.txtS2.setText(null);
                    holder.txtS3.setText(null);
                    holder.txtS4.setText(null);
                    holder.txtS5.setText(null);
                    holder.txtS6.setText(null);
                    holder.txtS7.setText(null);
                    holder.txtS8.setText(null);
                    holder.txtS9.setText(null);
                } else {
                    holder.imageView.setImageBitmap(mosaicBitmap[gaborArray[position]]);
                    holder.textView.setText(null);
                    // Cleared first for the same recycling reason; the set bits below stay empty.
                    holder.txtS1.setText(null);
                    holder.txtS2.setText(null);
                    holder.txtS3.setText(null);
                    holder.txtS4.setText(null);
                    holder.txtS5.setText(null);
                    holder.txtS6.setText(null);
                    holder.txtS7.setText(null);
                    holder.txtS8.setText(null);
                    holder.txtS9.setText(null);

                    // A candidate is shown when its bit is clear, since bit k - 1 set means digit
                    // k is already among the givens. Shift binds tighter than &, so each test
                    // reads a single bit. For mask 273 (bits 0, 4 and 8), the cell shows 2, 3, 4,
                    // 6, 7 and 8.
                    if ((currentTable[position / 9][position % 9] >> 8 & 1) == 0) {
                        holder.txtS9.setText("9");
                    }
                    if ((currentTable[position / 9][position % 9] >> 7 & 1) == 0) {
                        holder.txtS8.setText("8");
                    }
                    if ((currentTable[position / 9][position % 9] >> 6 & 1) == 0) {
                        holder.txtS7.setText("7");
                    }
                    if ((currentTable[position / 9][position % 9] >> 5 & 1) == 0) {
                        holder.txtS6.setText("6");
                    }
                    if ((currentTable[position / 9][position % 9] >> 4 & 1) == 0) {
                        holder.txtS5.setText("5");
                    }
                    if ((currentTable[position / 9][position % 9] >> 3 & 1) == 0) {
                        holder.txtS4.setText("4");
                    }
                    if ((currentTable[position / 9][position % 9] >> 2 & 1) == 0) {
                        holder.txtS3.setText("3");
                    }
                    if ((currentTable[position / 9][position % 9] >> 1 & 1) == 0) {
                        holder.txtS2.setText("2");
                    }
                    if ((currentTable[position / 9][position % 9] & 1) == 0) {
                        holder.txtS1.setText("1");
                    }
                }
            }
            else {
                holder.imageView.setImageBitmap(mosaicBitmap[gaborArray[position]]);
                holder.textView.setText(null);
                holder.txtS1.setText(null);
                holder.txtS2.setText(null);
                holder.txtS3.setText(null);
                holder.txtS4.setText(null);
                holder.txtS5.setText(null);
                holder.txtS6.setText(null);
                holder.txtS7.setText(null);
                holder.txtS8.setText(null);
                holder.txtS9.setText(null);
            }

            // Every cell view is sized to mos_side square, the same size as its tile.
            convertView.setLayoutParams(new RelativeLayout.LayoutParams(mos_side, mos_side));

            return convertView;
        }

        /**
         * Cached child views: the tile image, the main digit text, and nine small texts for
         * candidates 1..9.
         */
        class ViewHolder {
            ImageView imageView;
            TextView textView;
            TextView txtS1;
            TextView txtS2;
            TextView txtS3;
            TextView txtS4;
            TextView txtS5;
            TextView txtS6;
            TextView txtS7;
            TextView txtS8;
            TextView txtS9;
        }

        /**
         * Redraws the visible cells from the current lists and boards; the tap handler calls it
         * after each edit.
         */
        private void refresh() {
            notifyDataSetChanged();
        }
    }

    /**
     * Builds an n x n kernel. Indices map to coordinates 2 * i / n - 1 in [-1, 1); with n = 120, i
     * = 0, 60 and 119 give -1, 0 and about 0.983. The coordinates are rotated by theta, weighted
     * by a Gaussian of width sigma with the rotated y axis scaled by gamma, and multiplied by a
     * cosine along the rotated x axis whose phase advances by pi * lambda per unit, plus psi. For
     * n = 0 the loops do nothing and an empty array is returned.
     */
    static double[][] createGabor(int n, double theta, double gamma, double sigma, double lambda, double psi) {
        double[][] m = new double[n][n];
        double sum = 0;

        for (int i = 0; i < n; i++) {
            // i picks the row of m but is used as x; the caller draws m[i][j] at pixel (i, j), so
            // i ends up as the horizontal axis.
            double x = 2 * (double) i / n - 1;
            for (int j = 0; j < n; j++) {
                double y = 2 * (double) j / n - 1;
                double xPrime = x * Math.cos(theta) + y * Math.sin(theta);
                double yPrime = -x * Math.sin(theta) + y * Math.cos(theta);
                double gaussian = Math.exp(-(xPrime * xPrime + gamma * gamma * yPrime * yPrime) / (2 * sigma * sigma));
                double wave = Math.cos(xPrime * Math.PI * lambda + psi);
                m[i][j] = gaussian * wave;
                sum += m[i][j];
            }
        }

        // Subtracting the mean makes the kernel sum to zero; values near zero later become nearly
        // transparent pixels.
        double mean = sum / (n * n);
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                m[i][j] -= mean;
            }
        }

        return m;
    }

    /**
     * Compares every cell of currentTable with answerTable. The break leaves only the inner loop,
     * but matchFlg never returns to true, so one mismatch still yields false. Candidate masks are
     * compared as plain numbers.
     */
    private boolean matchCheck() {
        boolean matchFlg = true;
        int m, n;
        for (m=0; m<9 ;m++){
            for (n=0; n<9 ;n++){
                if (currentTable[m][n] != answerTable[m][n]){
                    matchFlg = false;
                    break;
                }
            }
        }
        return matchFlg;
    }

    /**
     * Shows a non-cancelable dialog. Its number picker has a single value, 0, displayed as the
     * congratulation string, so it acts as a fixed label. The builder gives the button no
     * listener; one that finishes the activity is attached in onShow.
     */
    private void gameOver(){
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_number, null);
        TextView messageText = layout.findViewById(R.id.number_text);
        NumberPicker numberPicker = layout.findViewById(R.id.number_picker);
        messageText.setText(R.string.sudokuClear);
        String[] displayedValues = {getString(R.string.congratulationString)};

        // With min and max both 0, the picker needs at least one displayed value, and exactly one
        // is supplied.
        numberPicker.setMinValue(0 );
        numberPicker.setMaxValue(0 );
        numberPicker.setDisplayedValues(displayedValues);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout)
               .setCancelable(false)
               .setPositiveButton(getString(R.string.endString), null);

        final AlertDialog dialog = builder.create();
        // The positive button is looked up in onShow, after the dialog has built its views.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Renders the nine tiles off the main thread. Then, on the main thread, it dismisses the
     * progress dialog, attaches the adapter and installs the tap handler. It reads mos_side and
     * writes mosaicBitmap, so it must start after the layout pass that sets mos_side.
     */
    public class Task_CreateMosaic extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {

        }

        /**
         * Tile q uses an orientation of 40 * q degrees, so the nine tiles cover 0 to 320 degrees
         * in equal steps. lambda is 2.5 (-5 * 0.9 + 7), which gives 2.5 cosine periods across the
         * tile. sigma is the float 0.35 widened to double.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // A new array is made on each run; an entry stays null until its step of the loop
            // finishes.
            mosaicBitmap = new Bitmap[9];
            for (int q=0; q<9 ;q++){
                double theta = 40 * q * Math.PI / 180.0;
                double gamma = 0.9;
                double lambda = -5 * gamma + 7;
                double psi = 0;

                // mos_side must be positive, because Bitmap.createBitmap rejects a width or height
                // of 0.
                mosaicBitmap[q] = Bitmap.createBitmap(mos_side, mos_side, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(mosaicBitmap[q]);
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                double[][] m = createGabor(mos_side,theta,gamma,0.35F,lambda,psi);

                Bitmap bmp = Bitmap.createBitmap(mos_side, mos_side, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bmp);
                Paint p = new Paint();
                c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                float strokeWidth = 1;
                p.setStrokeWidth(strokeWidth);
                p.setAntiAlias(true);
                for (int i=0; i<mos_side ;i++){
                    for (int j=0; j<mos_side ;j++){
                        // Alpha comes from the magnitude of the kernel value, so positive and
                        // negative lobes both draw as black and values near zero stay transparent.
                        // A value of 0.5 gives alpha 127.
                        int color = Color.argb((int) Math.abs(m[i][j]*255), 0, 0, 0);
                        p.setColor(color);
                        // m[i][j] is drawn at x = i, y = j, one point per pixel.
                        c.drawPoint(i,j,p);
                    }
                }
                // The finished pattern is copied onto the tile kept in mosaicBitmap[q].
                canvas.drawBitmap(bmp, 0, 0, new Paint());
                // q + 1 reaches the dialog's maximum of 9 after the last tile.
                p_Dlg.setProgress(q+1);
            }

            return true;
        }

        /**
         * Runs on the main thread after all nine tiles exist. The grid has no adapter before this
         * point, so no cell is drawn without its tile.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (null != p_Dlg) {
                p_Dlg.dismiss();
                p_Dlg = null;
            }
            // The adapter gets imgList for its count and currentArray as the per-cell codes. The
            // tap handler below captures adapter so it can request redraws.
            final GridAdapter adapter = new GridAdapter(getApplicationContext(), R.layout.grid_items, imgList, currentArray);
            gridView.setAdapter(adapter);

            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // vote codes: 1..9 place that digit, 10 fills candidates, 11 erases and 12
                    // reveals the answer for the tapped cell. With 0, nothing is selected and taps
                    // are ignored, as are taps on givens, which stay fixed.
                    if (vote != 0 && initialArray[position] == 0){

                        // Digit tool: doubleCheck decides whether the digit is accepted. If it is
                        // refused, doubleCheck has already cleared the selection, and the snackbar
                        // reports the clash.
                        if (vote < 10){
                            if (doubleCheck(position)){
                                // Both copies are written: the adapter reads currentArray to
                                // choose what to draw, and matchCheck reads currentTable.
                                currentTable[position/9][position%9] = vote;
                                currentArray[position] = vote;
                                // The refill keeps 81 entries in row-major order; since the
                                // adapter counts this list, a shorter list would shrink the grid.
                                imgList.clear();
                                int i, j;
                                for (i=0;i < 9; i++){
                                    for (j=0;j < 9; j++){
                                        imgList.add(currentTable[i][j]);
                                    }
                                }

                                // Each successful action ends the same way: redraw, clear the
                                // selection, then check for a full match.
                                adapter.refresh();
                                refreshPanel();

                                if (matchCheck()){
                                    gameOver();
                                }
                            } else {
                                Snackbar.make(findViewById(android.R.id.content), getString(R.string.ngNotice), Snackbar.LENGTH_SHORT)
                                        .setAction("Action", null).show();
                            }
                        } else if (vote == 10) {
                            // Candidate tool: the table gets the binCheck mask, while currentArray
                            // gets 10, the code that makes getView draw candidates instead of a
                            // digit. If the givens around the cell hold every digit except 1, 5
                            // and 9, the mask is 238 and the cell lists 1, 5 and 9.
                            currentTable[position/9][position%9] = binCheck(position);
                            currentArray[position] = vote;
                            imgList.clear();
                            int i, j;
                            for (i=0;i < 9; i++){
                                for (j=0;j < 9; j++){
                                    imgList.add(currentTable[i][j]);
                                }
                            }

                            adapter.refresh();
                            refreshPanel();

                            if (matchCheck()){
                                gameOver();
                            }
                        }else if (vote == 11) {
                            // Erase tool: both copies go back to 0, so the cell shows only its
                            // tile; no completion check follows.
                            currentTable[position/9][position%9] = 0;
                            currentArray[position] = 0;
                            imgList.clear();
                            int i, j;
                            for (i=0;i < 9; i++){
                                for (j=0;j < 9; j++){
                                    imgList.add(currentTable[i][j]);
                                }
                            }

                            adapter.refresh();
                            refreshPanel();
                        }else if (vote == 12) {
                            // Reveal tool: copies the solution digit into both copies. The cell is
                            // not a given, so the digit is drawn in the chosen color, and this
                            // step can complete the board.
                            currentTable[position/9][position%9] = answerTable[position/9][position%9];
                            currentArray[position] = answerTable[position/9][position%9];
                            imgList.clear();
                            int i, j;
                            for (i=0;i < 9; i++){
                                for (j=0;j < 9; j++){
                                    imgList.add(currentTable[i][j]);
                                }
                            }

                            adapter.refresh();
                            refreshPanel();

                            if (matchCheck()){
                                gameOver();
                            }
                        }
                    }
                }
            });
        }
    }

    // データベースヘルパー
    class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Passes the file name and version to SQLiteOpenHelper and stores the context in the
         * activity's mContext. onCreate and onUpgrade use that context to open assets, and they
         * run only later, inside getWritableDatabase.
         */
        public DatabaseHelper(Context context) {
            super(context, DB, null, DB_VERSION);
            mContext = context;
        }

        /**
         * Runs when the database file does not exist yet. It reads daily_create.sql, keeps the
         * non-empty lines joined with newlines, and executes the text one statement per ';'. An
         * IOException is printed and not rethrown; a failing statement throws SQLException out of
         * the open call.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            InputStream is = null;
            try {
                is = mContext.getAssets().open("daily_create.sql");

                // BufferedReaderに変換
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder builder = new StringBuilder();
                String line;
                // Only lines that are exactly empty are dropped; a line holding only spaces is
                // kept.
                while (null != (line = reader.readLine())) {
                    if (!line.equals("")) {
                        builder.append(line).append("\n");
                    }
                }

                // SQL文は;以降は無視されるので、;毎にexecSQL()
                builder.deleteCharAt(builder.length() - 1);
                // Dropping the final newline needs a non-empty builder; an empty script makes
                // deleteCharAt(-1) throw StringIndexOutOfBoundsException. String.split discards
                // trailing empty pieces, so a script ending in ';' yields no empty statement. A
                // ';' inside a quoted literal would still split that statement.
                String[] eachSql = builder.toString().split(";");
                for (String sql : eachSql) {
                    // Each piece keeps its inner newlines and runs as one statement.
                    db.execSQL(sql);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        /**
         * Runs when DB_VERSION is higher than the version stored in the file. It applies
         * daily_upgrade.sql the same way onCreate applies its script, but inside an explicit
         * transaction. setTransactionSuccessful is reached only after every statement has run, and
         * endTransaction in finally commits in that case and rolls back otherwise, including after
         * an IOException.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            db.beginTransaction();
            InputStream is = null;
            try {
                is = mContext.getAssets().open("daily_upgrade.sql");

                // BufferedReaderに変換
                BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder builder = new StringBuilder();
                String line;
                while (null != (line = reader.readLine())) {
                    if (!line.equals("")) {
                        builder.append(line).append("\n");
                    }
                }

                // SQL文は;以降は無視されるので、;毎にexecSQL()
                builder.deleteCharAt(builder.length() - 1);
                String[] eachSql = builder.toString().split(";");
                for (String sql : eachSql) {
                    db.execSQL(sql);
                }
                db.setTransactionSuccessful();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
