package app.mdm;

/**
 * How the device identity key was made, and the SHA-256 of its public key in hex.
 */
public final class DeviceKeyInfo {
    public final String securityLevel;
    public final boolean hardwareBacked;
    public final String fingerprintSha256;

    public DeviceKeyInfo(String securityLevel, boolean hardwareBacked, String fingerprintSha256) {
        this.securityLevel = securityLevel;
        this.hardwareBacked = hardwareBacked;
        this.fingerprintSha256 = fingerprintSha256;
    }
}
