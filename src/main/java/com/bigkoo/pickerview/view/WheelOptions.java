/*
 * Keeps three WheelViews from one layout in step as a cascading picker. setPicker stores the three
 * item levels, gives each wheel the first sublist and attaches listeners, so scrolling the first
 * wheel rebuilds the second wheel's adapter and then, through wheelListener_option2, the third's.
 * The style setters store a value in a field and apply it to all three wheels, so the constructor
 * must have found every wheel before any of them runs. setOptionsSelectChangeListener must be
 * called before setPicker if the third wheel is to report its own scrolls.
 */
package com.bigkoo.pickerview.view;

import android.graphics.Typeface;
import android.view.View;

import com.bigkoo.pickerview.R;
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.bigkoo.pickerview.listener.OnOptionsSelectChangeListener;
import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;

import java.util.List;

/**
 * Drives three linked WheelViews. The second level list is picked by the first wheel's position
 * and the third by the first two, so mOptions2Items.get(i) and mOptions3Items.get(i).get(j) must
 * exist for every reachable position.
 */
public class WheelOptions<T> {

    private WheelView wv_option1;
    private WheelView wv_option2;
    private WheelView wv_option3;
    /**
     * The three item levels read by setPicker, itemSelected, getCurrentItems and the listeners. A
     * null level hides its wheel and is skipped by every lookup.
     */
    private List<T> mOptions1Items;
    private List<List<T>> mOptions2Items;
    private List<List<List<T>>> mOptions3Items;
    /**
     * May stay null. Every call site checks it, except the third wheel's listener, which setPicker
     * only attaches when it is non-null.
     */
    private OnOptionsSelectChangeListener optionsSelectChangeListener;
    /**
     * When true, changing a parent wheel resets its child wheels to 0. When false, the child keeps
     * its index, clamped to the last item of the new list.
     */
    private boolean isRestoreItem;

    /**
     * Each style setter stores the value and then applies it to all three wheels.
     */
    public void setLineSpacingMultiplier(float lineSpacing) {
        this.lineSpacingMultiplier = lineSpacing;
        setLineSpacingMultiplier();
    }

    private float lineSpacingMultiplier;

    private void setLineSpacingMultiplier() {
        wv_option1.setLineSpacingMultiplier(lineSpacingMultiplier);
        wv_option2.setLineSpacingMultiplier(lineSpacingMultiplier);
        wv_option3.setLineSpacingMultiplier(lineSpacingMultiplier);
    }

    private void setTextColorOut()
    {
        wv_option1.setTextColorOut(textColorOut);
        wv_option2.setTextColorOut(textColorOut);
        wv_option3.setTextColorOut(textColorOut);
    }

    private void setDividerColor() {
        wv_option1.setDividerColor(dividerColor);
        wv_option2.setDividerColor(dividerColor);
        wv_option3.setDividerColor(dividerColor);
    }

    private int textColorOut;
    private int textColorCenter;
    private int dividerColor;

    private void setTextColorCenter() {
        wv_option1.setTextColorCenter(textColorCenter);
        wv_option2.setTextColorCenter(textColorCenter);
        wv_option3.setTextColorCenter(textColorCenter);
    }

    // 条目选中事件
    private OnItemSelectedListener wheelListener_option1;
    /**
     * Assigned in setPicker before any listener is attached. wheelListener_option1 calls it
     * directly, so it must be set before the first wheel can fire.
     */
    private OnItemSelectedListener wheelListener_option2;

    /**
     * Unlike the other style setters, each wheel gets its own value here.
     */
    public void setTextXOffset(int x1, int x2, int x3) {
        wv_option1.setTextXOffset(x1);
        wv_option2.setTextXOffset(x2);
        wv_option3.setTextXOffset(x3);
    }

    public void setTextColorOut(int textColorOut) {
        this.textColorOut = textColorOut;

        setTextColorOut();
    }

    public void setTextColorCenter(int textColorCenter) {
        this.textColorCenter = textColorCenter;
        setTextColorCenter();
    }

    /**
     * resetPosition is stored as isRestoreItem. No wheel is checked for null afterwards, so view
     * must contain all three ids or the first style call fails.
     */
    public WheelOptions(View view, boolean resetPosition) {
        this.isRestoreItem = resetPosition;
        wv_option1 = view.findViewById(R.id.options1);
        wv_option2 = view.findViewById(R.id.options2);
        wv_option3 = view.findViewById(R.id.options3);
    }

    public void setTypeface(Typeface font) {
        wv_option1.setTypeface(font);
        wv_option2.setTypeface(font);
        wv_option3.setTypeface(font);
    }


    /**
     * Rebuilds the child adapters for the given parents. option1 must be a valid index into
     * mOptions2Items, and option2 into mOptions3Items.get(option1), or get throws.
     */
    private void itemSelected(int option1, int option2, int option3) {
        // A null first level leaves the first wheel alone, but the lower levels are still looked
        // up by option1.
        if (mOptions1Items!=null) {
            wv_option1.setCurrentItem(option1);
        }

        if (mOptions2Items != null) {
            // A new adapter is set before option2 is applied, so option2 counts within the sublist
            // of option1 and not the one shown before.
            wv_option2.setAdapter(new ArrayWheelAdapter(mOptions2Items.get(option1)));
            wv_option2.setCurrentItem(option2);
        }

        if (mOptions3Items != null) {
            wv_option3.setAdapter(new ArrayWheelAdapter(mOptions3Items.get(option1).get(option2)));
            wv_option3.setCurrentItem(option3);
        }
    }


    public void setTextContentSize(int textSize) {
        wv_option1.setTextSize(textSize);
        wv_option2.setTextSize(textSize);
        wv_option3.setTextSize(textSize);

    }

    /**
     * A child index beyond the current sublist is reported as 0. For example, the second wheel at 5
     * while its sublist holds 3 items returns 0 for the second slot.
     */
    public int[] getCurrentItems() {
        int[] currentItems = new int[3];
        currentItems[0] = wv_option1.getCurrentItem();

        if (mOptions2Items != null && mOptions2Items.size() > 0) {
            // The lookup uses the first wheel's index, so that index must be valid in
            // mOptions2Items.
            currentItems[1] = wv_option2.getCurrentItem() > (mOptions2Items.get(currentItems[0]).size() - 1) ? 0 : wv_option2.getCurrentItem();
        } else {
            // With no second level, the wheel's raw index is returned unchanged, even if that
            // wheel is hidden.
            currentItems[1] = wv_option2.getCurrentItem();
        }

        if (mOptions3Items != null && mOptions3Items.size() > 0) {
            // This uses the already corrected second index, so a second index reset to 0 picks the
            // parent's first sublist.
            currentItems[2] = wv_option3.getCurrentItem() > (mOptions3Items.get(currentItems[0]).get(currentItems[1]).size() - 1) ? 0 : wv_option3.getCurrentItem();
        } else {
            currentItems[2] = wv_option3.getCurrentItem();
        }


        return currentItems;
    }

    public void isCenterLabel(boolean enable) {
        wv_option1.isCenterLabel(enable);
        wv_option2.isCenterLabel(enable);
        wv_option3.isCenterLabel(enable);

    }

    /**
     * Linked mode rebuilds the child adapters before selecting, so the child wheels index into the
     * sublists of the new parents.
     */
    public void setCurrentItems(int option1, int option2, int option3) {
        if (this.linkage) {
            itemSelected(option1, option2, option3);
        } else {
            wv_option1.setCurrentItem(option1);
            wv_option2.setCurrentItem(option2);
            wv_option3.setCurrentItem(option3);
        }
    }

    public void setCyclic(boolean val1, boolean val2, boolean val3) {
        wv_option1.setCyclic(val1);
        wv_option2.setCyclic(val2);
        wv_option3.setCyclic(val3);
    }

    public void setDividerColor(int dividerColor) {
        this.dividerColor = dividerColor;
        setDividerColor();
    }

    public void setDividerType(WheelView.DividerType dividerType) {
        this.dividerType = dividerType;
        setDividerType();
    }

    /**
     * A null label leaves that wheel's existing label unchanged.
     */
    public void setLabels(String option1, String option2, String option3) {
        if (option1!=null) {
            wv_option1.setLabel(option1);
        }
        if (option2!=null) {
            wv_option2.setLabel(option2);
        }
        if (option3!=null) {
            wv_option3.setLabel(option3);
        }
    }

    public void setOptionsSelectChangeListener(OnOptionsSelectChangeListener optionsSelectListener) {
        this.optionsSelectChangeListener = optionsSelectListener;
    }

    private WheelView.DividerType dividerType;
    private void setDividerType() {
        wv_option1.setDividerType(dividerType);
        wv_option2.setDividerType(dividerType);
        wv_option3.setDividerType(dividerType);
    }

    /**
     * No shown code assigns it again, so setCurrentItems and setPicker always take their linked
     * paths.
     */
    private boolean linkage = true;


    /**
     * A non-null options2Items needs an entry at index 0, and a non-null options3Items needs
     * options3Items.get(0).get(0), because the first sublists are shown at once. A null level hides its wheel.
     */
    public void setPicker(List<T> options1Items,
                  List<List<T>> options2Items,
                  List<List<List<T>>> options3Items) {

        // The listeners built below read these fields through WheelOptions.this when a wheel
        // scrolls, not the parameters.
        this.mOptions1Items = options1Items;
        this.mOptions2Items = options2Items;
        this.mOptions3Items = options3Items;


        // 选项1
        wv_option1.setAdapter(new ArrayWheelAdapter<T>(options1Items));// 设置显示数据
        // The first wheel always starts at 0, which is why the other two adapters are built from
        // sublist 0.
        wv_option1.setCurrentItem(0);// 初始化时显示的数据
        // 选项2
        if (this.mOptions2Items != null) {
            wv_option2.setAdapter(new ArrayWheelAdapter<T>(this.mOptions2Items.get(0)));
        }
        // Re-applies the current index against the newly set adapter.
        wv_option2.setCurrentItem(wv_option2.getCurrentItem());
        // 选项3
        if (this.mOptions3Items != null) {
            wv_option3.setAdapter(new ArrayWheelAdapter<T>(this.mOptions3Items.get(0).get(0)));
        }
        wv_option3.setCurrentItem(wv_option3.getCurrentItem());

        wv_option1.setIsOptions(true);
        wv_option2.setIsOptions(true);
        wv_option3.setIsOptions(true);

        // A hidden wheel keeps its old adapter and index, and getCurrentItems still reports that
        // index.
        if (this.mOptions2Items == null) {
            wv_option2.setVisibility(View.GONE);
        } else {
            wv_option2.setVisibility(View.VISIBLE);
        }
        if (this.mOptions3Items == null) {
            wv_option3.setVisibility(View.GONE);
        } else {
            wv_option3.setVisibility(View.VISIBLE);
        }

        /**
         * 联动监听器
         */
        wheelListener_option1 = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // With no second level, only the first index is reported; the other two are sent
                // as 0.
                if (WheelOptions.this.mOptions2Items == null) {
                    if (WheelOptions.this.optionsSelectChangeListener != null) {
                        WheelOptions.this.optionsSelectChangeListener.onOptionsSelectChanged(wv_option1.getCurrentItem(), 0, 0);
                    }
                } else {
                    int options2CurrentItem;
                    // Example: the previous second index is 4 and the new sublist has 3 items, so
                    // the index becomes 2.
                    if (!WheelOptions.this.isRestoreItem) {
                        options2CurrentItem = wv_option2.getCurrentItem();
                        if (options2CurrentItem >= WheelOptions.this.mOptions2Items.get(index).size() - 1) {
                            options2CurrentItem = WheelOptions.this.mOptions2Items.get(index).size() - 1;
                        }
                    }
                    else {
                        options2CurrentItem = 0;
                    }

                    // The adapter is replaced before setCurrentItem, so the adjusted index applies
                    // to the new sublist.
                    wv_option2.setAdapter(new ArrayWheelAdapter(WheelOptions.this.mOptions2Items.get(index)));
                    wv_option2.setCurrentItem(options2CurrentItem);

                    // Calls wheelListener_option2 directly so the third wheel is rebuilt for the
                    // new second-level sublist. It then notifies optionsSelectChangeListener, so
                    // the listener fires once per change.
                    if (WheelOptions.this.mOptions3Items != null) {
                        wheelListener_option2.onItemSelected(options2CurrentItem);
                    } else {
                        if (WheelOptions.this.optionsSelectChangeListener != null) {
                            WheelOptions.this.optionsSelectChangeListener.onOptionsSelectChanged(index, options2CurrentItem, 0);
                        }
                    }
                }
            }
        };

        wheelListener_option2 = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (WheelOptions.this.mOptions3Items != null) {
                    int item1 = wv_option1.getCurrentItem();
                    // Clamps both parent indexes into range before looking up the third-level
                    // sublist.
                    if (item1 >= WheelOptions.this.mOptions3Items.size() - 1) {
                        item1 = WheelOptions.this.mOptions3Items.size() - 1;
                    }
                    // Example: mOptions2Items.get(item1) holds 3 items and the wheel reports 5, so
                    // index becomes 2.
                    if (index >= WheelOptions.this.mOptions2Items.get(item1).size() - 1) {
                        index = WheelOptions.this.mOptions2Items.get(item1).size() - 1;
                    }
                    // With isRestoreItem the third wheel goes back to 0. Otherwise it keeps its
                    // index, lowered to the last item of the new third-level sublist.
                    int item3 = 0;
                    if (!WheelOptions.this.isRestoreItem)
                    {
                        item3 = (wv_option3.getCurrentItem() >= WheelOptions.this.mOptions3Items.get(item1).get(index).size() - 1) ? WheelOptions.this.mOptions3Items.get(item1).get(index).size() - 1 : wv_option3.getCurrentItem();
                    }
                    wv_option3.setAdapter(new ArrayWheelAdapter(WheelOptions.this.mOptions3Items.get(wv_option1.getCurrentItem()).get(index)));
                    wv_option3.setCurrentItem(item3);

                    if (WheelOptions.this.optionsSelectChangeListener != null) {
                        // The adjusted second index is reported, which is the same value used to
                        // pick the third-level sublist.
                        WheelOptions.this.optionsSelectChangeListener.onOptionsSelectChanged(wv_option1.getCurrentItem(), index, item3);
                    }
                }
                else {
                    if (WheelOptions.this.optionsSelectChangeListener!=null) {
                        WheelOptions.this.optionsSelectChangeListener.onOptionsSelectChanged(wv_option1.getCurrentItem(), index, 0);
                    }
                }
            }
        };

        // 添加联动监听
        if (options1Items!=null && this.linkage) {
            wv_option1.setOnItemSelectedListener(wheelListener_option1);
        }
        // This listener is attached even when there is no third level; in that case it only
        // reports the change.
        if (this.mOptions2Items!=null && this.linkage) {
            wv_option2.setOnItemSelectedListener(wheelListener_option2);
        }
        // The third wheel only gets a listener if optionsSelectChangeListener was set before this
        // call. Setting it later does not attach one here.
        if (this.mOptions3Items!=null && this.linkage) {
            if (WheelOptions.this.optionsSelectChangeListener!=null) {
                wv_option3.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int index) {
                        // This reports the second wheel's raw index, without the adjustment the
                        // other listeners make.
                        WheelOptions.this.optionsSelectChangeListener.onOptionsSelectChanged(
                                wv_option1.getCurrentItem(),
                                wv_option2.getCurrentItem(),
                                index);
                    }
                });
            }
        }
    }
}
