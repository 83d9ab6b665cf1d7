package app.mdm;

import java.time.Instant;

/**
 * One command of a sync answer; payload is the command's JSON object as text.
 */
public final class ServerCommand {
    public final String commandId;
    public final String type;
    public final String payload;
    public final Instant expiresAt;

    public ServerCommand(String commandId, String type, String payload, Instant expiresAt) {
        this.commandId = commandId;
        this.type = type;
        this.payload = payload;
        this.expiresAt = expiresAt;
    }
}
