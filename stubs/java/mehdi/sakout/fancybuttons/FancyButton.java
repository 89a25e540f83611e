// Stand-in for FancyButtons (com.github.medyo:fancybuttons, not served): a plain Button, with only the
// members this app calls.
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The colour is applied once, only if the button is already disabled. Later setEnabled calls never
 * swap it in or out as FancyButtons does.
 */
public class FancyButton extends Button {

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The colour is the background while the button is disabled (android:enabled="false").
     */
    public void setDisableBackgroundColor(int color) {
        if (!isEnabled()) {
            setBackgroundColor(color);
        }
    }
}
