// Stand-in for the MDatePicker library (com.manu.mdatepicker), which is not served here: an
// AlertDialog holding an android.widget.DatePicker (and a TimePicker when time is supported);
// confirming hands the chosen moment to the listener as epoch millis.
package com.manu.mdatepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

public class MDatePickerDialog extends AlertDialog {

    public interface OnDateResultListener {
        void onDateResult(long date);
    }

    private final DatePicker datePicker;
    private final TimePicker timePicker;

    private MDatePickerDialog(Builder builder) {
        super(builder.context);
        Context context = builder.context;

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        datePicker = new DatePicker(context);
        layout.addView(datePicker);
        if (builder.supportTime) {
            timePicker = new TimePicker(context);
            layout.addView(timePicker);
        } else {
            timePicker = null;
        }
        setView(layout);

        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (d, which) -> {
            if (builder.listener != null) {
                builder.listener.onDateResult(getSelectedMillis());
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (d, which) -> { });
        setCanceledOnTouchOutside(builder.canceledTouchOutside);
        getWindow().setGravity(builder.gravity);
    }

    /** Local midnight of the picked date, or the picked date and time when time is supported. */
    private long getSelectedMillis() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        if (timePicker != null) {
            calendar.set(Calendar.HOUR_OF_DAY, timePicker.getHour());
            calendar.set(Calendar.MINUTE, timePicker.getMinute());
        }
        return calendar.getTimeInMillis();
    }

    public static class Builder {

        private final Context context;
        private boolean canceledTouchOutside = true;
        private int gravity = Gravity.CENTER;
        private boolean supportTime;
        private OnDateResultListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setCanceledTouchOutside(boolean canceledTouchOutside) {
            this.canceledTouchOutside = canceledTouchOutside;
            return this;
        }

        public Builder setGravity(int gravity) {
            this.gravity = gravity;
            return this;
        }

        public Builder setSupportTime(boolean supportTime) {
            this.supportTime = supportTime;
            return this;
        }

        public Builder setOnDateResultListener(OnDateResultListener listener) {
            this.listener = listener;
            return this;
        }

        public MDatePickerDialog build() {
            return new MDatePickerDialog(this);
        }
    }
}
