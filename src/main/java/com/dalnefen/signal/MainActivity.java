/*
 * Hosts the web app inside one WebView and wraps it in a native shell built entirely in code. On
 * first launch an intro screen is shown; once the "introduced" preference is true, onCreate goes
 * straight to showMainUi, which builds a header, progress bar, WebView and bottom tab bar. The
 * page talks to the activity through a message listener registered for the app origin, and the
 * activity answers by dispatching window events through evaluateJavascript. Scripts sent before
 * the page reports "ready" are held in pendingScript. A keyfile export runs from a bridge message
 * through a create-document picker to a background save on the single-thread executor.
 */
package com.dalnefen.signal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import compat.ProviderCache;

import bridge.AppConfig;
import bridge.BridgeTarget;
import features.FeatureRegistry;
import bridge.ProviderFactory;
import bridge.ProviderWrapper;

import app.shell.BackDispatch;
import app.shell.BackPressCallback;
import shell.BridgeMessageListener;
import app.shell.DialogClickListener;
import app.shell.DownloadStartListener;
import app.shell.FileSaveTask;
import app.shell.InsetsListener;
import app.shell.JsBackResultCallback;
import app.shell.NavClickListener;
import app.shell.NotificationTask;
import app.shell.ShareClickListener;
import app.shell.ShellChromeClient;
import app.shell.ShellWebViewClient;
import app.shell.ToolbarClickListener;

import app.alerts.ReflectiveProxyHandler;
import app.alerts.SignalAlerts;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Palette shared by the intro screen, the main shell and the static showError panel.
     */
    public static final int colorDark = Color.rgb(16, 43, 36);
    public static final int colorAccent = Color.rgb(192, 237, 137);
    public static final int colorBackground = Color.rgb(247, 249, 244);
    /**
     * Request codes that onActivityResult and onRequestPermissionsResult compare against, so they
     * must stay distinct from each other.
     */
    private static final int REQ_KEY = 2102;
    public static final int REQ_FILE = 2101;
    public static final int REQ_NOTIFICATIONS = 2103;

    /**
     * Holds the app origin and decides through isAppUrl which URLs count as app pages. Nearly
     * every call into the page is gated on that check.
     */
    public final AppConfig appConfig = new AppConfig();
    /**
     * A single thread, so file saves and notification tasks run one at a time, in the order they
     * were submitted. It is shut down in onDestroy.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public LinearLayout mainLayout;
    public WebView webView;
    public ProgressBar progressBar;
    public FrameLayout webContainer;
    public LinearLayout tabBar;
    /**
     * Maps page keys such as "feed" to their tab views; selectTab walks these entries to set the
     * highlight.
     */
    public final HashMap<String, LinearLayout> tabViews = new HashMap<>();
    /**
     * Becomes true only when the page sends a "ready" message, and showError resets it to false.
     * While it is false, actions are queued instead of evaluated.
     */
    public boolean pageReady;
    /**
     * Holds only the most recent queued action, so a second sendNativeAction before the page is
     * ready overwrites the first.
     */
    public String pendingScript;
    public String startUrl;
    /**
     * Text received through a share intent, cut to at most 2400 characters. showDraftPrompt
     * consumes it once.
     */
    public String sharedText;
    /**
     * Callback for the page's file chooser. It must be answered exactly once, either in
     * onActivityResult or with null in onDestroy.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Non-null while a keyfile export is in flight, from the bridge request until the save
     * finishes or fails. clearKeyfile zero-fills it.
     */
    public byte[] keyfileBytes;
    public String exportId;
    public BridgeTarget exportCallback;
    public LinearLayout errorPanel;
    public boolean showingError;
    public boolean destroyed;
    public boolean webMessageListenerEnabled;
    public boolean notificationBusy;
    /**
     * Set when FileSaveTask is submitted, so that onDestroy does not zero the byte array while the
     * background write may still be reading it.
     */
    public boolean saveInProgress;
    public boolean resumed;

    public MainActivity() {
        // Set in the constructor so that isAppUrl, homeUrl and the listener registration all see
        // the origin before onCreate runs.
        appConfig.origin = "https://kestrel.example";
    }

    /**
     * Picks the start URL, captures any shared text, and then shows either the main UI or the
     * intro screen, depending on a private preference.
     */
    @SuppressWarnings("deprecation")
    @Override public final void onCreate(Bundle state) {
        super.onCreate(state);
        // FLAG_SECURE stops screenshots and the recent-apps preview of this window, which can show
        // wallet content.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setStatusBarColor(colorDark);
        getWindow().setNavigationBarColor(colorDark);
        // Incoming intent data is used only if isAppUrl accepts it; any other link, or no data at
        // all, falls back to the home URL.
        startUrl = appConfig.isAppUrl(getIntent().getDataString()) ? getIntent().getDataString() : appConfig.homeUrl();
        readSharedText(getIntent());
        if (getPreferences(MODE_PRIVATE).getBoolean("introduced", false)) showMainUi();
        else {
            // The light-bar flags switch the status and navigation icons to dark so they stay
            // visible on the light intro background. showMainUi resets these flags.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
            getWindow().setStatusBarColor(colorBackground);
            getWindow().setNavigationBarColor(colorBackground);
            ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
            scroll.setBackgroundColor(colorBackground);
            LinearLayout root = createColumn();
            root.setPadding(dp(28), dp(36), dp(28), dp(30));
            ImageView mark = new ImageView(this); mark.setImageResource(R.drawable.signal_mark); mark.setPadding(dp(11), dp(11), dp(11), dp(11));
            mark.setBackground(roundedBackground(colorDark, 22));
            root.addView(mark, new LinearLayout.LayoutParams(dp(78), dp(78)));
            TextView brand = createText("ACME SIGNAL  /  ANDROID", 11, Color.rgb(93, 116, 76), true);
            brand.setLetterSpacing(0.12f);
            addWithTopMargin(root, brand, 27);
            TextView title = createText("Ideas worth\ntalking about.", 38, colorDark, true);
            title.setLineSpacing(dp(1), 1f); addWithTopMargin(root, title, 17);
            TextView sub = createText("The crypto conversation, with a wallet at its heart.", 17, Color.rgb(99, 118, 93), false);
            sub.setLineSpacing(dp(5), 1f); addWithTopMargin(root, sub, 17);
            addFeatureRow(root, R.drawable.ic_wallet, "Your wallet. Your identity.", "Import an encrypted Acme keyfile or create a wallet on your phone.");
            addFeatureRow(root, R.drawable.ic_markets, "Markets meet conversation.", "Track crypto prices and jump into a $BTC or $ETH discussion.");
            addFeatureRow(root, R.drawable.ic_rewards, "Support useful ideas.", "Share research, tip people and earn from the funded Acme reward pool.");
            Button open = createButton(colorDark, "Open Signal", Color.WHITE); addWithTopMargin(root, open, 26);
            open.setOnClickListener(new ToolbarClickListener(this, 0));
            TextView legal = createText("By using Signal you agree to its Terms of Use. Read how your wallet and public activity are handled.", 12, Color.rgb(111, 125, 102), false);
            legal.setLineSpacing(dp(4), 1f); addWithTopMargin(root, legal, 16);
            LinearLayout links = new LinearLayout(this); links.setGravity(Gravity.START);
            // Builds two equal-width link buttons, one per page key. Each key goes to
            // NavClickListener with mode 0, whereas the bottom tabs use mode 1.
            for (String page : Arrays.asList("privacy", "terms")) {
                Button link = createButton(Color.TRANSPARENT, page.equals("privacy") ? "Privacy Policy" : "Terms of Use", colorDark);
                link.setTextSize(12);
                links.addView(link, new LinearLayout.LayoutParams(0, dp(48), 1));
                link.setOnClickListener(new NavClickListener(this, page, 0));
            }
            root.addView(links); scroll.addView(root); setContentView(scroll);
            // requestApplyInsets forces an immediate pass through InsetsListener rather than
            // waiting for the next layout.
            scroll.setOnApplyWindowInsetsListener(new InsetsListener(this));
            scroll.requestApplyInsets();
        }
        // On API 33 and later, back presses arrive through the OnBackInvokedDispatcher callback.
        // Older versions reach handleBack through onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) BackDispatch.registerBackCallback(getOnBackInvokedDispatcher(), new BackPressCallback(this));
    }

    @SuppressWarnings("deprecation")
    public final void showMainUi() {
        tabViews.clear();
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        getWindow().setStatusBarColor(colorDark);
        getWindow().setNavigationBarColor(colorDark);
        mainLayout = createColumn(); mainLayout.setBackgroundColor(colorDark);
        LinearLayout header = new LinearLayout(this); header.setPadding(dp(17), dp(5), dp(8), dp(5));
        header.setGravity(Gravity.CENTER_VERTICAL); header.setBackgroundColor(colorDark);
        ImageView mark = new ImageView(this); mark.setImageResource(R.drawable.signal_mark); header.addView(mark, new LinearLayout.LayoutParams(dp(32), dp(40)));
        LinearLayout names = createColumn(); names.setPadding(dp(8), 0, 0, 0);
        names.addView(createText("signal.", 21, Color.WHITE, true));
        TextView sub = createText("THE CRYPTO CONVERSATION", 8, Color.rgb(171, 197, 160), false); sub.setLetterSpacing(0.12f); names.addView(sub);
        header.addView(names, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button wallet = createIconButton(R.drawable.ic_wallet, "Connect or unlock wallet"); wallet.setOnClickListener(new ToolbarClickListener(this, 1)); header.addView(wallet, new LinearLayout.LayoutParams(dp(48), dp(48)));
        Button more = createIconButton(R.drawable.ic_more, "More options"); more.setOnClickListener(new ToolbarClickListener(this, 2)); header.addView(more, new LinearLayout.LayoutParams(dp(48), dp(48)));
        // A full-width header 62dp tall.
        mainLayout.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(62)));
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progressBar.setMax(100);
        progressBar.setProgressTintList(ColorStateList.valueOf(colorAccent)); mainLayout.addView(progressBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(2)));
        // A height of 0 with weight 1 lets the web area take all the space left between the header
        // plus progress bar and the tab bar.
        webContainer = new FrameLayout(this); webContainer.setBackgroundColor(colorBackground); mainLayout.addView(webContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Turning off contents debugging is process-wide and affects every WebView in the app, not
        // only this one.
        webView = new WebView(this); webView.setBackgroundColor(colorBackground); WebView.setWebContentsDebuggingEnabled(false);
        WebSettings settings = webView.getSettings(); settings.setJavaScriptEnabled(true); settings.setDomStorageEnabled(true);
        // Disables file-URL access, while content-URI access stays enabled and mixed HTTP content
        // is always blocked.
        settings.setAllowFileAccess(false); settings.setAllowFileAccessFromFileURLs(false); settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowContentAccess(true); settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSafeBrowsingEnabled(true);
        // Multiple windows are allowed, but script cannot open them automatically without a user
        // gesture.
        settings.setMediaPlaybackRequiresUserGesture(true); settings.setSupportMultipleWindows(true); settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // Appends a marker to the default user agent so the server can tell requests from this
        // shell apart from a browser.
        settings.setUserAgentString(settings.getUserAgentString() + " AcmeSignalAndroid/1");
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are refused for this WebView, while first-party cookies are
        // accepted.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false);
        // Stored once here, whereas postExportResult queries the feature again on every call.
        webMessageListenerEnabled = SignalAlerts.isFeatureSupported("WEB_MESSAGE_LISTENER");
        if (SignalAlerts.isFeatureSupported("WEB_MESSAGE_LISTENER")) {
            // Registers the page bridge for the app origin, reusing a cached provider where supported.
            BridgeMessageListener listener = new BridgeMessageListener(this);
            // The registration needs the message-listener feature. The exception thrown here is
            // not caught within showMainUi.
            if (!FeatureRegistry.messageListener.isSupported()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            ProviderWrapper wrapper;
            // When supported, one wrapper per WebView is cached in a WeakHashMap keyed by the
            // WebView, so an entry can drop once that WebView is no longer referenced.
            if (FeatureRegistry.cachedAdapter.isSupported()) {
                wrapper = ProviderCache.adapters.get(webView);
                if (wrapper == null) {
                    wrapper = new ProviderWrapper(ProviderFactory.factory.createWebView(webView));
                    ProviderCache.adapters.put(webView, wrapper);
                }
            } else {
                wrapper = new ProviderWrapper(ProviderFactory.factory.createWebView(webView));
            }
            // Only pages from appConfig.origin can post to the object injected into the page as
            // "SignalNative".
            String[] origins = {appConfig.origin};
            AppConfig handler = new AppConfig(listener);
            wrapper.boundary.addWebMessageListener("SignalNative", origins, new ReflectiveProxyHandler(handler));
        }
        // The view client, chrome client and download listener all get this activity and call back
        // into its public methods.
        webView.setWebViewClient(new ShellWebViewClient(this, 0)); webView.setWebChromeClient(new ShellChromeClient(this));
        webView.setDownloadListener(new DownloadStartListener(this)); webContainer.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        tabBar = new LinearLayout(this); tabBar.setGravity(Gravity.CENTER_VERTICAL); tabBar.setPadding(dp(7), dp(6), dp(7), dp(5)); tabBar.setBackgroundColor(colorBackground);
        // Tabs are added left to right in this order, and their keys must match the page names
        // sent in "navigation" and "ready" messages.
        addTab("feed", "Home", R.drawable.ic_home); addTab("markets", "Markets", R.drawable.ic_markets); addTab("rewards", "Rewards", R.drawable.ic_rewards); addTab("payments", "Payments", R.drawable.ic_wallet);
        mainLayout.addView(tabBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(65))); setContentView(mainLayout);
        mainLayout.setOnApplyWindowInsetsListener(new InsetsListener(this));
        mainLayout.requestApplyInsets();
        // Highlights "feed" before the load starts, and the page's "ready" message then corrects
        // it to the page it actually opened.
        selectTab("feed"); webView.loadUrl(startUrl);
    }

    /**
     * Child order matters: the icon is child 0 and the label child 1, the indices selectTab reads
     * when recoloring.
     */
    public final void addTab(String page, String label, int icon) {
        LinearLayout tab = createColumn(); tab.setGravity(Gravity.CENTER); tab.setPadding(dp(4), dp(5), dp(4), dp(5));
        tab.setContentDescription(label);
        tab.setFocusable(true); tab.setClickable(true);
        ImageView view = new ImageView(this); view.setImageResource(icon); tab.addView(view, new LinearLayout.LayoutParams(dp(23), dp(23)));
        TextView text = createText(label, 10, colorDark, false); text.setPadding(0, dp(4), 0, 0); text.setGravity(Gravity.CENTER); text.setMaxLines(1); text.setEllipsize(TextUtils.TruncateAt.END); tab.addView(text);
        tab.setOnClickListener(new NavClickListener(this, page, 1));
        tabBar.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1)); tabViews.put(page, tab);
    }

    /**
     * Visits every tab and selects only the one whose key equals active. With an unknown key every
     * tab ends up unselected; for example, "explore" passes the navigation allowlist but has no
     * tab.
     */
    public final void selectTab(String active) {
        for (Map.Entry<String, LinearLayout> entry : tabViews.entrySet()) {
            boolean selected = entry.getKey().equals(active);
            LinearLayout tab = entry.getValue(); tab.setSelected(selected);
            tab.setBackground(roundedBackground(selected ? Color.rgb(231, 240, 220) : Color.TRANSPARENT, 14));
            ((ImageView) tab.getChildAt(0)).setColorFilter(selected ? Color.rgb(61, 106, 38) : Color.rgb(137, 153, 127));
            ((TextView) tab.getChildAt(1)).setTextColor(selected ? Color.rgb(61, 106, 38) : Color.rgb(110, 128, 100));
        }
    }

    /**
     * Builds one intro row: a tinted icon on a rounded square, with a bold title above a body text
     * in a column that takes the remaining width.
     */
    public final void addFeatureRow(LinearLayout root, int icon, String title, String body) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.TOP); row.setPadding(0, dp(22), 0, 0);
        ImageView image = new ImageView(this); image.setImageResource(icon); image.setColorFilter(Color.rgb(89, 124, 58)); image.setPadding(dp(10), dp(10), dp(10), dp(10));
        image.setBackground(roundedBackground(Color.rgb(231, 240, 220), 13)); row.addView(image, new LinearLayout.LayoutParams(dp(46), dp(46)));
        LinearLayout copy = createColumn(); copy.setPadding(dp(13), 0, 0, 0); row.addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        copy.addView(createText(title, 15, colorDark, true)); TextView descriptionText = createText(body, 13, Color.rgb(110, 127, 99), false);
        descriptionText.setLineSpacing(dp(4), 1f); addWithTopMargin(copy, descriptionText, 6);
        root.addView(row);
    }

    /**
     * Stores the new intent and reads any shared text from it. An app link is sent to a ready page
     * as an "open-link" action so the page can route in place, and loaded directly otherwise. A
     * non-link intent on a ready page offers the draft prompt. While the intro screen is showing,
     * webView is null and shared text simply waits for the page's "ready".
     */
    @Override public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent); readSharedText(intent);
        if (webView != null) if (appConfig.isAppUrl(intent.getDataString())) {
            if (pageReady) {
                sendNativeAction("open-link", intent.getDataString());
            } else {
                webView.loadUrl(intent.getDataString());
            }
        } else if (pageReady) {
            showDraftPrompt();
        }
    }

    @Override public final void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Answers the page's file chooser. Only a content URI is passed on; a cancelled pick,
        // missing data or any other scheme is reported as null.
        if (request == REQ_FILE && filePathCallback != null) {
            Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
            if (uri != null && !"content".equals(uri.getScheme())) uri = null;
            // The field is cleared before the callback is invoked, so no later path can answer the
            // same request twice.
            ValueCallback<Uri[]> callback = filePathCallback; filePathCallback = null;
            callback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
        } else if (request == REQ_KEY && keyfileBytes != null) {
            // The id and target are copied first because clearKeyfile nulls the fields they came
            // from.
            String id = exportId; BridgeTarget target = exportCallback;
            try {
                Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
                if (uri == null) {
                    postExportResult(target, id, false, "Saving was cancelled. Your wallet is still open; choose Export to try again.");
                    clearKeyfile();
                } else if ("content".equals(uri.getScheme()) && appConfig.isAppUrl(webView.getUrl())) {
                    // The bytes are handed to the background task, and clearKeyfile is not called
                    // on this path.
                    byte[] bytes = keyfileBytes; saveInProgress = true;
                    executor.execute(new FileSaveTask(this, uri, bytes, target, id));
                } else { throw new IllegalArgumentException(); }
            } catch (Exception ignored) {
                postExportResult(target, id, false, "The file could not be saved. Choose another location and retry.");
                clearKeyfile();
            }
        }
    }

    @SuppressWarnings("deprecation")
    @Override public final void onBackPressed() { if (Build.VERSION.SDK_INT < 33) handleBack(); else super.onBackPressed(); }
    /**
     * Back handling in order: on a ready app page a script closes an open dialog with an Escape
     * keydown and reports true or false to JsBackResultCallback; otherwise the WebView goes back
     * in its history; with no history the task moves to the background instead of finishing.
     */
    public final void handleBack() {
        if (webView == null) { finish(); return; }
        if (pageReady && appConfig.isAppUrl(webView.getUrl())) webView.evaluateJavascript("(()=>{if(document.querySelector('[role=dialog]')){document.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape',bubbles:true}));return true;}return false;})()", new JsBackResultCallback(this));
        else if (webView != null && webView.canGoBack()) webView.goBack(); else moveTaskToBack(true);
    }

    /**
     * Tells the page it is going to the background, except while a file chooser or export picker
     * is open or during a configuration change, since those pauses do not mean the user left.
     * Cookies are flushed on every pause.
     */
    @Override public final void onPause() {
        resumed = false;
        if (webView != null) {
            if (filePathCallback == null && keyfileBytes == null && !isChangingConfigurations()) dispatchBackgroundEvent();
            webView.onPause(); CookieManager.getInstance().flush();
        }
        super.onPause();
    }
    /**
     * Marks the activity as resumed, resumes the WebView, and fires the resume event only on a
     * ready app page.
     */
    @Override public final void onResume() { super.onResume(); resumed = true; if (webView != null) { webView.onResume(); if (pageReady && appConfig.isAppUrl(webView.getUrl())) webView.evaluateJavascript("window.dispatchEvent(new Event('signal:native-resume'));", null); } }
    /**
     * Builds the event detail with JSONObject so the values are escaped into a valid object
     * literal. For example, type "open-link" with value v gives detail
     * {"type":"open-link","value":v}, and a null value omits the key.
     */
    public final void sendNativeAction(String type, String value) {
        try {
            JSONObject detail = new JSONObject().put("type", type);
            if (value != null) detail.put("value", value);
            String script = "window.dispatchEvent(new CustomEvent('signal:native-action',{detail:" + detail + "}));";
            // If the page is not ready or has left the app origin, the script waits in
            // pendingScript and is flushed on the next "ready".
            if (pageReady && appConfig.isAppUrl(webView.getUrl())) webView.evaluateJavascript(script, null);
            else pendingScript = script;
        } catch (Exception ignored) { toast("Please wait for Signal to connect."); }
    }
    public final void handleBridgeMessage(JSONObject message, BridgeTarget exportTarget) {
        // optInt returns 0 when "v" is missing, so messages without version 1 are ignored.
        if (message.optInt("v") != 1) return;
        switch (message.optString("type")) {
            case "ready":
                // If the page omits "page", the "feed" tab is highlighted.
                pageReady = true; selectTab(message.optString("page", "feed"));
                // A queued action runs before the draft prompt, and it runs only once because the
                // field is cleared first.
                if (pendingScript != null) { String pending = pendingScript; pendingScript = null; webView.evaluateJavascript(pending, null); }
                showDraftPrompt(); break;
            case "navigation": if (Arrays.asList("feed","markets","rewards","payments","explore","notifications","bookmarks","referrals","trading","community","admin").contains(message.optString("page"))) selectTab(message.optString("page")); break;
            case "notification-settings": showNotificationSettings(); break;
            case "notification-account": {
                String wallet = message.optString("wallet");
                // An empty wallet passes; otherwise it must be "0x" followed by exactly 40 hex
                // digits, 42 characters in all.
                if (!wallet.isEmpty() && !wallet.matches("0x[a-fA-F0-9]{40}")) break;
                SharedPreferences prefs = getSharedPreferences("signal_notifications", MODE_PRIVATE);
                // Re-registers only when a token is already stored and the wallet differs from the
                // saved one, so repeated identical messages start no task.
                if (prefs.contains("token") && !wallet.equals(prefs.getString("wallet", ""))) executor.execute(new NotificationTask(this, wallet, 2));
                break;
            }
            case "export-keystore":
                String id = message.optString("id");
                // The id must be 16 to 128 characters of letters, digits, underscore or dash; any
                // other id is dropped without a reply.
                if (!id.matches("[A-Za-z0-9_-]{16,128}")) break;
                // Only one export may be pending. A second request is refused with an error reply
                // and leaves the first untouched.
                if (keyfileBytes != null) { postExportResult(exportTarget, id, false, "Another keyfile export is waiting for you."); return; }
                try {
                    // Any exception thrown while validating or launching the picker, including a
                    // missing "json" key, lands in the catch, which wipes the bytes and replies
                    // with a failure.
                    keyfileBytes = SignalAlerts.validateKeyfile(message.getString("json"));
                    exportId = id; exportCallback = exportTarget;
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("application/json");
                    String suggested = message.optString("filename");
                    String name = "";
                    // Every disallowed character becomes an underscore, so "my wallet!.json"
                    // becomes "my_wallet_.json". optString returns an empty string for a missing
                    // key, which the next line replaces.
                    if (suggested != null) name = suggested.replaceAll("[^A-Za-z0-9_.-]", "_");
                    // Falls back to the default name when the cleaned name is empty, starts with a
                    // dot, or is longer than 140 characters.
                    if (name.isEmpty() || name.startsWith(".") || name.length() > 140) name = "Acme-Signal-wallet.json";
                    // Appends the extension only when it is missing, so "backup" becomes
                    // "backup.json" while "backup.json" stays as it is.
                    startActivityForResult(intent.putExtra(Intent.EXTRA_TITLE, !name.endsWith(".json") ? name.concat(".json") : name), REQ_KEY);
                } catch (Exception ignored) { clearKeyfile(); postExportResult(exportTarget, id, false, "The encrypted keyfile could not be prepared for saving."); }
                break;
        }
    }
    /**
     * Replies to the page with {"v":1,"id":…,"ok":…,"error":…}, where the error key appears only
     * when error is non-null. Without listener support it does nothing, and any failure to post
     * becomes a toast.
     */
    public final void postExportResult(BridgeTarget target, String id, boolean ok, String error) {
        if (!SignalAlerts.isFeatureSupported("WEB_MESSAGE_LISTENER")) return;
        try {
            JSONObject result = new JSONObject().put("v", 1).put("id", id).put("ok", ok);
            if (error != null) result.put("error", error);
            String json = result.toString();
            if (!FeatureRegistry.messageListener.isSupported()) {
                throw new UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK");
            }
            target.proxy.postMessage(json);
        } catch (Exception ignored) { toast("Return to the wallet and try exporting again."); }
    }
    public final void clearKeyfile() {
        // Zero-fills the array before dropping the reference, so the keyfile content does not stay
        // in that array, and resets the export id and callback with it.
        if (keyfileBytes != null) Arrays.fill(keyfileBytes, (byte) 0); keyfileBytes = null; exportId = null; exportCallback = null;
    }
    /**
     * Takes sharedText and clears it before building the dialog, so a second call from "ready" or
     * onNewIntent shows nothing.
     */
    public final void showDraftPrompt() {
        String shared = sharedText;
        if (shared == null) return;
        sharedText = null;
        new AlertDialog.Builder(this).setTitle("Start a Signal draft?").setMessage("Add the shared text to your composer. You can review and edit it before publishing.").setNegativeButton("Cancel", null).setPositiveButton("Create draft", new ShareClickListener(this, shared)).show();
    }
    /**
     * Fires the background event only on a ready app page; otherwise nothing is sent and nothing
     * is queued.
     */
    public final void dispatchBackgroundEvent() { if (webView != null && pageReady && appConfig.isAppUrl(webView.getUrl())) webView.evaluateJavascript("window.dispatchEvent(new Event('signal:native-background'));", null); }
    /**
     * A stored token selects the manage dialog, with turn-off and preferences actions; otherwise
     * the enable dialog is shown. Nothing is shown while a notification request is already
     * running.
     */
    @SuppressWarnings("deprecation") public final void showNotificationSettings() {
        if (notificationBusy) return;
        SharedPreferences preferences = getSharedPreferences("signal_notifications", MODE_PRIVATE);
        if (preferences.contains("token")) new AlertDialog.Builder(this).setTitle("Device notifications").setMessage("Signal checks for price, reply and event updates periodically. Review categories and quiet hours in Community alerts.").setNeutralButton("Turn off", new DialogClickListener(this, 1)).setNegativeButton("Close", null).setPositiveButton("Alert preferences", new DialogClickListener(this, 2)).show();
        else new AlertDialog.Builder(this).setTitle("Enable device notifications?").setMessage("Receive periodic Signal alerts on this device while your current Signal session is active. Android controls how often checks run.").setNegativeButton("Cancel", null).setPositiveButton("Enable", new DialogClickListener(this, 3)).show();
    }
    /**
     * Stops early if notifications cannot be posted. notificationBusy keeps a second tap from
     * starting a parallel task, and the task receives the cookies for the home URL.
     */
    public final void registerDeviceNotifications() {
        if (!SignalAlerts.canPostNotifications(this)) {
            toast("Allow Signal notifications in Android Settings, then try again.");
            return;
        }
        if (notificationBusy) return; notificationBusy = true;
        String cookies = CookieManager.getInstance().getCookie(appConfig.homeUrl());
        executor.execute(new NotificationTask(this, cookies, 0));
    }
    @Override public final void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // An empty results array, which a cancelled permission request can produce, is treated as
        // a denial.
        if (code == REQ_NOTIFICATIONS) { if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) registerDeviceNotifications(); else toast("Device notifications are off."); }
    }
    /**
     * Keeps at most the first 2400 characters of shared text, so a 3000-character share is cut to
     * 2400. A newer share replaces an older one that has not been used yet.
     */
    public final void readSharedText(Intent intent) { if (Intent.ACTION_SEND.equals(intent.getAction())) { String shared = intent.getStringExtra(Intent.EXTRA_TEXT); if (shared != null) sharedText = shared.substring(0, Math.min(shared.length(), 2400)); } }
    /**
     * Text-less button that shows the drawable tinted with the accent color at 23dp, as a left
     * compound drawable with left padding.
     */
    public final Button createIconButton(int resource, String description) { Button button = createButton(Color.TRANSPARENT, "", Color.WHITE); button.setContentDescription(description); Drawable icon = getDrawable(resource); icon.setTint(colorAccent); icon.setBounds(0,0,dp(23),dp(23)); button.setCompoundDrawables(icon, null, null, null); button.setPadding(dp(12), 0, 0, 0); return button; }
    public final Button createButton(int background, String text, int color) { Button button = new Button(this); button.setText(text); button.setAllCaps(false); button.setTextColor(color); button.setTextSize(15); button.setMinHeight(dp(52)); button.setBackground(roundedBackground(background, 14)); return button; }
    public final TextView createText(String value, int size, int color, boolean bold) { TextView text = new TextView(this); text.setText(value); text.setTextSize(size); text.setTextColor(color); if (bold) text.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return text; }
    public final LinearLayout createColumn() { LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    /**
     * Full width and wrapped height, with the top margin converted from dp.
     */
    public final void addWithTopMargin(LinearLayout layout, TextView view, int topDp) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); params.topMargin = dp(topDp); layout.addView(view, params); }
    public final GradientDrawable roundedBackground(int color, int radius) { GradientDrawable drawable = new GradientDrawable(); drawable.setColor(color); drawable.setCornerRadius(dp(radius)); return drawable; }
    /**
     * Opens a supported link in a browser other than this app. The link is pinned to an explicit
     * package so this app cannot handle it itself.
     */
    public final void openExternalLink(String url) {
        if (!AppConfig.isSupportedLink(url)) { toast("This link is not supported."); return; }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        Intent httpsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org"));
        // Resolves a plain https probe intent to find browser packages; the probe is never
        // started.
        List<ResolveInfo> browsers = getPackageManager().queryIntentActivities(httpsIntent, PackageManager.MATCH_DEFAULT_ONLY);
        ResolveInfo browser = getPackageManager().resolveActivity(httpsIntent, PackageManager.MATCH_DEFAULT_ONLY);
        String selected = null;
        // Takes the first browser that is not this app, but prefers the system default if it is in
        // the list. If the default resolves to the system chooser, it matches nothing, so the
        // first browser stays selected.
        for (ResolveInfo info : browsers) if (!info.activityInfo.packageName.equals(getPackageName())) { if (selected == null) selected = info.activityInfo.packageName; if (browser != null && info.activityInfo.packageName.equals(browser.activityInfo.packageName)) selected = info.activityInfo.packageName; }
        if (selected == null) { toast("Install a web browser to open this link."); return; }
        intent.setPackage(selected);
        try { startActivity(intent); } catch (ActivityNotFoundException ignored) { toast("No web browser is installed."); }
    }
    public final void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }
    /**
     * Before showMainUi, webContainer is null and nothing happens. Clearing pageReady makes later
     * actions queue until the next "ready", and an existing panel is removed so only one panel is
     * shown at a time.
     */
    public static void showError(MainActivity activity, String message) { if (activity.webContainer == null) return; activity.pageReady=false; activity.showingError=true; activity.progressBar.setVisibility(View.GONE); if(activity.webView!=null)activity.webView.setVisibility(View.INVISIBLE); if(activity.errorPanel!=null)activity.webContainer.removeView(activity.errorPanel);
        LinearLayout panel=activity.createColumn(); panel.setGravity(Gravity.CENTER); panel.setPadding(activity.dp(30),activity.dp(20),activity.dp(30),activity.dp(20)); panel.setBackgroundColor(colorBackground);
        ImageView icon=new ImageView(activity); icon.setImageResource(R.drawable.signal_mark); icon.setBackground(activity.roundedBackground(colorDark,22)); panel.addView(icon,new LinearLayout.LayoutParams(activity.dp(72),activity.dp(72)));
        activity.addWithTopMargin(panel,activity.createText("Let\u2019s reconnect.",25,colorDark,true),24); TextView description=activity.createText(message,15,Color.rgb(106,126,95),false); description.setGravity(Gravity.CENTER); description.setLineSpacing(activity.dp(5),1f); activity.addWithTopMargin(panel,description,13);
        // The retry and open-in-browser buttons share ToolbarClickListener, with modes 3 and 4.
        Button retry=activity.createButton(colorDark,"Try again",Color.WHITE); retry.setOnClickListener(new ToolbarClickListener(activity, 3)); activity.addWithTopMargin(panel,retry,25);
        Button outside=activity.createButton(Color.TRANSPARENT,"Open in browser",colorDark); outside.setOnClickListener(new ToolbarClickListener(activity, 4)); activity.addWithTopMargin(panel,outside,10);
        activity.errorPanel=panel; activity.webContainer.addView(panel,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT)); }
    /**
     * Removes the panel and shows the WebView again; showingError is left as it is.
     */
    public final void removeErrorPanel() { if(errorPanel!=null){webContainer.removeView(errorPanel); errorPanel=null;} if(webView!=null)webView.setVisibility(View.VISIBLE); }
    /**
     * Converts dp to pixels, rounding to nearest. At density 2.75, 23dp becomes 63.25 and rounds
     * to 63 px.
     */
    public final int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }

    /**
     * Teardown order: answer any pending file chooser with null so the page is not left waiting,
     * wipe the keyfile only if no save was submitted, and detach the WebView from its parent
     * before stopping and destroying it.
     */
    @Override public final void onDestroy() { destroyed=true; executor.shutdown(); ValueCallback<Uri[]> callback=filePathCallback; if (callback!=null) callback.onReceiveValue(null); filePathCallback=null; if(!saveInProgress)clearKeyfile(); if(webView!=null){if(webView.getParent() instanceof ViewGroup)((ViewGroup)webView.getParent()).removeView(webView);webView.stopLoading();webView.destroy();webView=null;}super.onDestroy(); }}
