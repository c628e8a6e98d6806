/*
 * Shows the web registration page in a WebView with JavaScript enabled. The plain WebViewClient
 * keeps navigation inside the view, and the WebChromeClient lets the page's JavaScript dialogs
 * appear.
 */
package th.co.calvino;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SignUpWebActivity extends AbstractActivity {

    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup_web);
        mWebView = findViewById(R.id.webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
        mWebView.loadUrl("https://web.trade-club.example/index.php/Site/authen/register");
    }

}
