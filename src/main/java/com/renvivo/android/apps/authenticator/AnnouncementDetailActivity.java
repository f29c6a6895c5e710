/*
 * Fetches one announcement by the id from the "AnnId" extra and renders it in a WebView. onCreate
 * applies the saved theme and keeps the id, then loadDetail starts a "getAttentionDetail" call
 * whose handler turns the reply into a small HTML page.
 */
package com.renvivo.android.apps.authenticator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import com.renvivo.android.apps.authenticator.Common.Constant;
import com.renvivo.android.apps.authenticator.connectivity.CallWebServiceAsyncTask;
import com.renvivo.android.apps.authenticator2.R;

/**
 * Activity showing the details of a single announcement.
 *
 */
public class AnnouncementDetailActivity extends Activity {

    public WebView webView;

    public String annId;
    public String content;

    public CallWebServiceAsyncTask webTask;

    public final void loadDetail() {
        Handler webHandler = new Handler() {
            @Override
            public void handleMessage(Message msg)
            {
                try {
                    // Every "~#~" separator is dropped, then the text is split on "~:~": field 1
                    // is the heading and field 0 the subheading, both HTML-escaped, while field 2
                    // is placed in the paragraph as given. Fewer than three fields throw, and the
                    // exception is only printed.
                    content = webTask.resultObject.retObj.toString().replace("~#~", "");
                    String[] detail = (content.split("~:~"));
                    String html = "<h2>"+TextUtils.htmlEncode(detail[1])+"</h2><h4>"+TextUtils.htmlEncode(detail[0])+"</h4><p>"+detail[2]+"</p>";

                    byte[] data = html.getBytes();
                    // The page is passed with the "base64" encoding so characters in the HTML are
                    // not read as URL escapes; getBytes uses Android's default UTF-8, which
                    // matches the declared charset.
                    String base64 = Base64.encodeToString(data, Base64.DEFAULT);

                    webView.loadData(base64, "text/html; charset=utf-8", "base64");

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        webTask = new CallWebServiceAsyncTask("getAttentionDetail", this, webHandler,true, annId);
        webTask.execute(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState){

        SharedPreferences sp_theme = getSharedPreferences(Constant.PREFS_NAME, Context.MODE_PRIVATE);
        int iTheme = sp_theme.getInt("Theme", 1);

        if (iTheme == 1)
            this.setTheme(R.style.AuthenticatorTheme);
        else
            this.setTheme(R.style.AuthenticatorThemeLight);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_announcement_detail );

        getActionBar().setDisplayHomeAsUpEnabled(true);

        webView = findViewById(R.id.content);
        annId = getIntent().getStringExtra("AnnId");

        loadDetail();

    }
}
