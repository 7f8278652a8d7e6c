/*
 * Shows a web page in an in-app WebView, using the URL, title key and close flag passed as intent
 * extras. initWebView configures the view and routes some links out of the WebView. It also
 * replaces failed remote loads with a bundled error page and drives a progress bar whose width
 * follows load progress. When navigation reaches a URL containing registrierung-app-finished, the
 * activity returns that URL's login query parameter under PARAM_LOGIN as its result and finishes.
 * Back steps through WebView history unless the close flag is set or the current page is a file
 * URL.
 */
package de.renvino.webweaver;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import de.renvino.webweaver.utility.Translator;

public class WebBrowserActivity extends MasterActivity {

    public static final String PARAM_START_URL = "PARAM_START_URL";
    public static final String PARAM_CLOSE = "PARAM_CLOSE";
    public static final String PARAM_TITLE = "PARAM_TITLE";
    public static final String PARAM_LOGIN = "PARAM_LOGIN";

    WebView contentWebView;
    View progressView;

    /**
     * When true, Back closes the activity immediately instead of stepping back through page
     * history.
     */
    boolean closeApp = false;

    /**
     * Posts the delayed hiding of the progress bar once a load reaches 100.
     */
    private final Handler handler = new Handler();

    String title = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        hasPermission = true;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webbrowser);

        updateBackActivity();

        contentWebView = (WebView)findViewById(R.id.contentWebView);
        initWebView(contentWebView);

        progressView = findViewById(R.id.progressView);

        if (getIntent().hasExtra(PARAM_START_URL)) {

            String url = getIntent().getStringExtra(PARAM_START_URL);
            // Without a start URL, nothing is loaded.
            contentWebView.loadUrl(url);
        }

        if (getIntent().hasExtra(PARAM_TITLE)) {
            title = getIntent().getStringExtra(PARAM_TITLE);
        }

        if (getIntent().hasExtra(PARAM_CLOSE)) {
            closeApp = getIntent().getBooleanExtra(PARAM_CLOSE, false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title extra is used as a translation key; it is empty when no PARAM_TITLE was
        // passed.
        setToolbarTitleKey(title);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar home button forces the activity to close rather than going back in page
            // history; afterwards the superclass still handles the item.
            closeApp = true;
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (closeApp) {
            super.onBackPressed();
        } else {
            // History is used only when there is a previous page and the current page is not a
            // file URL, such as the bundled error page; otherwise the activity closes.
            if (contentWebView.canGoBack() && !contentWebView.getUrl().startsWith("file")) {
                contentWebView.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    public void initWebView(WebView webView) {

        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setSupportMultipleWindows(false);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowContentAccess(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setAllowFileAccess(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("webbrowser", "onPageStarted");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("webbrowser", "onPageFinished " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The registration flow ends here. The login is taken from the query string,
                // returned as RESULT_OK and the activity finishes, without loading the URL.
                if (url.contains("registrierung-app-finished")) {

                    Uri uri = Uri.parse(url);
                    String login = uri.getQueryParameter("login");

                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(PARAM_LOGIN, login);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();

                    Log.i("Registration", url);

                    return true;
                }

                // Any scheme other than http, https (which also starts with "http") or file, such
                // as tel: or mailto:, is handed to another app.
                if ( !(url.startsWith("http") || url.startsWith("file") ) ) {
                    openExternally(url);
                    return true;
                }

                // Map links are opened externally even over http(s).
                if (url.startsWith("http://maps.") || url.startsWith("https://maps.")) {
                    openExternally(url);
                    return true;
                }

                // Returning false lets the WebView load the URL itself.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // Failures of file URLs are ignored, so a failing error page is not reloaded again
                // and again.
                if (failingUrl.startsWith("file://")) {
                    return;
                }

                // Each value is passed through Uri.encode, so characters like & or ? in the
                // failing URL cannot break the error page's query string.
                String url = "file:///android_asset/appnotfound.html?link=" + Uri.encode(failingUrl) +
                        "&message=" + Uri.encode(Translator.getTranslation("weberror_message")) +
                        "&title=" + Uri.encode(Translator.getTranslation("weberror_load_new"));

                view.loadUrl(url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel(); // Android default behaviour
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {

                if (progressView == null) {
                    return;
                }

                // The bar is made visible again when a new load starts after it was hidden.
                if (newProgress < 100 && progressView.getVisibility() == View.GONE) {
                    progressView.setVisibility(View.VISIBLE);
                }

                // The bar is at least 50 px wide and grows with progress. For example, with a 1050
                // px WebView, fullWidth is 1000, progress 40 gives 50 + 400 = 450 px, and progress
                // 100 gives the full 1050 px.
                int fullWidth = webView.getWidth() - 50;
                int width = 50 + fullWidth * newProgress / 100;

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressView.getLayoutParams();
                params.width = width;
                progressView.setLayoutParams(params);

                progressView.invalidate();

                if (newProgress == 100) {
                    // Any pending hide is removed before posting a new one, so only one hide is
                    // ever queued and the bar disappears 300 ms after the last 100 report.
                    handler.removeCallbacks(finishProgressAfterTime);
                    handler.postDelayed(finishProgressAfterTime, 300);
                }
            }

        });
    }

    private Runnable finishProgressAfterTime = new Runnable() {
        public void run() {
            if (progressView != null) {
                progressView.setVisibility(View.GONE);
            }
            if (handler != null) {
                handler.removeCallbacks(this);
            }
        }
    };


    public int convertDpToPixel(float dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The result is truncated to an int; for example, 10 dp at 480 dpi gives 10 × 3 = 30 px.
        int px = (int) (dp * (metrics.densityDpi / 160f));
        return px;
    }

    public void openExternally(String url) {

        if (url.startsWith("tel:")) {
            // Hyphens, spaces and slashes are removed from phone links, so "tel:0123-45 67/8"
            // becomes "tel:012345678".
            url = url.replaceAll("([- \\/])", "");
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));

        // If no app can handle the link, a long toast is shown instead of the activity crashing.
        try {
            startActivity(intent);
        }
        catch ( ActivityNotFoundException anfe )
        {
            Toast toast = Toast.makeText(this, "Sie haben keine geeignete Anwendung zum Öffnen dieses Dateityps installiert", Toast.LENGTH_LONG );
            toast.show();
        }

    }
}
