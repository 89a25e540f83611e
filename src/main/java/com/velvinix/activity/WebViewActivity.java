/*
 * Shows a web page whose address and title arrive as the intent extras "url" and "title", and
 * closes at once if the url is missing or empty. A wait dialog from AppUtils is kept in loadingHud
 * until the page finishes or the screen goes away. When the page asks for fullscreen content such
 * as video, the chrome client passes the view to showCustomView, which lays it over the window's
 * decor view inside a FullscreenVideoLayout; hideCustomView undoes this. The back key checks for
 * that fullscreen view first, then page history, then closes the activity.
 */
package com.velvinix.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.kaopiz.kprogresshud.KProgressHUD;
import com.velvinix.custom.FontTextView;
import com.velvinix.util.AppUtils;
import com.velvinix.wifi.R;

public class WebViewActivity extends Activity {
    private WebView webView;
    /**
     * A non-null customView marks fullscreen content as shown. showCustomView sets it along with
     * the container and callback, and hideCustomView clears it along with the container.
     */
    private View customView;
    private FrameLayout customViewContainer;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Used both for the container inside the decor view and for the custom view inside the
     * container, so each fills its parent.
     */
    protected static final FrameLayout.LayoutParams FULL_SIZE_PARAMS =
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    private FontTextView backButton;
    private TextView titleView;
    private KProgressHUD loadingHud;

    static class FullscreenVideoLayout extends FrameLayout {

        public FullscreenVideoLayout(Context context){
            super(context);
            this.setBackgroundColor(context.getResources().getColor(android.R.color.black));
        }

        /**
         * Returning true consumes any touch its children leave unhandled, so taps on the
         * fullscreen layer don't fall through to the WebView beneath.
         */
        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            return true;
        }
    }
    private void hideCustomView(){
        // This guard makes repeated calls from onHideCustomView or the back key harmless once the
        // view is gone.
        if (customView == null) return;

        // Passing true clears FLAG_FULLSCREEN, undoing the setFullscreen(false) call in
        // showCustomView.
        setFullscreen(true);
        FrameLayout decor = (FrameLayout)getWindow().getDecorView();
        decor.removeView(customViewContainer);
        customViewContainer = null;
        customView = null;
        // customViewCallback is non-null here because showCustomView sets it in the same call that
        // sets customView. The call tells the WebView that the custom view has been closed.
        customViewCallback.onCustomViewHidden();
        webView.setVisibility(View.VISIBLE);
    }
    // Clears the fullscreen flag when exit is true, sets it otherwise.
    private void setFullscreen(boolean exit) {
        int flags = exit ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setFlags(flags, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    private void initViews(){
        titleView = findViewById(R.id.pageTitle);
        webView = findViewById(R.id.webView);
        WebSettings settings = webView.getSettings();
        // Wide viewport together with overview mode fits the page to the screen width.
        // LOAD_NO_CACHE makes each load fetch from the network.
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning false lets the WebView load the link itself, in place.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (loadingHud != null){
                    loadingHud.dismiss();
                    // Nulling after dismiss() means the hud gets dismiss() at most once, whichever
                    // of page finish, back button, onPause or onDestroy comes first.
                    loadingHud = null;
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){
            @Override
            public View getVideoLoadingProgressView() {
                FrameLayout frameLayout = new FrameLayout(WebViewActivity.this);
                frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                return frameLayout;
            }

            @Override
            public void onHideCustomView() {
                hideCustomView();
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                showCustomView(view, callback);
            }
        });
        backButton = findViewById(R.id.setting_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (loadingHud != null){
                    loadingHud.dismiss();
                    loadingHud = null;
                }
                finish();
            }
        });

    }
    private void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (customView != null) {
            // Tells the WebView the second request was refused, so it doesn't wait for a view that
            // will never be shown.
            callback.onCustomViewHidden();
            return;
        }

        // Add the custom view to its container.
        FrameLayout decor = (FrameLayout)getWindow().getDecorView();
        // The container goes into the decor view rather than the content layout, so it covers the
        // title bar and the WebView as well. The setFullscreen(false) call below sets
        // FLAG_FULLSCREEN.
        customViewContainer = new FullscreenVideoLayout(this);
        customViewContainer.addView(view, FULL_SIZE_PARAMS);
        decor.addView(customViewContainer, FULL_SIZE_PARAMS);
        customView = view;
        setFullscreen(false);
        customViewCallback = callback;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.webview_activity);
        initViews();
        // initViews has already run, so the WebView and back button exist even when the activity
        // finishes straight away.
        String url = getIntent().getStringExtra("url");
        if (url == null || url.isEmpty()){
            finish();
            return;
        }
        String title = getIntent().getStringExtra("title");
        // A missing title shows as blank text instead of null being passed to setText.
        if (title == null){
            title = "";
        }
        titleView.setText(title);
        webView.loadUrl(url);
        // Created after loadUrl is called. Whichever of onPageFinished, the back button, onPause
        // or onDestroy comes first dismisses it.
        loadingHud = AppUtils.createWaitDialog(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (loadingHud != null){
            loadingHud.dismiss();
            loadingHud = null;
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode){
            case KeyEvent.KEYCODE_BACK:
                // Order matters: fullscreen content closes first, then page history is used, and
                // only then does the activity finish. Returning true keeps the default back
                // handling from running as well.
                if (customView != null) {
                    hideCustomView();
                } else if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (loadingHud != null){
            loadingHud.dismiss();
            loadingHud = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The current page is loaded again each time the activity stops. With the cache turned
        // off, this fetches it anew from the network.
        webView.reload();

    }
}
