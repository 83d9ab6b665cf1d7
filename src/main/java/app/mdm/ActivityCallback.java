/*
 * Builds, from the provisioning activity, the stores and clients that device-owner activation
 * reads: the pending-provisioning store (mode 3), the registration store (mode 1), the server
 * client and the key-store identity client.
 */
package app.mdm;

import com.zalneza.devicemanager.ProvisioningActivity;

/**
 * What DeviceUtils.activateDeviceOwner needs from the provisioning activity.
 */
public final class ActivityCallback {
    public final ProvisioningActivity activity;
    public final EnrollmentResult result;
    public final KioskStore store;
    public final KioskStore registration;
    public final MdmClient backend;
    public final MdmClient identityKey;

    public ActivityCallback(ProvisioningActivity activity) {
        this.activity = activity;
        this.result = new EnrollmentResult(activity, 2);
        this.store = new KioskStore(activity, 3);
        this.registration = new KioskStore(activity, 1);
        this.backend = new MdmClient(0);
        this.identityKey = new MdmClient(activity);
    }

    /**
     * True when a valid device id is stored with the status activo.
     */
    public boolean hasActiveDevice() {
        // getMdmDeviceId already returns null for a stored id that is not a canonical UUID, so a
        // malformed id counts as not active.
        return registration.getMdmDeviceId() != null
                && "activo".equals(registration.prefs.getString("device_status", null));
    }
}
