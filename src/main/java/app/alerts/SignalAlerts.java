/*
 * Connects the device to the community alert API and posts alert notifications from it, and also
 * checks keyfiles before export and loads the WebView provider factory. registerDevice stores a
 * token, wallet and cursor in the "signal_notifications" preferences and then schedules both jobs.
 * checkInbox reads the token and cursor, fetches new items through requestApi, posts one summary
 * notification and saves the returned cursor. clearRegistration and unregisterDevice remove those
 * keys and cancel the jobs by the same ids. validateKeyfile and rejectPlaintextSecrets work apart
 * from all of this.
 */
package app.alerts;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;

import com.dalnefen.signal.MainActivity;
import com.dalnefen.signal.R;
import com.dalnefen.signal.SignalNotificationJob;

import app.shell.ShellIoException;

import features.FeatureFlag;
import features.FeatureRegistry;
import features.FeatureTable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Signal notification, keyfile export and WebView provider helpers. */
public abstract class SignalAlerts {
    /**
     * Scheduling and cancellation both use these two ids, so they must stay distinct.
     */
    private static final int JOB = 15378;
    private static final int RETRY_JOB = 15379;
    /**
     * Serves as both the notification id and the PendingIntent request code, so each new summary
     * replaces the last one.
     */
    private static final int NOTIFICATION = 1181;
    private static final String CHANNEL = "signal_community";
    /**
     * String.matches needs the whole header to match, so the session cookie may appear anywhere
     * among other cookies; for example "a=1; signal_session=" followed by 64 lowercase hex digits
     * passes. (?s) lets the dots span line breaks.
     */
    private static final String COOKIE =
            "(?s)(?:^|.*;\\s*)signal_session=[a-f0-9]{64}(?:;.*|$)";
    private static final String TOKEN = "[a-f0-9]{64}";
    /**
     * One to fifteen decimal digits; checkInbox refuses to poll with any other stored value.
     */
    private static final String CURSOR = "[0-9]{1,15}";
    private static final String WALLET = "0x[a-fA-F0-9]{40}";
    /**
     * 768 × 1024 = 786,432 bytes, the most a response body may hold.
     */
    private static final int MAX_RESPONSE = 768 * 1024;

    /** Wraps the handler in a proxy implementing the given interface, or returns null without one. */
    public static Object createProxy(Class<?> type, InvocationHandler handler) {
        // A null handler gives a null proxy instead of an exception.
        if (handler == null) {
            return null;
        }
        // The cast always succeeds because the proxy implements exactly this type.
        // newProxyInstance throws if the type is not an interface.
        return type.cast(Proxy.newProxyInstance(
                SignalAlerts.class.getClassLoader(), new Class[]{type}, handler));
    }

    /** Removes delivery credentials and cancels callback work. */
    public static void clearRegistration(Context context) {
        // The "installation" key is kept, so a later registration reuses the same installation id.
        // apply() writes asynchronously.
        context.getSharedPreferences("signal_notifications", Context.MODE_PRIVATE)
                .edit()
                .remove("token")
                .remove("wallet")
                .remove("cursor")
                .apply();
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        jobs.cancel(JOB);
        jobs.cancel(RETRY_JOB);
        // Also removes any alert notification already on screen.
        context.getSystemService(NotificationManager.class).cancel(NOTIFICATION);
    }

    /**
     * Clears local credentials, then revokes the stored token on the server on a best-effort
     * basis.
     */
    public static void unregisterDevice(Context context) {
        SharedPreferences preferences =
                context.getSharedPreferences("signal_notifications", Context.MODE_PRIVATE);
        // Read before clearRegistration wipes it, since revocation needs the old token.
        String token = preferences.getString("token", "");
        clearRegistration(context);
        if (!token.isEmpty()) {
            try {
                // The empty JSON body makes this a POST, authorised by bearer token instead of a
                // cookie.
                requestApi("device/revoke", null, token, new JSONObject());
            } catch (Exception ignored) {
                // Revocation failures are ignored; local credentials are already gone.
            }
        }
    }

    /** Registers this installation and schedules its periodic Android callback. */
    public static void registerDevice(Context context, String cookie)
            throws IOException, JSONException {
        // Rejects a missing or malformed session before any network traffic.
        if (cookie == null || !cookie.matches(COOKIE)) {
            throw new IOException("Sign in with your Kestrel wallet before enabling alerts.");
        }
        SharedPreferences preferences =
                context.getSharedPreferences("signal_notifications", Context.MODE_PRIVATE);
        // The stored id is reused. A fresh UUID is made only when none exists, and it is saved
        // only after the server accepts it below.
        String installation = preferences.getString("installation", UUID.randomUUID().toString());
        JSONObject body = new JSONObject().put("installationId", installation);
        JSONObject response = requestApi("device", cookie, null, body);
        String token = response.getString("token");
        String cursor = response.getString("cursor");
        String wallet = response.getString("wallet");
        // All three values are checked before saving, so malformed data never reaches the
        // preferences that checkInbox and scheduleJobs read.
        if (!wallet.matches(WALLET)) {
            throw new IOException("Invalid Signal wallet.");
        }
        if (!token.matches(TOKEN) || !cursor.matches(CURSOR)) {
            throw new IOException("Signal returned an invalid notification registration.");
        }
        // commit() is synchronous and reports failure, unlike apply(), so a failed save stops
        // registration here.
        if (!preferences.edit()
                .putString("installation", installation)
                .putString("token", token)
                .putString("wallet", wallet)
                .putString("cursor", cursor)
                .commit()) {
            throw new IOException("The device could not save its notification settings.");
        }
        try {
            // scheduleJobs returns quietly when notifications are not allowed, so registration can
            // succeed with no job scheduled.
            scheduleJobs(context);
        } catch (RuntimeException e) {
            // Rolls back both the saved credentials and the server-side token before reporting the
            // failure.
            unregisterDevice(context);
            throw new IOException("Android could not schedule notification checks.");
        }
    }

    /** Loads the WebView provider's support library factory as an InvocationHandler. */
    public static InvocationHandler loadWebViewProviderFactory()
            throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException,
                    InvocationTargetException {
        ClassLoader classLoader;
        // From API 28 the platform exposes the WebView class loader directly.
        if (Build.VERSION.SDK_INT >= 28) {
            classLoader = WebView.getWebViewClassLoader();
        } else {
            // Before API 28 the class loader is taken from the hidden WebView factory.
            try {
                Method getFactoryMethod = WebView.class.getDeclaredMethod("getFactory");
                getFactoryMethod.setAccessible(true);
                Object factory = getFactoryMethod.invoke(null);
                classLoader = factory.getClass().getClassLoader();
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }

        // initialize=false loads the class without running its static initialisers until the
        // method call below.
        Class<?> cls =
                Class.forName(
                        "org.chromium.support_lib_glue.SupportLibReflectionUtil",
                        false,
                        classLoader);
        Method m = cls.getDeclaredMethod("createWebViewProviderFactory");
        // Static method, so the receiver is null. A result that is not an InvocationHandler fails
        // with ClassCastException.
        return (InvocationHandler) m.invoke(null);
    }

    /** Returns whether any feature registered under the given name is supported. */
    public static boolean isFeatureSupported(String feature) {
        // Reading the field initializes the registry class.
        FeatureTable table = FeatureRegistry.TABLE;
        // Several flags may share one name. All of them are collected, and one supported match is
        // enough.
        HashSet<FeatureFlag> matches = new HashSet<>();
        for (FeatureFlag flag : FeatureFlag.ALL) {
            if (flag.name.equals(feature)) {
                matches.add(flag);
            }
        }
        if (matches.isEmpty()) {
            // An unknown name throws instead of returning false.
            throw new RuntimeException("Unknown feature ".concat(feature));
        }
        for (FeatureFlag flag : matches) {
            if (flag.isSupportedByFramework() || flag.isSupportedByWebView()) {
                return true;
            }
        }
        return false;
    }

    public static boolean canPostNotifications(Context context) {
        // Below API 33 there is no runtime notification permission, so only the user's app-level
        // notification switch is checked.
        return (Build.VERSION.SDK_INT < 33
                        || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                                == PackageManager.PERMISSION_GRANTED)
                && context.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    /**
     * Polls the alert inbox and advances the local cursor only after any notification has been
     * handed to Android.
     */
    public static void checkInbox(Context context) throws IOException, JSONException {
        // Each early return leaves the stored cursor unchanged, so the next run asks for the same
        // items.
        if (!canPostNotifications(context)) {
            return;
        }
        SharedPreferences preferences =
                context.getSharedPreferences("signal_notifications", Context.MODE_PRIVATE);
        String token = preferences.getString("token", "");
        if (token.isEmpty()) {
            return;
        }
        String cursor = preferences.getString("cursor", "");
        if (!cursor.matches(CURSOR)) {
            return;
        }
        JSONObject response;
        try {
            // A null body makes this a GET. Uri.encode is harmless here because the cursor is
            // digits only.
            response = requestApi(
                    "device/inbox?cursor=" + Uri.encode(cursor), null, token, null);
        } catch (ShellIoException invalidSession) {
            // A rejected credential is cleared, which also cancels the scheduled checks.
            if (token.equals(preferences.getString("token", ""))) {
                // Compared again first, so a newer registration saved while the request was
                // running is not wiped.
                clearRegistration(context);
            }
            return;
        }
        // After the network call, an interrupted job or a changed or cleared token discards the
        // response without moving the cursor.
        if (Thread.currentThread().isInterrupted()
                || !token.equals(preferences.getString("token", ""))) {
            return;
        }
        String next = response.getString("cursor");
        if (!next.matches(CURSOR)) {
            throw new IOException("Invalid alert cursor.");
        }
        // Only the item count is used. The items themselves are never read.
        int count = response.getJSONArray("items").length();
        // Permission is checked again because it may have been revoked during the request.
        if (count > 0 && canPostNotifications(context)) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            // Creating a channel that already exists does not reset the user's settings for it, so
            // this runs on every notification.
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL, "Signal community alerts",
                            NotificationManager.IMPORTANCE_DEFAULT));
            // FLAG_UPDATE_CURRENT with the same request code replaces the previous intent.
            // FLAG_IMMUTABLE stops other apps from changing it.
            PendingIntent content = PendingIntent.getActivity(
                    context,
                    NOTIFICATION,
                    new Intent(context, MainActivity.class)
                            .setData(Uri.parse("https://kestrel.example/chat/community/?section=alerts"))
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // With count 3 the text reads "3 new Signal updates." while count 1 uses the singular
            // sentence.
            manager.notify(
                    NOTIFICATION,
                    new Notification.Builder(context, CHANNEL)
                            .setSmallIcon(R.drawable.ic_signal_notification)
                            .setContentTitle("Kestrel Signal")
                            .setContentText(count == 1
                                    ? "You have a new Signal update."
                                    : count + " new Signal updates.")
                            .setContentIntent(content)
                            .setVisibility(Notification.VISIBILITY_PRIVATE)
                            .setAutoCancel(true)
                            .build());
        }
        // Also runs when count is 0 or when permission was lost at the second check, so those
        // items are skipped for good.
        preferences.edit().putString("cursor", next).apply();
    }

    /**
     * Sends one request to the community API base plus route and returns the body parsed as a JSON
     * object. A non-null body means a JSON POST and null means a GET. The cookie and bearer
     * headers are added only when given.
     */
    public static JSONObject requestApi(
            String route, String cookie, String bearer,
            JSONObject body)
            throws IOException, JSONException {
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL("https://kestrel.example/chat/api/community/" + route).openConnection();
        try {
            // Redirects are not followed, so any 3xx status falls through to the non-200 error.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(8_000);
            connection.setReadTimeout(8_000);
            connection.setUseCaches(false);
            connection.setRequestProperty("Accept", "application/json");
            if (cookie != null) {
                connection.setRequestProperty("Cookie", cookie);
            }
            if (bearer != null) {
                connection.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Origin", "https://kestrel.example");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                // Fixed-length mode streams the body without buffering it, so the payload length
                // must match what is written.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(payload);
                }
            }
            int status = connection.getResponseCode();
            // Checked before the generic status test, because checkInbox catches this type to
            // clear a rejected credential.
            if (status == 401 || status == 403) {
                throw new ShellIoException(
                        "Sign back in and enable Android notifications again.");
            }
            if (status != 200) {
                throw new IOException("Signal could not update device alerts. Try again shortly.");
            }
            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // The size limit is enforced while reading.
                    if (output.size() + read > MAX_RESPONSE) {
                        throw new IOException("The alert response is too large.");
                    }
                    output.write(buffer, 0, read);
                }
                // Throws JSONException when the body is not a JSON object.
                return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            // Runs on every path, including the exceptions thrown above.
            connection.disconnect();
        }
    }

    /**
     * Schedules network-gated checks with no charging requirement. Jobs that are already pending
     * are left as they are.
     */
    public static void scheduleJobs(Context context) {
        // Does nothing without a stored token or notification permission.
        if (!context.getSharedPreferences("signal_notifications", Context.MODE_PRIVATE)
                .contains("token") || !canPostNotifications(context)) {
            return;
        }
        JobScheduler jobs = context.getSystemService(JobScheduler.class);
        ComponentName component = new ComponentName(context, SignalNotificationJob.class);
        // A pending job is left alone, because scheduling the same id again would restart its
        // period.
        if (jobs.getPendingJob(JOB) == null) {
            // 15 × 60 × 1000 = 900,000 ms, the platform's minimum periodic interval. The job is
            // persisted across reboots.
            JobInfo recurring = new JobInfo.Builder(JOB, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(15 * 60 * 1000L)
                    .setPersisted(true)
                    .build();
            if (jobs.schedule(recurring) != JobScheduler.RESULT_SUCCESS) {
                // Thrown unchecked. registerDevice catches it and rolls the registration back.
                throw new IllegalStateException("Android refused the recurring job.");
            }
        }
        // The result of this schedule call is ignored.
        if (jobs.getPendingJob(RETRY_JOB) == null) {
            // Immediate one-shots are best-effort and do not survive device reboot.
            jobs.schedule(new JobInfo.Builder(RETRY_JOB, component)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build());
        }
    }

    /**
     * Enforces the export size cap and accepts only encrypted v4 keyfile material.
     * Private fields are rejected recursively without returning their values.
     */
    public static byte[] validateKeyfile(String json) throws JSONException {
        // The character count is checked first, before any encoding. 8 × 1024 × 1024 = 8,388,608.
        // A null input is reported as too large.
        if (json == null || json.length() > 8 * 1024 * 1024) {
            throw new IllegalArgumentException("The encrypted keyfile is too large.");
        }
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        // The UTF-8 form can be longer than the character count.
        if (data.length > 8 * 1024 * 1024) {
            throw new IllegalArgumentException("The encrypted keyfile is too large.");
        }
        // Throws JSONException unless the text is a JSON object.
        JSONObject keyfile = new JSONObject(json);
        JSONObject crypto = keyfile.optJSONObject("crypto");
        if (crypto == null) {
            crypto = keyfile.optJSONObject("Crypto");
        }
        // The opt getters return defaults for missing fields, so an absent field fails its pattern
        // instead of throwing. A single leading "0x" is stripped before each hex check. 5,184 hex
        // digits make 2,592 bytes for the public key, and the ciphertext and MAC need exactly 64
        // hex digits each.
        if (keyfile.optInt("version") != 4
                || !"ML-DSA-87".equals(keyfile.optString("algorithm"))
                || crypto == null
                || !keyfile.optString("publicKey")
                        .replaceFirst("^0x", "")
                        .matches("[a-fA-F0-9]{5184}")
                || !keyfile.optString("address")
                        .replaceFirst("^0x", "")
                        .matches("[a-fA-F0-9]{40}")
                || !"aes-128-ctr".equals(crypto.optString("cipher"))
                || !crypto.optString("ciphertext").replaceFirst("^0x", "").matches("[a-fA-F0-9]{64}")
                || !crypto.optString("mac").replaceFirst("^0x", "").matches("[a-fA-F0-9]{64}")
                || crypto.optJSONObject("kdfparams") == null
                || !crypto.has("cipherparams")) {
            throw new IllegalArgumentException("Export requires an encrypted version-4 ML-DSA-87 keyfile.");
        }
        // The structural checks pass first, then every nested key is scanned.
        rejectPlaintextSecrets(keyfile, 0);
        // Returns the UTF-8 bytes of the original text, not a re-serialised form.
        return data;
    }

    public static void rejectPlaintextSecrets(Object value, int depth) throws JSONException {
        // Caps recursion at 64 levels, so deeply nested input fails instead of growing the stack.
        if (depth > 64) {
            throw new IllegalArgumentException("Keyfile nesting is invalid.");
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Case and underscores are ignored. For example, "Private_Key" becomes
                // "privatekey" and is rejected.
                String normalized = key.toLowerCase(Locale.ROOT).replace("_", "");
                if (normalized.equals("seed") || normalized.equals("privatekey")
                        || normalized.equals("password") || normalized.equals("mnemonic")) {
                    throw new IllegalArgumentException("Plaintext wallet secrets cannot be exported.");
                }
                // Every value is descended into, so a banned key nested at any depth is still
                // found. Strings and numbers end the recursion.
                rejectPlaintextSecrets(object.get(key), depth + 1);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int index = 0; index < array.length(); index++) {
                // Array elements are checked one level deeper in the same way, so objects inside
                // arrays are scanned too.
                rejectPlaintextSecrets(array.get(index), depth + 1);
            }
        }
    }
}
