package app.mdm;

/**
 * The stored outcome of one remote command; detail is JSON text.
 */
public final class CommandRecord {
    public final int sequence;
    public final String result;
    public final String detail;

    public CommandRecord(int sequence, String result, String detail) {
        this.sequence = sequence;
        this.result = result;
        this.detail = detail;
    }
}
