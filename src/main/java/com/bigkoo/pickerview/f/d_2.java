package com.bigkoo.pickerview.f;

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
 * and the third by the first two, so e.get(i) and f.get(i).get(j) must exist for every reachable
 * position.
 */
public class d_2<T> {

    private WheelView a;
    private WheelView b;
    private WheelView c;
    private List<T> d;
    private List<List<T>> e;
    private List<List<List<T>>> f;
    private OnOptionsSelectChangeListener k;
    /**
     * When true, changing a parent wheel resets its child wheels to 0. When false, the child keeps
     * its index, clamped to the last item of the new list.
     */
    private boolean h;

    /**
     * Each style setter stores the value and then applies it to all three wheels.
     */
    public void t(float lineSpacing) {
        this.p = lineSpacing;
        s();
    }

    private float p;

    private void s() {
        a.setLineSpacingMultiplier(p);
        b.setLineSpacingMultiplier(p);
        c.setLineSpacingMultiplier(p);
    }

    private void x()
    {
        a.setTextColorOut(l);
        b.setTextColorOut(l);
        c.setTextColorOut(l);
    }

    private void n() {
        a.setDividerColor(n);
        b.setDividerColor(n);
        c.setDividerColor(n);
    }

    private int l;
    private int m;
    private int n;

    private void v() {
        a.setTextColorCenter(m);
        b.setTextColorCenter(m);
        c.setTextColorCenter(m);
    }

    // 条目选中事件
    private OnItemSelectedListener i;
    private OnItemSelectedListener j;

    public void A(int x1, int x2, int x3) {
        a.setTextXOffset(x1);
        b.setTextXOffset(x2);
        c.setTextXOffset(x3);
    }

    public void y(int textColorOut) {
        this.l = textColorOut;

        x();
    }

    public void w(int textColorCenter) {
        this.m = textColorCenter;
        v();
    }

    public d_2(View view, boolean resetPosition) {
        this.h = resetPosition;
        a = (WheelView) view.findViewById(R.id.options1);
        b = (WheelView) view.findViewById(R.id.options2);
        c = (WheelView) view.findViewById(R.id.options3);
    }

    public void B(Typeface font) {
        a.setTypeface(font);
        b.setTypeface(font);
        c.setTypeface(font);
    }


    /**
     * Rebuilds the child adapters for the given parents. option1 must be a valid index into e, and
     * option2 into f.get(option1), or get throws.
     */
    private void k(int option1, int option2, int option3) {
        if (d!=null) {
            a.setCurrentItem(option1);
        }

        if (e != null) {
            ArrayWheelAdapter adapter_options2 = new ArrayWheelAdapter(e.get(option1));
            b.setAdapter(adapter_options2);
            b.setCurrentItem(option2);
        }

        if (f != null) {
            ArrayWheelAdapter adapter_options3 = new ArrayWheelAdapter(f.get(option1).get(option2));
            c.setAdapter(adapter_options3);
            c.setCurrentItem(option3);
        }
    }


    public void z(int textSize) {
        a.setTextSize(textSize);
        b.setTextSize(textSize);
        c.setTextSize(textSize);

    }

    /**
     * A child index beyond the current sublist is reported as 0. For example, b at 5 while
     * e.get(a) holds 3 items returns 0 for the second slot.
     */
    public int[] i() {
        int[] currentItems = new int[3];
        currentItems[0] = a.getCurrentItem();

        if (e != null && e.size() > 0) {
            currentItems[1] = b.getCurrentItem() > (e.get(currentItems[0]).size() - 1) ? 0 : b.getCurrentItem();
        } else {
            currentItems[1] = b.getCurrentItem();
        }

        if (f != null && f.size() > 0) {
            currentItems[2] = c.getCurrentItem() > (f.get(currentItems[0]).get(currentItems[1]).size() - 1) ? 0 : c.getCurrentItem();
        } else {
            currentItems[2] = c.getCurrentItem();
        }


        return currentItems;
    }

    public void j(boolean enable) {
        a.isCenterLabel(enable);
        b.isCenterLabel(enable);
        c.isCenterLabel(enable);

    }

    /**
     * Linked mode rebuilds the child adapters before selecting, so the child wheels index into the
     * sublists of the new parents.
     */
    public void l(int option1, int option2, int option3) {
        if (this.g) {
            k(option1, option2, option3);
        } else {
            a.setCurrentItem(option1);
            b.setCurrentItem(option2);
            c.setCurrentItem(option3);
        }
    }

    public void m(boolean val1, boolean val2, boolean val3) {
        a.setCyclic(val1);
        b.setCyclic(val2);
        c.setCyclic(val3);
    }

    public void o(int dividerColor) {
        this.n = dividerColor;
        n();
    }

    public void q(WheelView.DividerType dividerType) {
        this.o = dividerType;
        p();
    }

    /**
     * A null label leaves that wheel's existing label unchanged.
     */
    public void r(String option1, String option2, String option3) {
        if (option1!=null) {
            a.setLabel(option1);
        }
        if (option2!=null) {
            b.setLabel(option2);
        }
        if (option3!=null) {
            c.setLabel(option3);
        }
    }

    public void setOptionsSelectChangeListener(OnOptionsSelectChangeListener optionsSelectListener) {
        this.k = optionsSelectListener;
    }

    private WheelView.DividerType o;
    private void p() {
        a.setDividerType(o);
        b.setDividerType(o);
        c.setDividerType(o);
    }

    private boolean g = true;


    /**
     * A non-null e needs an entry at index 0, and a non-null f needs f.get(0).get(0), because the
     * first sublists are shown at once. A null level hides its wheel.
     */
    public void u(List<T> options1Items,
                  List<List<T>> options2Items,
                  List<List<List<T>>> options3Items) {

        this.d = options1Items;
        this.e = options2Items;
        this.f = options3Items;


        // 选项1
        a.setAdapter(new ArrayWheelAdapter<T>(options1Items));// 设置显示数据
        a.setCurrentItem(0);// 初始化时显示的数据
        // 选项2
        if (this.e != null) {
            b.setAdapter(new ArrayWheelAdapter<T>(this.e.get(0)));
        }
        // Re-applies the current index against the newly set adapter.
        b.setCurrentItem(b.getCurrentItem());
        // 选项3
        if (this.f != null) {
            c.setAdapter(new ArrayWheelAdapter<T>(this.f.get(0).get(0)));
        }
        c.setCurrentItem(c.getCurrentItem());

        a.setIsOptions(true);
        b.setIsOptions(true);
        c.setIsOptions(true);

        if (this.e == null) {
            b.setVisibility(View.GONE);
        } else {
            b.setVisibility(View.VISIBLE);
        }
        if (this.f == null) {
            c.setVisibility(View.GONE);
        } else {
            c.setVisibility(View.VISIBLE);
        }

        /**
         * 联动监听器
         */
        i = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (d_2.this.e == null) {
                    if (d_2.this.k != null) {
                        d_2.this.k.onOptionsSelectChanged(a.getCurrentItem(), 0, 0);
                    }
                } else {
                    int options2CurrentItem;
                    // Example: the previous second index is 4 and the new sublist has 3 items, so
                    // the index becomes 2.
                    if (!d_2.this.h) {
                        options2CurrentItem = b.getCurrentItem();
                        if (options2CurrentItem >= d_2.this.e.get(index).size() - 1) {
                            options2CurrentItem = d_2.this.e.get(index).size() - 1;
                        }
                    }
                    else {
                        options2CurrentItem = 0;
                    }

                    b.setAdapter(new ArrayWheelAdapter(d_2.this.e.get(index)));
                    b.setCurrentItem(options2CurrentItem);

                    // Calls j directly so the third wheel is rebuilt for the new second-level
                    // sublist. j then notifies k, so the listener fires once per change.
                    if (d_2.this.f != null) {
                        j.onItemSelected(options2CurrentItem);
                    } else {
                        if (d_2.this.k != null) {
                            d_2.this.k.onOptionsSelectChanged(index, options2CurrentItem, 0);
                        }
                    }
                }
            }
        };

        j = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                if (d_2.this.f != null) {
                    int item1 = a.getCurrentItem();
                    // Clamps both parent indexes into range before looking up the third-level
                    // sublist.
                    if (item1 >= d_2.this.f.size() - 1) {
                        item1 = d_2.this.f.size() - 1;
                    }
                    if (index >= d_2.this.e.get(item1).size() - 1) {
                        index = d_2.this.e.get(item1).size() - 1;
                    }
                    int item3 = 0;
                    if (!d_2.this.h)
                    {
                        item3 = (c.getCurrentItem() >= d_2.this.f.get(item1).get(index).size() - 1) ? d_2.this.f.get(item1).get(index).size() - 1 : c.getCurrentItem();
                    }
                    c.setAdapter(new ArrayWheelAdapter(d_2.this.f.get(a.getCurrentItem()).get(index)));
                    c.setCurrentItem(item3);

                    if (d_2.this.k != null) {
                        d_2.this.k.onOptionsSelectChanged(a.getCurrentItem(), index, item3);
                    }
                }
                else {
                    if (d_2.this.k!=null) {
                        d_2.this.k.onOptionsSelectChanged(a.getCurrentItem(), index, 0);
                    }
                }
            }
        };

        // 添加联动监听
        if (options1Items!=null && this.g) {
            a.setOnItemSelectedListener(i);
        }
        if (this.e!=null && this.g) {
            b.setOnItemSelectedListener(j);
        }
        // c only gets a listener if k was set before this call. Setting k later does not attach
        // one here.
        if (this.f!=null && this.g) {
            if (d_2.this.k!=null) {
                c.setOnItemSelectedListener(new OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int index) {
                        d_2.this.k.onOptionsSelectChanged(
                                a.getCurrentItem(),
                                b.getCurrentItem(),
                                index);
                    }
                });
            }
        }
    }
}
