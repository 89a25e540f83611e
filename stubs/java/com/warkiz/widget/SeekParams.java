// Stand-in for IndicatorSeekBar's SeekParams (com.github.warkiz.widget:indicatorseekbar, not served):
// what onSeeking reports. The app reads none of its fields, so it carries none.
package com.warkiz.widget;

public class SeekParams {

    SeekParams() {
    }
}
