/*
 * Creates or edits a device group. onCreate builds the working group from a JSON "obj" extra, or
 * makes a blank one with id 0 and color 1. populateDevices then draws one row per gateway from
 * GatewayCache. The row checkboxes and the eight color buttons change that shared group in place,
 * and nothing is stored until confirm calls save(). save() and delete() pick one of two stores by
 * userInfo.isLearned(): the local WIFIGroupModel DAO, or the /api/group server calls. Every
 * successful path clears GroupListFragment.dataLoaded before finish().
 */
package com.velvinix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.MyApplication;
import com.velvinix.common.AccountErrorMessages;
import com.velvinix.common.UserInfo;
import com.velvinix.custom.FontTextView;
import com.velvinix.http.HttpRequestHelper;
import com.velvinix.model.http.HttpModel;
import com.velvinix.model.http.WIFIGroup;
import com.velvinix.model.http.WIFIGroupModel;
import com.velvinix.sqlite.DBHelper;
import com.velvinix.util.AppUtils;
import com.velvinix.wifi.R;

import java.util.ArrayList;
import java.util.List;

import lib.json.convert.JsonConverter;
import mehdi.sakout.fancybuttons.FancyButton;

/**
 * Serves as the click listener for the back, confirm and eight color buttons; the delete panel
 * gets its own listener in initViews.
 */
public class WIFIGroupEditActivity extends Activity implements View.OnClickListener {

    private FontTextView backButton;
    private FontTextView confirmButton;
    private EditText nameEdit;
    /**
     * Shows the chosen color through its disabled background color, which onClick sets.
     */
    private FancyButton selectColorButton;
    private FancyButton colorButton1;
    private FancyButton colorButton2;
    private FancyButton colorButton3;
    private FancyButton colorButton4;
    private FancyButton colorButton5;
    private FancyButton colorButton6;
    private FancyButton colorButton7;
    private FancyButton colorButton8;
    /**
     * Container for the per-gateway rows that populateDevices rebuilds.
     */
    private LinearLayout devList;
    private LinearLayout deletePanel;

    /**
     * Working copy shared by every handler. Row checkboxes add, remove and restate its dev
     * entries, and the color buttons set its color, all in place. onCreate makes it non-null
     * before populateDevices runs, and save() builds its request from it.
     */
    private WIFIGroup group;


    /**
     * Rejects the input with a toast, checked in this order: the trimmed name is empty, the name
     * is longer than 16 chars, or no device is selected. Otherwise it copies id, name, color and
     * the device string into a fresh WIFIGroup and hands that to the local or server store.
     */
    private void save() {
        String name = nameEdit.getText().toString().trim();
        if(AppUtils.isEmptyString(name)){
            AppUtils.showToast(WIFIGroupEditActivity.this, getString(R.string.TS_请输入名字));
            return;
        }
        // length() counts UTF-16 chars, so a 17-char name is refused while a 16-char one passes.
        if(name.length()>16){
            AppUtils.showToast(WIFIGroupEditActivity.this, getString(R.string.TS_名字不能超过n个字符, 16));
            return;
        }
        if(group.getDev() == null || group.getDev().size() == 0){
            AppUtils.showToast(WIFIGroupEditActivity.this, getString(R.string.TS_请选择设备));
            return;
        }
        // "mac:stat" pairs joined by commas
        String macsStr = "";
        // Example: dev AA with stat 1 and dev BB with stat 0 give "AA:1,BB:0," before the trim
        // below.
        for(WIFIGroup.WIFIGroupDev iDev : group.getDev()){
            macsStr+=iDev.getMac()+":"+iDev.getStat()+",";
        }
        // The size check above leaves at least one pair, so there is always a trailing comma to
        // cut; "AA:1,BB:0," becomes "AA:1,BB:0".
        macsStr = macsStr.substring(0, macsStr.length()-1);


        UserInfo userInfo = MyApplication.instance.userInfo;
        // A separate object is sent, so the request carries only id, name, color and the joined
        // device string rather than group with its dev list.
        WIFIGroup newGroup = new WIFIGroup();
        newGroup.setGroupid(group.getGroupid());
        newGroup.setGroupname(name);
        newGroup.setGroupcolor(group.getGroupcolor());
        newGroup.setGroupadddevs(macsStr);

        // isLearned() picks the store: true writes straight to the local DAO with no network call,
        // false goes to the server.
        if(MyApplication.instance.userInfo.isLearned()) {
            {
                WIFIGroupModel editGroup = new WIFIGroupModel();
                // Id 0 marks a group that onCreate created, so its model keeps a null id and is
                // inserted. Any other id is copied, so the row with that key is updated. Example:
                // a new group (id 0) inserts, while a group loaded with id 7 updates.
                if(newGroup.getGroupid() != 0) {
                    editGroup.setGroupid(newGroup.getGroupid());
                }
                editGroup.setGroupname(newGroup.getGroupname());
                editGroup.setGroupcolor(newGroup.getGroupcolor());
                editGroup.setGroupadddevs(newGroup.getGroupadddevs());

                if(editGroup.getGroupid() == null) {
                    DBHelper.daoSession.getWIFIGroupModelDao().insert(editGroup);
                }else {

                    DBHelper.daoSession.getWIFIGroupModelDao().update(editGroup);
                }

                // Local writes need no wait dialog and close the screen straight away.
                GroupListFragment.dataLoaded = false;
                finish();
            }

            return;
        }else {

            // The server identifies the account by its e-mail (gatewayId) as username, plus a token
            // derived from its password (gatewayName) as password.
            newGroup.setUsername(userInfo.getGatewayId());
            newGroup.setPassword(AppUtils.encryptSignedToken(userInfo.getGatewayName()));

            // The dialog is dismissed in both callbacks, so every response ends it.
            final KProgressHUD progressHud = AppUtils.createWaitDialog(WIFIGroupEditActivity.this);
            HttpRequestHelper.request("/api/group/editdevices", newGroup, null, new HttpRequestHelper.ResultCallback() {
               @Override
               public void onError(int errCode) {
                   progressHud.dismiss();
                   // On error the screen stays open with the message mapped from errCode, so the
                   // user can change the input and press confirm again; only success clears the
                   // flag and finishes.
                   AppUtils.showToast(WIFIGroupEditActivity.this, AccountErrorMessages.getAccountErrorMessage(errCode));
               }

               @Override
               public void onSuccess(Object object, HttpModel model) {
                   progressHud.dismiss();
                   GroupListFragment.dataLoaded = false;
                   finish();
               }
           });
        }
    }

    /**
     * Removes the group by its id, either from the local DB or through /api/group/delete, chosen
     * the same way as in save(). It is reached only through deletePanel, which onCreate shows only
     * for a group passed in.
     */
    private void delete() {
        if(MyApplication.instance.userInfo.isLearned()) {
            {

                // The local row is removed by the group's id, with no wait dialog.
                DBHelper.daoSession.getWIFIGroupModelDao().deleteByKey(group.getGroupid());

                GroupListFragment.dataLoaded = false;
                finish();
            }
            return;
        }
        // The server delete sends only the group id plus the account's username and token, built
        // the same way as in save().
        final KProgressHUD progressHud = AppUtils.createWaitDialog(WIFIGroupEditActivity.this);
        UserInfo userInfo = MyApplication.instance.userInfo;
        WIFIGroupModel newGroup = new WIFIGroupModel();
        newGroup.setGroupid(group.getGroupid());
        newGroup.setUsername(userInfo.getGatewayId());
        newGroup.setPassword(AppUtils.encryptSignedToken(userInfo.getGatewayName()));
        HttpRequestHelper.request("/api/group/delete", newGroup, null, new HttpRequestHelper.ResultCallback() {
            @Override
            public void onError(int errCode) {
                progressHud.dismiss();
                AppUtils.showToast(WIFIGroupEditActivity.this, AccountErrorMessages.getAccountErrorMessage(errCode));
            }

            @Override
            public void onSuccess(Object object, HttpModel model) {
                progressHud.dismiss();
                GroupListFragment.dataLoaded = false;
                finish();
            }
        });
    }

    /**
     * Asks before deleting. delete() runs only when the AlertView reports a non-negative position,
     * and the single entry in the others array is the confirm button.
     */
    private void showDeleteConfirm() {
        AlertView mAlertView;
        mAlertView = new AlertView(getString(R.string.提示), getString(R.string.TS_确定要删除吗), getString(R.string.取消), null, new String[]{getString(R.string.确定)}, WIFIGroupEditActivity.this, AlertView.Style.Alert, new OnItemClickListener() {
            @Override
            public void onItemClick(Object o, int position) {
                if (position >= 0) {
                    delete();
                }
            }
        });
        mAlertView.show();
    }

    /**
     * Fills the name field and rebuilds one row per gateway in GatewayCache's group list, each row
     * with a select box and on/off boxes. The listeners keep two rules between a row and
     * group.getDev(). The select box is checked when the gateway's MAC has an entry. At most one
     * of on (stat 1) and off (stat 0) is checked, matching that entry.
     */
    private void populateDevices() {
        nameEdit.setText(group.getGroupname() == null ? "" : group.getGroupname());

        // Cleared first so a repeat call does not stack duplicate rows.
        devList.removeAllViews();
        List<Gateway> devs = GatewayCache.getInstance().getGatewayGroupDevs();
        for (int i = 0; i < devs.size(); i++) {
            final Gateway gateway = devs.get(i);

            View itemview = LayoutInflater.from(this).inflate(R.layout.new_wifi_group_edit_activity_dev_item, null);

            itemview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            TextView nameLabel = itemview.findViewById(R.id.dev_name);
            final CheckBox selectedRadio = itemview.findViewById(R.id.selected_radioButton);
            final CheckBox onCheckBox = itemview.findViewById(R.id.on_checkBox);
            final CheckBox offCheckBox = itemview.findViewById(R.id.off_checkBox);

            nameLabel.setText(gateway.getName());

            // Initial state comes from the group: a listed MAC is selected, with on for stat 1 and
            // off for any other stat; an unlisted MAC leaves all three boxes clear.
            WIFIGroup.WIFIGroupDev iDev = group.getDevForMac(gateway.getMac());
            if (iDev != null) {
                selectedRadio.setChecked(true);
                if (iDev.getStat() == 1) {
                    onCheckBox.setChecked(true);
                } else {
                    offCheckBox.setChecked(true);
                }
            }

            // Listeners are attached only after the initial setChecked calls above, so drawing the
            // row does not change group.
            selectedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking select adds an entry with stat 1 and ticks on. When an on/off click
                    // has already added the entry before checking select, the lookup finds it and
                    // nothing is added twice.
                    if (isChecked) {
                        WIFIGroup.WIFIGroupDev iDev = group.getDevForMac(gateway.getMac());
                        if (iDev == null) {
                            iDev = new WIFIGroup.WIFIGroupDev();
                            iDev.setMac(gateway.getMac());
                            iDev.setStat(1);
                            group.getDev().add(iDev);
                            // The on box has a click listener, not a change listener, so this
                            // setChecked does not re-enter its handler.
                            onCheckBox.setChecked(true);
                        }
                    } else {

                        // Unchecking removes the entry and clears both state boxes, so an
                        // unselected row shows no state.
                        WIFIGroup.WIFIGroupDev iDev = group.getDevForMac(gateway.getMac());
                        if (iDev != null) {
                            group.getDev().remove(iDev);
                            onCheckBox.setChecked(false);
                            offCheckBox.setChecked(false);
                        }
                    }
                }
            });

            // onClick runs after the box has toggled, so isChecked() is the new state. A click
            // that clears on is undone by the else branch, so on can only be cleared by off or by
            // unchecking select.
            onCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onCheckBox.isChecked()) {
                        WIFIGroup.WIFIGroupDev iDev = group.getDevForMac(gateway.getMac());
                        if (iDev == null) {
                            iDev = new WIFIGroup.WIFIGroupDev();
                            iDev.setMac(gateway.getMac());
                            group.getDev().add(iDev);
                        }
                        // Sets stat 1 whether the entry is new or was off, then clears off and
                        // selects the row; the select handler finds the entry already there and
                        // adds nothing.
                        iDev.setStat(1);
                        offCheckBox.setChecked(false);
                        selectedRadio.setChecked(true);
                    } else {
                        onCheckBox.setChecked(true);
                    }
                }
            });

            // Mirrors the on box with stat 0; clicking a checked off box re-checks it.
            offCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (offCheckBox.isChecked()) {
                        WIFIGroup.WIFIGroupDev iDev = group.getDevForMac(gateway.getMac());
                        if (iDev == null) {
                            iDev = new WIFIGroup.WIFIGroupDev();
                            iDev.setMac(gateway.getMac());
                            group.getDev().add(iDev);
                        }
                        iDev.setStat(0);
                        onCheckBox.setChecked(false);
                        selectedRadio.setChecked(true);
                    } else {
                        offCheckBox.setChecked(true);
                    }
                }
            });

            devList.addView(itemview);
        }
    }

    /**
     * Must run before anything touches the view fields; onCreate calls it before reading the
     * intent.
     */
    private void initViews(){
        backButton = findViewById(R.id.select_item_back);
        confirmButton = findViewById(R.id.newmodconfirm);
        nameEdit = findViewById(R.id.name_edit);
        selectColorButton = findViewById(R.id.select_color);
        colorButton1 = findViewById(R.id.color1);
        colorButton2 = findViewById(R.id.color2);
        colorButton3 = findViewById(R.id.color3);
        colorButton4 = findViewById(R.id.color4);
        colorButton5 = findViewById(R.id.color5);
        colorButton6 = findViewById(R.id.color6);
        colorButton7 = findViewById(R.id.color7);
        colorButton8 = findViewById(R.id.color8);

        devList = findViewById(R.id.dev_list);
        deletePanel = findViewById(R.id.devaddbottom_panel);
        deletePanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteConfirm();
            }
        });

        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        colorButton1.setOnClickListener(this);
        colorButton2.setOnClickListener(this);
        colorButton3.setOnClickListener(this);
        colorButton4.setOnClickListener(this);
        colorButton5.setOnClickListener(this);
        colorButton6.setOnClickListener(this);
        colorButton7.setOnClickListener(this);
        colorButton8.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each color case stores its index 1 to 8 in group and shows the matching
        // R.color.newGroupColorN on selectColorButton. For example, color3 stores 3 and shows
        // newGroupColor3. Back leaves without saving.
        switch (v.getId()) {
            case R.id.select_item_back:
                finish();
                break;
            case R.id.newmodconfirm:
                save();
                break;
            case R.id.color1:
                group.setGroupcolor(1);
                selectColorButton.setDisableBackgroundColor(getResources().getColor(R.color.newGroupColor1));
                break;
            case R.id.color2:
                group.setGroupcolor(2);
                selectColorButton.setDisableBackgroundColor(getResources().getColor(R.color.newGroupColor2));
                break;
            case R.id.color3:
                group.setGroupcolor(3);
                selectColorButton.setDisableBackgroundColor(getResources().getColor(R.color.newGroupColor3));
                break;
            case R.id.color4:
                group.setGroupcolor(4);
                selectColorButton.setDisableBackgroundColor(getResources().getColor(R.color.newGroupColor4));
                break;
            case R.id.color5:
                group.setGroupcolor(5);
                selectColorButton.setDisableBackgroundColor(getResources().getColor(R.color.newGroupColor5));
                break;
            case R.id.color6:
                group.setGroupcolor(6);
                selectColorButton.setDisableBackgroundColor(getResources().getColor(R.color.newGroupColor6));
                break;
            case R.id.color7:
                group.setGroupcolor(7);
                selectColorButton.setDisableBackgroundColor(getResources().getColor(R.color.newGroupColor7));
                break;
            case R.id.color8:
                group.setGroupcolor(8);
                selectColorButton.setDisableBackgroundColor(getResources().getColor(R.color.newGroupColor8));
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_wifi_group_edit_activity);
        initViews();
        // The group to edit arrives as JSON in "obj"; a parse failure is treated like a missing
        // extra and gives a new group.
        String objString = getIntent().getStringExtra("obj");
        if (objString != null) {
            JsonConverter parser = new JsonConverter();
            try {
                group = parser.fromJson(objString, WIFIGroup.class);
            } catch (Exception e) {
                group = null;
            }
        }

        // New-group defaults: id 0, which save() treats as no id; color 1; and an empty dev list
        // so the row handlers can add to it.
        if (group == null) {
            group = new WIFIGroup();
            group.setGroupid(0L);
            group.setGroupcolor(1);

            group.setDev(new ArrayList<WIFIGroup.WIFIGroupDev>());
        }else {
            deletePanel.setVisibility(View.VISIBLE);
        }
        // Runs after group is set, since every row reads and writes it.
        populateDevices();
    }


}
