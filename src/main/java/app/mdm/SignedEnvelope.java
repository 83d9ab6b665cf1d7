package app.mdm;

/**
 * A policy envelope that PolicyVerifier accepted. status is 1 within validity, 2 in the grace
 * period and 3 past it; revision is the issue time and digest the payload hash.
 */
public final class SignedEnvelope {
    public final String policyId;
    public final int version;
    public final long revision;
    public final String digest;
    public final String keyId;
    public final PolicyConfig policy;
    public final int status;

    public SignedEnvelope(String policyId, int version, long issuedAt, String payloadSha256,
            String keyId, PolicyConfig policy, int state) {
        this.policyId = policyId;
        this.version = version;
        this.revision = issuedAt;
        this.digest = payloadSha256;
        this.keyId = keyId;
        this.policy = policy;
        this.status = state;
    }
}
