/*
 * Controls an RGB light on the current gateway from one screen: a color wheel, a color-temperature
 * bar, a brightness bar, on/off buttons and a mode icon each write a command and its parameter
 * bytes into the shared gatewayStatus, redraw through refreshUi and then send the command. Color,
 * bar and mode changes go through sendRgbCommand without waiting for the device to confirm them.
 * On/off goes through sendSwitchCommand, and its success triggers queryGatewayStatus to reload the
 * device's actual state. refreshUi maps gatewayStatus onto the widgets and onto the cached
 * gateway's status, so handlers update gatewayStatus before calling it.
 */
package com.velvinix.wifi;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.Gateway;
import com.core.net.model.GatewayCache;
import com.core.net.model.GatewayStatus;
import com.core.net.model.GatewayUtil;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.custom.FontTextView;
import com.velvinix.custom.holocolorpicker.ColorPicker;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;

/**
 * RGB LED controller: on/off, color, color temperature, brightness and seven-color mode.
 */

public class DevLedRGBControllerActivity extends WIFIDeviceMainSuperAcitivty{

	private ColorPicker colorPicker;
	private IndicatorSeekBar brightnessBar; // 亮度
	private IndicatorSeekBar colorTempBar; // 色温
	private FontTextView offButton;
	private FontTextView onButton;
	private ImageView colorModeIcon;
	private LinearLayout timerTaskLayout; // 定时
	private LinearLayout absenceTaskLayout; // 防盗
	private LinearLayout countdownTaskLayout; // 延时
	/**
	 * Color the wheel falls back to whenever the state carries no usable RGB bytes, and the RGB
	 * the temperature bar stores when no earlier color is known.
	 */
	private int defaultColor = BitUtil.rgbToColor(255, 255, 224); // 黄色光
	/**
	 * Last reported or last requested light state; in this class params hold a bar value in byte 0
	 * and red, green and blue in bytes 1 to 3. A status reply replaces the whole object.
	 */
	private GatewayStatus gatewayStatus = new GatewayStatus();
	
	/**
	 * Sends an RGB command with its parameter bytes; the success callback is empty because the
	 * screen was already updated before sending, so a failure only shows a toast while the screen
	 * keeps showing the requested state.
	 */
	private void sendRgbCommand(final int cmd, byte[] params) {
		Gateway gateway = GatewayCache.getInstance().getCurrentGateway();
		short seq = FrameCodec.nextSequence();
		NetSender.sendToGateway(
				Gateway.gatewayRGBController(seq, gateway, cmd, params), seq,
				new ResultCallback() {
					@Override
					public void onResult(Object result, MessageParser.Packet ack) {
					}

					@Override
					public void onFailure(Integer reason) {
						AppUtils.showToast(DevLedRGBControllerActivity.this,
								getString(R.string.TS_设备无应答));
					}
				}, 5, gateway);
	}
	
	/**
	 * Redraws the controls from gatewayStatus: each command value resets the widgets it does not
	 * use, sets the cached gateway's status to 0 for off and 1 otherwise, and picks which button
	 * gets the highlighted style. When onlyColor is true the wheel is left untouched, so a user's
	 * pick is not overwritten by the value derived from it. A command matching no branch leaves
	 * the screen as it was.
	 */
	private void refreshUi(boolean onlyColor) {
		int cmd = gatewayStatus.getCmd();
		byte[] params = gatewayStatus.getParams();
		if (cmd == GatewayUtil.GW_OFF) { // 关
			GatewayCache.getInstance().getCurrentGateway().setStatus(0);
			colorPicker.setColor(defaultColor);
			colorTempBar.setProgress(0);
			brightnessBar.setProgress(0);
			colorModeIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_7color_off));
			deselectButton(offButton);
			// In the off state the on button is highlighted; the other states highlight the off
			// button.
			selectButton(onButton);
		}
		if (cmd == GatewayUtil.GW_ON) { // 开
			GatewayCache.getInstance().getCurrentGateway().setStatus(1);
			colorPicker.setColor(defaultColor);
			colorTempBar.setProgress(0);
			brightnessBar.setProgress(0);
			colorModeIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_7color_off));
			deselectButton(onButton);
			selectButton(offButton);
		}

		if (cmd == GatewayUtil.GW_TIAOGUANG) { // 更改亮度
			GatewayCache.getInstance().getCurrentGateway().setStatus(1);
			colorPicker.setColor(defaultColor);
			colorTempBar.setProgress(0);
			// Only byte 0 matters for this state; an empty array shows brightness 0.
			if (params.length > 0) {
				brightnessBar.setProgress(BitUtil.unsignedByteToInt(params[0]));
			} else {
				brightnessBar.setProgress(0);
			}
			colorModeIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_7color_off));
			deselectButton(onButton);
			selectButton(offButton);
		}
		if (cmd == GatewayUtil.GW_TIAOWEN || cmd == GatewayUtil.GW_TIAOSE) { // 更改色温, 更改颜色
			GatewayCache.getInstance().getCurrentGateway().setStatus(1);
			if (!onlyColor) {
				// The wheel needs all three color bytes after byte 0; shorter arrays show the
				// default color instead.
				if (params.length >= 4) {
					int color = BitUtil.rgbToColor(BitUtil.unsignedByteToInt(params[1]), BitUtil.unsignedByteToInt(params[2]), BitUtil.unsignedByteToInt(params[3]));
					colorPicker.setColor(color);
				} else {
					colorPicker.setColor(defaultColor);
				}
			}
			if (params.length > 0) {
				colorTempBar.setProgress(BitUtil.unsignedByteToInt(params[0]));
			} else {
				colorTempBar.setProgress(0);
			}
			brightnessBar.setProgress(0);
			colorModeIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_7color_off));
			deselectButton(onButton);
			selectButton(offButton);
		}
		// The mode icon is the only widget showing this state; the wheel and both bars are reset.
		if (cmd == GatewayUtil.GW_QICAI) { // 七彩模式
			GatewayCache.getInstance().getCurrentGateway().setStatus(1);
			colorPicker.setColor(defaultColor);
			colorTempBar.setProgress(0);
			brightnessBar.setProgress(0);
			colorModeIcon.setImageDrawable(getResources().getDrawable(
					R.drawable.btn_7color_on));
			deselectButton(onButton);
			selectButton(offButton);
		}

	}
	
	/**
	 * Asks the gateway for its state behind a wait dialog, replaces gatewayStatus with the parsed
	 * reply and redraws the full screen, wheel included.
	 */
	private void queryGatewayStatus() {
		Gateway g = GatewayCache.getInstance().getCurrentGateway();
		short seq = FrameCodec.nextSequence();
		byte[] statusCmd = GatewayStatus.getGWStatus(seq, g);
		final KProgressHUD waitDialog = AppUtils.createWaitDialog(this);
		NetSender.sendToGateway(statusCmd, seq, new ResultCallback() {
			@Override
			public void onResult(Object result, MessageParser.Packet ack) {
				waitDialog.dismiss();
				gatewayStatus = GatewayStatus.getGatewayStatus(ack);
				// For color states the reported RGB is passed through the wheel's own
				// position-to-color mapping and written back into bytes 1 to 3, so the stored
				// color is one the wheel produces and later edits start from it.
				if(gatewayStatus.getCmd() == GatewayUtil.GW_TIAOSE || gatewayStatus.getCmd() == GatewayUtil.GW_TIAOWEN) {
					byte [] rgb = gatewayStatus.getParams();
					if(rgb != null && rgb.length >= 4) {
						int rgbColor = BitUtil.rgbToColor(BitUtil.unsignedByteToInt(rgb[1]), BitUtil.unsignedByteToInt(rgb[2]), BitUtil.unsignedByteToInt(rgb[3]));
						float radius = BitUtil.colorToPosition(rgbColor);
						int color = colorPicker.calculateColor(radius);
						int [] colors = BitUtil.colorToRgb(color);
						gatewayStatus.getParams()[1] = BitUtil.shortToByte((short)colors[0]);
						gatewayStatus.getParams()[2] = BitUtil.shortToByte((short)colors[1]);
						gatewayStatus.getParams()[3] = BitUtil.shortToByte((short)colors[2]);
					}
				}
				refreshUi(false);
			}

			@Override
			public void onFailure(Integer reason) {
				AppUtils.showToast(
						DevLedRGBControllerActivity.this,
						getString(R.string.TS_设备无应答));
				waitDialog.dismiss();
			}
		}, 5, g);
	}
	
	/**
	 * Applies the highlighted background and text color; deselectButton restores the plain ones.
	 */
	private void selectButton(FontTextView btn) {
		btn.setBackgroundResource(R.drawable.corners_bg_lv);
		btn.setTextColor(getResources().getColor(R.color.new蓝色文字));
	}
	
	private void deselectButton(FontTextView btn) {
		btn.setBackgroundResource(R.drawable.corners_bg);
		btn.setTextColor(getResources().getColor(R.color.new白色));
	}
	
	private void openAntiThiefAdd() {
		Intent it = new Intent(this, AntiThiefAddActivity.class);
		startActivity(it);
	}
	
	private void openCountdownTimeTaskAdd() {
		Intent it = new Intent(this, CountdownTimeTaskAddActivity.class);
		startActivity(it);
	}
	
	private void openTimerTaskList() {
		Intent it = new Intent(this, TimerTaskListActivity.class);
		startActivity(it);
	}

	/**
	 * Shows the offline overlay whenever the current gateway is not marked online; offlineLayout
	 * belongs to the superclass.
	 */
	@Override
	protected void refreshView() {
		if(!GatewayCache.getInstance().getCurrentGateway().isCheckOnline()) {
			offlineLayout.setVisibility(View.VISIBLE);
		} else {
			offlineLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void initViews() {
		// The layout is set before the superclass setup and the lookups below, so findViewById
		// resolves against this screen.
		setContentView(R.layout.ledrgb_control_new);
		super.initViews();
		colorPicker = findViewById(R.id.picker);
		brightnessBar = findViewById(R.id.liangdu_bar);
		colorTempBar = findViewById(R.id.sewen_bar);
		offButton = findViewById(R.id.off);
		onButton = findViewById(R.id.on);
		colorModeIcon = findViewById(R.id.qicai);
		
		timerTaskLayout = findViewById(R.id.timer_task_layout); // 定时
		absenceTaskLayout = findViewById(R.id.absence_task_layout); // 防盗
		countdownTaskLayout = findViewById(R.id.countdown_task_layout); // 延时
		
		timerTaskLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openTimerTaskList();
			}
		});

		absenceTaskLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openAntiThiefAdd();
			}
		});

		countdownTaskLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openCountdownTimeTaskAdd();
			}
		});
		
		onButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// State is set before refreshUi because it reads it; params are kept, so a later
				// color edit can still reuse byte 0.
				gatewayStatus.setCmd(GatewayUtil.GW_ON);
				refreshUi(false);
				sendSwitchCommand(GatewayUtil.GW_ON);
			}
		});

		offButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gatewayStatus.setCmd(GatewayUtil.GW_OFF);
				// Clearing params leaves the color and temperature handlers no earlier bytes to
				// reuse.
				gatewayStatus.setParams(null);
				refreshUi(false);
				sendSwitchCommand(GatewayUtil.GW_OFF);
			}
		});
		
		colorModeIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon toggles: when the mode is already GW_QICAI it returns the light to
				// GW_ON through the switch command; otherwise it requests GW_QICAI with a one-byte
				// payload through the RGB command.
				if (gatewayStatus.getCmd() == GatewayUtil.GW_QICAI) {
					gatewayStatus.setCmd(GatewayUtil.GW_ON);
					gatewayStatus.setParams(null);
					refreshUi(false);
					sendSwitchCommand(GatewayUtil.GW_ON);
				} else {
					gatewayStatus.setCmd(GatewayUtil.GW_QICAI);
					gatewayStatus.setParams(null);
					refreshUi(false);
					sendRgbCommand(GatewayUtil.GW_QICAI, new byte[]{BitUtil.shortToByte((short) 0x05)});
				}
			}
		});
		colorPicker.setOnColorSelectedListener(new ColorPicker.OnColorSelectedListener() {
			@Override
			public void onColorSelected(int color) {
				// The color is split into RGB and repacked, and byte 0 is carried over from the
				// previous state so the temperature value survives; e.g. earlier params {40, ...}
				// and a pick of (255, 0, 0) give {40, 255, 0, 0}, and all four bytes are sent.
				int [] rgb = BitUtil.colorToRgb(color);
				int [] newRgb = BitUtil.colorToRgb(BitUtil.rgbToColor(rgb[0], rgb[1], rgb[2]));
				gatewayStatus.setCmd(GatewayUtil.GW_TIAOSE);
				byte []params = new byte[4];
				if(gatewayStatus.getParams() != null && gatewayStatus.getParams().length > 0 ){
					params[0] = gatewayStatus.getParams()[0];
				}else {
					params[0] = 0;
				}
				params[1] = BitUtil.shortToByte((short)newRgb[0]);
				params[2] = BitUtil.shortToByte((short)newRgb[1]);
				params[3] = BitUtil.shortToByte((short)newRgb[2]);
				gatewayStatus.setParams(params);
				refreshUi(true);
				sendRgbCommand(GatewayUtil.GW_TIAOSE, params);
			}
		});
		// 不显示选择器中心的旧颜色
		colorPicker.setShowOldCenterColor(false);
		
		colorTempBar.setOnSeekChangeListener(new OnSeekChangeListener() {
			@Override
			public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
				// Only the bar value is sent, but bytes 1 to 3 keep the previous RGB, or the
				// default color when fewer than four bytes exist, so later color picks stay
				// consistent; e.g. progress 30 sends the single byte {30}.
				gatewayStatus.setCmd(GatewayUtil.GW_TIAOWEN);
				byte[] params = new byte[4];
				params[0] = BitUtil.shortToByte((short)seekBar.getProgress());
				if(gatewayStatus.getParams() != null && gatewayStatus.getParams().length >= 4) {
					params[1] = gatewayStatus.getParams()[1];
					params[2] = gatewayStatus.getParams()[2];
					params[3] = gatewayStatus.getParams()[3];
				} else {
					int [] rgb = BitUtil.colorToRgb(defaultColor);
					params[1] = BitUtil.shortToByte((short)rgb[0]);
					params[2] = BitUtil.shortToByte((short)rgb[1]);
					params[3] = BitUtil.shortToByte((short)rgb[2]);
				}
				gatewayStatus.setParams(params);
				refreshUi(true);
				sendRgbCommand(GatewayUtil.GW_TIAOWEN, new byte[]{params[0]});
			}
			@Override
			public void onSeeking(SeekParams seekParams) {
			}
		});

		brightnessBar.setOnSeekChangeListener(new OnSeekChangeListener() {
			@Override
			public void onStartTrackingTouch(IndicatorSeekBar seekBar) {
			}
			@Override
			public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
				// Params become {value, 0, 0, 0}, and refreshUi(false) resets the wheel to the
				// default color and the temperature bar to 0 for this command.
				gatewayStatus.setCmd(GatewayUtil.GW_TIAOGUANG);
				byte[] params = new byte[4];
				params[0] = BitUtil.shortToByte((short)seekBar.getProgress());
				gatewayStatus.setParams(params);
				refreshUi(false);
				sendRgbCommand(GatewayUtil.GW_TIAOGUANG, new byte[]{params[0]});
			}
			@Override
			public void onSeeking(SeekParams seekParams) {
			}
		});
		// Without a current gateway the screen closes before any state is drawn or queried.
		if (GatewayCache.getInstance().getCurrentGateway() == null) {
			finish();
			return;
		}
		// Starts in the off display and queries the device only when it is online; offline, the
		// off display stays until another state is set.
		gatewayStatus.setCmd(GatewayUtil.GW_OFF);
		this.refreshUi(false);
		if (GatewayCache.getInstance().getCurrentGateway().isCheckOnline()) {
			queryGatewayStatus();
		}
	}
	
	/**
	 * Sends on or off; on success the device is queried again so the screen shows its reported
	 * state rather than the requested one, and on failure only a toast appears.
	 */
	protected void sendSwitchCommand(final int cmd) {
		Gateway g = GatewayCache.getInstance().getCurrentGateway();
		short seq = FrameCodec.nextSequence();
		byte[] request = Gateway.gatewaySwithController(seq, g, cmd);
		NetSender.sendToGateway(request, seq, new ResultCallback() {
			@Override
			public void onResult(Object result, MessageParser.Packet ack) {
				queryGatewayStatus();
			}

			@Override
			public void onFailure(Integer reason) {
				AppUtils.showToast(
						DevLedRGBControllerActivity.this,
						getString(R.string.TS_设备无应答));
			}
		}, 5, g);
	}
}
