/*
 * Hosts a WebView that shows either a caller-supplied page or a friends page built from the
 * signed-in user's state, and lets that page call back into the app. onCreate configures the
 * WebView, picks the URL and starts the load; webViewClient then drives the load view through
 * start, finish and error callbacks, using loadErr as the shared flag between them. Script calls
 * to Js2Android open friend reports or friend search. Every exit goes through finishActivity,
 * which restores the current member ID that rankInfo switches to a friend's ID.
 */
package com.drarono.eonreston.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarono.eonreston.R;
import com.drarono.eonreston.config.WebUrlConfig;
import com.drarono.eonreston.dao.SleepDataRemarkDao;
import com.drarono.eonreston.ui.help.CreateLoadView;
import com.drarono.eonreston.utils.GlobalInfo;
import com.drarono.eonreston.utils.HttpUtil;
import com.drarono.eonreston.utils.SleepLog;
import com.drarono.eonreston.utils.SleepUtil;
import com.drarono.eonreston.utils.TimeUtill;

/**
 * webViewUI.
 */
public class WebViewUI extends Activity implements OnClickListener {
    /**
     * In order to display the URL.
     */
    public static final String LoadURL = "LoadURL";
    /**
     * Title displayed.
     */
    public static final String WebViewTitle = "WebViewTitle";
    /**
     * Go to the rankings.
     */
    public static final byte GORank = 0x01;
    /**
     * Go to following friends.
     */
    public static final byte GoAttendFriend = 0x02;
    /**
     * From where.
     */
    private String from;
    /**
     * Load a Web page.
     */
    private WebView webView;
    /**
     * JavaScript interface exposed to the page.
     */
    private Js2Android js;
    /**
     * Back button.
     */
    private ImageView ivBack;
    /**
     * URL to load.
     */
    String url = "";
    /**
     * Whether page loading failed.
     */
    private boolean loadErr = false;
    /**
     * Is used to display the current page load status.
     */
    private CreateLoadView loadView;
    /**
     * Content view.
     */
    private View content;
    /**
     * Title view.
     */
    private TextView title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        ivBack = (ImageView) findViewById(R.id.iv_left_webview);
        content = findViewById(R.id.ll_content);
        ivBack.setOnClickListener(this);
        webView = (WebView) findViewById(R.id.webView);
        // The load view wraps the content container; it must exist before loadUrl below, because
        // the WebViewClient callbacks use it as soon as loading begins.
        loadView = new CreateLoadView(content, WebViewUI.this);
        loadView.setText(getString(R.string.webview_load),
                getString(R.string.webview_loaderr));
        WebSettings webSettings = webView.getSettings();
        // Scripting must be on for the page to reach the interface registered below; script-opened
        // windows are allowed too.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBuiltInZoomControls(false);
        js = new Js2Android();
        // The page reaches Js2Android under the name "pelrerex", so that string must match what
        // the page's script calls.
        webView.addJavascriptInterface(js, "pelrerex");
        webView.setBackgroundColor(Color.TRANSPARENT);
        // webViewClient is a field initializer, so it is already built when the activity is
        // constructed and is never null here.
        webView.setWebViewClient(webViewClient);
        title = (TextView) findViewById(R.id.tv_title);
        from = getIntent().getStringExtra("from");
        // Both of these callers get a close icon on the back button; onClick later routes each of
        // them back to MainActivity differently.
        if ("createAccount".equals(from) || "myDevice".equals(from)) {
            ivBack.setBackgroundResource(R.drawable.transparent);
            ivBack.setImageResource(R.drawable.iv_close_bg);
        }
        url = getIntent().getStringExtra(LoadURL);
        // With no URL passed in, the page is chosen from global state: the add-friend page when
        // the friends list is null or empty, otherwise the friend ranking page. The title is left
        // as the layout sets it.
        if (TextUtils.isEmpty(url)) {
            String lang = "en";
            // Only a simplified-Chinese setting switches the page language to "zh"; every other
            // locale gets "en".
            if (SleepUtil.isSimpleChinese(WebViewUI.this)) {
                lang = "zh";
            }
            if (GlobalInfo.friends == null || GlobalInfo.friends.size() == 0) {
                url = WebUrlConfig.AttendFriend + "&lang=" + lang;
            } else {
                // Only the part of the session string before the first ';' is sent, so "x;y"
                // becomes "x".
                String sid = HttpUtil.SESSION_ID.split(";")[0];
                // The timezone value is multiplied by 3600 and cast to int, dropping any fraction;
                // a value of 8 gives 28800.
                url = WebUrlConfig.RANK_FRIEND + "?" + sid + "&timezone=" + (int) (TimeUtill.GetTimeZone() * 60 * 60) + "&userId=" + GlobalInfo.userInfo.userId + "&plat=android&lang=" + lang;
            }
        } else {
            String tit = getIntent().getStringExtra(WebViewTitle);
            title.setText(tit);
        }
        // log without the query, which may carry the session id
        SleepLog.e(getClass(), "url:" + url.split("\\?")[0]);
        webView.loadUrl(url);
    }

    /**
     * The back image closes the screen; the refresh button reloads the page currently shown.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_left_webview:
                // The two special callers relaunch MainActivity with CLEAR_TOP, and the myDevice
                // caller also asks for tab index 2. Any other caller simply finishes.
                if ("createAccount".equals(from)) {
                    Intent intent = new Intent(WebViewUI.this, MainActivity.class);
                    //clear ActivityStack and then start mainActivity
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                } else if ("myDevice".equals(from)) {
                    Intent intent = new Intent(WebViewUI.this, MainActivity.class);
                    intent.putExtra("tabIndex", (byte) 2);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                finishActivity();
                break;
            case R.id.btn_refresh:
                webView.reload();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The back key always closes the screen instead of stepping back through the WebView's
            // page history; the event is still passed to super afterwards.
            case KeyEvent.KEYCODE_BACK:
                finishActivity();
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever result comes back, with any request code, is handed on to this screen's own
        // caller and the screen closes.
        super.onActivityResult(requestCode, resultCode, data);
        setResult(resultCode, data);
        finishActivity();
    }

    /**
     * Resetting the current member ID to the signed-in user undoes the switch to a friend's ID
     * that rankInfo makes.
     */
    private void finishActivity() {
        finish();
        SleepApplication.getScreenManager().setCurrentUserMemberID(GlobalInfo.userInfo.userId);
    }

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            loadView.anim_creatLoad(true, null);
            // Clearing the flag at each page start means an error from an earlier load cannot hide
            // the next one's outcome.
            loadErr = false;
            SleepLog.e(getClass(), "onPageStarted:");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // onPageFinished also fires after a failed load, so the flag keeps the error view from
            // being replaced by the finished state.
            if (!loadErr) {
                loadView.anim_creatLoad(false, null);
            }
            SleepLog.e(getClass(), "onPageFinished:");
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            loadView.view_creatLoad(false);
            loadErr = true;
            SleepLog.e(getClass(), "onReceivedError:" + errorCode + "," + description);
        }
    };

    /**
     * JavaScript interface called by the page.
     */
    public class Js2Android {
        /**
         * Report for a friend.
         *
         * @param memberId  ID.
         * @param startTime Time.
         */
        @JavascriptInterface
        public void rankInfo(String memberId, String startTime) {
            // Both arguments must be decimal integer strings; Integer.parseInt throws
            // NumberFormatException on anything else, including null. A start time of 0 does
            // nothing.
            SleepLog.e(getClass(), "memberId:" + memberId + ",startTime:" + startTime);
            int memID = Integer.parseInt(memberId);
            int startTM = Integer.parseInt(startTime);
            if (startTM != 0) {
                SleepDataRemarkDao remarkDao = new SleepDataRemarkDao();
                // The stored value is compared with the requested start time: with 1500 requested
                // and 1400 stored, the flow goes through DownHistoryActivity first; with 1400 or
                // less it opens AloneReportActivity directly.
                int downedTime = remarkDao.getSleepData(memID);
                // The member ID switches to the friend before either screen starts, and stays
                // switched until finishActivity restores it.
                SleepApplication.getScreenManager().setCurrentUserMemberID(memID);
                if (startTM > downedTime) {
                    Intent in = new Intent(SleepApplication.getScreenManager(), DownHistoryActivity.class);
                    in.putExtra(DownHistoryActivity.LabelGoWhere, (byte) 2);
                    in.putExtra("AloneReportDayTime", startTM);
                    startActivity(in);
                } else {
                    Intent isFriendDay = new Intent(WebViewUI.this, AloneReportActivity.class);
                    isFriendDay.putExtra("FriendReport", (byte) 0x11);
                    isFriendDay.putExtra("AloneReportDayTime", startTM);
                    startActivity(isFriendDay);
                }
            }
        }

        /**
         * Focus on a friend.
         */
        @JavascriptInterface
        public void attentionFriend() {
            // The member ID is reset to the signed-in user before friend search opens. Request
            // code 1 only serves to make onActivityResult run when search returns.
            SleepApplication.getScreenManager().setCurrentUserMemberID(GlobalInfo.userInfo.userId);
            Intent in = new Intent(WebViewUI.this, SearchFriendActivity.class);
            startActivityForResult(in, 1);
        }
    }
}
