/*
 * Shared checks for server sync responses: the set of known command type names and a strict check
 * of a response's keys.
 */
package app.mdm;

import java.util.Set;

public abstract class SyncResponses {
    public static final Set KNOWN_COMMANDS = Set.of("SYNC_POLICY", "ENTER_KIOSK", "EXIT_KIOSK", "LOCK_NOW", "INSTALL_APP", "RECOVER_SCREEN_LOCK", "OPEN_DEBUG_SESSION");

    public static IllegalArgumentException invalidResponseException() {
        return new IllegalArgumentException("REMOTE_SYNC_RESPONSE_INVALID");
    }

    /**
     * Passes only when the response's key set equals allowed exactly. For example, allowed {a, b}
     * rejects both {a} and {a, b, c} with REMOTE_SYNC_RESPONSE_INVALID.
     */
    public static void requireKeys(org.json.JSONObject response, Set allowed) {
        java.util.HashSet<String> actual = new java.util.HashSet<>();
        java.util.Iterator<String> keys = response.keys();
        while (keys.hasNext()) {
            actual.add(keys.next());
        }
        if (!actual.equals(allowed)) throw invalidResponseException();
    }
}
