// Stand-in for the picker library's option holder (com.contrarywind:Android-PickerView, not served):
// what the builders collect and the picker views read.
package com.bigkoo.pickerview.configure;

import android.content.Context;

import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;

public class PickerOptions {

    public Context context;
    public OnTimeSelectListener timeSelectListener;
    public OnOptionsSelectListener optionsSelectListener;
    public String textContentCancel;
    public String textContentConfirm;
    public String textContentTitle;

    /** Which of year, month, day, hours, minutes, seconds the time picker shows. */
    public boolean[] type = new boolean[]{true, true, true, false, false, false};
    /** Labels after year, month, day, hours, minutes, seconds; null for none. */
    public String[] labels = new String[6];
    /** The time shown first; null for now. */
    public Calendar date;
    /** The bounds of the time picker; null for none. */
    public Calendar startDate;
    public Calendar endDate;
}
