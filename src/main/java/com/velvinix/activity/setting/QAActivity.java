/*
 * Shows a web page in a WebView whose address comes from the "url" intent extra, and finishes at
 * once when that extra is missing or empty. onCreate builds the views, picks either the feedback
 * button or the feedback hint text from the current UserInfo, starts loading the page and then
 * opens a wait dialog. The dialog is held in loadingHud, which onPageFinished, onPause and
 * onDestroy all dismiss and set to null, so whichever of them runs first closes it and the others
 * skip it.
 */
package com.velvinix.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.MyApplication;
import com.velvinix.common.UserInfo;
import com.velvinix.custom.FontTextView;
import com.velvinix.util.AppUtils;
import com.velvinix.wifi.R;

/**
 * 帮助页面<br/>
 * 加载传入的地址
 */
public class QAActivity extends Activity {

    /**
     * Set up in initViews and used by onCreate to load the address taken from the intent.
     */
    private WebView webView;
    private FontTextView backButton;
    private TextView feedbackButton;// 意见反馈
    private TextView feedbackText;// 意见反馈提示文字
    private KProgressHUD loadingHud;// 加载Loading框

    /**
     * 初始化界面控件
     */
    private void initViews() {
        // 初始化WebView设置
        webView = findViewById(R.id.webView);
        // With LOAD_NO_CACHE the page is fetched again from the network every time the screen
        // opens.
        WebSettings webSettings = webView.getSettings();
        // 开启JavaScript支持
        webSettings.setJavaScriptEnabled(true);
        // 不使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // 设置WebViewClient
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // WebViewClient callbacks arrive on the main thread after onCreate has returned, so
            // loadingHud is already assigned by the time this runs.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 隐藏加载Loading框
                if (loadingHud != null) {
                    loadingHud.dismiss();
                    loadingHud = null;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                // Returning false lets the WebView follow every link itself, so navigation stays
                // inside this screen.
                return false;
            }
        });

        // 返回事件
        backButton = findViewById(R.id.setting_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QAActivity.this.finish();
            }
        });

        // 意见反馈按钮事件
        feedbackButton = findViewById(R.id.feedback);
        feedbackText = findViewById(R.id.feedback_text);
        feedbackButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Feedback opens on top of this page, which stays on the back stack underneath.
                Intent intent = new Intent(QAActivity.this, FeedbackActicity.class);
                QAActivity.this.startActivity(intent);
            }
        });

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qa_activity);

        // 初始化界面控件
        initViews();

        // 智联用户不显示意见反馈
        UserInfo userInfo = MyApplication.instance.userInfo;
        // A null UserInfo is handled like an isLearned() user: only the hint text is shown.
        if (userInfo == null || userInfo.isLearned()) {
            feedbackButton.setVisibility(View.GONE);
            feedbackText.setVisibility(View.VISIBLE);
        } else {
            feedbackButton.setVisibility(View.VISIBLE);
            feedbackText.setVisibility(View.GONE);
        }

        String url = getIntent().getStringExtra("url");
        // This check runs after the layout and button visibility are set, so a bad extra still
        // inflates the screen before it finishes.
        if (url == null || url.isEmpty()) {
            finish();
            return;
        }

        // The wait dialog is created just after loading starts; the page-finished callback comes
        // later and closes it.
        webView.loadUrl(url);

        // 显示加载框
        loadingHud = AppUtils.createWaitDialog(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 隐藏加载Loading框
        if (loadingHud != null) {
            loadingHud.dismiss();
            loadingHud = null;
        }
    }

    @Override
    protected void onPause() {
        // Pausing closes the dialog even if the page is still loading, and coming back does not
        // show it again.
        super.onPause();
        // 隐藏加载Loading框
        if (loadingHud != null) {
            loadingHud.dismiss();
            loadingHud = null;
        }
    }
}
