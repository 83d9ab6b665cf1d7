/*
 * Parses a JSON release manifest for one APK, checks it and keeps the accepted values as immutable
 * fields. parse first rejects any key set other than KNOWN_KEYS and any schema_version other than
 * 1. It then reads every field and applies range and format rules, throwing
 * IllegalArgumentException with APK_MANIFEST_INVALID on any breach. Only then does it call the
 * constructor, which checks nothing itself. versionName, releaseAction and mandatory are checked
 * but not kept.
 */
package app.mdm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApkDescriptor {
  /**
   * Dotted name with at least two segments, each starting with a letter; e.g. app.mdm matches,
   * while mdm and app.1x do not.
   */
  public static final Pattern PACKAGE_NAME_PATTERN =
      Pattern.compile("^[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+$");
  public static final Pattern SHA256_PATTERN = Pattern.compile("^[a-f0-9]{64}$");
  /**
   * parse requires the manifest's keys to equal this set exactly, so a missing key and an extra
   * key both fail.
   */
  public static final Set<String> KNOWN_KEYS = Set.of(
      "schema_version", "package_name", "version_code", "version_name", "sha256",
      "signing_cert_sha256", "size_bytes", "min_sdk", "abis", "mandatory", "rollout_percent",
      "release_action");

  public final String packageName;
  public final long versionCode;
  public final String sha256;
  public final String signingCertSha256;
  public final long sizeBytes;
  public final int minSdk;
  public final List<String> abis;
  public final int rolloutPercent;

  public ApkDescriptor(
      String packageName,
      long versionCode,
      String sha256,
      String signingCertSha256,
      long sizeBytes,
      int minSdk,
      ArrayList<String> abis,
      int rolloutPercent
  ) {
    this.packageName = packageName;
    this.versionCode = versionCode;
    this.sha256 = sha256;
    this.signingCertSha256 = signingCertSha256;
    this.sizeBytes = sizeBytes;
    this.minSdk = minSdk;
    // Wraps the given list in a read-only view; the caller's list is not copied.
    this.abis = Collections.unmodifiableList(abis);
    this.rolloutPercent = rolloutPercent;
  }

  public static ApkDescriptor parse(String manifest) throws JSONException {
    JSONObject value = new JSONObject(manifest);
    Set<String> actualKeys = new HashSet<>();
    value.keys().forEachRemaining(actualKeys::add);
    // Runs before any field is read, so a wrong schema version fails with the same message as a
    // bad value.
    if (!KNOWN_KEYS.equals(actualKeys) || value.getInt("schema_version") != 1) {
      throw new IllegalArgumentException("APK_MANIFEST_INVALID");
    }

    String packageName = value.getString("package_name");
    long versionCode = value.getLong("version_code");
    String versionName = value.getString("version_name");
    String sha256 = value.getString("sha256");
    String signingCertSha256 = value.getString("signing_cert_sha256");
    long sizeBytes = value.getLong("size_bytes");
    int minSdk = value.getInt("min_sdk");
    // mandatory must be a boolean; its value is not used here
    value.getBoolean("mandatory");
    int rolloutPercent = value.getInt("rollout_percent");
    String releaseAction = value.getString("release_action");
    JSONArray abiArray = value.getJSONArray("abis");
    ArrayList<String> rawAbis = new ArrayList<>();
    for (int index = 0; index < abiArray.length(); index++) {
      rawAbis.add(abiArray.getString(index));
    }
    // Removing duplicates and sorting gives the canonical list; comparing it with rawAbis below
    // accepts only lists that were already unique and ascending, e.g. [x86, arm64-v8a] is
    // rejected.
    ArrayList<String> sortedAbis = new ArrayList<>(new HashSet<>(rawAbis));
    Collections.sort(sortedAbis);

    // Scans by code point, so a name made only of whitespace counts as blank, supplementary
    // characters included; an empty name also stays blank.
    boolean blankVersionName = true;
    for (int index = 0; index < versionName.length();) {
      int codePoint = versionName.codePointAt(index);
      if (!Character.isWhitespace(codePoint)) {
        blankVersionName = false;
        break;
      }
      index += Character.charCount(codePoint);
    }
    // Limits: package at most 255 chars, size 1 byte to 200 MiB (209,715,200), minSdk 21 to 100,
    // rollout 0 to 100, versionName at most 100 UTF-16 units, and at most 10 ABIs, each a 1-30
    // character token; an empty ABI list passes.
    if (!PACKAGE_NAME_PATTERN.matcher(packageName).matches()
        || packageName.length() > 255
        || versionCode < 1
        || blankVersionName
        || versionName.length() > 100
        || !SHA256_PATTERN.matcher(sha256).matches()
        || !SHA256_PATTERN.matcher(signingCertSha256).matches()
        || sizeBytes < 1 || sizeBytes > 200L * 1024L * 1024L
        || minSdk < 21 || minSdk > 100
        || rolloutPercent < 0 || rolloutPercent > 100
        || (!releaseAction.equals("publish") && !releaseAction.equals("rollback"))
        || sortedAbis.size() != rawAbis.size()
        || !sortedAbis.equals(rawAbis)
        || sortedAbis.size() > 10
        || sortedAbis.stream().anyMatch(new NotTokenPredicate())
    ) {
      throw new IllegalArgumentException("APK_MANIFEST_INVALID");
    }

    return new ApkDescriptor(
        packageName,
        versionCode,
        sha256,
        signingCertSha256,
        sizeBytes,
        minSdk,
        sortedAbis,
        rolloutPercent
    );
  }
}
