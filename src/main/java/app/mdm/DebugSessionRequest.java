package app.mdm;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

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
        Set<String> actualKeys = new HashSet<>();
        Iterator<String> keys = payload.keys();
        while (keys.hasNext()) {
            actualKeys.add(keys.next());
        }
        if (!actualKeys.equals(Set.of("duration_seconds"))) {
            throw new IllegalArgumentException("Payload de depuración inválido");
        }
        return new DebugSessionRequest(payload.getInt("duration_seconds"));
    }
}
