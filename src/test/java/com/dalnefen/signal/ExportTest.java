/*
 * Covers saving an encrypted keystore that the page hands over in an export-keystore message, and
 * the page's file chooser. An accepted export holds the bytes in keyfileBytes and opens a
 * create-document picker; the picker's result decides whether they are written to the chosen
 * content URI. Each outcome is answered on the page's reply proxy with a JSON reply carrying the
 * export id, read here through SupportLibReflectionUtil.page. The chooser test checks that each
 * WebView file callback receives exactly one answer: the picked URIs, or null when a request is
 * replaced, refused or abandoned.
 */
package com.dalnefen.signal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    /**
     * An id the app accepts; failedExportsAreAnsweredWithErrors shows the id "short" is not
     * accepted.
     */
    static final String ID = "export_0123456789";
    /**
     * The document URI the picker returns; tests register an output stream for it on the shadow
     * content resolver so the write can be captured or made to fail.
     */
    static final Uri DOC = Uri.parse("content://docs/document/7");

    static JSONObject keyfile() throws Exception {
        // Only the crypto section's shape matters here; the hex values are filler.
        JSONObject crypto = new JSONObject().put("cipher", "aes-128-ctr").put("ciphertext", "ab".repeat(32)).put("mac", "cd".repeat(32))
                .put("kdfparams", new JSONObject().put("n", 8192)).put("cipherparams", new JSONObject().put("iv", "00"));
        // "ef" repeated 2592 times is 2592 bytes as hex, so the public key makes the message
        // large.
        return new JSONObject().put("version", 4).put("algorithm", "ML-DSA-87").put("publicKey", "0x" + "ef".repeat(2592))
                .put("address", "0x" + "12".repeat(20)).put("crypto", crypto);
    }

    static void export(MainActivity activity, String id, String json, String filename) throws Exception {
        // Building the message with JSONObject escapes the keyfile text as one string field inside
        // the bridge message.
        Shell.post(activity, new JSONObject().put("v", 1).put("type", "export-keystore").put("id", id).put("json", json).put("filename", filename).toString());
    }

    static List<String> replies(MainActivity activity) { return SupportLibReflectionUtil.page(activity.webView).replies; }

    /**
     * Each call consumes the most recent activity started for a result, so a second call without a
     * new picker returns null.
     */
    static Intent picked(MainActivity activity) { return shadowOf(activity).getNextStartedActivityForResult().intent; }

    /**
     * A null uri sends no data intent at all, which is how a cancelled picker answers.
     */
    static void answer(MainActivity activity, Intent picker, int result, Uri uri) throws Exception {
        shadowOf(activity).receiveResult(picker, result, uri == null ? null : new Intent().setData(uri));
        Shell.settle(activity);
    }

    @Test public void keyfileIsSavedWhereThePickerSays() throws Exception {
        MainActivity activity = Shell.ready(Shell.main(Shell.launcher()), "feed");
        String json = keyfile().toString();
        // The title becomes "my_wallet_.json": the space and "!" are replaced with underscores and
        // ".json" is added.
        export(activity, ID, json, "my wallet!");
        Intent picker = picked(activity);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/json", picker.getType());
        assertEquals("my_wallet_.json", picker.getStringExtra(Intent.EXTRA_TITLE));
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(DOC, saved);
        // The reference is kept so the test can inspect the array after the activity lets go of
        // it.
        byte[] held = activity.keyfileBytes;
        answer(activity, picker, Activity.RESULT_OK, DOC);
        assertArrayEquals(json.getBytes(StandardCharsets.UTF_8), saved.toByteArray());
        // The reply echoes the export id so the page can match it to its request.
        assertEquals("{\"v\":1,\"id\":\"" + ID + "\",\"ok\":true}", replies(activity).get(0));
        assertEquals("Encrypted keystore saved.", ShadowToast.getTextOfLatestToast());
        assertNull(activity.keyfileBytes);
        // The same array is now all zeros, so the keyfile is wiped in place, not just dropped.
        assertArrayEquals(new byte[held.length], held);
    }

    @Test public void failedExportsAreAnsweredWithErrors() throws Exception {
        MainActivity activity = Shell.ready(Shell.main(Shell.launcher()), "feed");
        // An export with the id "short" opens no picker and, as the count below shows, gets no
        // reply at all.
        export(activity, "short", keyfile().toString(), "a");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        JSONObject secret = keyfile();
        // A nested Private_Key entry inside crypto makes the keyfile unfit to save; it is refused
        // before any picker, with the first error.
        secret.getJSONObject("crypto").put("list", new JSONArray().put(new JSONObject().put("Private_Key", "00")));
        export(activity, ID, secret.toString(), "a");
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        export(activity, ID, keyfile().toString(), "a");
        Intent picker = picked(activity);
        // While the third export's picker is still open, a further export is refused with the
        // second error.
        export(activity, ID + "2", keyfile().toString(), "b");
        // Cancelling the open picker answers that export with the third error.
        answer(activity, picker, Activity.RESULT_CANCELED, null);
        export(activity, ID + "3", keyfile().toString(), "c");
        // A file URI instead of a content URI is not written and gets the fourth error.
        answer(activity, picked(activity), Activity.RESULT_OK, Uri.parse("file:///sdcard/c.json"));
        export(activity, ID + "4", keyfile().toString(), "d");
        // A stream that fails on its first byte produces the same save error as the file URI.
        shadowOf(activity.getContentResolver()).registerOutputStream(DOC, new OutputStream() {
            @Override public void write(int b) throws IOException { throw new IOException("disk full"); }
        });
        answer(activity, picked(activity), Activity.RESULT_OK, DOC);
        String[] errors = {"The encrypted keyfile could not be prepared for saving.", "Another keyfile export is waiting for you.",
                "Saving was cancelled. Your wallet is still open; choose Export to try again.",
                "The file could not be saved. Choose another location and retry.", "The file could not be saved. Choose another location and retry."};
        // Five replies from seven exports: every export except the one with the "short" id was
        // answered.
        assertEquals(errors.length, replies(activity).size());
        for (int i = 0; i < errors.length; i++) {
            JSONObject reply = new JSONObject(replies(activity).get(i));
            assertEquals(false, reply.getBoolean("ok"));
            assertEquals(errors[i], reply.getString("error"));
        }
        // No failure path leaves keyfile bytes behind.
        assertNull(activity.keyfileBytes);
    }

    @Test public void exportNamesAreCleaned() throws Exception {
        MainActivity activity = Shell.ready(Shell.main(Shell.launcher()), "feed");
        // An empty name, a leading dot and a 141-character name each fall back to the default
        // name; a bare name gains ".json" and one that already has it is kept.
        String[][] names = {{"", "Acme-Signal-wallet.json"}, {".hidden", "Acme-Signal-wallet.json"}, {"x".repeat(141), "Acme-Signal-wallet.json"},
                {"backup.json", "backup.json"}, {"backup", "backup.json"}};
        for (String[] name : names) {
            export(activity, ID, keyfile().toString(), name[0]);
            Intent picker = picked(activity);
            assertEquals(name[1], picker.getStringExtra(Intent.EXTRA_TITLE));
            // Cancelling frees the single pending slot; otherwise the next export would be refused
            // as another one waiting.
            answer(activity, picker, Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * Only the accept types vary; createIntent returns null, so the picker intent the test checks
     * comes from the activity itself.
     */
    static WebChromeClient.FileChooserParams accepting(String... types) {
        return new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return types; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }

    @Test public void fileChooserAnswersThePageOnce() throws Exception {
        MainActivity activity = Shell.ready(Shell.main(Shell.launcher()), "feed");
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        // Each answer is wrapped in an array so a null answer can be told apart from no answer
        // yet.
        Object[][] answers = new Object[4][];
        ValueCallback<Uri[]> first = value -> answers[0] = new Object[]{value};
        chrome.onShowFileChooser(activity.webView, first, accepting("image/png"));
        Intent images = picked(activity);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, images.getAction());
        // A request accepting an image type opens the document picker limited to all image types.
        assertEquals("image/*", images.getType());
        chrome.onShowFileChooser(activity.webView, value -> answers[1] = new Object[]{value}, accepting("application/json"));
        // A new request while one is pending first answers the old callback with null.
        assertTrue(answers[0] != null && answers[0][0] == null);
        Intent files = picked(activity);
        assertEquals("*/*", files.getType());
        // A JSON request opens a picker of any type, narrowed by three extra MIME types.
        assertArrayEquals(new String[]{"application/json", "application/octet-stream", "text/plain"}, files.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        answer(activity, files, Activity.RESULT_OK, DOC);
        // The picked content URI is handed back as a one-element array.
        assertArrayEquals(new Uri[]{DOC}, (Uri[]) answers[1][0]);
        chrome.onShowFileChooser(activity.webView, value -> answers[2] = new Object[]{value}, accepting("image/png"));
        answer(activity, picked(activity), Activity.RESULT_OK, Uri.parse("file:///sdcard/a.png"));
        // A file URI is refused and the callback gets null.
        assertNull(answers[2][0]);
        chrome.onShowFileChooser(activity.webView, value -> answers[3] = new Object[]{value}, accepting("image/png"));
        // Destroying the activity answers a still-pending request with null, so the WebView is not
        // left waiting.
        activity.onDestroy();
        assertNull(answers[3][0]);
    }
}
