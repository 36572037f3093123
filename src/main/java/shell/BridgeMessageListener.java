/*
 * Hands each message the page posts to the activity as a JSON object; text that is not a JSON
 * object is dropped.
 */
package shell;

import bridge.BridgeTarget;
import com.dalnefen.signal.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class BridgeMessageListener {
    public final MainActivity activity;

    public BridgeMessageListener(MainActivity a) { this.activity = a; }

    public void onMessage(String text, BridgeTarget target) {
        JSONObject message;
        try { message = new JSONObject(text); } catch (JSONException e) { return; }
        activity.handleBridgeMessage(message, target);
    }
}
