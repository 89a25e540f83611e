// Stand-in for the picker library's TimePickerView (com.contrarywind:Android-PickerView, not served):
// one wheel each for year, month, day, hours, minutes and seconds, shown as the type flags say,
// with only the members this app calls.
package com.bigkoo.pickerview.view;

import android.view.View;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.bigkoo.pickerview.configure.PickerOptions;
import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimePickerView extends BasePickerView {

    private final WheelView[] wheels = new WheelView[6];
    private final int startYear;

    /**
     * Without a range the years run from 1900 to 2100. The first time shown is the builder's date,
     * or now, brought into the range.
     */
    public TimePickerView(PickerOptions options) {
        super(options);
        Calendar date = options.date != null ? (Calendar) options.date.clone() : Calendar.getInstance();
        clampToRange(date);
        startYear = options.startDate != null ? options.startDate.get(Calendar.YEAR) : 1900;
        int endYear = options.endDate != null ? options.endDate.get(Calendar.YEAR) : 2100;

        addTimeWheel(0, range(startYear, endYear), date.get(Calendar.YEAR) - startYear);
        // Months and days are not narrowed in the first and last years of the range, as the
        // library's picker narrows them; an out-of-range choice is only pulled back on submit.
        addTimeWheel(1, range(1, 12), date.get(Calendar.MONTH));
        addTimeWheel(2, range(1, date.getActualMaximum(Calendar.DAY_OF_MONTH)), date.get(Calendar.DAY_OF_MONTH) - 1);
        addTimeWheel(3, range(0, 23), date.get(Calendar.HOUR_OF_DAY));
        addTimeWheel(4, range(0, 59), date.get(Calendar.MINUTE));
        addTimeWheel(5, range(0, 59), date.get(Calendar.SECOND));

        // The day wheel follows the length of the chosen month.
        OnItemSelectedListener monthChanged = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                Calendar month = Calendar.getInstance();
                month.clear();
                month.set(startYear + wheels[0].getCurrentItem(), wheels[1].getCurrentItem(), 1);
                wheels[2].setAdapter(new ArrayWheelAdapter<>(range(1, month.getActualMaximum(Calendar.DAY_OF_MONTH))));
                wheels[2].setCurrentItem(wheels[2].getCurrentItem());
            }
        };
        wheels[0].setOnItemSelectedListener(monthChanged);
        wheels[1].setOnItemSelectedListener(monthChanged);
    }

    private void addTimeWheel(int index, List<Integer> items, int currentItem) {
        WheelView wheel = new WheelView(options.context);
        wheel.setAdapter(new ArrayWheelAdapter<>(items));
        wheel.setCurrentItem(currentItem);
        wheel.setLabel(options.labels[index]);
        wheel.setVisibility(options.type[index] ? View.VISIBLE : View.GONE);
        addWheel(wheel);
        wheels[index] = wheel;
    }

    private static List<Integer> range(int first, int last) {
        List<Integer> items = new ArrayList<>();
        for (int i = first; i <= last; i++) {
            items.add(i);
        }
        return items;
    }

    private void clampToRange(Calendar date) {
        if (options.startDate != null && date.before(options.startDate)) {
            date.setTimeInMillis(options.startDate.getTimeInMillis());
        }
        if (options.endDate != null && date.after(options.endDate)) {
            date.setTimeInMillis(options.endDate.getTimeInMillis());
        }
    }

    /**
     * Hidden wheels keep the values of the first time shown.
     */
    @Override
    protected void returnData(View submitView) {
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(startYear + wheels[0].getCurrentItem(), wheels[1].getCurrentItem(), wheels[2].getCurrentItem() + 1,
                wheels[3].getCurrentItem(), wheels[4].getCurrentItem(), wheels[5].getCurrentItem());
        clampToRange(date);
        // A null listener throws here; the library skips the call when none is set.
        options.timeSelectListener.onTimeSelect(date.getTime(), submitView);
    }
}
