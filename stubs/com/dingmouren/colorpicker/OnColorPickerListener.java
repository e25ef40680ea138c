// Stand-in for the dingmouren ColorPickerDialog library, which is not served here: the callbacks
// that ColorPickerDialog makes while the user picks a colour.
package com.dingmouren.colorpicker;

public interface OnColorPickerListener {

    void onColorCancel(ColorPickerDialog dialog);

    void onColorChange(ColorPickerDialog dialog, int color);

    void onColorConfirm(ColorPickerDialog dialog, int color);
}
