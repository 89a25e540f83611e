/*
 * Switches the fragment shown in one container when a tab view is clicked, a RadioGroup button is
 * checked, or selectTab is called. Each path asks a TabListener, if one is set, whether the switch
 * is allowed. It then builds a transaction whose slide direction comes from comparing the new
 * index with currentIndex, and adds the fragment if it is not yet added. showTab shows that
 * fragment and hides the others before the transaction is committed. Fragments and tabs are
 * matched by list position, and all three paths read and update currentIndex.
 */
package com.velvinix.devicelist;

import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.velvinix.wifi.R;

import java.util.List;

/**
 * 基于Fragment的Tab切换或radiogroup切换管理类.
 *
 * 带切换动画
 */
public class FragmentTabSwitcher implements RadioGroup.OnCheckedChangeListener {
    private List<Fragment> fragments;
    private RadioGroup radioGroup;
    private List<View> tabViews;
    private FragmentActivity activity;
    private int containerId;
    private int currentIndex;
    private TabListener listener;

    /**
     * The first fragment is added at once and currentIndex starts at 0, so fragmentList must not
     * be empty; tab view i selects fragment i.
     */
    public FragmentTabSwitcher(final FragmentActivity activity, final List<Fragment> fragmentList, int containerId, List<View> tabViews) {
        fragments = fragmentList;
        this.tabViews = tabViews;
        this.activity = activity;
        this.containerId = containerId;
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(containerId, fragments.get(0));
        transaction.commit();
        for (int i = 0; i < tabViews.size(); i++) {
            final int index = i;
            final View tabView = tabViews.get(i);
            tabView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (currentIndex == index) {
                        return;
                    }

                    if (listener != null && !listener.canSwitchTo(index)) {
                        return;
                    }

                    Fragment nextFragment = fragments.get(index);
                    FragmentTransaction transaction = beginTabTransition(index);
                    // Fragments added earlier are only hidden, never removed, so the outgoing one
                    // gets onPause and an already added incoming one gets onStart and onResume
                    // called directly.
                    currentFragment().onPause();
                    if (nextFragment.isAdded()) {
                        nextFragment.onStart();
                        nextFragment.onResume();
                    } else {
                        transaction.add(containerId, nextFragment);
                    }

                    // showTab runs and updates currentIndex before this transaction is committed.
                    showTab(index);
                    transaction.commit();

                    if (listener != null) {
                        listener.onTabSelected(tabView, index);
                    }
                }
            });
        }
    }

    /**
     * 获取当前显示Fragment
     */
    public Fragment currentFragment() {
        return fragments.get(currentIndex);
    }

    /**
     * 选择指定位置Tab
     */
    public void selectTab(int index) {

        // Same steps as a tab click, except that canSwitchTo is not consulted and the listener
        // receives a null tab view.
        if (currentIndex == index) {
            return;
        }

        Fragment nextFragment = fragments.get(index);
        FragmentTransaction transaction = beginTabTransition(index);
        currentFragment().onPause();
        if (nextFragment.isAdded()) {
            nextFragment.onStart();
            nextFragment.onResume();
        } else {
            transaction.add(containerId, nextFragment);
        }

        showTab(index);
        transaction.commit();

        if (listener != null) {
            listener.onTabSelected(null, index);
        }

    }

    /**
     * 设置RadioGroup切换监听
     */
    public void setOnRgsExtraCheckedChangedListener(TabListener listener) {
        this.listener = listener;
    }

    /**
     * 处理Tab切换时的动画
     */
    private FragmentTransaction beginTabTransition(int index) {
        // A move to a higher index slides left, otherwise right; for example, going from tab 0 to
        // tab 2 uses slide_left_in and slide_left_out. It must run before showTab changes
        // currentIndex.
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        if (index > currentIndex) {
            transaction.setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out);
        } else {
            transaction.setCustomAnimations(R.anim.slide_right_in, R.anim.slide_right_out);
        }

        return transaction;
    }

    /**
     * 根据新的选择位置更新Fragment
     */
    private void showTab(int idx) {

        // Each fragment gets its own committed show or hide transaction, all animated according to
        // idx and the old currentIndex, which is updated only after the loop.
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            FragmentTransaction transaction = beginTabTransition(idx);
            if (idx == i) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
            transaction.commit();
        }

        currentIndex = idx;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The checked button's position among the group's children is used as the fragment index,
        // so children and fragments must line up. Unlike the click path, a repeat of the current
        // index is not skipped and onPause is not called.
        for (int index = 0; index < group.getChildCount(); index++) {
            if (group.getChildAt(index).getId() == checkedId) {

                if (listener != null && !listener.canSwitchTo(index)) {
                    return;
                }

                Fragment nextFragment = fragments.get(index);
                FragmentTransaction transaction = beginTabTransition(index);

                if (!nextFragment.isAdded()) {
                    transaction.add(containerId, nextFragment);
                }

                showTab(index);
                transaction.commit();

                if (listener != null) {
                    listener.onRadioChecked(group, checkedId, index);
                }

            }
        }
    }

    /**
     * RadioGroup切换监听
     */
    public static class TabListener {
        // 切换RadioButton时调用
        public void onRadioChecked(RadioGroup group, int checkedId, int checkedIndex) {
        }

        // 切换Tab时调用
        public void onTabSelected(View tab, int position) {
            throw null;
        }

        // 是否允许切至新的Item项
        public boolean canSwitchTo(int checkedIndex) {
            // By default every switch is allowed.
            return true;
        }
    }

}
