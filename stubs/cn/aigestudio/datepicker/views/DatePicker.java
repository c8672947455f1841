// Stand-in for the aigestudio DatePicker library (a UI library that no registry serves): a small working replacement
// that hands the picking on to android.widget.DatePicker.
//
// A vertical LinearLayout: child 0 is an android.widget.DatePicker, child 1 a Button "确定". Clicking the button (in
// mode SINGLE) calls OnDatePickedListener.onDatePicked with the picked date as "yyyy-M-d" (no zero padding, e.g.
// "2016-3-5").
package cn.aigestudio.datepicker.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Calendar;

import cn.aigestudio.datepicker.cons.DPMode;

public class DatePicker extends LinearLayout {
    private final android.widget.DatePicker picker;
    private final Button confirm;
    private OnDatePickedListener listener;

    public interface OnDatePickedListener {
        void onDatePicked(String date);
    }

    public DatePicker(Context context) {
        super(context);
        setOrientation(VERTICAL);
        picker = new android.widget.DatePicker(context);
        addView(picker, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        confirm = new Button(context);
        confirm.setText("确定");
        confirm.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDatePicked(picker.getYear() + "-" + (picker.getMonth() + 1) + "-" + picker.getDayOfMonth());
                }
            }
        });
        addView(confirm, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** Shows the given month (1-based); the day of month is kept, cut to the month's length. */
    public void setDate(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        int day = Math.min(picker.getDayOfMonth(), c.getActualMaximum(Calendar.DAY_OF_MONTH));
        picker.updateDate(year, month - 1, day);
    }

    /**
     * Does nothing in this stub, so every mode acts as SINGLE; in the library the mode decides how
     * dates are picked.
     */
    public void setMode(DPMode mode) {
    }

    public void setOnDatePickedListener(OnDatePickedListener listener) {
        this.listener = listener;
    }
}
