/*
 * Runs a pairing game with 36 Gabor-pattern tiles. Once the frame layout has a width, a background
 * task draws the tiles, and each even index and the odd index after it share parameters. Tiles are
 * then put in a shuffled 6-column grid, made draggable, and a two-minute countdown starts. After
 * each drag ends, matchCheck removes a pair whose tiles lie close together and adds 2 to score.
 * gameOver runs when all 36 are removed, when the timer ends, or on Back, and shows the score in a
 * dialog whose button finishes the activity.
 */
package jp.gr.java_conf.chronogabor;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Collections;

public class GameB_Activity extends AppCompatActivity {

    private static final String TAG = "Gabor:GameB_Activity";
    private static final int RESULT_PICK_IMAGE_FILE = 1000;

    /**
     * With 36 tiles and 6 columns the grid has 6 rows. For example, a width of 1080 gives mos_side
     * 180 and mos_threshold 36.
     */
    private int mos_columns = 6;   // mosaic table の列数
    private int mos_side;       // mosaicサイズ
    private int mos_size;    // mosaic table一辺のサイズ
    private int mos_threshold;  // 正解判定の閾値
    /**
     * The global layout listener fires on every layout pass, so this flag keeps the tiles from
     * being built and added more than once.
     */
    private boolean mFirstDraw = true; // 初期化用のフラッグ

    private int viewWidth;
    private int score = 0;

    private Bitmap[] mosaicBitmap;
    private CustomImageView[] cImageView;

    private ProgressDialog p_Dlg;

    private FrameLayout fLayout;
    TextView timerText;
    CountDown countDown;
    /**
     * These hold the raw coordinates of the last touch event on any tile. They are updated after
     * every event, including ACTION_DOWN, so each move is measured from the previous event.
     */
    private int preDx, preDy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_oldmaid);

        fLayout = findViewById(R.id.te_frame_layout);
        ViewTreeObserver vto = fLayout.getViewTreeObserver();
        // The layout is only measured after the first layout pass, so reading the width here gives
        // its real size.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (mFirstDraw) {
                    // viewは全て描画されていて、サイズも確定している

                    viewWidth = fLayout.getWidth();

                    mos_size = viewWidth;  // mosaic table 全体の一辺のpixel数

                    // Integer division drops the remainder: a width of 1000 gives 166 per tile,
                    // and 4 pixels stay unused.
                    mos_side = mos_size / mos_columns;
                    mos_threshold = mos_side / 5;

                    // ここでモザイク画像の製作
                    p_Dlg = new ProgressDialog(GameB_Activity.this);
                    p_Dlg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    p_Dlg.setMessage(getString(R.string.makingString));
                    p_Dlg.setCanceledOnTouchOutside(false);
                    p_Dlg.setCancelable(false);
                    // The maximum matches the 36 bitmaps, and each one advances the bar by one.
                    p_Dlg.setMax(36);
                    p_Dlg.setProgress(0);
                    p_Dlg.show();
                    // The task reads mos_side, so it must start after mos_side is set.
                    new Task_CreateMosaic().execute();

                    mFirstDraw = false;
                }
            }
        });

        Display disp = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        disp.getSize(size);
        SharedPreferences pref_paid = getSharedPreferences("pref", MODE_PRIVATE);
        // Ads load only when the "paid" preference is false or absent.
        boolean Paid = pref_paid.getBoolean("paid", false);
        AdView mAdView = findViewById(R.id.adView1);
        if (!Paid) {

            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            mAdView.loadAd(adRequest);
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // 戻るボタン押下
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens the game-over dialog and is not passed to super.onKeyDown.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                gameOver();
                return false;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            Log.v(TAG, "Permission: " + permissions[0] + "was " + grantResults[0]);
        }
    }

    /**
     * Maps each index pair to [-1, 1) and rotates the coordinates by theta. The value is a
     * Gaussian envelope, with y scaled by gamma, multiplied by a cosine along x with frequency
     * kappa and offset phase. The mean is then subtracted so the grid sums to zero.
     */
    static double[][] createGabor(int size, double theta, double gamma, double sigma, double kappa, double phase) {
        double C = 0, x, y, X, Y;
        double[][] gabor = new double[size][size];

        for (int i = 0; i < size; i++){
            for (int j = 0; j < size; j++){
                // For size 180: i=0 gives -1, i=90 gives 0, and i=179 gives about 0.989.
                X = (double)i * 2 / (double)size - 1;
                Y = (double)j * 2 / (double)size - 1;

                x = X * Math.cos(theta) + Y * Math.sin(theta);
                y = -X * Math.sin(theta) + Y * Math.cos(theta);

                gabor[i][j] = Math.exp(-(x * x + gamma * gamma * y * y) / (2 * sigma * sigma)) * Math.cos(Math.PI * x * kappa + phase);
                C = C + gabor[i][j];
            }
        }

        // Removing the mean leaves negative lobes, which the drawing step turns into opacity
        // through Math.abs.
        C = C / (size * size);

        for (int i = 0; i < size; i++){
            for (int j = 0; j < size; j++){
                gabor[i][j] = gabor[i][j] - C;
            }
        }

        return gabor;
    }

    /**
     * doInBackground builds the bitmaps off the UI thread, and onPostExecute then lays out the
     * views on the UI thread.
     */
    public class Task_CreateMosaic extends AsyncTask<String,Void,Boolean> {
        @Override
        protected void onPreExecute() {}

        @Override
        protected Boolean doInBackground(String... params) {

            mosaicBitmap = new Bitmap[36];

            for(int mos_count=0; mos_count<36; mos_count++){
                double gabAng,ins_gamma;
                // 対になる2枚は同じ角度・パラメータで生成する
                if(mos_count%2 == 0) {
                    // Index 4 and index 5 both use 4 here, so both get gamma 0.712 and the same
                    // angle.
                    gabAng = 0.09773843811168245 * mos_count;
                    ins_gamma = 0.70d + 0.003 * mos_count;
                }else{
                    gabAng = 0.09773843811168245 * (mos_count-1);
                    ins_gamma = 0.70d + 0.003 * (mos_count-1);
                }

		// ガボール関数のアスペクト比や波数等は、お好みで調整してください。
                double ins_sigma = 0.3f, ins_phase = 0;
                // Frequency falls as gamma rises: gamma 0.70 gives 3.5, and the last pair's gamma
                // of 0.802 gives 2.99.
                double ins_fadj = -5 * ins_gamma + 7;

                mosaicBitmap[mos_count] = Bitmap.createBitmap(mos_side, mos_side, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(mosaicBitmap[mos_count]);

                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                double[][] gb_out = createGabor(mos_side, gabAng, ins_gamma, ins_sigma, ins_fadj, ins_phase);

		Bitmap temp_mos = Bitmap.createBitmap(mos_side, mos_side, Bitmap.Config.ARGB_8888);
                Canvas memo_canvas = new Canvas(temp_mos);
                Paint paint = new Paint();

                memo_canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                paint.setStrokeWidth(1);
                paint.setAntiAlias(true);
                for (int i = 0; i < mos_side; i++) {
                    for (int j = 0; j < mos_side;  j++) {
                        // Each pixel is black, with alpha equal to the magnitude times 255 and the
                        // fraction cut off. Strong positive and negative values both look dark,
                        // and values near zero stay transparent.
                        paint.setColor(Color.argb((int)Math.abs(gb_out[i][j] * 255),0,0,0));
                        memo_canvas.drawPoint(i, j, paint);
                    }
                }

		canvas.drawBitmap(temp_mos, 0, 0, new Paint());
                p_Dlg.setProgress(mos_count+1);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(p_Dlg != null){
                p_Dlg.dismiss();
                p_Dlg = null;
            }

            // Array index i always holds bitmap i, so pairs stay at indices (2k, 2k+1). Only their
            // grid positions are shuffled.
            cImageView = new CustomImageView[36];
            for(int i=0; i<36; i++) {
                cImageView[i] = new CustomImageView(GameB_Activity.this, null);
                cImageView[i].setImageBitmap(mosaicBitmap[i]);
            }
            ArrayList<Integer> list = new ArrayList<>();
            for(int i=0; i<36; i++){
                list.add(i);
            }
            // After the shuffle, grid cell i holds tile list.get(i).
            Collections.shuffle(list);

            for(int i=0; i<36; i++)
            {
                cImageView[list.get(i)].setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Raw screen coordinates are used so the delta does not change as the view
                        // itself moves under the finger.
                        int x = (int) event.getRawX();
                        int y = (int) event.getRawY();

                        switch (event.getAction()) {

                            case MotionEvent.ACTION_MOVE:
                                // ImageViewの移動処理
                                v.performClick();

                                // Example: preDx 500, x 520 and left 180 give l = 200, so the tile
                                // moves 20 pixels right.
                                int l = x - preDx + v.getLeft();
                                int t = y - preDy + v.getTop();
                                int r = l + v.getWidth();
                                int b = t + v.getHeight();
                                // The margins keep the tile there when the table lays out again.
                                FrameLayout.LayoutParams moved = (FrameLayout.LayoutParams) v.getLayoutParams();
                                // l - getLeft() equals x - preDx, so each margin grows by the same
                                // delta.
                                moved.leftMargin += l - v.getLeft();
                                moved.topMargin += t - v.getTop();
                                v.layout(l, t, r, b);
                                break;

                            case MotionEvent.ACTION_UP:
                                // Every pair is checked after each release, not only the pair of
                                // the dragged tile.
                                matchCheck();
                                break;
                        }
                        preDx = x;
                        preDy = y;
                        return true;
                    }
                });
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(mos_side, mos_side);
                params.gravity = Gravity.TOP | Gravity.LEFT;
                // Cell i=7 lands at column 1, row 1, one mos_side from both the left and the top.
                params.leftMargin = mos_side * (i%mos_columns);
                params.topMargin = mos_side * (i/mos_columns);
                fLayout.addView(cImageView[list.get(i)], params);
            }

            timerText = findViewById(R.id.te_tv);
            timerText.setTextSize(30);
            timerText.setTextColor(Color.WHITE);
            timerText.setText(getString(R.string.timeerZero));
            // 120000 ms with one tick per second gives two minutes.
            countDown = new CountDown(120000,1000);
            countDown.start();

            // ゲーム開始の通知
            View rootLayout = findViewById(android.R.id.content);
            Snackbar.make(rootLayout, getString(R.string.startNotice) , Snackbar.LENGTH_LONG)
                    .setAction("Action", null)
                    .show();

        }
    }

    /**
     * Checks each even index num with num+1. Both tiles of a pair are set to null together, so
     * testing num alone skips removed pairs. Both gaps must be strictly below mos_threshold: with
     * a threshold of 36, gaps of dx 30 and dy 40 do not match.
     */
    public void matchCheck(){
        for (int num = 0; num < 36; num+=2) {
            if (cImageView[num] != null) {
                if (Math.abs(cImageView[num + 1].getX() - cImageView[num].getX()) < mos_threshold
                        && Math.abs(cImageView[num + 1].getY() - cImageView[num].getY()) < mos_threshold) {
                    // 対の2枚が重なったら取り除く
                    ViewGroup vg = (ViewGroup) (cImageView[num].getParent());
                    vg.removeView(cImageView[num]);
                    vg.removeView(cImageView[(num+1)]);
                    cImageView[num] = null;
                    cImageView[(num+1)] = null;
                    score +=2;
                    // score counts removed tiles, so 36 means all 18 pairs are gone.
                    if (score == 36) {
                        gameOver();
                    }
                }
            }
        }
    }

    class CountDown extends CountDownTimer {
        CountDown(long millisInFuture, long  countDownInterval){
            super(millisInFuture, countDownInterval);
        }

        @SuppressLint("DefaultLocale")
        @Override
        public void onTick(long millisUntilFinished){
            // Example: 95000 ms gives 95 s, shown as "01:35". Partial seconds are cut off.
            long time = millisUntilFinished / 1000;
            timerText.setText(String.format("%1$02d:%2$02d",time/60, time%60));
        }

        @Override
        public void onFinish(){
            timerText.setText(getString(R.string.timeerZero));
            gameOver();
        }
    }


    /**
     * Cancels the timer first so onFinish cannot call this method again. The dialog cannot be
     * cancelled. The positive button's listener is replaced in onShow, so pressing it finishes the
     * activity instead of only closing the dialog.
     */
    private void gameOver(){
        countDown.cancel();

        LayoutInflater layoutInflater = LayoutInflater.from(GameB_Activity.this);
        View dialogView = layoutInflater.inflate(R.layout.dialog_number, null);
        TextView messageText = dialogView.findViewById(R.id.number_text);
        NumberPicker numberPicker = dialogView.findViewById(R.id.number_picker);
        messageText.setText(R.string.congratulationString);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(36);
        // The picker's 0 to 36 range covers every score the game can reach.
        numberPicker.setValue(score);
        final AlertDialog.Builder alert = new AlertDialog.Builder(GameB_Activity.this);
        alert.setView(dialogView)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.endString),null);
        final AlertDialog alertDialog = alert.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view) {
                        finish();
                    }
                });
            }
        });
        alertDialog.show();

    }

}
