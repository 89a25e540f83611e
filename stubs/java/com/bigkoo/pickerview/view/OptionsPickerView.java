// Stand-in for the picker library's OptionsPickerView (com.contrarywind:Android-PickerView, not
// served): three wheels with the library's option ids, driven through the library's wheel options
// class (com.bigkoo.pickerview.view.WheelOptions), with only the members this app calls.
package com.bigkoo.pickerview.view;

import android.view.View;

import com.bigkoo.pickerview.R;
import com.bigkoo.pickerview.configure.PickerOptions;
import com.contrarywind.view.WheelView;

import java.util.List;

public class OptionsPickerView<T> extends BasePickerView {

    private final WheelOptions<T> wheelOptions;

    public OptionsPickerView(PickerOptions options) {
        super(options);
        int[] ids = {R.id.options1, R.id.options2, R.id.options3};
        for (int id : ids) {
            WheelView wheel = new WheelView(options.context);
            wheel.setId(id);
            addWheel(wheel);
        }
        wheelOptions = new WheelOptions<>(wheelsLayout, false);
    }

    /**
     * A single level: the second and third wheels are hidden.
     */
    public void setPicker(List<T> optionsItems) {
        wheelOptions.setPicker(optionsItems, null, null);
    }

    public void setSelectOptions(int option1) {
        wheelOptions.setCurrentItems(option1, 0, 0);
    }

    @Override
    protected void returnData(View submitView) {
        int[] optionsCurrentItems = wheelOptions.getCurrentItems();
        // A null listener throws here; the library skips the call when none is set.
        options.optionsSelectListener.onOptionsSelect(optionsCurrentItems[0], optionsCurrentItems[1],
                optionsCurrentItems[2], submitView);
    }
}
