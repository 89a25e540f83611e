/*
 * Hosts four tabs, each a fragment shown inside R.id.tab_content. onCreate builds the fragment
 * list and the matching list of tab containers in the same order. It hands both to
 * FragmentTabSwitcher, which reports the chosen index back. The listener then colors the chosen
 * tab's icon and label with new蓝色文字 and the other three tabs with new浅黑色文字.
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
import com.velvinix.activity.task.LinkTaskListFragment;
import com.velvinix.activity.task.TimeTaskListFragment;
import com.velvinix.custom.FontTextView;
import com.velvinix.devicelist.FragmentTabSwitcher;
import com.velvinix.wifi.R;

import java.util.ArrayList;
import java.util.List;

public class WIFIRFLinkMainActivity extends FragmentActivity {

    private LinearLayout tabLayout1;
    private LinearLayout tabLayout2;
    private LinearLayout tabLayout3;
    private LinearLayout tabLayout4;
    private FontTextView tabIcon1;
    private FontTextView tabIcon2;
    private FontTextView tabIcon3;
    private FontTextView tabIcon4;
    private TextView tabLabel1;
    private TextView tabLabel2;
    private TextView tabLabel3;
    private TextView tabLabel4;
    /**
     * Position in this list is the tab index: fragment i belongs to tabViews entry i and to index
     * i in onTabSelected.
     */
    public List<Fragment> fragments = new ArrayList<Fragment>();

    /**
     * Looks up the four tab containers, icons and labels; onCreate calls it before any list or
     * listener uses them.
     */
    private void initViews() {
        tabLayout1 = findViewById(R.id.tab1);
        tabLayout2 = findViewById(R.id.tab2);
        tabLayout3 = findViewById(R.id.tab3);
        tabLayout4 = findViewById(R.id.tab4);
        tabIcon1 = findViewById(R.id.font1);
        tabIcon2 = findViewById(R.id.font2);
        tabIcon3 = findViewById(R.id.font3);
        tabIcon4 = findViewById(R.id.font4);
        tabLabel1 = findViewById(R.id.text1);
        tabLabel2 = findViewById(R.id.text2);
        tabLabel3 = findViewById(R.id.text3);
        tabLabel4 = findViewById(R.id.text4);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_wifi_rf_link_main_activity);

        initViews();

        // Order must match tabViews below: RFDevListFragment pairs with tab1 and
        // LinkTaskListFragment with tab4.
        fragments.add(new RFDevListFragment());
        fragments.add(new SceneGridFragment());
        fragments.add(new TimeTaskListFragment());
        fragments.add(new LinkTaskListFragment());

        List<View> tabViews = new ArrayList<View>();
        tabViews.add(tabLayout1);
        tabViews.add(tabLayout2);
        tabViews.add(tabLayout3);
        tabViews.add(tabLayout4);

        // The switcher takes this activity, the fragments, the container id and the tab views. It
        // calls back with the index of the tab that was chosen.
        new FragmentTabSwitcher(this, fragments, R.id.tab_content, tabViews).setOnRgsExtraCheckedChangedListener(new FragmentTabSwitcher.TabListener() {

            @Override
            public void onTabSelected(View v, int index) {
                // Every tab is recolored on each selection, so the previous highlight is cleared.
                // For example, index 2 colors tab 3 with new蓝色文字 and tabs 1, 2 and 4 with
                // new浅黑色文字. An index outside 0 to 3 would leave all four tabs in new浅黑色文字.
                if (index == 0) {
                    tabIcon1.setTextColor(getResources().getColor(R.color.new蓝色文字));
                    tabLabel1.setTextColor(getResources().getColor(R.color.new蓝色文字));
                } else {
                    tabIcon1.setTextColor(getResources().getColor(R.color.new浅黑色文字));
                    tabLabel1.setTextColor(getResources().getColor(R.color.new浅黑色文字));
                }

                if (index == 1) {
                    tabIcon2.setTextColor(getResources().getColor(R.color.new蓝色文字));
                    tabLabel2.setTextColor(getResources().getColor(R.color.new蓝色文字));
                } else {
                    tabIcon2.setTextColor(getResources().getColor(R.color.new浅黑色文字));
                    tabLabel2.setTextColor(getResources().getColor(R.color.new浅黑色文字));
                }

                if (index == 2) {
                    tabIcon3.setTextColor(getResources().getColor(R.color.new蓝色文字));
                    tabLabel3.setTextColor(getResources().getColor(R.color.new蓝色文字));
                } else {
                    tabIcon3.setTextColor(getResources().getColor(R.color.new浅黑色文字));
                    tabLabel3.setTextColor(getResources().getColor(R.color.new浅黑色文字));
                }

                if (index == 3) {
                    tabIcon4.setTextColor(getResources().getColor(R.color.new蓝色文字));
                    tabLabel4.setTextColor(getResources().getColor(R.color.new蓝色文字));
                } else {
                    tabIcon4.setTextColor(getResources().getColor(R.color.new浅黑色文字));
                    tabLabel4.setTextColor(getResources().getColor(R.color.new浅黑色文字));
                }
            }
            @Override
            public void onRadioChecked(RadioGroup group,
                                       int checkedId, int index) {
                super.onRadioChecked(group, checkedId, index);
            }
        });
    }
}
