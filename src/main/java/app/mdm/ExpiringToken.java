package app.mdm;

/**
 * A recorded emergency recovery: its request id, use time in epoch milliseconds and reason hash.
 */
public final class ExpiringToken {
    public final String requestId;
    public final long usedAt;
    public final String reasonSha256;

    public ExpiringToken(String requestId, long usedAt, String reasonSha256) {
        this.requestId = requestId;
        this.usedAt = usedAt;
        this.reasonSha256 = reasonSha256;
    }
}
