/*
 * Exercises device alerts end to end under Robolectric. Each test gets a fresh CommunityServer,
 * signs a wallet in through the page's session cookie, and drives the notification-settings dialog
 * and the permission result through MainActivity. It then checks what was stored in the
 * "signal_notifications" preferences (token, wallet, cursor) and which jobs JobScheduler holds.
 * The background tests start SignalNotificationJob the way JobScheduler would. They wait for its
 * check to finish on the service's single executor and then on the main looper before asserting on
 * posted notifications, rescheduling and the cleared job table.
 */
package com.dalnefen.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.CookieManager;

import app.alerts.SignalAlerts;
import app.shell.JobEntry;
import app.shell.ShellIoException;
import host.CommunityServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * "0x" plus twenty "ab" pairs gives a 42-character address, the form the server signs in and
     * the preferences store as the wallet.
     */
    static final String WALLET = "0x" + "ab".repeat(20);
    static final String HOME = "https://kestrel.example/chat/";
    CommunityServer server;

    @Before public void startServer() throws Exception { server = CommunityServer.start(); }

    @After public void stopServer() { server.stop(); }

    /**
     * Mode 0 is Context.MODE_PRIVATE; the name must match the file the app writes, or every
     * preference assertion reads an empty store.
     */
    static SharedPreferences prefs() { return Shell.app().getSharedPreferences("signal_notifications", 0); }

    static JobScheduler jobs() { return Shell.app().getSystemService(JobScheduler.class); }

    /**
     * The same message opens different dialogs by state: "Enable device notifications?" while
     * alerts are off and "Device notifications" once they are on. Callers rely on the latest
     * dialog being the one just shown.
     */
    static AlertDialog settings(MainActivity activity) {
        Shell.post(activity, "{\"v\":1,\"type\":\"notification-settings\"}");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Signs in on the web page, then enables device notifications as the user does. */
    MainActivity enabled(String cookie, boolean grant) throws Exception {
        // Page readiness comes first, so the settings message posted below is handled by a ready
        // page.
        MainActivity activity = Shell.ready(Shell.main(Shell.launcher()), "feed");
        // The header-style string is split on "; " and each pair is set on its own. For example,
        // "theme=dark; signal_session=…; lang=en" becomes three setCookie calls, so the session
        // must be found among unrelated cookies. A null cookie leaves the app with no session at
        // all.
        if (cookie != null) for (String one : cookie.split("; ")) CookieManager.getInstance().setCookie(HOME, one);
        AlertDialog dialog = settings(activity);
        assertEquals("Enable device notifications?", shadowOf(dialog).getTitle());
        Shell.press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Pressing the positive button must have asked for POST_NOTIFICATIONS with request code
        // 2103; the result below is delivered with that same code.
        assertEquals(2103, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The shadow grant is only made when granting, so a denied run also leaves the permission
        // check failing, not just the result array.
        if (grant) shadowOf(Shell.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(2103, new String[]{Manifest.permission.POST_NOTIFICATIONS},
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        // Registration finishes asynchronously; settling lets the toast and preference writes land
        // before callers assert on them.
        Shell.settle(activity);
        return activity;
    }

    @Test public void enablingRegistersAndSchedules() throws Exception {
        // The session sits between other cookies to prove it is picked out by name.
        enabled("theme=dark; signal_session=" + server.signIn(WALLET) + "; lang=en", true);
        assertEquals("Device notifications enabled.", ShadowToast.getTextOfLatestToast());
        // The stored token must be exactly 64 lowercase hex characters.
        assertTrue(prefs().getString("token", "").matches("[a-f0-9]{64}"));
        assertEquals(WALLET, prefs().getString("wallet", ""));
        assertEquals("0", prefs().getString("cursor", ""));
        JobInfo recurring = jobs().getPendingJob(15378);
        // 15 × 60 × 1000 = 900000 ms, a fifteen-minute period, and the job must survive reboots.
        assertEquals(15 * 60 * 1000L, recurring.getIntervalMillis());
        assertTrue(recurring.isPersisted());
        assertNotNull(jobs().getPendingJob(15379));
    }

    /**
     * The first run has no session and a denied permission, and only reports alerts as off. The
     * second has the permission but a session value the server never issued.
     */
    @Test public void enablingNeedsASessionAndThePermission() throws Exception {
        enabled(null, false);
        assertEquals("Device notifications are off.", ShadowToast.getTextOfLatestToast());
        enabled("signal_session=" + "AB".repeat(32), true);
        assertEquals("Sign in with your Kestrel wallet before enabling alerts.", ShadowToast.getTextOfLatestToast());
        // Zero requests across both runs shows each refusal happens before any call to the server,
        // and nothing is stored.
        assertEquals(0, server.requests);
        assertFalse(prefs().contains("token"));
    }

    @Test public void manageDialogTurnsOffOrOpensPreferences() throws Exception {
        MainActivity activity = enabled("signal_session=" + server.signIn(WALLET), true);
        String token = prefs().getString("token", "");
        AlertDialog dialog = settings(activity);
        assertEquals("Device notifications", shadowOf(dialog).getTitle());
        Shell.press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The manage dialog's positive button does not open a browser. It sends the page an
        // open-link action for the alerts section; the expected value spells each slash as \/ to
        // match how the JSON is serialized.
        assertEquals(Shell.action("{\"type\":\"open-link\",\"value\":\"https:\\/\\/kestrel.example\\/chat\\/community\\/?section=alerts\"}"),
                shadowOf(activity.webView).getLastEvaluatedJavascript());
        // The neutral button turns alerts off: a toast, the token removed, every pending job
        // cancelled.
        Shell.press(settings(activity), AlertDialog.BUTTON_NEUTRAL);
        Shell.settle(activity);
        assertEquals("Device notifications are off.", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("token"));
        assertTrue(jobs().getAllPendingJobs().isEmpty());
        // The old token must now be refused by the server, so turning off also unregisters it
        // there rather than only forgetting it locally.
        try { SignalAlerts.requestApi("device/inbox?cursor=0", null, token, null); fail(); } catch (ShellIoException revoked) { }
    }

    @Test public void anotherWalletUnregisters() throws Exception {
        MainActivity activity = enabled("signal_session=" + server.signIn(WALLET), true);
        // Reporting the same wallet keeps the registration. "0x12" is not a full address and is
        // ignored, so the token survives both messages.
        Shell.post(activity, "{\"v\":1,\"type\":\"notification-account\",\"wallet\":\"" + WALLET + "\"}");
        Shell.post(activity, "{\"v\":1,\"type\":\"notification-account\",\"wallet\":\"0x12\"}");
        Shell.settle(activity);
        assertTrue(prefs().contains("token"));
        // A different full-length address is a real account switch and drops the registration.
        Shell.post(activity, "{\"v\":1,\"type\":\"notification-account\",\"wallet\":\"0x" + "cd".repeat(20) + "\"}");
        Shell.settle(activity);
        assertFalse(prefs().contains("token"));
    }

    /** What JobScheduler hands a job it starts. */
    static JobParameters params(int id) {
        // Only the job id is filled in; SignalNotificationJob keys activeJobs by it and hands
        // these params back when it finishes.
        return new JobParameters(null, null, id, new android.os.PersistableBundle(), new Bundle(), null, 0, false, false, false, null, null, null);
    }

    /** Starts the recurring job as JobScheduler would and waits until its check has been handed back. */
    static SignalNotificationJob run() throws Exception {
        SignalNotificationJob job = Robolectric.setupService(SignalNotificationJob.class);
        // True means the work continues on the executor and the job stays open until finished.
        assertTrue(job.onStartJob(params(15378)));
        JobEntry entry = job.activeJobs.get(15378);
        // The executor has one thread and runs tasks in order, so once this empty task completes,
        // the JobStartTask submitted before it has completed too.
        job.executor.submit(() -> { }).get();
        // JobCleanupTask is posted to the main looper; idling runs it, which finishes the job and
        // removes its entry.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entry.future.isDone());
        return job;
    }

    @Test public void backgroundJobPostsNewAlerts() throws Exception {
        enabled("signal_session=" + server.signIn(WALLET), true);
        // Three alerts are published, one addressed to another wallet.
        server.publish(WALLET, "BTC replied");
        server.publish("0x" + "cd".repeat(20), "not yours");
        server.publish(WALLET, "ETH event");
        SignalNotificationJob job = run();
        assertTrue(shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        assertTrue(job.activeJobs.isEmpty());
        Notification alert = shadowOf(Shell.app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // Only the signed-in wallet's two alerts are counted in the single notification.
        assertEquals("2 new Signal updates.", shadowOf(alert).getContentText());
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Tapping the notification opens MainActivity straight at the alerts section of the home
        // page.
        assertEquals(HOME + "community/?section=alerts", Shell.main(open).webView.getUrl());
        // The cursor advances to 3 after the three published alerts, so the next run does not
        // count them again.
        assertEquals("3", prefs().getString("cursor", ""));
    }

    @Test public void backgroundJobFailures() throws Exception {
        enabled("signal_session=" + server.signIn(WALLET), true);
        // A cursor of -1 makes the job end at once: no request reaches the server and no retry is
        // asked for.
        prefs().edit().putString("cursor", "-1").commit();
        int requests = server.requests;
        assertFalse(shadowOf(run()).getIsRescheduleNeeded());
        assertEquals(requests, server.requests);
        prefs().edit().putString("cursor", "0").commit();
        // With the server down the check cannot reach it, so the job asks JobScheduler to
        // reschedule.
        server.stop();
        assertTrue(shadowOf(run()).getIsRescheduleNeeded());
        // A newly started server answers instead of failing; the job then ends without a retry,
        // forgets the token and cancels the recurring job.
        server = CommunityServer.start();
        assertFalse(shadowOf(run()).getIsRescheduleNeeded());
        assertFalse(prefs().contains("token"));
        assertNull(jobs().getPendingJob(15378));
        SignalNotificationJob job = Robolectric.setupService(SignalNotificationJob.class);
        JobParameters params = params(15379);
        job.onStartJob(params);
        JobEntry entry = job.activeJobs.get(15379);
        // Stopping removes the entry before the check runs and cancels its future with
        // interruption.
        job.onStopJob(params);
        job.executor.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(job.activeJobs.isEmpty());
        assertTrue(entry.future.isDone());
        // A stopped job is never reported finished; only the cleanup path calls jobFinished.
        assertFalse(shadowOf(job).getIsJobFinished());
    }
}
