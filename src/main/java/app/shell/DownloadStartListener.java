/*
 * Handles downloads started in the WebView. URLs that AppConfig allows to open externally go to
 * the external link handler. Anything else only gets a toast pointing to the keyfile save dialog,
 * and nothing is downloaded here.
 */
package app.shell;

import android.webkit.DownloadListener;

import bridge.AppConfig;
import com.dalnefen.signal.MainActivity;

public final class DownloadStartListener implements DownloadListener {
    public final MainActivity activity;

    public DownloadStartListener(MainActivity a) { this.activity = a; }

    @Override public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimeType, long contentLength) {
        if (AppConfig.canOpenExternally(url)) activity.openExternalLink(url);
        else activity.toast("Reload Signal to use the encrypted-keyfile save dialog.");
    }
}
