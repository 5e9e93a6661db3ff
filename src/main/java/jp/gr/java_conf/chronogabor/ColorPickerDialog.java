/*
 * Shows one row of square colour swatches and reports the one tapped. onCreate sizes the swatches
 * from the screen density and adds the initial colour first, then each palette colour that differs
 * from it. addSwatch gives each swatch a click handler that passes its colour to the listener from
 * the constructor and then dismisses the dialog.
 */
package jp.gr.java_conf.chronogabor;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of colour swatches, the initial colour first; tapping one hands its colour to the
 * listener and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * If the initial colour is one of these, the row has six swatches; any other initial colour
     * gives seven.
     */
    private static final int[] COLORS = {
            Color.BLACK, Color.RED, Color.BLUE, Color.rgb(0, 128, 0), Color.MAGENTA, Color.rgb(255, 128, 0)
    };

    private final OnColorChangedListener mListener;
    private final int mInitialColor;

    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
        super(context);
        mListener = listener;
        mInitialColor = initialColor;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(getContext());
        // 32 dp in pixels: at density 2.0 a swatch is 64 px square, with 16 px padding and 8 px
        // side margins.
        int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
        layout.setPadding(size / 4, size / 4, size / 4, size / 4);
        addSwatch(layout, mInitialColor, size);
        for (int color : COLORS) {
            if (color != mInitialColor) {
                addSwatch(layout, color, size);
            }
        }
        setContentView(layout);
    }

    private void addSwatch(LinearLayout layout, final int color, int size) {
        View swatch = new View(getContext());
        swatch.setBackgroundColor(color);
        swatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check, so the constructor must be given a
                // non-null one.
                mListener.colorChanged(color);
                dismiss();
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
        lp.setMargins(size / 8, 0, size / 8, 0);
        layout.addView(swatch, lp);
    }
}
