/*
 * Configures a WebView for the feedback page and exposes a small JavaScript bridge to it. create
 * applies zoom, layout, cache and file-access settings, registers a new JsInterface under the name
 * "android" and installs a BaseWebViewClient wired to it. The caller then loads pages through
 * loadUrl. Page script reaches the host through JsCallback: openNewWeb forwards directly, while
 * backPressed posts to the view first. The client hides the view while a page loads, shows it on
 * finish, refuses file URLs outside the app's assets and cancels loads on SSL errors.
 */
package com.velvitra.app.activity.feedback;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class JsInterface {
    private WebView webView;
    /**
     * Holds the last URL passed to loadUrl, including ones routed through
     * shouldOverrideUrlLoading.
     */
    private String url;
    private JsCallback callback;

    public JsInterface(JsCallback callback, WebView webView) {
        this.callback = callback;
        this.webView = webView;
    }

    /**
     * 创建WebView参数的设置 和 js调用的注册
     */
    public static JsInterface create(WebView webView, int mode, JsCallback callback) {
        WebSettings webSettings = webView.getSettings();
        // setInitialScale takes a percentage and is applied before wide viewport and overview mode
        // fit the page.
        webView.setInitialScale(250);
        //不支持放大缩小
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        //支持javascript
        try {
            webSettings.setJavaScriptEnabled(true);
        } catch (Exception e) {
        }

        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);

        // mode comes from the caller unchanged.
        webSettings.setCacheMode(mode);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }
        webSettings.setBlockNetworkImage(false);
        webSettings.setBlockNetworkLoads(false);

        JsInterface jsInterface = new JsInterface(callback, webView);
        // Page script sees this object as window.android, and only methods marked
        // @JavascriptInterface are callable.
        webView.addJavascriptInterface(jsInterface, "android");
        BaseWebViewClient baseWebViewClient = new BaseWebViewClient();
        // The client must get its bridge before any load, because its page callbacks dereference
        // jsInterface.
        baseWebViewClient.setJsInterface(jsInterface);
        webView.setWebViewClient(baseWebViewClient);
        return jsInterface;
    }

    public void loadUrl(String url) {
        this.url = url;
        webView.loadUrl(this.url);
    }

    @JavascriptInterface
    public void openNewWeb(String url, String title) {
        if (this.callback != null) {
            callback.openUrl(url, title);
        }
    }

    @JavascriptInterface
    public void backPressed() {
        if (this.callback != null) {
            // Bridge calls arrive on a background thread; the activity is closed on the main one.
            webView.post(new Runnable() {
                @Override
                public void run() {
                    callback.onBackPressed();
                }
            });
        }
    }

    public interface JsCallback {
        void openUrl(String url, String title);

        void onBackPressed();
    }

    public static class BaseWebViewClient extends WebViewClient {
        private JsInterface jsInterface;

        public BaseWebViewClient() {
        }

        public void setJsInterface(final JsInterface jsInterface) {
            this.jsInterface = jsInterface;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Uses the bridge's WebView rather than the view argument. The view stays hidden until
            // onPageFinished.
            jsInterface.webView.setVisibility(View.GONE);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            jsInterface.webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Blocked URLs return true so the WebView drops the navigation. Allowed ones are
            // loaded through the bridge so its url field follows.
            if (!isLoadableUrl(url)) {
                return true;
            }
            jsInterface.loadUrl(url);
            return false;
        }

        private static boolean isLoadableUrl(String url) {
            if (url == null) {
                return false;
            }
            Uri uri = Uri.parse(url);
            if (!"file".equalsIgnoreCase(uri.getScheme())) {
                return true;
            }
            String path = uri.getPath();
            return path != null && path.startsWith("/android_asset/") && !path.contains("..");
        }


        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling stops the load on any certificate error instead of proceeding.
            handler.cancel();
        }
    }
}
