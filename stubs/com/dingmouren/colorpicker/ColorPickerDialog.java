// Stand-in for the dingmouren ColorPickerDialog library, which is not served here: an AppCompat
// AlertDialog with a preview and red, green and blue SeekBars, all built in code.
package com.dingmouren.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

public class ColorPickerDialog {

    private final AlertDialog dialog;
    private final OnColorPickerListener listener;
    private final View preview;
    private final SeekBar red;
    private final SeekBar green;
    private final SeekBar blue;
    private final int alpha;
    private int color;

    /**
     * The boolean flag is accepted for the caller's sake and not used: the picker has no alpha
     * bar and keeps the alpha of the initial colour.
     */
    public ColorPickerDialog(Context context, int initialColor, boolean supportAlpha,
                             OnColorPickerListener listener) {
        this.listener = listener;
        this.color = initialColor;
        this.alpha = Color.alpha(initialColor);

        int pad = dp(context, 16);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        preview = new View(context);
        preview.setBackgroundColor(initialColor);
        layout.addView(preview, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, dp(context, 48)));

        red = addBar(context, layout, Color.red(initialColor));
        green = addBar(context, layout, Color.green(initialColor));
        blue = addBar(context, layout, Color.blue(initialColor));

        dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok,
                        (d, which) -> listener.onColorConfirm(this, color))
                .setNegativeButton(android.R.string.cancel,
                        (d, which) -> listener.onColorCancel(this))
                .setOnCancelListener(d -> listener.onColorCancel(this))
                .create();
    }

    public void show() {
        dialog.show();
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    private SeekBar addBar(Context context, LinearLayout layout, int value) {
        SeekBar bar = new SeekBar(context);
        bar.setMax(255);
        bar.setProgress(value);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                color = Color.argb(alpha, red.getProgress(), green.getProgress(), blue.getProgress());
                preview.setBackgroundColor(color);
                listener.onColorChange(ColorPickerDialog.this, color);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        layout.addView(bar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return bar;
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
