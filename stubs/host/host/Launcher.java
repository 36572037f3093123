/*
 * Stand-in for Android's launcher, the host's part: starts MainActivity in Robolectric through the
 * manifest's LAUNCHER intent, to resumed and visible, prints the texts on screen and writes a PNG of
 * the window to target/signal-start.png. With -Dsignal.open=true it then presses "Open Signal", tells
 * the WebView's client that the page loaded, has the stand-in page report "ready", and starts the
 * community API stand-in with a signed-in session cookie, as the web app's login would. Not one of
 * the tests: mvn -q test-compile exec:exec runs it.
 */
package host;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dalnefen.signal.MainActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().visible().get();
        CommunityServer community = null;
        if (Boolean.getBoolean("signal.open") && click(activity.getWindow().getDecorView(), "Open Signal")) {
            community = CommunityServer.start();
            CookieManager.getInstance().setCookie(activity.appConfig.homeUrl(), "signal_session=" + community.signIn("0x" + "5a".repeat(20)));
            System.out.println("Community API stand-in on 127.0.0.1:443, signed in");
            WebViewClient client = Shadows.shadowOf(activity.webView).getWebViewClient();
            client.onPageStarted(activity.webView, activity.webView.getUrl(), null);
            client.onPageFinished(activity.webView, activity.webView.getUrl());
            SupportLibReflectionUtil.page(activity.webView).post("SignalNative", activity.appConfig.origin, "{\"v\":1,\"type\":\"ready\",\"page\":\"feed\"}");
            System.out.println("Page loaded: " + activity.webView.getUrl() + (activity.pageReady ? " (ready)" : ""));
        }
        ShadowLooper.idleMainLooper();
        print(activity.getWindow().getDecorView());
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/signal-start.png")) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Window drawn to target/signal-start.png");
        if (community != null) community.stop();
    }

    static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }

    static boolean click(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view.performClick();
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) if (click(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }
}
