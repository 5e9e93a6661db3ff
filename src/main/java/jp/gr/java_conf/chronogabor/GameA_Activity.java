/*
 * Runs a timed falling-block puzzle whose pieces are drawn as Gabor-patch tiles. onCreate waits
 * for the first layout pass to size the board and touch zones from the bottom bar, then
 * Task_CreateMosaic renders one tile bitmap per piece type off the UI thread and, when done, opens
 * the start dialog. Starting builds FieldView, clears map and begins a Handler loop of DROPBLOCK
 * messages that moves the shared block, posX and posY down, locks pieces into map and clears rows,
 * while onTouchEvent edits the same fields. A two-minute CountDown runs beside it; its end leads
 * to a continue prompt, and a piece that cannot leave the top row leads to the game-over dialog,
 * both of which store a new high score in preferences.
 */
package jp.gr.java_conf.chronogabor;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Random;

public class GameA_Activity extends AppCompatActivity {
    /**
     * Guards the global layout listener so sizing and tile creation happen on the first layout
     * callback only; later layout passes are ignored.
     */
    boolean mFirstDraw = true;
    boolean mFirstPlay = true;
    /**
     * Read from preferences in onCreate; when true the continue prompt resumes directly, otherwise
     * a rewarded video must be watched to continue.
     */
    boolean paid;
    RewardedVideoAd mRewardedVideoAd;
    /**
     * Reset to false before each video load, set by onRewarded, and read when the video closes to
     * choose between resuming and ending.
     */
    boolean rewardFlag;
    /**
     * Records in onPause whether a DROPBLOCK message was pending, so onResume restarts the fall
     * only if it had been running.
     */
    boolean mResumeAnime;
    int score = 0;
    /**
     * Best score loaded from the "high" preference key; it is written back only when score exceeds
     * it, and this field itself is not updated during play.
     */
    int high;
    String movie_id = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";


    LinearLayout lLayout;
    FrameLayout fLayout;
    FieldView mFieldView;
    TextView timerText;
    ProgressDialog p_Dlg;
    CountDown countDown;

    /**
     * One tile per piece value: a cell holding v is drawn with mosaicBitmap[v - 1], so indices 0
     * to 6 match values 1 to 7 in blocks. Filled by Task_CreateMosaic before any drawing.
     */
    Bitmap mosaicBitmap[];
    /**
     * mos_size and mos_side both equal blockSize, so each tile and its Gabor patch are square and
     * exactly one cell wide.
     */
    int mos_size;
    int mos_side;

    Random mRand = new Random(System.currentTimeMillis());


    /**
     * Seven piece shapes as row-major matrices, rows top to bottom; each non-zero cell holds the
     * shape's own value 1 to 7, which selects its tile bitmap and stays in map after the piece
     * locks.
     */
    int[][][] blocks = {
            {
                    { 1, 1 },
                    { 0, 1 },
                    { 0, 1 }
            },
            {
                    { 2, 2 },
                    { 2, 0 },
                    { 2, 0 }
            },
            { // O
                    { 3, 3 },
                    { 3, 3 }
            },
            { // T
                    { 4, 0 },
                    { 4, 4 },
                    { 4, 0 }
            },
            {
                    { 5, 0 },
                    { 5, 5 },
                    { 0, 5 }
            },
            {
                    { 0, 6 },
                    { 6, 6 },
                    { 6, 0 }
            },
            { // I
                    { 7 },
                    { 7 },
                    { 7 },
                    { 7 }
            }
    };
    int blockType;
    /**
     * Current falling piece, possibly a rotated copy of a blocks entry; rotate builds new arrays,
     * so the shapes in blocks are never modified.
     */
    int[][] block = blocks[mRand.nextInt(blocks.length)];
    /**
     * Column and row of the piece's top-left cell in map; a new piece starts at 0, 0.
     */
    int posX;
    int posY;

    int canvasWidth;
    int canvasHeight;
    int blockSize;

    /**
     * Board of 10 columns by 20 rows; rows are indexed top to bottom, so row 0 is the spawn row.
     */
    int mapWidth = 10;
    int mapHeight = 20;
    /**
     * Rows are allocated only in initGame, and clearRows replaces the whole array on every lock.
     */
    int map[][] = new int[mapHeight][];

    float flickX;
    float flickY;
    /**
     * Touch zone boundaries in screen coordinates from the bottom bar's visible rect: taps below
     * keyTop pick an action by x, split at a quarter, half and three quarters of the bar width.
     */
    float keyTop;
    float keySecond;
    float keyThird;
    float keyFourth;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is handled, so each tap makes one move; the move happens only if check
        // accepts the new placement, otherwise the tap is ignored. The handler's next invalidate
        // shows the result.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            flickX = event.getX();
            flickY = event.getY();
            // Bottom bar is split into four zones: left, rotate, right, drop
            if (flickY > keyTop) {
                if (flickX < keySecond) {
                    if (mFieldView.check(block, posX - 1, posY)) posX--;
                } else if (flickX < keyThird) {
                    int temp[][] = mFieldView.rotate(block);
                    if (mFieldView.check(temp, posX, posY)) block = temp;
                } else if (flickX < keyFourth) {
                    if (mFieldView.check(block, posX + 1, posY)) posX++;
                } else {
                    // Hard drop: temp climbs while the piece still fits, so it stops one row past
                    // the lowest fit; e.g. at posY 3 with rows 3 to 9 free for it, temp ends at 10
                    // and posY becomes 9. The piece then locks on the next DROPBLOCK, since it can
                    // no longer move down.
                    int temp = posY;
                    while (mFieldView.check(block, posX, temp)) temp++;
                    if (temp > 0) posY = temp - 1;
                }
            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Creates the board view and the timer label once, on the first start; both are layered in
     * fLayout, with the label at the right edge over the board.
     */
    private void setFieldView() {
        if (mFieldView == null) {
            mFieldView = new FieldView(getApplication());
            FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            fLayout.addView(mFieldView, params1);

            timerText = new TextView(getApplication());
            FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
            params2.gravity = Gravity.RIGHT;
            fLayout.addView(timerText, params2);
            timerText.setTextSize(30f);
            timerText.setText(getString(R.string.timeerZero));
        }
    }

    /**
     * Shows the best score in a NumberPicker holding a single displayed value, so it cannot
     * scroll. Button listeners are set in onShow instead of through the builder, so a click does
     * not dismiss the dialog by itself; the start handler dismisses it explicitly.
     */
    private void gameStart() {
        String[] temp = {String.valueOf(high)};
        View view2 = LayoutInflater.from(this).inflate(R.layout.dialog_number, null);
        final TextView messageText = view2.findViewById(R.id.number_text);
        final NumberPicker np = view2.findViewById(R.id.number_picker);
        messageText.setText(R.string.highScoreString);
        np.setMinValue(0);
        np.setMaxValue(0);
        np.setDisplayedValues(temp);

        AlertDialog.Builder alert_builder = new AlertDialog.Builder(this);
        alert_builder.setView(view2)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.startString), null)
                .setNeutralButton(getString(R.string.closeString), null);
        // Create the AlertDialog here
        final AlertDialog alertDialog = alert_builder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button plus = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button minus = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                plus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // setFieldView must run before initGame and startAnime, which use
                        // mFieldView; initGame fills map before the first DROPBLOCK reads it, and
                        // the timer starts together with the fall.
                        setFieldView();
                        alertDialog.dismiss();
                        mFieldView.initGame();
                        mFieldView.startAnime();
                        // Idler returns false from queueIdle, so the queue drops it after its
                        // first idle call.
                        Looper.myQueue().addIdleHandler(new Idler());
                        countDown.start();
                    }
                });

                minus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mFirstPlay = false;
                        finish();
                    }
                });
            }
        });

        alertDialog.show();
    }

    /**
     * Saves score as the new high before the dialog when it beats the stored value; apply writes
     * in the background. The picker lists score then high, and high still holds the value loaded
     * at start, so the player sees the old best beside the new score.
     */
    private void gameOver() {
        String[] temp = {String.valueOf(score), String.valueOf(high)};
        if (high < score) {
            final SharedPreferences.Editor edit = getSharedPreferences("pref", MODE_PRIVATE).edit();
            edit.putInt("high", score);
            edit.apply();
        }
        View view2 = LayoutInflater.from(this).inflate(R.layout.dialog_number, null);
        final TextView messageText = view2.findViewById(R.id.number_text);
        final NumberPicker np = view2.findViewById(R.id.number_picker);
        messageText.setText(R.string.scoreString);
        np.setMinValue(0);
        np.setMaxValue(1);
        np.setDisplayedValues(temp);

        AlertDialog.Builder alert_builder = new AlertDialog.Builder(this);
        alert_builder.setView(view2)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.closeString), null);
        // Create the AlertDialog here
        final AlertDialog alertDialog = alert_builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button yesButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);

                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
            }
        });
        alertDialog.show();
    }

    /**
     * Reached from the timer's onFinish. The prompt text depends on paid; Yes either resumes at
     * once or, for unpaid users, loads and shows a rewarded video; No saves a new high score and
     * closes the screen.
     */
    private void gamePause() {
        String pause;
        if (paid) {
            pause = getString(R.string.resumeAsk);
        } else {
            pause = getString(R.string.continueAsk);
        }

        String[] temp = {String.valueOf(score), String.valueOf(high)};

        View view2 = LayoutInflater.from(this).inflate(R.layout.dialog_number, null);

        final TextView messageText = view2.findViewById(R.id.number_text);
        final NumberPicker np = view2.findViewById(R.id.number_picker);

        messageText.setText(pause);
        np.setMinValue(0);
        np.setMaxValue(1);
        np.setDisplayedValues(temp);

        AlertDialog.Builder alert_builder = new AlertDialog.Builder(this);

        alert_builder.setView(view2)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.yesString), null)
                .setNeutralButton(getString(R.string.noString), null);
        // Create the AlertDialog here
        final AlertDialog alertDialog = alert_builder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button yesButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button noButton = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

                yesButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (paid) {
                            alertDialog.dismiss();
                            // CountDownTimer.start restarts the full two minutes, so each continue
                            // grants a fresh 120 seconds.
                            countDown.start();
                            mFieldView.startAnime();
                        } else {
                            // Unpaid users continue by watching a rewarded video
                            rewardFlag = false;
                            // The ad SDK is initialised and a new listener set each time Yes is
                            // pressed; the video is shown from onRewardedVideoAdLoaded once
                            // loading finishes.
                            MobileAds.initialize(GameA_Activity.this, movie_id);
                            mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(GameA_Activity.this);
                            mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
                                @Override
                                public void onRewarded(RewardItem reward) {
                                    rewardFlag = true;
                                }

                                @Override
                                public void onRewardedVideoStarted() {
                                }

                                @Override
                                public void onRewardedVideoAdLeftApplication() {
                                    // Leaving the app from the video ends the game without saving
                                    // the score.
                                    finish();
                                }

                                @Override
                                public void onRewardedVideoAdClosed() {
                                    // Closing the video without a reward ends the game, saving a
                                    // new high first, the same as pressing No.
                                    if (rewardFlag){
                                        alertDialog.dismiss();
                                        countDown.start();
                                        mFieldView.startAnime();
                                    } else {
                                        if (high < score) {
                                            final SharedPreferences.Editor edit = getSharedPreferences("pref", MODE_PRIVATE).edit();
                                            edit.putInt("high", score);
                                            edit.apply();
                                        }
                                        finish();
                                    }
                                }

                                @Override
                                public void onRewardedVideoAdFailedToLoad(int errorCode) {
                                    // A failed load still resumes the game, showing one message
                                    // for error code 3 and another for every other code, so play
                                    // continues when no video is available.
                                    alertDialog.dismiss();
                                    if (errorCode == 3) {
                                        Toast.makeText(GameA_Activity.this, getString(R.string.finishLost), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(GameA_Activity.this, getString(R.string.adsError2), Toast.LENGTH_LONG).show();
                                    }
                                    countDown.start();
                                    mFieldView.startAnime();
                                }

                                @Override
                                public void onRewardedVideoAdOpened() {
                                }

                                @Override
                                public void onRewardedVideoAdLoaded() {
                                    if (mRewardedVideoAd.isLoaded()) {
                                        mRewardedVideoAd.show();
                                    }
                                }

                                @Override
                                public void onRewardedVideoCompleted() {
                                }
                            });
                            mRewardedVideoAd.loadAd(movie_id, new AdRequest.Builder().build());
                        }

                    }
                });

                noButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (high < score) {
                            final SharedPreferences.Editor edit = getSharedPreferences("pref", MODE_PRIVATE).edit();
                            edit.putInt("high", score);
                            edit.apply();
                        }
                        finish();
                    }
                });
            }
        });
        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sizes cannot be read here because layout has not run yet, so geometry and tile creation
        // are deferred to a global layout listener; the rest reads preferences and prepares fonts
        // and the timer.
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        this.setContentView(R.layout.activity_tetris);
        fLayout = findViewById(R.id.te_frame_layout);
        lLayout = findViewById(R.id.te_linear_layout);

        ViewTreeObserver viewTreeObserver = lLayout.getViewTreeObserver();

        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Sizes are known only after the first layout pass
                if (mFirstDraw) {
                    Rect outRect = new Rect();
                    lLayout.getGlobalVisibleRect(outRect);

                    keyTop = outRect.top;
                    // Zone edges are integer quarters of the bar width offset by its left edge;
                    // e.g. a bar from 0 to 1080 gives 270, 540 and 810.
                    keySecond = (outRect.right - outRect.left)/4 + outRect.left;
                    keyThird = (outRect.right - outRect.left)/2 + outRect.left;
                    keyFourth = (outRect.right - outRect.left)/4 * 3 + outRect.left;

                    // The board takes 90% of the height above the bar, rounded down to a multiple
                    // of mapHeight: a bar top of 1500 gives 1350, minus 1350 % 20 = 10, so
                    // canvasHeight is 1340, canvasWidth 670 and blockSize 67.
                    canvasHeight = (int) (outRect.top * 0.90 - (outRect.top * 0.90 % mapHeight));
                    canvasWidth = canvasHeight / 2;

                    blockSize = canvasWidth / mapWidth;
                    mos_size = blockSize;
                    mos_side = blockSize;
                    // Seven slots, one per piece value.
                    mosaicBitmap = new Bitmap[7];
                    // p_Dlg is non-null only while a Task_CreateMosaic runs, so this keeps a
                    // second task from starting.
                    if (p_Dlg == null) {
                        Task_CreateMosaic t = new Task_CreateMosaic();
                        t.execute();
                    }

                    mFirstDraw = false;
                }
            }
        });

        TextView tv1 = findViewById(R.id.te_tv1);
        TextView tv2 = findViewById(R.id.te_tv2);
        TextView tv3 = findViewById(R.id.te_tv3);
        TextView tv4 = findViewById(R.id.te_tv4);
        // The four bar labels share a typeface loaded from the app's assets.
        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont-v450.ttf");
        tv1.setTypeface(font);
        tv2.setTypeface(font);
        tv3.setTypeface(font);
        tv4.setTypeface(font);

        SharedPreferences preferences = getSharedPreferences("pref", MODE_PRIVATE);
        high = preferences.getInt("high", 0);
        paid = preferences.getBoolean("paid", false);

        // A 120-second timer ticking once per second; created here but started only when play
        // begins.
        countDown = new CountDown(1000 * 120, 1000);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The fall that onPause stopped goes on.
        if (mResumeAnime) {
            mResumeAnime = false;
            mFieldView.startAnime();
        }
    }

    @Override
    protected void onPause() {
        // Removing the pending messages freezes the fall; onResume restarts it if it was running.
        super.onPause();
        if (mFieldView != null) {
            // hasMessages is read before stopAnime removes the messages; in the other order it
            // would always record false.
            mResumeAnime = mFieldView.mHandler.hasMessages(FieldView.DROPBLOCK);
            mFieldView.stopAnime();
        }
    }

    @Override
    protected void onStop() {
        // Stops the fall again while the screen is hidden; removing messages that onPause already
        // removed has no further effect.
        super.onStop();
        if (mFieldView != null) {
            mFieldView.stopAnime();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer keeps its tick and finish callbacks from touching timerText or
        // opening the prompt after the screen is gone.
        countDown.cancel();
        // The rewarded video is shared by the whole app, so its listener must not keep this screen.
        if (mRewardedVideoAd != null) {
            mRewardedVideoAd.setRewardedVideoAdListener(null);
        }
        if (mFieldView != null) {
            mFieldView.stopAnime();
        }
    }

    /**
     * CountDownTimer whose ticks update timerText and whose finish opens the continue prompt.
     */
    class CountDown extends CountDownTimer {

        CountDown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        /**
         * Running out of time offers to continue instead of ending the game. The animation is
         * stopped first, and kept from coming back in onResume, so that only gamePause's resume
         * paths restart it.
         */
        @Override
        public void onFinish() {
            timerText.setText(getString(R.string.timeerZero));
            mFieldView.stopAnime();
            mResumeAnime = false;
            gamePause();
        }

        @Override
        public void onTick(long millisUntilFinished) {

            // Remaining time is split into minutes and seconds by integer division; e.g. 119500 ms
            // gives 119 s, shown as 01:59.
            long min = (millisUntilFinished / 1000) / 60;
            long sec = (millisUntilFinished / 1000) % 60;
            String remTime = String.format("%1$02d:%2$02d", min, sec);
            timerText.setText(remTime);
        }
    }


    /**
     * Draws the board and piece and drives the fall through its Handler; game state lives in the
     * enclosing activity's fields, which this handler and onTouchEvent share on the UI thread.
     */
    private class FieldView extends SurfaceView {
        /**
         * Message codes: INVALIDATE asks for one redraw; DROPBLOCK advances the fall and reposts
         * itself every 500 ms while play goes on.
         */
        private static final int INVALIDATE = 1;
        private static final int DROPBLOCK = 2;


        private final Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case INVALIDATE:
                        FieldView.this.invalidate();
                        break;
                    case DROPBLOCK:
                        // Drop the block one row, or lock it and spawn the next one
                        if (check(block, posX, posY + 1)) {
                            posY++;
                            FieldView.this.invalidate();
                            Message nextMsg = new Message();
                            nextMsg.what = DROPBLOCK;
                            sendMessageDelayed(nextMsg, 500);
                        } else {
                            // A piece that cannot move down while still in row 0 ends the game:
                            // the handler stops, the timer is cancelled and no further DROPBLOCK
                            // is posted.
                            if (posY == 0) {
                                stopAnime();
                                countDown.cancel();
                                gameOver();
                            } else {
                                // Lock, clear, then spawn: clearRows must see the merged cells to
                                // find full rows. The new piece is placed at the top-left corner
                                // without a check, so a blocked spawn is caught on the next
                                // DROPBLOCK as a failure at posY 0.
                                mergeMatrix(block, posX, posY);
                                clearRows();
                                posX = posY = 0;
                                blockType = mRand.nextInt(blocks.length);
                                block = blocks[blockType];
                                FieldView.this.invalidate();
                                Message nextMsg = new Message();
                                nextMsg.what = DROPBLOCK;
                                sendMessageDelayed(nextMsg, 500);
                            }
                        }
                        break;
                }
            }
        };

        public FieldView(Context context) {
            super(context);
            setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            setFocusable(true);
            setFocusableInTouchMode(true);
            requestFocus();
        }

        /**
         * Gives every map row a fresh zeroed array, discarding any board from an earlier game.
         */
        public void initGame() {
            for (int i = 0; i < mapHeight; i++) {
                map[i] = new int[mapWidth];
                for (int j = 0; j < mapWidth; j++) {
                    map[i][j] = 0;
                }
            }
        }

        /**
         * matrix is indexed [row][column]; the loop calls rows x and columns y, so left comes from
         * the column and top from the row. Zero cells are skipped, and a cell holding v uses
         * mosaicBitmap[v - 1]. Coordinates are in the canvas already shifted by onDraw's border.
         */
        private void paintMatrix(Canvas canvas, int matrix[][],
                                 int offsetX, int offsetY) {
            int h = matrix.length;
            int w = matrix[0].length;
            for (int x = 0; x < h; x++) {
                for (int y = 0; y < w; y++) {
                    if (matrix[x][y] != 0) {
                        int left = (offsetX + y) * blockSize;
                        int top = (offsetY + x) * blockSize;
                        Paint paint = new Paint();

                        canvas.drawBitmap(mosaicBitmap[matrix[x][y] - 1], left, top, paint);
                    }
                }
            }
        }



        // Returns true if the matrix fits at the offset without leaving the field or overlapping
        boolean check(int target[][], int offsetX, int offsetY) {
            int h = target.length;
            int w = target[0].length;
            if (offsetX < 0 || offsetY < 0 ||
                    mapHeight < h + offsetY ||
                    mapWidth < w + offsetX) return false;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (target[y][x] != 0 && map[y + offsetY][x + offsetX] != 0) return false;
                }
            }
            return true;
        }

        /**
         * Copies non-zero cells into map at the offset, leaving cells under the piece's zeros
         * unchanged; the offset must keep the whole matrix inside the board, or indexing leaves
         * map.
         */
        void mergeMatrix(int target[][], int offsetX, int offsetY) {
            for (int y = 0; y < target.length; y++) {
                for (int x = 0; x < target[0].length; x++) {
                    if (target[y][x] != 0) {
                        map[offsetY + y][offsetX + x] = target[y][x];
                    }
                }
            }
        }

        /**
         * Full rows are marked by setting them to null and counted, the count sets the score, and
         * a new array is then built from the remaining rows so every row is non-null again
         * afterwards.
         */
        void clearRows() {
            int clears = 0;
            for (int y = 0; y < mapHeight; y++) {
                boolean is_completed = true;
                for (int x = 0; x < mapWidth; x++) {
                    if (map[y][x] == 0) {
                        is_completed = false;
                        break;
                    }
                }
                if (is_completed) {
                    map[y] = null;
                    clears++;
                }
            }
            // Scores 40, 100, 300 or 1200 for one to four rows cleared by a single lock; no
            // cleared rows adds nothing.
            switch (clears) {
                case 1:
                    score += 40;
                    break;
                case 2:
                    score += 100;
                    break;
                case 3:
                    score += 300;
                    break;
                case 4:
                    score += 1200;
                    break;
            }
            // Compact remaining rows to the bottom and fill the top with empty rows
            int new_map[][] = new int[mapHeight][];
            // Rows are copied from the bottom up; e.g. with rows 18 and 19 cleared, row 17 moves
            // to 19, row 16 to 18 and so on, newY ends at 1, and rows 0 and 1 get new zeroed
            // arrays.
            int newY = mapHeight - 1;
            for (int y = mapHeight - 1; y >= 0; y--) {
                if (map[y] != null) {
                    new_map[newY--] = map[y];
                }
            }
            for (int y = 0; y <= newY; y++) {
                int temp[] = new int[mapWidth];
                for (int x = 0; x < mapWidth; x++) {
                    temp[x] = 0;
                }
                new_map[y] = temp;
            }
            map = new_map;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // A black rectangle 10 px larger than the board is painted first, then the canvas
            // shifts by 5 px so a 5 px border shows on each side around the white field, the
            // falling piece and the locked cells.
            ShapeDrawable gWaku = new ShapeDrawable(new RectShape());
            gWaku.setBounds(0, 0, canvasWidth + 10, canvasHeight + 10);
            gWaku.getPaint().setColor(0xFF000000);
            gWaku.draw(canvas);
            canvas.translate(5, 5);
            ShapeDrawable gField = new ShapeDrawable(new RectShape());
            gField.setBounds(0, 0, canvasWidth, canvasHeight);
            gField.getPaint().setColor(0xFFFFFFFF);
            gField.draw(canvas);
            paintMatrix(canvas, block, posX, posY);
            paintMatrix(canvas, map, 0, 0);
        }

        // Rotates the matrix by 90 degrees
        int[][] rotate(int target[][]) {
            // Turns the piece clockwise into a new array: column x of the input becomes row x of
            // the result, read bottom to top. E.g. the T shape {4,0},{4,4},{4,0}, 3 rows by 2,
            // becomes {4,4,4},{0,4,0}, 2 rows by 3.
            int result[][] = new int[target[0].length][];
            for (int x = 0; x < target[0].length; x++) {
                result[x] = new int[target.length];
                for (int y = 0; y < target.length; y++) {
                    result[x][target.length - y - 1] = target[y][x];
                }
            }
            return result;
        }

        public void startAnime() {
            // Posts one redraw and the first drop, both after one second; every later drop is
            // reposted by the handler itself, so a call while a drop is still pending starts a
            // second chain of drops.
            mHandler.sendEmptyMessageDelayed(INVALIDATE, 1000);
            Message nextMsg = new Message();
            nextMsg.what = DROPBLOCK;
            mHandler.sendMessageDelayed(nextMsg, 1000);
        }

        public void stopAnime() {
            // Removes both message codes; the fall stays frozen until startAnime posts a new drop.
            mHandler.removeMessages(INVALIDATE);
            mHandler.removeMessages(DROPBLOCK);
        }
    }

    /**
     * Idle handler that does no work; returning false from queueIdle makes the queue drop it after
     * its first call.
     */
    class Idler implements MessageQueue.IdleHandler {

        public Idler() {
            super();
        }

        @Override
        public final boolean queueIdle() {
            return false;
        }
    }

    /**
     * Renders the seven tile bitmaps while a non-cancelable progress dialog is up, then opens the
     * start dialog. It reads mos_size, mos_side and mosaicBitmap, so it must run after
     * onGlobalLayout sets them.
     */
    public class Task_CreateMosaic extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            p_Dlg = new ProgressDialog(GameA_Activity.this);
            p_Dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            p_Dlg.setMessage(getString(R.string.makingString));

            p_Dlg.setCanceledOnTouchOutside(false);
            p_Dlg.setCancelable(false);
            p_Dlg.setMax(7);
            p_Dlg.setProgress(0);
            p_Dlg.show();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            int count = 0;
            // One Gabor patch bitmap per block type
            for (int n = 0; n < 7; n++) {
                // Orientation grows by a fixed step per type and aspect by 0.03, so each piece
                // gets a distinct patch; the frequency argument 7 - aspect * 5 falls as aspect
                // rises, e.g. n 0 gives aspect 0.7 and frequency 3.5, n 6 gives 0.88 and 2.6.
                Double theta = 0.8726646259971648 * n + 10.0;
                Double aspect = 0.7 + n * 0.03;
                mosaicBitmap[n] = Bitmap.createBitmap(mos_size, mos_size, Bitmap.Config.ARGB_8888);
                Canvas mCanvas = new Canvas(mosaicBitmap[n]);
                mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                double[][] data3 = createGabor(mos_side, theta, aspect, 0.3f, 7 - aspect * 5, 0);
                Bitmap mBitmap2 = Bitmap.createBitmap(mos_side, mos_side, Bitmap.Config.ARGB_8888);
                Canvas mCanvas2 = new Canvas(mBitmap2);
                Paint paint2 = new Paint();
                mCanvas2.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                paint2.setStrokeWidth(1);
                paint2.setAntiAlias(true);
                for (int i = 0; i < mos_side; i++) {
                    for (int j = 0; j < mos_side; j++) {
                        // Alpha is the absolute patch value times 255, so positive and negative
                        // lobes both show as dark pixels on a transparent tile; data3 is indexed
                        // [x][y], matching drawPoint(i, j).
                        paint2.setColor(Color.argb((int) Math.abs(data3[i][j] * 255), 0, 0, 0));
                        mCanvas2.drawPoint(i, j, paint2);
                    }
                }
                Paint paint3 = new Paint();
                // The patch is drawn at 0, 0 into the tile; both are blockSize square.
                mCanvas.drawBitmap(mBitmap2, 0, 0, paint3);
                count++;

                p_Dlg.setProgress(count);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Clearing p_Dlg lets onGlobalLayout's guard see that no task is running.
            if (p_Dlg != null) {
                p_Dlg.dismiss();
                p_Dlg = null;
            }

            gameStart();
        }
    }

    // Builds a zero-mean side x side Gabor patch (th: orientation, a: aspect, sig: sigma, lam: frequency, ps: phase)
    static double[][] createGabor(int side, double th, double a, double sig, double lam, double ps) {
        // Each pixel is mapped to the range -1 up to just under 1 on both axes, rotated by th,
        // weighted by a Gaussian envelope stretched by a along Y, and multiplied by a cosine along
        // X; e.g. side 4 maps x 0 to 3 to -1, -0.5, 0 and 0.5.
        double P[][] = new double[side][side];
        double sum = 0;


        for (int x = 0; x < side; x++) {
            for (int y = 0; y < side; y++) {
                double fx = ((double) x * 2 / side) - 1;
                double fy = ((double) y * 2 / side) - 1;
                double X = fx * Math.cos(th) + fy * Math.sin(th);
                double Y = -fx * Math.sin(th) + fy * Math.cos(th);
                double ga;
                ga = Math.exp(-(X * X + a * a * Y * Y) / (2 * sig * sig));
                P[x][y] = ga * Math.cos(X * Math.PI * lam + ps);
                sum += P[x][y];
            }
        }

        // Subtracting the mean makes the values sum to zero, so the patch keeps its stripes
        // without a constant offset.
        double ave = sum / (side * side);
        for (int x = 0; x < side; x++) {
            for (int y = 0; y < side; y++) {
                P[x][y] = P[x][y] - ave;
            }
        }
        return P;
    }
}
