// The phone's part for tests and the start, not product code: Robolectric's package manager reads
// an archive's manifest but not its signers. This shadow also checks the archive's JAR (v1)
// signature with the JDK and reports its signer, as the phone's package manager does.
// robolectric.properties installs it.
package standin;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class PackageArchiveShadow extends ShadowApplicationPackageManager {
  private static final int SIGNERS = PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES;

  @Implementation
  @Override
  protected PackageInfo getPackageArchiveInfo(String archivePath, int flags) {
    PackageInfo info = super.getPackageArchiveInfo(archivePath, flags & ~SIGNERS);
    if (info == null || (flags & SIGNERS) == 0) {
      return info;
    }
    try (JarFile jar = new JarFile(archivePath, true)) {
      Certificate[] signers = null;
      byte[] buffer = new byte[8192];
      for (JarEntry entry : Collections.list(jar.entries())) {
        if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
          continue;
        }
        try (InputStream input = jar.getInputStream(entry)) {
          while (input.read(buffer) != -1) {
            // Reading the whole entry is what makes the JDK verify its digest.
          }
        }
        if (entry.getCertificates() == null) {
          return null; // an unsigned entry: the archive is refused
        }
        signers = entry.getCertificates();
      }
      if (signers == null) {
        return null;
      }
      info.signatures = new Signature[] {new Signature(signers[0].getEncoded())};
      return info;
    } catch (Exception unreadable) {
      return null;
    }
  }
}
