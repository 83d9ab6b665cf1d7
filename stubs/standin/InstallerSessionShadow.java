// The phone's part for tests and the start, not product code: Robolectric's installer session
// answers a commit without the installer's status. This shadow answers the status receiver with
// the session id and STATUS_SUCCESS, as the phone's installer does once the package is installed.
// robolectric.properties installs it.
package standin;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

@Implements(PackageInstaller.Session.class)
public class InstallerSessionShadow extends ShadowPackageInstaller.ShadowSession {
  @Implementation
  @Override
  protected void commit(IntentSender statusReceiver) {
    int sessionId = ReflectionHelpers.getField(this, "sessionId");
    Intent status = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
    try {
      statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, status, null, null);
    } catch (IntentSender.SendIntentException unsent) {
      throw new IllegalStateException(unsent);
    }
  }
}
