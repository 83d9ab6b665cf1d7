// The host's part for tests and the start, not product code: what the phone gives the app once it
// is provisioned (the key store provider, this app as device owner, the manifest's back-callback
// opt-in) and where the MDM is (the stand-in on loopback, trusted by this JVM alone).
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import app.mdm.MdmClient;
import com.zalneza.devicemanager.admin.CapressoDeviceAdminReceiver;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.security.Security;

import org.robolectric.RuntimeEnvironment;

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
    // The phone's package parser sets this flag from the manifest; Robolectric's does not read it.
    if (Files.readString(Path.of("src/main/AndroidManifest.xml"))
        .contains("android:enableOnBackInvokedCallback=\"true\"")) {
      RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true);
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
