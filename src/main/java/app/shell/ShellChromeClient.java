/*
 * Chrome client for the main WebView. It mirrors load progress into the progress bar, denies all
 * web permission requests, and turns user-started popups into external links. File inputs are
 * served through the system document picker.
 */
package app.shell;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.dalnefen.signal.MainActivity;

import java.util.Arrays;

public final class ShellChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public ShellChromeClient(MainActivity a) { this.activity = a; }

    @Override public void onProgressChanged(WebView v, int p) { activity.progressBar.setProgress(p); }

    @Override public boolean onCreateWindow(WebView v, boolean dialog, boolean user, Message msg) {
        // Windows opened without a user gesture are refused. A user-started one gets a hidden
        // WebView whose mode 1 client sends its URL outside.
        if (!user) return false;
        WebView hidden = new WebView(activity);
        hidden.setWebViewClient(new ShellWebViewClient(this, 1));
        ((WebView.WebViewTransport) msg.obj).setWebView(hidden); msg.sendToTarget(); return true;
    }

    @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }

    @Override public boolean onShowFileChooser(WebView v, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
        MainActivity a = activity;
        if (!a.appConfig.isAppUrl(v.getUrl()) || a.destroyed) { filePathCallback.onReceiveValue(null); return true; }
        // Only one chooser callback is kept, so a pending one is answered with null first and its
        // page does not wait forever.
        if (a.filePathCallback != null) a.filePathCallback.onReceiveValue(null);
        a.filePathCallback = filePathCallback;
        boolean image = Arrays.stream(params.getAcceptTypes()).anyMatch(new ImageMimePredicate());
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType(image ? "image/*" : "*/*");
        if (!image) i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/json", "application/octet-stream", "text/plain"});
        try { a.startActivityForResult(i, MainActivity.REQ_FILE); } catch (ActivityNotFoundException e) {
            a.filePathCallback = null; filePathCallback.onReceiveValue(null); a.toast("No document picker is installed."); }
        return true;
    }
}
