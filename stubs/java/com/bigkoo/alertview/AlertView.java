// Stand-in for the AlertView library (com.bigkoo:alertview, not served): a plain Dialog that shows the
// title, the message, an optional extra view and the buttons, and reports the clicked button to the
// OnItemClickListener (-1 for cancel). Only the members this app calls.
package com.bigkoo.alertview;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AlertView {

    public enum Style {
        ActionSheet, Alert
    }

    private final Dialog dialog;
    private final LinearLayout extContainer;

    /**
     * The destructive array is ignored in this stub, whereas the AlertView library shows those
     * buttons before the others and counts positions from them.
     */
    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, final OnItemClickListener onItemClickListener) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView titleText = new TextView(context);
        titleText.setText(title);
        titleText.setTextSize(18);
        layout.addView(titleText);
        if (msg != null) {
            TextView msgText = new TextView(context);
            msgText.setText(msg);
            layout.addView(msgText);
        }
        extContainer = new LinearLayout(context);
        extContainer.setOrientation(LinearLayout.VERTICAL);
        layout.addView(extContainer);

        // An alert puts its buttons in a row, cancel first; an action sheet stacks them, cancel last.
        // The app passes no destructive buttons, so the others count from 0.
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(style == Style.Alert ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        layout.addView(buttons);
        if (cancel != null && style == Style.Alert) {
            addButton(buttons, cancel, -1, onItemClickListener);
        }
        for (int i = 0; i < others.length; i++) {
            addButton(buttons, others[i], i, onItemClickListener);
        }
        if (cancel != null && style != Style.Alert) {
            addButton(buttons, cancel, -1, onItemClickListener);
        }

        // This stub shows a Dialog window, unlike the AlertView library, which adds its view over
        // the activity's content view.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
    }

    private void addButton(LinearLayout buttons, String text, final int position,
                           final OnItemClickListener onItemClickListener) {
        Button button = new Button(buttons.getContext());
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onItemClickListener.onItemClick(AlertView.this, position);
            }
        });
        if (buttons.getOrientation() == LinearLayout.HORIZONTAL) {
            buttons.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        } else {
            buttons.addView(button);
        }
    }

    public AlertView addExtView(View extView) {
        extContainer.addView(extView);
        return this;
    }

    public void show() {
        dialog.show();
    }
}
