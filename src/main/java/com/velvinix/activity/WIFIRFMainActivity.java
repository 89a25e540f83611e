/*
 * Hosts three tab pages in one activity: an RF device list, a scene grid and a timed-task list,
 * shown in R.id.tab_content by a FragmentTabSwitcher built from the fragment list and the three
 * tab layouts. onCreate must call initViews before it builds the view list, because the layouts
 * are only looked up there. The switcher's tab callback recolours every tab's icon and label on
 * each selection, so only the chosen tab carries the highlight colour.
 */
package com.velvinix.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.velvinix.a433.RFDevListFragment;
import com.velvinix.activity.task.TimeTaskListFragment;
import com.velvinix.custom.FontTextView;
import com.velvinix.devicelist.FragmentTabSwitcher;
import com.velvinix.wifi.R;

import java.util.ArrayList;
import java.util.List;

public class WIFIRFMainActivity extends FragmentActivity {
    private FontTextView tab1Icon;
    private FontTextView tab2Icon;
    private FontTextView tab3Icon;
    private TextView tab1Text;
    private TextView tab2Text;
    private TextView tab3Text;

    private LinearLayout tab1Layout;
    private LinearLayout tab2Layout;
    private LinearLayout tab3Layout;
    /**
     * Looks up the three tab containers and each tab's icon and label. Every one of these fields
     * stays null until this runs, so it has to come before any use in onCreate.
     */
    private void initViews(){
        tab1Layout = findViewById(R.id.tab1);
        tab2Layout = findViewById(R.id.tab2);
        tab3Layout = findViewById(R.id.tab3);

        tab1Icon = findViewById(R.id.font1);
        tab2Icon=findViewById(R.id.font2);
        tab3Icon=findViewById(R.id.font3);

        tab1Text=findViewById(R.id.text1);
        tab2Text=findViewById(R.id.text2);
        tab3Text=findViewById(R.id.text3);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_wifi_rf_main_activity);
        initViews();
        // Fragments are added in the same order as the tab views below, tab1 first, so a tab's
        // position in viewList matches its fragment's position in fragments.
        fragments.add(new RFDevListFragment());
        fragments.add(new SceneGridFragment());
        fragments.add(new TimeTaskListFragment());
        List<View> viewList = new ArrayList<>();

        viewList.add(tab1Layout);
        viewList.add(tab2Layout);
        viewList.add(tab3Layout);
        // The switcher receives the shared fragments list, the container id R.id.tab_content and
        // the three tab layouts in positional order.
        FragmentTabSwitcher fragmentTabSwitcher = new FragmentTabSwitcher(WIFIRFMainActivity.this,fragments, R.id.tab_content,viewList);
        fragmentTabSwitcher.setOnRgsExtraCheckedChangedListener(new FragmentTabSwitcher.TabListener() {
            @Override
            public void onTabSelected(View tabView, int index) {
                // All three checks run on every call, so the previously chosen tab is reset too.
                // For example, index 1 gives tab2 new蓝色文字 and gives tab1 and tab3 new浅黑色文字. An
                // index outside 0..2 leaves all three in new浅黑色文字.
                if (index ==0){
                    tab1Icon.setTextColor(getResources().getColor(R.color.new蓝色文字));
                    tab1Text.setTextColor(getResources().getColor(R.color.new蓝色文字));
                }else {
                    tab1Icon.setTextColor(getResources().getColor(R.color.new浅黑色文字));
                    tab1Text.setTextColor(getResources().getColor(R.color.new浅黑色文字));
                }
                if (index ==1){
                    tab2Icon.setTextColor(getResources().getColor(R.color.new蓝色文字));
                    tab2Text.setTextColor(getResources().getColor(R.color.new蓝色文字));
                }else {
                    tab2Icon.setTextColor(getResources().getColor(R.color.new浅黑色文字));
                    tab2Text.setTextColor(getResources().getColor(R.color.new浅黑色文字));
                }
                if (index ==2){
                    tab3Icon.setTextColor(getResources().getColor(R.color.new蓝色文字));
                    tab3Text.setTextColor(getResources().getColor(R.color.new蓝色文字));
                }else {
                    tab3Icon.setTextColor(getResources().getColor(R.color.new浅黑色文字));
                    tab3Text.setTextColor(getResources().getColor(R.color.new浅黑色文字));
                }
            }

            @Override
            public void onRadioChecked(RadioGroup rgs, int checkedId, int fIndex) {
                // Only defers to the TabListener default; radio changes get no extra handling
                // here.
                super.onRadioChecked(rgs, checkedId, fIndex);

            }
        });
    }
    /**
     * Initialised when the activity object is constructed, so the list exists, empty, before
     * onCreate adds the three fragments.
     */
    public List<Fragment> fragments = new ArrayList<>();
}
