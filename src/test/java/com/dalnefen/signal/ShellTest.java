/*
 * Robolectric tests that launch MainActivity through the Shell helpers, play the page's load and
 * its "ready" message, then call the WebView's client and chrome callbacks and the back dispatcher
 * directly. The effects are read from what the activity exposes: its error panel, the intents it
 * started, toasts, and the scripts evaluated in its WebView. Each test builds its own activity,
 * and Shell.main marks the intro as seen first so the main shell shows. One test swaps the static
 * SupportLibReflectionUtil.features array, which every test in the JVM shares, so it puts the old
 * array back in a finally block.
 */
package com.dalnefen.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.window.OnBackInvokedCallback;

import java.lang.reflect.Proxy;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    static final String HOME = "https://kestrel.example/chat/";
    /**
     * The offline message that the error panel must show after a main-frame load error.
     */
    static final String OFFLINE = "Signal could not connect. Check your internet connection and try again.";

    /**
     * Builds a WebResourceRequest as a dynamic proxy. Only isForMainFrame answers; every other
     * method returns null, which Proxy turns into a NullPointerException for any method with a
     * primitive return type.
     */
    static WebResourceRequest request(boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(ShellTest.class.getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame") ? mainFrame : null);
    }

    /**
     * The browser is registered before launch so "Open in browser" has an activity to resolve to.
     * The VIEW intent opens HOME + "markets" rather than the launcher's start page.
     */
    @Test public void errorPanelRetriesAndRebuilds() {
        Shell.addBrowser("org.example.browser");
        MainActivity activity = Shell.ready(Shell.main(new Intent(Intent.ACTION_VIEW, Uri.parse(HOME + "markets"))), "markets");
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // A sub-frame error must leave the shell alone; only the main-frame error below brings up
        // the panel and clears pageReady.
        client.onReceivedError(activity.webView, request(false), null);
        assertNull(activity.errorPanel);
        client.onReceivedError(activity.webView, request(true), null);
        assertFalse(activity.pageReady);
        assertTrue(Shell.texts(activity.errorPanel).contains("Let\u2019s reconnect."));
        assertTrue(Shell.texts(activity.errorPanel).contains(OFFLINE));
        Shell.click(activity, "Open in browser");
        assertEquals("https://social-hub.example/chat/", shadowOf(activity).getNextStartedActivity().getDataString());
        // "Try again" on a load error reloads HOME itself, not the deep link that was open.
        Shell.click(activity, "Try again");
        assertNull(activity.errorPanel);
        assertEquals(HOME, shadowOf(activity.webView).getLastLoadedUrl());
        // The old WebView is kept so the test can check that the rebuild gives a different
        // instance; after the renderer dies, "Try again" loads HOME + "markets" again.
        WebView dead = activity.webView;
        assertTrue(client.onRenderProcessGone(dead, null));
        assertNull(activity.webView);
        Shell.click(activity, "Try again");
        assertNotNull(activity.webView);
        assertTrue(activity.webView != dead);
        assertEquals(HOME + "markets", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test public void anOldWebViewGetsTheUpdateNotice() {
        String[] features = SupportLibReflectionUtil.features;
        // An empty feature list plays a WebView too old for the page bridge, so the load ends in
        // the update notice instead of the page.
        SupportLibReflectionUtil.features = new String[0];
        try {
            MainActivity activity = Shell.main(Shell.launcher());
            Shell.load(activity);
            assertTrue(Shell.texts(activity.errorPanel).contains("Update Android System WebView, then reopen Signal. You can also use the browser."));
        } finally { SupportLibReflectionUtil.features = features; }
    }

    @Test public void linksLeaveForABrowserThatIsNotThisApp() {
        MainActivity activity = Shell.ready(Shell.main(Shell.launcher()), "feed");
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        // No browser is installed yet, so an outside link is consumed and a toast asks for a
        // browser.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://other.example/a"));
        assertEquals("Install a web browser to open this link.", ShadowToast.getTextOfLatestToast());
        // The app's own package is registered as a browser too; the intent that opens must still
        // target org.example.browser.
        Shell.addBrowser(activity.getPackageName());
        Shell.addBrowser("org.example.browser");
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, HOME + "rewards"));
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "https://other.example/a"));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://other.example/a", opened.getDataString());
        assertEquals("org.example.browser", opened.getPackage());
        client.shouldOverrideUrlLoading(activity.webView, "intent://other");
        assertEquals("This link is not supported.", ShadowToast.getTextOfLatestToast());
        // WebViewTransport is an inner class of WebView, so it needs an instance to construct.
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        // A window request without a user gesture is refused. The gestured one returns a popup
        // whose first navigation goes to the browser, after which the popup is destroyed.
        assertFalse(shadowOf(activity.webView).getWebChromeClient().onCreateWindow(activity.webView, false, false, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        assertTrue(shadowOf(activity.webView).getWebChromeClient().onCreateWindow(activity.webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport)));
        WebView popup = transport.getWebView();
        shadowOf(popup).getWebViewClient().shouldOverrideUrlLoading(popup, "https://other.example/popup");
        assertEquals("https://other.example/popup", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(shadowOf(popup).wasDestroyCalled());
        shadowOf(activity.webView).getDownloadListener().onDownloadStart("blob:https://kestrel.example/key", "", "", "application/json", 10);
        assertEquals("Reload Signal to use the encrypted-keyfile save dialog.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * callInstanceMethod is generic in its return type, hence the unchecked cast to
     * OnBackInvokedCallback.
     */
    @SuppressWarnings("unchecked")
    @Test public void backClosesPageDialogsThenGoesBackThenLeaves() {
        // The manifest opts in with android:enableOnBackInvokedCallback, but aapt's package leaves it out
        // and Robolectric doesn't read it from the source manifest, so the test sets it.
        ShadowApplication.setEnableOnBackInvokedCallback(true);
        MainActivity activity = Shell.ready(Shell.main(Shell.launcher()), "feed");
        // Reads the topmost registered callback through the dispatcher's private mActualDispatcher
        // field, since the public API offers no getter for it.
        OnBackInvokedCallback back = ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(activity.getOnBackInvokedDispatcher(), "mActualDispatcher"), "getTopCallback");
        back.onBackInvoked();
        // Back first sends Escape to the page; the page's answer then decides the next step.
        assertTrue(shadowOf(activity.webView).getLastEvaluatedJavascript().contains("KeyboardEvent('keydown',{key:'Escape'"));
        // The same callback is answered three times, changing canGoBack in between: "false" with
        // history calls goBack once, and "false" without history moves the task to the back.
        ValueCallback<String> answer = shadowOf(activity.webView).getLastEvaluatedJavascriptCallback();
        answer.onReceiveValue("true");
        shadowOf(activity.webView).setCanGoBack(true);
        answer.onReceiveValue("false");
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        shadowOf(activity.webView).setCanGoBack(false);
        answer.onReceiveValue("false");
        assertTrue(shadowOf(activity).isTaskMovedToBack());
    }

    @Test public void pauseAndResumeTellTheReadyPage() {
        // The controller is built by hand rather than through Shell.main so the test can drive
        // pause and resume itself; the intro flag is still set before setup.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, Shell.launcher());
        Shell.app().getSharedPreferences("MainActivity", 0).edit().putBoolean("introduced", true).commit();
        MainActivity activity = Shell.ready(controller.setup().get(), "feed");
        controller.pause();
        assertEquals("window.dispatchEvent(new Event('signal:native-background'));", shadowOf(activity.webView).getLastEvaluatedJavascript());
        controller.resume();
        assertEquals("window.dispatchEvent(new Event('signal:native-resume'));", shadowOf(activity.webView).getLastEvaluatedJavascript());
        // With a file chooser pending, pause evaluates no script, so the last one is still the
        // resume event.
        activity.filePathCallback = value -> { };
        controller.pause();
        assertEquals("window.dispatchEvent(new Event('signal:native-resume'));", shadowOf(activity.webView).getLastEvaluatedJavascript());
    }
}
