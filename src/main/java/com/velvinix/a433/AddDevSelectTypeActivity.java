/*
 * Offers two ways to add an RF device: the switch entry opens DevAdd433Activity, and the other
 * entry opens AddDev433TransActivity in add mode to learn a device. Both screens are started with
 * request code 1, and a result of 1 closes this screen too, so after a saved device the user
 * returns past this selection screen.
 */
package com.velvinix.a433;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.velvinix.custom.FontTextView;
import com.velvinix.wifi.R;

public class AddDevSelectTypeActivity extends Activity implements View.OnClickListener {

    private FontTextView backButton;
    private LinearLayout switchLayout;
    private LinearLayout anfangLayout;

    private void findViews() {
        backButton = findViewById(R.id.back);
        switchLayout = findViewById(R.id.switch_layout);
        anfangLayout = findViewById(R.id.anfang_layout);

        backButton.setOnClickListener(this);
        switchLayout.setOnClickListener(this);
        anfangLayout.setOnClickListener(this);
    }

    private void openSwitchActivity() {
        Intent intent = new Intent(this, DevAdd433Activity.class);
        startActivityForResult(intent, 1);
    }

    private void openTransActivity() {
        Intent intent = new Intent(this, AddDev433TransActivity.class);
        // 0 selects add mode on the learning screen, so no cached device is looked up.
        intent.putExtra("isRevice", 0);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both started screens set result 1 only when a device was saved; any other result keeps
        // this screen open so another choice can be made.
        if (requestCode == 1 && resultCode == 1) {
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.switch_layout:
                openSwitchActivity();
                break;
            case R.id.anfang_layout:
                openTransActivity();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_dev_select_type_activity);
        findViews();
    }
}
