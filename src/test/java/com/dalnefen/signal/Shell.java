package com.dalnefen.signal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import host.PageWebViewShadow;

import java.util.ArrayList;
import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

/** Launches MainActivity as Android's launcher would, and reads what it shows. */
final class Shell {
    static Application app() { return RuntimeEnvironment.getApplication(); }

    static Intent launcher() { return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()); }

    static MainActivity start(Intent intent) { return Robolectric.buildActivity(MainActivity.class, intent).setup().get(); }

    /** Starts straight into the main shell, as on any launch after the intro. */
    static MainActivity main(Intent intent) {
        app().getSharedPreferences("MainActivity", 0).edit().putBoolean("introduced", true).commit();
        return start(intent);
    }

    /** The stand-in page at origin posts text to the app's "SignalNative" object. */
    static boolean post(MainActivity activity, String origin, String text) { return SupportLibReflectionUtil.page(activity.webView).post("SignalNative", origin, text); }

    static boolean post(MainActivity activity, String text) { return post(activity, activity.appConfig.origin, text); }

    /** The page finishes loading and reports itself ready on page. */
    static MainActivity ready(MainActivity activity, String page) {
        load(activity);
        post(activity, "{\"v\":1,\"type\":\"ready\",\"page\":\"" + page + "\"}");
        return activity;
    }

    /** The WebView loads its page, as its client is told. */
    static void load(MainActivity activity) {
        android.webkit.WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        client.onPageStarted(activity.webView, activity.webView.getUrl(), null);
        client.onPageFinished(activity.webView, activity.webView.getUrl());
    }

    /** Lets the activity's background tasks finish, then runs what they posted to the main thread. */
    static void settle(MainActivity activity) throws Exception {
        activity.executor.submit(() -> { }).get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Every script the app evaluated in its WebView. */
    static List<String> scripts(MainActivity activity) { return ((PageWebViewShadow) Shadow.extract(activity.webView)).scripts; }

    static String action(String detail) { return "window.dispatchEvent(new CustomEvent('signal:native-action',{detail:" + detail + "}));"; }

    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text) || text.equals(view.getContentDescription())) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) { View found = find(((ViewGroup) view).getChildAt(i), text); if (found != null) return found; }
        return null;
    }

    /** Presses a dialog button and lets its click run, as the main looper would. */
    static void press(android.app.AlertDialog dialog, int which) { dialog.getButton(which).performClick(); shadowOf(android.os.Looper.getMainLooper()).idle(); }

    static void click(MainActivity activity, String text) { find(activity.getWindow().getDecorView(), text).performClick(); }

    /** Makes a package resolve https VIEW intents, as an installed browser does. */
    static void addBrowser(String pkg) {
        ComponentName component = new ComponentName(pkg, pkg + ".Browser");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT); filter.addCategory(Intent.CATEGORY_BROWSABLE); filter.addDataScheme("https");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(component, filter);
    }
}
