/*
 * Builds one timer task for the current gateway: the user picks an hour and minute, one of two
 * commands and any set of weekdays. saveTimerTask turns these into a target time, a weekday mask
 * byte and a command, then sends them. Which commands the two options mean depends on the gateway
 * type, and onCreate and saveTimerTask branch on the same type values so the labels match what is
 * sent. A confirmed task is appended to TimerTaskListActivity.timerTasks and the screen closes.
 */
package com.velvinix.wifi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.core.net.model.GatewayUtil;
import com.core.net.model.TimerTask;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.common.AccountErrorMessages;
import com.velvinix.custom.FontTextView;
import com.velvinix.util.AppUtils;
import com.velvinix.util.TimeUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Adds a timer task: a time picker, two command options (on/off) and seven weekday toggles.
 */
public class TimerTaskAddActivity extends Activity implements OnClickListener {

	private FontTextView backButton;
	private FontTextView confirmButton;
	private TextView cmd1Text;
	private TextView cmd2Text;
	private TextView day7View;
	private TextView day1View;
	private TextView day2View;
	private TextView day3View;
	private TextView day4View;
	private TextView day5View;
	private TextView day6View;
	private CheckBox onRadio;
	private CheckBox offRadio;
	/**
	 * Weekday toggle flags, flipped in onClick and read by saveTimerTask.
	 */
	private boolean day1Selected = false;
	private boolean day2Selected = false;
	private boolean day3Selected = false;
	private boolean day4Selected = false;
	private boolean day5Selected = false;
	private boolean day6Selected = false;
	private boolean day7Selected = false;
	/**
	 * Hour and minute chosen in the picker, seeded with the current time in initViews.
	 */
	private int selectedHour;
	private int selectedMinute;
	private LinearLayout selectTimeLayout;
	private TextView timeText;
	private LinearLayout bottomPanel;
	/**
	 * Text colors for selected and unselected weekdays, loaded in onCreate before initViews.
	 */
	private int selectedColor = 0;
	private int unselectedColor = 0;

	/**
	 * Converts the chosen time, days and command into a TimerTask and submits it behind a wait
	 * dialog.
	 */
	private void saveTimerTask() {
		Gateway g = GatewayCache.getInstance().getCurrentGateway();
		// TimeUtils returns a target hour and minute plus a day distance; a nonzero distance makes
		// the weekday mask get shifted by that many days instead of encoded as is.
		Map<String, Integer> map = TimeUtils.getPreviousTargetTimeInfo(selectedHour, selectedMinute);
		int targetHour = map.get("targetHour");
		int targetMinute = map.get("targetMinute");
		int dayDistance = map.get("distance");

		// Index 0 holds day7, followed by day1 to day6; both mask helpers receive the days in this
		// order.
		boolean [] selected = new boolean[] {day7Selected, day1Selected, day2Selected, day3Selected, day4Selected, day5Selected, day6Selected };
		boolean anySelected = false;
		for(int i = 0; i < selected.length; ++ i) {
			if(selected[i]) anySelected = true;
		}
		// At least one weekday is required; otherwise a toast appears and nothing is sent.
		if(anySelected == false) {
			AppUtils.showToast(this,
					getString(R.string.RFDSRW_选择时间));
			return;
		}
		byte flg = 0;
		if(dayDistance == 0) {
			flg = TimeUtils.encodeWeekMask(selected, true);
		} else {
			flg = TimeUtils.shiftWeekMask(selected, dayDistance, true);
		}
		
		TimerTask task = new TimerTask();
		task.setFlg(flg);
		// Types 7 and 17 get GW_UP or GW_DOWN, type 18 gets GW_PARAMS with a three-byte payload
		// starting with GW_PARAM_OPEN or GW_PARAM_CLOSE, and any other type gets GW_ON or GW_OFF;
		// a checked onRadio selects the first of each pair.
		if(g.getType() == 7 || g.getType() == 17) {
			if(onRadio.isChecked()) {
				task.setCmd(GatewayUtil.GW_UP);
			}else {
				task.setCmd(GatewayUtil.GW_DOWN);
			}
		}else if(g.getType() == 18) {
			if (onRadio.isChecked()) {// 打开
				task.setCmd(GatewayUtil.GW_PARAMS);
				task.setBytes(new byte[] {GatewayUtil.GW_PARAM_OPEN, 0, 0});
			} else {
				task.setCmd(GatewayUtil.GW_PARAMS);
				task.setBytes(new byte[] {GatewayUtil.GW_PARAM_CLOSE, 0, 0});
			}
		}else {
			if(onRadio.isChecked()) {
				task.setCmd(GatewayUtil.GW_ON);
			}else {
				task.setCmd(GatewayUtil.GW_OFF);
			}
		}
		task.setHours(targetHour);
		task.setMinutes(targetMinute);
		
		final short seq = FrameCodec.nextSequence();
		final byte[] data = TimerTask.addTimer(seq,
				GatewayCache.getInstance().getCurrentGateway(), task);
		final KProgressHUD waitDialog = AppUtils
				.createWaitDialog(this);
		final Activity activity = this;
		NetSender.sendAuto(data, seq,
				new ResultCallback() {
					@Override
					public void onResult(Object result, MessageParser.Packet ack) {
						waitDialog.dismiss();
						// The callback result is cast to the stored task and added to the list
						// screen's static list before this screen closes.
						TimerTask task = (TimerTask) result;
						TimerTaskListActivity.timerTasks.add(task);
						finish();
					}
					@Override
					public void onFailure(Integer reason) {
						// The reason code is turned into a message through AccountErrorMessages;
						// the screen stays open, so confirm can be pressed again.
						waitDialog.dismiss();
						AppUtils.showToast(
								activity,
								AccountErrorMessages
										.getAccountErrorMessage(reason));
					}
				}, 10, GatewayCache.getInstance().getCurrentGateway(),
				NetSender.Transport.AUTO, false);
	}
	
	/**
	 * Opens a picker limited to hours and minutes; a confirmed choice updates the label,
	 * selectedHour and selectedMinute together.
	 */
	private void showTimePicker() {
		TimePickerBuilder pickerView = new TimePickerBuilder(
				this, new OnTimeSelectListener() {
					@Override
					public void onTimeSelect(Date date, View v) {
						timeText.setText(TimeUtils.formatDate(date, "HH:mm"));
						Calendar c = Calendar.getInstance();
						c.setTime(date);
						selectedHour = c.get(Calendar.HOUR_OF_DAY);
						selectedMinute = c.get(Calendar.MINUTE);
					}
				});
		// 时间选择器，只显示时和分
		pickerView.setType(new boolean[] { false, false, false, true, true, false});
		pickerView.setCancelText(getString(R.string.取消));
		pickerView.setSubmitText(getString( R.string.确定));
		pickerView.setTitleText("");
		pickerView.setLabel("", "", "", "", "", "");
		pickerView.build().show();
	}
	
	/**
	 * Binds views and listeners, seeds the time with the current clock and defaults to the first
	 * command.
	 */
	private void initViews() {
		backButton = findViewById(R.id.select_item_back);
		confirmButton = findViewById(R.id.newmodconfirm);
		bottomPanel = findViewById(R.id.devaddbottom_panel);
		// The bottom panel from the layout is hidden on this screen.
		bottomPanel.setVisibility(View.GONE);
		cmd1Text = findViewById(R.id.cmd1_text);
		cmd2Text = findViewById(R.id.cmd2_text);
		day7View = findViewById(R.id.tv_day7);
		day1View = findViewById(R.id.tv_day1);
		day2View = findViewById(R.id.tv_day2);
		day3View = findViewById(R.id.tv_day3);
		day4View = findViewById(R.id.tv_day4);
		day5View = findViewById(R.id.tv_day5);
		day6View = findViewById(R.id.tv_day6);
		day7View.setOnClickListener(this);
		day6View.setOnClickListener(this);
		day5View.setOnClickListener(this);
		day4View.setOnClickListener(this);
		day3View.setOnClickListener(this);
		day2View.setOnClickListener(this);
		day1View.setOnClickListener(this);
		selectTimeLayout = findViewById(R.id.select_time_layout);
		timeText = findViewById(R.id.time_text);
		backButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);
		selectTimeLayout.setOnClickListener(this);
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		selectedHour = c.get(Calendar.HOUR_OF_DAY);
		selectedMinute = c.get(Calendar.MINUTE);
		timeText.setText(TimeUtils.formatDate(c.getTime(), "HH:mm"));
		
		onRadio = findViewById(R.id.on_radio);
		offRadio = findViewById(R.id.off_radio);
		onRadio.setChecked(true);
		offRadio.setChecked(false);
		
		// onRadio and offRadio act as a pair that cannot both be clear: unchecking the checked box
		// leaves both clear, so it is checked again, while checking one clears the other. E.g.
		// with on checked, clicking on leaves on checked; clicking off checks off and clears on.
		onRadio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!onRadio.isChecked() && !offRadio.isChecked()) {
					onRadio.setChecked(true);
					return;
				}
				if(onRadio.isChecked()) 
					offRadio.setChecked(false);
			}
		});
		offRadio.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!onRadio.isChecked() && !offRadio.isChecked()) {
					offRadio.setChecked(true);
					return;
				}
				if(offRadio.isChecked()) 
					onRadio.setChecked(false);
			}
		});
	}

	/**
	 * Routes back, confirm, time row and weekday clicks; a weekday click flips its flag and
	 * recolors its label, so two clicks restore the original state.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.select_item_back:
			finish();
			break;
		case R.id.newmodconfirm:
			saveTimerTask();
			break;
		case R.id.select_time_layout:
			showTimePicker();
			break;
		case R.id.tv_day1: {
			day1Selected = !day1Selected;
			day1View.setTextColor(day1Selected ? selectedColor : unselectedColor);
			break;
		}
		case R.id.tv_day2: {
			day2Selected = !day2Selected;
			day2View.setTextColor(day2Selected ? selectedColor : unselectedColor);
			break;
		}
		case R.id.tv_day3: {
			day3Selected = !day3Selected;
			day3View.setTextColor(day3Selected ? selectedColor : unselectedColor);
			break;
		}
		case R.id.tv_day4: {
			day4Selected = !day4Selected;
			day4View.setTextColor(day4Selected ? selectedColor : unselectedColor);
			break;
		}
		case R.id.tv_day5: {
			day5Selected = !day5Selected;
			day5View.setTextColor(day5Selected ? selectedColor : unselectedColor);
			break;
		}
		case R.id.tv_day6: {
			day6Selected = !day6Selected;
			day6View.setTextColor(day6Selected ? selectedColor : unselectedColor);
			break;
		}
		case R.id.tv_day7: {
			day7Selected = !day7Selected;
			day7View.setTextColor(day7Selected ? selectedColor : unselectedColor);
			break;
		}
		}
	}

	/**
	 * Colors are loaded before initViews; the command labels are set after it because cmd1Text and
	 * cmd2Text are bound there.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.timer_task_add_activity);
		selectedColor = getResources().getColor(R.color.new蓝色文字);
		unselectedColor = getResources().getColor(R.color.new黑色文字);
		initViews();
		Gateway g = GatewayCache.getInstance().getCurrentGateway();
		// Same type branches as saveTimerTask, so cmd1Text names the command sent when onRadio is
		// checked and cmd2Text the other.
		if(g.getType() == 7 || g.getType() == 17) {
			cmd1Text.setText(GatewayUtil.getCmdToString(this, GatewayUtil.GW_UP));
			cmd2Text.setText(GatewayUtil.getCmdToString(this, GatewayUtil.GW_DOWN));
		}else if (g.getType() == 18) {
			cmd1Text.setText(GatewayUtil.getCmdToString(this, GatewayUtil.GW_PARAMS, new byte[] {GatewayUtil.GW_PARAM_OPEN, 0, 0},
					g.getType()));
			cmd2Text.setText(GatewayUtil.getCmdToString(this, GatewayUtil.GW_PARAMS, new byte[] {GatewayUtil.GW_PARAM_CLOSE, 0, 0},
					g.getType()));
		}else {
			cmd1Text.setText(GatewayUtil.getCmdToString(this, GatewayUtil.GW_ON));
			cmd2Text.setText(GatewayUtil.getCmdToString(this, GatewayUtil.GW_OFF));
		}
	}
	
}
