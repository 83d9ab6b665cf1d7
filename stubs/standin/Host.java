// The host's part for tests and the start, not product code: what the phone gives the app once it
// is provisioned (the key store provider, this app as device owner) and where the MDM is (the
// stand-in on loopback, trusted by this JVM alone).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import app.mdm.MdmClient;
import com.zalneza.devicemanager.admin.CapressoDeviceAdminReceiver;

import java.security.Provider;
import java.security.Security;

public final class Host {
  private static MdmServerStandIn server;

  private Host() {}

  /** Installs the key store, starts the MDM stand-in once and points the app at it. */
  public static synchronized MdmServerStandIn server() throws Exception {
    Provider provider = Security.getProvider(AndroidKeyStoreProvider.NAME);
    if (provider == null || provider.getClass() != AndroidKeyStoreProvider.class) {
      Security.removeProvider(AndroidKeyStoreProvider.NAME);
      Security.addProvider(new AndroidKeyStoreProvider());
    }
    if (server == null) {
      server = new MdmServerStandIn();
    }
    System.setProperty(MdmClient.BASE_URL_SETTING, server.baseUrl());
    server.trustForThisJvm();
    return server;
  }

  /** Makes this app the device owner, as QR or ADB provisioning leaves it. */
  public static void makeDeviceOwner(Context context) {
    shadowOf(context.getSystemService(DevicePolicyManager.class))
        .setDeviceOwner(CapressoDeviceAdminReceiver.componentName(context));
  }
}
