// Stand-in for the picker library's listener (com.contrarywind:Android-PickerView, not served).
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
    /**
     * Called on submit with the selected index of each wheel; v is the submit button.
     */
    void onOptionsSelect(int options1, int options2, int options3, View v);
}
