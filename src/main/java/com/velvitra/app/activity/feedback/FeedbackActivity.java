/*
 * Hosts the feedback form, a local asset page shown in a WebView, and serves the page's image
 * upload requests. setupWebView hands the WebView to JsInterface, which configures it and
 * registers this activity as the bridge callback. When the page asks for a file, the chrome client
 * stores the WebView's callback in one of two fields. launchFileChooser then starts a system image
 * picker under request code 10000, and onActivityResult answers whichever callback is pending. The
 * WebView is torn down in onDestroy.
 */
package com.velvitra.app.activity.feedback;

import android.annotation.TargetApi;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.camera.snapfliter.R;
import com.velvitra.app.activity.BaseActivity;
import com.velvitra.utils.AppUtils;

import java.io.File;

public class FeedbackActivity extends BaseActivity implements JsInterface.JsCallback {
    private WebView webView;
    private JsInterface jsInterface;
    /**
     * Kept so onActivityResult can pass the same chooser intent to AppUtils.getFilePath for
     * single-file results.
     */
    private Intent chooserIntent;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this screen be started from any Context, including one that is
     * not an Activity.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, FeedbackActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);
        setupWebView();
    }

    private void setupWebView() {
        webView = findViewById(R.id.webView);
        // Drops bridge objects that older system WebViews register under these names, so page
        // script sees only the "android" bridge that JsInterface.create adds.
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");

        // Cache mode 0 goes straight to WebSettings.setCacheMode. The call also installs the page
        // client that hides this view while a page loads.
        jsInterface = JsInterface.create(webView, 0, this);
        // Loading through jsInterface rather than webView records the URL in the bridge object.
        jsInterface.loadUrl("file:///android_asset/fb/index.html?m=Client&a=postView&appid=YOUR_APP_ID");

        webView.setWebChromeClient(chromeClient);

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Only one of these is set per request: the openFileChooser overloads use the single-Uri form,
     * and onShowFileChooser uses the array form.
     */
    private ValueCallback<Uri> singleFileCallback;
    private ValueCallback<Uri[]> multiFileCallback;

    private WebChromeClient chromeClient = new WebChromeClient() {

        // These overloads are not part of WebChromeClient's public API, so they carry no
        // @Override. Each stores the single-Uri callback and opens the same picker.
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            singleFileCallback = uploadMsg;
            launchFileChooser();
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            singleFileCallback = uploadMsg;
            launchFileChooser();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            singleFileCallback = uploadMsg;
            launchFileChooser();
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> uploadMsg, FileChooserParams fileChooserParams) {
            multiFileCallback = uploadMsg;
            launchFileChooser();
            // Returning true tells the WebView the callback will be answered, which
            // onActivityResult does with a result or null.
            return true;
        }

    };

    private void launchFileChooser() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        chooserIntent = Intent.createChooser(i, "Image Chooser");
        // Request code 10000 is what onActivityResult and handleFileChooserResult check to match
        // the picker's answer.
        startActivityForResult(chooserIntent, 10000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick still answers each pending callback with null, so the page is not left
        // waiting.
        if (resultCode != RESULT_OK) {
            if (singleFileCallback != null) {
                singleFileCallback.onReceiveValue(null);
            }
            if (multiFileCallback != null) {
                multiFileCallback.onReceiveValue(null);
            }
            return;
        }

        if (requestCode == 10000 && (singleFileCallback != null || multiFileCallback != null)) {
            // If both callbacks are set, only the array callback is answered here.
            if (multiFileCallback != null) {
                handleFileChooserResult(requestCode, resultCode, data);
            } else if (singleFileCallback != null) {
                // The single-Uri callback gets a file Uri built from the path that
                // AppUtils.getFilePath returns for the picked item.
                String filePath = AppUtils.getFilePath(this, chooserIntent, data);
                Uri uri = Uri.fromFile(new File(filePath));
                singleFileCallback.onReceiveValue(uri);
                singleFileCallback = null;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleFileChooserResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10000 && multiFileCallback != null) {
            Uri[] results = null;
            // Check that the response is a good one
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String dataString = data.getDataString();
                    ClipData clipData = data.getClipData();
                    // Multi-selection arrives as ClipData with one Uri per item, so three picked
                    // images give an array of length 3.
                    if (clipData != null) {
                        results = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            results[i] = item.getUri();
                        }
                    }
                    // A data string replaces any ClipData array with a single-element array, so a
                    // one-image pick yields [that Uri]. If neither is present, results stays null.
                    if (dataString != null)
                        results = new Uri[]{Uri.parse(dataString)};
                }
            }
            // Clearing the field afterward lets the next chooser request start fresh.
            multiFileCallback.onReceiveValue(results);
            multiFileCallback = null;
        }
    }

    @Override
    public void openUrl(String url, String title) {
        // Any openNewWeb call from the page opens another instance of this screen through start.
        FeedbackActivity.start(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing child views and history before destroy, then nulling the field, leaves no
        // reference to the destroyed WebView.
        if (null != webView) {
            webView.removeAllViews();
            webView.setTag(null);
            webView.clearHistory();
            webView.destroy();
            webView = null;
        }
    }
}
