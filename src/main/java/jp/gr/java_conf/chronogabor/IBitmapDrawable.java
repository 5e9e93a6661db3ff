/*
 * Interface for types that supply a Bitmap through getBitmap.
 */
package jp.gr.java_conf.chronogabor;

import android.graphics.Bitmap;

//ビットマップ状にする画像or描画対象を格納する
public interface IBitmapDrawable {
    Bitmap getBitmap();
}
