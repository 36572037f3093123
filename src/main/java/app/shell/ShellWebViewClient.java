/*
 * Serves two WebView roles chosen by mode. In mode 0 the owner is MainActivity: navigation stays
 * on app URLs, the progress bar and page-ready state are driven, and load, certificate and
 * renderer failures become the error panel. In any other mode the owner is the ShellChromeClient
 * that built a hidden popup WebView: its first navigation opens externally and the popup is then
 * destroyed.
 */
package app.shell;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalnefen.signal.MainActivity;

public final class ShellWebViewClient extends WebViewClient {
    public final Object owner;
    public final int mode;

    public ShellWebViewClient(Object owner, int mode) { this.mode = mode; this.owner = owner; }

    @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
        switch (mode) {
            case 0: { MainActivity a = (MainActivity) owner;
               // A non-app URL is sent outside, and returning true cancels its load in the
               // WebView; app URLs return false and load normally.
               boolean allowed = a.appConfig.isAppUrl(url);
               if (!allowed) a.openExternalLink(url);
               return !allowed; }
            // The popup exists only to capture the URL its window was opened with, so it is
            // destroyed once that URL is passed on.
            default: { MainActivity a = ((ShellChromeClient) owner).activity; a.openExternalLink(url); v.destroy(); return true; }
        }
    }

    @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        switch (mode) {
            case 0: {
                MainActivity a = (MainActivity) owner;
                String url = request.getUrl().toString();
                boolean allowed = a.appConfig.isAppUrl(url);
                if (!allowed) a.openExternalLink(url);
                return !allowed;
            }
            default: { MainActivity a = ((ShellChromeClient) owner).activity;
                a.openExternalLink(request.getUrl().toString());
                view.destroy();
                return true; }
        }
    }

    @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
        switch (mode) {
            // Only main-frame failures show the panel; a failed subresource leaves the page as it
            // is.
            case 0: { if (r.isForMainFrame()) MainActivity.showError((MainActivity) owner, "Signal could not connect. Check your internet connection and try again."); break; }
            default: super.onReceivedError(v, r, e);
        }
    }

    @Override public void onReceivedSslError(WebView v, SslErrorHandler h, SslError e) {
        switch (mode) {
            // Cancelling the handler stops the load instead of proceeding past the certificate
            // error.
            case 0: { h.cancel(); MainActivity.showError((MainActivity) owner, "A secure connection could not be verified. Check your connection and your device’s date and time."); break; }
            default: super.onReceivedSslError(v, h, e);
        }
    }

    @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
        switch (mode) {
            // Each start clears page-ready and error state and shows progress. A non-app URL that
            // still begins loading is stopped and replaced by the error panel.
            case 0: { MainActivity a = (MainActivity) owner; a.pageReady = false; a.showingError = false; a.progressBar.setVisibility(View.VISIBLE); if (!a.appConfig.isAppUrl(url)) { view.stopLoading(); MainActivity.showError(a, "This page opens in your browser."); } break; }
            default: super.onPageStarted(view, url, icon);
        }
    }

    @Override public void onPageFinished(WebView view, String url) {
        switch (mode) {
            // Skipped for non-app URLs and while an error is showing, so a failed load's finish
            // cannot hide the panel. Without web message listener support, an update notice is
            // shown instead of the page.
            case 0: { MainActivity a = (MainActivity) owner; if (!a.appConfig.isAppUrl(url) || a.showingError) break;
               if (!a.webMessageListenerEnabled) MainActivity.showError(a, "Update Android System WebView, then reopen Signal. You can also use the browser.");
               else { a.progressBar.setVisibility(View.GONE); a.removeErrorPanel(); } break; }
            default: super.onPageFinished(view, url);
        }
    }

    @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        switch (mode) {
            // The dead view is detached, destroyed and nulled so that retry builds a new one.
            // Returning true tells WebView the crash was handled, so the app process is not
            // killed.
            case 0: { if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
            view.destroy(); MainActivity a = (MainActivity) owner; a.webView = null; a.pageReady = false;
            MainActivity.showError(a, "The page was closed by Android. Reopen Signal to continue with your saved account.");
            return true; }
            default: return super.onRenderProcessGone(view, detail);
        }
    }
}
