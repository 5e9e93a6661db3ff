package jp.gr.java_conf.chronogabor;

import android.app.Application;
import android.graphics.Bitmap;

/**
 * Holds the drawn Gabor grid while TestService shows it over other apps.
 */
public class ThisApplication extends Application {

    private Bitmap obj;

    public Bitmap getObj() {
        return obj;
    }

    public void setObj(Bitmap bitmap) {
        obj = bitmap;
    }

    public void clearObj() {
        obj = null;
    }
}
