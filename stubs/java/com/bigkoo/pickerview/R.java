// Stand-in for the picker library's generated R class (com.contrarywind:Android-PickerView, not
// served): the view ids of the options picker's wheels, which OptionsPickerView sets on the layout
// it builds in code. Kept in the 0x7f range, apart from the ids aapt gives the app.
package com.bigkoo.pickerview;

public final class R {

    public static final class id {
        public static final int options1 = 0x7f7f0001;
        public static final int options2 = 0x7f7f0002;
        public static final int options3 = 0x7f7f0003;
    }
}
