package app.mdm;

import android.content.pm.PackageInstaller;

public abstract class SessionConfigurator {
    /**
     * Lets a device owner install without the user confirming; needs API 31.
     */
    public static void setUserActionNotRequired(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
