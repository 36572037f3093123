/*
 * Covers what a launch shows: the intro screen until the user opens the app once, then the shell
 * with its WebView, progress bar and tab bar. It also checks that legal links leave for another
 * browser and which view-intent URLs the WebView loads. The last test calls AppConfig's URL rules
 * directly.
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
import android.view.View;

import bridge.AppConfig;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test public void firstLaunchShowsTheIntro() {
        MainActivity activity = Shell.start(Shell.launcher());
        List<String> texts = Shell.texts(activity.getWindow().getDecorView());
        assertTrue(texts.containsAll(Arrays.asList("ACME SIGNAL  /  ANDROID", "Ideas worth\ntalking about.", "Your wallet. Your identity.",
                "Markets meet conversation.", "Support useful ideas.", "Open Signal", "Privacy Policy", "Terms of Use")));
        // The WebView is not created while the intro is showing.
        assertNull(activity.webView);
    }

    @Test public void openSignalShowsTheShellAndIsRemembered() {
        MainActivity activity = Shell.start(Shell.launcher());
        Shell.click(activity, "Open Signal");
        assertEquals("https://kestrel.example/chat/", shadowOf(activity.webView).getLastLoadedUrl());
        // The progress bar is visible while the home page loads, and Home starts selected.
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertTrue(Shell.texts(activity.tabBar).containsAll(Arrays.asList("Home", "Markets", "Rewards", "Payments")));
        assertTrue(Shell.find(activity.tabBar, "Home").isSelected());
        assertFalse(Shell.find(activity.tabBar, "Markets").isSelected());
        // A second launch skips the intro, so opening the app once is remembered.
        MainActivity next = Shell.start(Shell.launcher());
        assertNotNull(next.webView);
        assertFalse(Shell.texts(next.getWindow().getDecorView()).contains("Open Signal"));
    }

    @Test public void legalLinksOpenInAnotherBrowser() {
        Shell.addBrowser("org.example.browser");
        MainActivity activity = Shell.start(Shell.launcher());
        Shell.click(activity, "Privacy Policy");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://social-hub.example/chat/privacy.html", opened.getDataString());
        // The policy page opens as a view intent aimed at the other browser's package.
        assertEquals("org.example.browser", opened.getPackage());
    }

    @Test public void deepLinksOpenOnlyForTheApp() {
        String link = "https://kestrel.example/chat/markets/btc";
        MainActivity app = Shell.main(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        assertEquals(link, shadowOf(app.webView).getLastLoadedUrl());
        // A look-alike host is not loaded; the WebView falls back to the home page.
        MainActivity foreign = Shell.main(new Intent(Intent.ACTION_VIEW, Uri.parse("https://kestrel.example.evil/chat/")));
        assertEquals("https://kestrel.example/chat/", shadowOf(foreign.webView).getLastLoadedUrl());
        String later = "https://kestrel.example/chat/rewards";
        // A later app URL is loaded directly here because the page never reported ready;
        // BridgeTest shows a ready page receiving an open-link action instead.
        foreign.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(later)));
        assertEquals(later, shadowOf(foreign.webView).getLastLoadedUrl());
    }

    @Test public void appUrlsAndExternalLinks() {
        AppConfig config = new AppConfig();
        config.origin = "https://kestrel.example";
        assertTrue(config.isAppUrl("https://kestrel.example/chat/"));
        // Each fails isAppUrl. The http scheme does not match the origin. The ".evil" and "@"
        // look-alikes do not begin with the origin followed by "/". Null is checked first.
        for (String url : new String[]{null, "http://kestrel.example/chat/", "https://kestrel.example.evil/", "https://kestrel.example@evil.example/", "https://other.example/"})
            assertFalse(url, config.isAppUrl(url));
        assertTrue(AppConfig.isSupportedLink("https://other.example/"));
        assertFalse(AppConfig.isSupportedLink("intent://x"));
        // Only https links may leave the app, so a blob URL on the app's own host is still
        // refused.
        assertFalse(AppConfig.canOpenExternally("blob:https://kestrel.example/1"));
    }
}
