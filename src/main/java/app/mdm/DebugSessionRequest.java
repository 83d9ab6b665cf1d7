/*
 * Parses a debug-session command body into a DebugSessionRequest. The key-set check runs before
 * the duration is read, and malformed JSON throws JSONException from the JSONObject constructor.
 */
package app.mdm;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The payload of OPEN_DEBUG_SESSION: an object whose only key is duration_seconds.
 */
public final class DebugSessionRequest {
    public final int duration;

    public DebugSessionRequest(int duration) {
        this.duration = duration;
    }

    public static DebugSessionRequest parse(String body) throws JSONException {
        JSONObject payload = new JSONObject(body);
        PolicyConfig.checkExactKeys(payload, PolicyConfig.setOf("duration_seconds"));
        return new DebugSessionRequest(payload.getInt("duration_seconds"));
    }
}
