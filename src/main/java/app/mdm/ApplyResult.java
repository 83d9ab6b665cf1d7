/*
 * Pairs a verified envelope with the numeric install outcome that applyEnvelope chose for it.
 */
package app.mdm;

public final class ApplyResult {
    public final SignedEnvelope envelope;
    public final int outcome;
    public ApplyResult(SignedEnvelope envelope, int outcome) { this.envelope = envelope; this.outcome = outcome; }
}
