package app.mdm;

/**
 * A stored token with its time in epoch milliseconds and what it covers.
 */
public final class ExpiringToken {
    public final String token;
    public final long expiresAt;
    public final String scope;

    public ExpiringToken(String token, long expiresAt, String scope) {
        this.token = token;
        this.expiresAt = expiresAt;
        this.scope = scope;
    }
}
