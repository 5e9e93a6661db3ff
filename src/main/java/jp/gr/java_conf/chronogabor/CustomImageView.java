package jp.gr.java_conf.chronogabor;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A tile of the pair game; GameB_Activity drags it with its own touch listener.
 */
public class CustomImageView extends ImageView {

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
