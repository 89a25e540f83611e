// Stand-in for the AlertView library's click listener (com.bigkoo:alertview, not served).
package com.bigkoo.alertview;

public interface OnItemClickListener {
    /**
     * position is -1 for the cancel button; the other buttons count from 0.
     */
    void onItemClick(Object o, int position);
}
