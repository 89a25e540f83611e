// Stand-in for the picker library's listener (com.contrarywind:Android-PickerView, not served).
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

public interface OnTimeSelectListener {
    /**
     * Called on submit with the picked time; v is the submit button.
     */
    void onTimeSelect(Date date, View v);
}
