/*
 * Checks the page bridge from the activity's side. Messages the page posts (JSON with "v":1 and a
 * "type") drive readiness, tab selection, the queued wallet action and the share draft. Taps on
 * tabs, the wallet button and the overflow menu reach the page as scripts built by Shell.action,
 * which the tests find among the scripts the WebView evaluated. Shared text and view intents are
 * checked both before and after the page is ready.
 */
package com.dalnefen.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.PopupMenu;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * The script a wallet tap produces; tests count how often it was evaluated to catch a queued
     * action replayed twice.
     */
    static final String WALLET = Shell.action("{\"type\":\"wallet\"}");

    @Test public void readyRunsTheQueuedActionOnceThenOffersTheDraft() {
        // A text share and a wallet tap arrive before the page is loaded, so both must wait for
        // readiness.
        MainActivity activity = Shell.main(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "gm"));
        Shell.click(activity, "Connect or unlock wallet");
        Shell.load(activity);
        // A message from a look-alike origin is refused outright; Shell.post returns false.
        assertFalse(Shell.post(activity, "https://kestrel.example.evil", "{\"v\":1,\"type\":\"ready\"}"));
        // Without "v":1 the message is ignored: the page stays not ready and the queued wallet
        // action is held back.
        Shell.post(activity, "{\"type\":\"ready\",\"page\":\"markets\"}");
        assertFalse(activity.pageReady);
        assertFalse(Shell.scripts(activity).contains(WALLET));
        // Text that is not a JSON object is dropped before reaching the activity.
        Shell.post(activity, "not json");
        // The first valid ready message marks the page ready, selects the Markets tab, runs the
        // queued wallet action once and offers the shared text as a draft.
        Shell.post(activity, "{\"v\":1,\"type\":\"ready\",\"page\":\"markets\"}");
        assertTrue(activity.pageReady);
        assertTrue(Shell.find(activity.tabBar, "Markets").isSelected());
        assertEquals(1, Collections.frequency(Shell.scripts(activity), WALLET));
        assertEquals("Start a Signal draft?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // A repeated ready message must not run the queued action a second time.
        Shell.post(activity, "{\"v\":1,\"type\":\"ready\",\"page\":\"markets\"}");
        assertEquals(1, Collections.frequency(Shell.scripts(activity), WALLET));
    }

    @Test public void navigationSelectsOnlyAllowedPages() {
        MainActivity activity = Shell.ready(Shell.main(Shell.launcher()), "feed");
        Shell.post(activity, "{\"v\":1,\"type\":\"navigation\",\"page\":\"rewards\"}");
        assertTrue(Shell.find(activity.tabBar, "Rewards").isSelected());
        // "settings" is not one of the tab pages, so the selection stays on Rewards.
        Shell.post(activity, "{\"v\":1,\"type\":\"navigation\",\"page\":\"settings\"}");
        assertTrue(Shell.find(activity.tabBar, "Rewards").isSelected());
    }

    @Test public void tabsAndWalletSendActionsToTheReadyPage() {
        MainActivity activity = Shell.ready(Shell.main(Shell.launcher()), "feed");
        Shell.click(activity, "Payments");
        Shell.click(activity, "Connect or unlock wallet");
        // Once the page is ready, taps go straight to it in order; the last two scripts are the
        // payments navigation followed by the wallet action.
        assertEquals(Shell.scripts(activity).subList(Shell.scripts(activity).size() - 2, Shell.scripts(activity).size()),
                java.util.Arrays.asList(Shell.action("{\"type\":\"navigate\",\"value\":\"payments\"}"), WALLET));
    }

    @Test public void overflowMenuItems() {
        // With a second browser installed, outward links are aimed at that package.
        Shell.addBrowser("org.example.browser");
        MainActivity activity = Shell.ready(Shell.main(Shell.launcher()), "feed");
        Shell.click(activity, "More options");
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        // The menu has 13 items; the indices below pick particular ones, so adding or reordering
        // items shifts them.
        assertEquals(13, menu.size());
        PopupMenu.OnMenuItemClickListener listener = shadowOf(popup).getOnMenuItemClickListener();
        listener.onMenuItemClick(menu.getItem(0));
        assertEquals(Shell.action("{\"type\":\"navigate\",\"value\":\"explore\"}"), shadowOf(activity.webView).getLastEvaluatedJavascript());
        // Sharing the app wraps a plain-text send of the home URL in a chooser.
        listener.onMenuItemClick(menu.getItem(3));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://kestrel.example/chat/", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        listener.onMenuItemClick(menu.getItem(4));
        AlertDialog refresh = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Refresh Signal?", shadowOf(refresh).getTitle());
        // Refresh asks first; only confirming reloads, exactly once.
        Shell.press(refresh, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        // The admin page opens in the other browser, not inside the WebView.
        listener.onMenuItemClick(menu.getItem(7));
        Intent admin = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://social-hub.example/chat/admin/", admin.getDataString());
        assertEquals("org.example.browser", admin.getPackage());
        // The last item shows a dialog titled with the app name and version.
        listener.onMenuItemClick(menu.getItem(12));
        assertEquals("TKM Signal 1.2.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test public void sharedTextIsCutAndBecomesADraft() {
        // 3000 characters exceed the share limit; the draft carries only the first 2400.
        String text = "x".repeat(3000);
        MainActivity activity = Shell.ready(Shell.main(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)), "feed");
        Shell.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(Shell.action("{\"type\":\"share\",\"value\":\"" + text.substring(0, 2400) + "\"}").equals(shadowOf(activity.webView).getLastEvaluatedJavascript()));
        // The shared text is cleared once used, so a later ready message will not offer it again.
        assertNull(activity.sharedText);
        // A view intent for an app URL arriving while the page is ready is passed to the page as
        // an open-link action instead of reloading the WebView.
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://kestrel.example/chat/trading")));
        assertEquals(Shell.action("{\"type\":\"open-link\",\"value\":\"https:\\/\\/kestrel.example\\/chat\\/trading\"}"), shadowOf(activity.webView).getLastEvaluatedJavascript());
    }
}
