/*
 * Runs a 20-second pairing countdown for an RF device and waits for the gateway to report what it
 * learned. A tap on the pair view starts startPairing, which starts a one-second Timer and sends a
 * learn request through NetSender to the current gateway. The network callbacks mainly record
 * errorCode or learnResult. On each tick, finishLearning runs on the UI thread, reads those fields
 * and then reports a failure, opens DevAddTrans433Activity with the learned type, or reports a
 * timeout once the count reaches zero. A non-null countdownTimer marks a run in progress and
 * blocks leaving and restarting; subclasses only swap the layout through setContentLayout.
 */
package com.velvinix.a433;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.core.net.NetSender;
import com.core.net.ResultCallback;
import com.core.net.codec.FrameCodec;
import com.core.net.codec.MessageParser;
import com.core.net.model.GatewayCache;
import com.core.net.model.RFDev;
import com.velvinix.activity.WebViewActivity;
import com.velvinix.common.DeviceErrorMessages;
import com.velvinix.custom.FontTextView;
import com.velvinix.device.RfDataCache;
import com.velvinix.util.AppUtils;
import com.velvinix.util.BitUtil;
import com.velvinix.wifi.R;

import java.util.Timer;
import java.util.TimerTask;

public class AddDev433TransActivity extends Activity implements View.OnClickListener {

    protected FontTextView backButton;
    protected FontTextView helpButton;
    protected TextView roomNameView;
    protected TextView helpTextView;
    protected TextView pairTextView;
    protected LinearLayout countdownLayout;
    protected TextView countdownTextView;

    protected RFDev rfDev;

    /**
     * Null means no learning run. Non-null makes the back button and back key show a notice, and
     * makes taps on the pair view do nothing.
     */
    Timer countdownTimer = null;
    /**
     * Taken from the "isRevice" extra in onCreate; a value above 0 means an existing device from
     * RfDataCache.
     */
    int receiveMode = 0;
    /**
     * Seconds left; startPairing resets it to 20 and each tick lowers it by one.
     */
    private int countdownSeconds = 20;
    /**
     * Stays -1 until a gateway reply arrives; then it holds byte 1 of the reply body, or 0 if the
     * body is shorter than two bytes. Any value above -1 ends learning on the next tick.
     */
    private int learnResult = -1;
    /**
     * 0 means no failure so far; onFailure keeps only the first non-zero code.
     */
    private int errorCode = 0;

    /**
     * Called by every tick, and an error takes priority over a learned result. If there is no
     * error, no result and no timeout, it does nothing and the countdown goes on.
     */
    private void finishLearning(boolean timedOut) {
        if (errorCode != 0) {
            setPairButtonEnabled(true);
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
            // Codes -2 and -51 get their own text from DeviceErrorMessages, with the generic
            // failure text as fallback; every other code shows the generic text.
            if (errorCode == -2 || errorCode == -51) {
                AppUtils.showToast(this, DeviceErrorMessages.getErrorMessageOr(errorCode,
                        getString(R.string.TS_学习失败)));
            } else {
                AppUtils.showToast(this, getString(R.string.TS_学习失败));
            }
            return;
        }

        if (learnResult > -1) {
            if (countdownTimer != null) {
                countdownTimer.cancel();
                countdownTimer = null;
            }
            setPairButtonEnabled(true);
            openLearnActivity();
        } else if (timedOut) {
            setPairButtonEnabled(true);
            AppUtils.showToast(this, getString(R.string.TS_学习失败));
        }
    }

    /**
     * TimerTask runs on the Timer's own thread, so all view and field work is posted to the UI
     * thread. With a start delay of 0, tick 1 shows 20 and lowers it to 19, tick 20 shows 1 and
     * lowers it to 0, and tick 21, about 20 seconds in, sees 0 and ends the run as timed out.
     */
    private TimerTask createCountdownTask() {
        return new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (countdownSeconds <= 0) {
                            if (countdownTimer != null) {
                                countdownTimer.cancel();
                                countdownTimer = null;
                            }
                            countdownTextView.setText("" + countdownSeconds);
                            finishLearning(true);
                        } else {
                            countdownTextView.setText("" + countdownSeconds);
                            countdownSeconds--;
                            finishLearning(false);
                        }
                    }
                });
            }
        };
    }

    /**
     * Enabled state, background and text colour always change together, so the pair view looks
     * disabled for as long as a run lasts.
     */
    private void setPairButtonEnabled(boolean enabled) {
        if (enabled) {
            System.out.println("启用");
            pairTextView.setEnabled(true);
            pairTextView.setBackground(getResources().getDrawable(R.drawable.corners_bg));
            pairTextView.setTextColor(getResources().getColor(R.color.new白色));
        } else {
            System.out.println("禁用");
            pairTextView.setEnabled(false);
            pairTextView.setBackground(getResources().getDrawable(R.drawable.corners_bg1));
            pairTextView.setTextColor(getResources().getColor(R.color.new灰色文字));
        }
    }

    /**
     * Request code 1 is the one onActivityResult checks for.
     */
    private void openLearnActivity() {
        Intent intent = new Intent(this, DevAddTrans433Activity.class);
        intent.putExtra("transType", learnResult);
        startActivityForResult(intent, 1);
    }

    /**
     * Resets the fields before the timer starts, because the first tick runs at once and would
     * otherwise read results left over from the previous run.
     */
    protected void startPairing() {
        countdownLayout.setVisibility(View.VISIBLE);
        learnResult = -1;
        countdownSeconds = 20;
        errorCode = 0;
        countdownTextView.setText("" + countdownSeconds);

        countdownTimer = new Timer();
        countdownTimer.schedule(createCountdownTask(), 0, 1000);

        short sequence = FrameCodec.nextSequence();
        // In add mode rfDev is null, so the request carries the bytes of BitUtil.intToBytes(0) as
        // the device id.
        byte[] packet = RFDev.getSendTransTemp(rfDev == null ? BitUtil.intToBytes(0) : rfDev.getId(), sequence,
                GatewayCache.getInstance().getCurrentGateway());
        setPairButtonEnabled(false);

        // onFailure keeps only the first error code, and onResult ignores any reply after the
        // first, so a late packet cannot change the outcome.
        NetSender.sendToGateway(packet, sequence, new ResultCallback() {
            @Override
            public void onFailure(Integer errCode) {
                if (errorCode != 0) {
                    return;
                }
                errorCode = errCode;
            }

            @Override
            public void onResult(Object obj, MessageParser.Packet reply) {
                if (learnResult != -1) {
                    return;
                }
                RFDev currentDev = rfDev;
                if (currentDev != null) {
                    currentDev.setLearn(1);
                }
                byte[] body = reply.payload;
                if (body.length < 2) {
                    learnResult = 0;
                } else {
                    // The byte is read as unsigned, giving 0 to 255; for example, a byte of -1
                    // becomes 255.
                    learnResult = BitUtil.unsignedByteToInt(body[1]);
                }
            }
        }, 20, GatewayCache.getInstance().getCurrentGateway());
    }

    protected void setContentLayout() {
        setContentView(R.layout.add_dev_433_trans_activity);
    }

    protected void findViews() {
        backButton = findViewById(R.id.back);
        helpButton = findViewById(R.id.help);
        roomNameView = findViewById(R.id.room_name);
        helpTextView = findViewById(R.id.help_text);
        pairTextView = findViewById(R.id.pair_text_view);
        countdownLayout = findViewById(R.id.countdown_linear);
        countdownTextView = findViewById(R.id.countdown_text_view);

        backButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        helpTextView.setOnClickListener(this);
        pairTextView.setOnClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1 means the follow-up screen saved the device; it is passed up so
        // AddDevSelectTypeActivity closes as well.
        if (requestCode == 1 && resultCode == 1) {
            setResult(1);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                if (countdownTimer != null) {
                    // Both dialog buttons do nothing; the notice only tells the user to wait.
                    new AlertView(getString(R.string.提示), getString(R.string.XZRFSB_设备处于学习模式请稍后),
                            getString(R.string.取消), null, new String[]{getString(R.string.确定)}, this,
                            AlertView.Style.Alert, new OnItemClickListener() {
                        @Override
                        public void onItemClick(Object o, int position) {
                        }
                    }).show();
                } else {
                    finish();
                }
                break;
            case R.id.help_text:
            case R.id.help:
                String helpUrl = AppUtils.buildHelpUrl(this, "alarm");
                Intent intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", helpUrl);
                intent.putExtra("title", getString(R.string.查看帮助));
                startActivity(intent);
                break;
            case R.id.pair_text_view:
                // Ignores taps while a run is active, so two timers and two requests can never
                // overlap.
                if (countdownTimer != null) {
                    return;
                }
                startPairing();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentLayout();
        findViews();

        // A value above 0 selects an existing device at "position" in getRfDevs; a missing
        // position closes the screen. Otherwise this is add mode and rfDev stays null.
        receiveMode = getIntent().getIntExtra("isRevice", 0);
        if (receiveMode > 0) {
            int position = getIntent().getIntExtra("position", -1);
            if (position == -1) {
                finish();
                return;
            }
            // The position is an index into the cached list; DevAdd433Activity passes the index of
            // the device it has just appended.
            rfDev = RfDataCache.getInstance().getRfDevs().get(position);
            roomNameView.setText(rfDev.getName());
        } else {
            roomNameView.setText(getString(R.string.XZRFSB_新增Rf设备));
        }
        // Matches the starting value of countdownSeconds.
        countdownTextView.setText("20");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the ticks, which would otherwise keep touching this screen's views after it is
        // destroyed.
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // While learning the back key only shows the notice and returns false; otherwise it goes
        // to super.onKeyDown, which closes the screen.
        if (countdownTimer != null) {
            new AlertView(getString(R.string.提示), getString(R.string.XZRFSB_设备处于学习模式请稍后),
                    getString(R.string.取消), null, new String[]{getString(R.string.确定)}, this,
                    AlertView.Style.Alert, new OnItemClickListener() {
                @Override
                public void onItemClick(Object o, int position) {
                }
            }).show();
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
