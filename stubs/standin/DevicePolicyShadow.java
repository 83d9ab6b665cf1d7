// The phone's part for tests and the start, not product code: Robolectric's DevicePolicyManager
// keeps no screen-capture policy, no per-admin user restrictions and no required password
// complexity; this shadow keeps them as the phone does. robolectric.properties installs it.
package standin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.UserManager;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowDevicePolicyManager;

@Implements(DevicePolicyManager.class)
public class DevicePolicyShadow extends ShadowDevicePolicyManager {
  private static final Map<ComponentName, Boolean> screenCaptureDisabled = new HashMap<>();
  private static int requiredPasswordComplexity;

  @Implementation
  protected void setScreenCaptureDisabled(ComponentName admin, boolean disabled) {
    screenCaptureDisabled.put(admin, disabled);
  }

  @Implementation
  protected boolean getScreenCaptureDisabled(ComponentName admin) {
    return Boolean.TRUE.equals(screenCaptureDisabled.get(admin));
  }

  @Implementation
  protected Bundle getUserRestrictions(ComponentName admin) {
    return RuntimeEnvironment.getApplication().getSystemService(UserManager.class).getUserRestrictions();
  }

  @Implementation
  protected void setRequiredPasswordComplexity(int complexity) {
    requiredPasswordComplexity = complexity;
  }

  @Implementation
  protected int getRequiredPasswordComplexity() {
    return requiredPasswordComplexity;
  }

  @Resetter
  public static void resetDevicePolicy() {
    ShadowDevicePolicyManager.reset();
    screenCaptureDisabled.clear();
    requiredPasswordComplexity = 0;
  }
}
