// Stand-in for the wheel library's selection listener (com.contrarywind:wheelview, not served).
package com.contrarywind.listener;

public interface OnItemSelectedListener {
    /**
     * Called when a drag on the wheel ends on another item.
     */
    void onItemSelected(int index);
}
