/*
 * Static helpers that change a caller's KeyGenParameterSpec.Builder: one requests StrongBox-backed
 * keys and returns the builder, the other drops the unlocked-device requirement.
 */
package app.mdm;

import android.security.keystore.KeyGenParameterSpec;

public abstract class KeyGenSpecs {
  public static KeyGenParameterSpec.Builder strongBoxBacked(KeyGenParameterSpec.Builder builder) {
    return builder.setIsStrongBoxBacked(true);
  }

  public static void unlockedDeviceNotRequired(KeyGenParameterSpec.Builder builder) {
    builder.setUnlockedDeviceRequired(false);
  }
}
