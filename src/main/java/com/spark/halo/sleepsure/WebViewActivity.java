/*
 * Shows the privacy policy, an HTML file bundled in the app's assets, in a WebView that is loaded
 * once in onCreate with default settings.
 */
package com.spark.halo.sleepsure;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.halosleep.sleepsurealt.R;

public class WebViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        WebView webView = findViewById(R.id.webView);
        webView.loadUrl("file:///android_asset/web/SleepSure_Privacy_Policy_FINAL.htm");
    }
}
