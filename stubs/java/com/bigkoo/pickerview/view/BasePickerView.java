// Stand-in for the picker library's BasePickerView (com.contrarywind:Android-PickerView, not served):
// a Dialog at the bottom of the screen with a cancel button, a title and a submit button above a row
// of wheels. The subclasses fill the row and report the choice on submit.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.configure.PickerOptions;

public abstract class BasePickerView {

    protected final PickerOptions options;
    protected final LinearLayout wheelsLayout;
    private final Dialog dialog;

    protected BasePickerView(PickerOptions options) {
        this.options = options;
        LinearLayout layout = new LinearLayout(options.context);
        layout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout topBar = new LinearLayout(options.context);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        Button cancelButton = new Button(options.context);
        cancelButton.setText(options.textContentCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        TextView titleText = new TextView(options.context);
        titleText.setText(options.textContentTitle);
        titleText.setGravity(Gravity.CENTER);
        Button submitButton = new Button(options.context);
        submitButton.setText(options.textContentConfirm);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                returnData(v);
            }
        });
        topBar.addView(cancelButton);
        topBar.addView(titleText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        topBar.addView(submitButton);
        layout.addView(topBar);

        wheelsLayout = new LinearLayout(options.context);
        layout.addView(wheelsLayout);

        // Always a Dialog here, with no slide-in animation; the library by default lays the picker
        // over the activity's decor view and uses a dialog only when asked to.
        dialog = new Dialog(options.context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Adds a wheel to the row; the wheels share the width equally.
     */
    protected void addWheel(View wheel) {
        wheelsLayout.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    /**
     * Reports the wheels' choice to the listener; submitView is the submit button.
     */
    protected abstract void returnData(View submitView);

    public void show() {
        dialog.show();
    }
}
