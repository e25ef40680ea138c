/*
 * NumberPicker whose inner text field takes the theme's primary text colour and a larger size,
 * applied as the field is added.
 */
package com.example.study4dome2.MyControls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

//数字更大、颜色跟随主题文字颜色的NumberPicker
public class ChangeTextStyleNumberPicker extends NumberPicker {

    public ChangeTextStyleNumberPicker(Context context) {
        super(context);
    }

    public ChangeTextStyleNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChangeTextStyleNumberPicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    //NumberPicker在构造时加入它的输入框，这里给输入框换样式
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof EditText) {
            // Resolves textColorPrimary from the current theme, falling back to black, and
            // recycles the TypedArray right after. setTextSize(22) is in sp, since the float
            // overload uses scaled pixels.
            TypedArray array = getContext().obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
            ((EditText) child).setTextColor(array.getColor(0, Color.BLACK));
            array.recycle();
            ((EditText) child).setTextSize(22);
        }
    }
}
