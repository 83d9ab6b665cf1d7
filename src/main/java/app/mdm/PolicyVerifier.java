/*
 * Parses and checks a signed policy envelope in JSON, then returns a SignedEnvelope carrying the
 * decoded PolicyConfig and a validity state. verifyPolicy first enforces an exact field set,
 * metadata formats, lifetime bounds and the expected key id. It then checks the payload shape for
 * payload schema version 1, 2 or 3. After that it rebuilds a canonical payload string, compares
 * its SHA-256 hex with payload_sha256, and verifies an ECDSA signature over a newline-joined
 * preimage of the metadata and that hash. GeneralSecurityException and JSONException are thrown
 * as-is through rethrowUnchecked without being declared.
 */
package app.mdm;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PolicyVerifier {
  /**
   * Accepts any 36-character mix of hex digits and hyphens; hyphen positions are not checked.
   */
  public static final Pattern UUID_PATTERN = Pattern.compile("^[0-9a-fA-F-]{36}$");
  /**
   * Lowercase only, so it matches the "%02x" form of the computed hash that is compared later.
   */
  public static final Pattern SHA256_HEX_PATTERN = Pattern.compile("^[0-9a-f]{64}$");
  public static final Pattern KEY_ID_PATTERN = Pattern.compile("^[A-Za-z0-9._-]{1,128}$");
  /**
   * Base64url text without '=' padding, 80 to 100 characters; for example, 96 characters decode to
   * 72 bytes.
   */
  public static final Pattern SIGNATURE_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{80,100}$");

  /**
   * The envelope's key_id must equal trustedKeyId exactly, and publicKeyBase64Url must decode to
   * an X.509-encoded EC public key. currentUnixTime is compared in the same units as issued_at,
   * expires_at and grace_until.
   */
  public static SignedEnvelope verifyPolicy(
      String envelopeJson,
      String trustedKeyId,
      String publicKeyBase64Url,
      long currentUnixTime) {
    try {
      JSONObject root = new JSONObject(envelopeJson);
      String[] requiredFields = {
          "schema_version",
          "policy_id",
          "version",
          "issued_at",
          "expires_at",
          "grace_until",
          "payload",
          "payload_sha256",
          "key_id",
          "signature",
      };
      Set<String> requiredFieldSet = new HashSet<>(Arrays.asList(requiredFields));
      Set<String> envelopeFieldSet = new HashSet<>();
      Iterator<String> envelopeKeys = root.keys();
      while (envelopeKeys.hasNext()) {
        envelopeFieldSet.add(envelopeKeys.next());
      }
      // Set equality rejects both a missing field and any extra field.
      if (!envelopeFieldSet.equals(requiredFieldSet)) {
        throw new IllegalArgumentException("Campos de sobre no permitidos");
      }
      if (root.getInt("schema_version") != 1) {
        throw new IllegalArgumentException("Sobre no soportado");
      }
      String policyId = root.getString("policy_id");
      int version = root.getInt("version");
      long issuedAt = root.getLong("issued_at");
      long expiresAt = root.getLong("expires_at");
      long graceUntil = root.getLong("grace_until");
      String payloadSha256 = root.getString("payload_sha256");
      String keyId = root.getString("key_id");
      String signatureText = root.getString("signature");
      // expires_at and grace_until are not checked on their own here; the difference checks below
      // bound them relative to issued_at.
      if (!UUID_PATTERN.matcher(policyId).matches()
          || version <= 0
          || issuedAt <= 0
          || !SHA256_HEX_PATTERN.matcher(payloadSha256).matches()
          || !KEY_ID_PATTERN.matcher(keyId).matches()
          || !SIGNATURE_PATTERN.matcher(signatureText).matches()) {
        throw new IllegalArgumentException("Metadatos de política inválidos");
      }
      // Example: issued_at 1000, expires_at 4600 and grace_until 8200 give ttl 3600 and grace
      // 3600, which is accepted; expires_at 1030 gives ttl 30 and is rejected.
      long ttl = expiresAt - issuedAt;
      long grace = graceUntil - expiresAt;
      if (ttl < 60 || ttl > 604800L || grace < 0
          || grace > 2592000L) {
        throw new IllegalArgumentException("Vigencia de política inválida");
      }
      // Allows issued_at to be up to 300 ahead of the caller's clock; expiry is not rejected here
      // and only sets the returned state.
      if (issuedAt > currentUnixTime + 300L) {
        throw new IllegalArgumentException("Política emitida en el futuro");
      }
      // Because this runs before payload parsing and signature work, an envelope naming another
      // key fails with SecurityException instead of a format error.
      if (!keyId.equals(trustedKeyId)) {
        throw new SecurityException("Firmante de política no confiable");
      }
      JSONObject payload = root.getJSONObject("payload");
      int payloadSchemaVersion = payload.getInt("schema_version");
      // Version 1 allows only the base keys, and version 2 requires managed_apps. Version 3
      // requires device_security, and managed_apps is optional.
      if (payloadSchemaVersion == 1) {
        PolicyConfig.checkExactKeys(
            payload,
            PolicyConfig.setOf("schema_version", "kiosk", "restrictions"));
      } else if (payloadSchemaVersion == 2) {
        PolicyConfig.checkExactKeys(
            payload,
            PolicyConfig.setOf(
                "schema_version",
                "kiosk",
                "restrictions",
                "managed_apps"));
      } else if (payloadSchemaVersion
          == 3) {
        PolicyConfig.checkExactKeys(
            payload,
            payload.has("managed_apps")
                ? PolicyConfig.setOf(
                    "schema_version",
                    "kiosk",
                    "restrictions",
                    "managed_apps",
                    "device_security")
                : PolicyConfig.setOf(
                    "schema_version",
                    "kiosk",
                    "restrictions",
                    "device_security"));
      } else {
        throw new IllegalArgumentException("Versión de política no soportada");
      }
      JSONObject kiosk = payload.getJSONObject("kiosk");
      JSONObject restrictions = payload.getJSONObject("restrictions");
      PolicyConfig.checkExactKeys(
          kiosk,
          PolicyConfig.setOf("enabled", "packages"));
      PolicyConfig.checkExactKeys(
          restrictions,
          PolicyConfig.setOf("screen_capture_disabled"));
      boolean enabled = kiosk.getBoolean("enabled");
      JSONArray packageArray = kiosk.getJSONArray("packages");
      // The size cap is checked before iterating, so at most 20 entries are parsed.
      if (packageArray.length() > 20) {
        throw new IllegalArgumentException("Demasiadas aplicaciones en la política");
      }
      List<String> packages = new ArrayList<>();
      Set<String> packageSet = new HashSet<>();
      for (int index = 0; index < packageArray.length(); index += 1) {
        // Names are trimmed before matching and de-duplication, so " a.b " and "a.b" count as
        // duplicates.
        String packageName = packageArray.getString(index).trim();
        if (!PolicyConfig.packageNamePattern.matcher(packageName).matches()
            || !packageSet.add(packageName)) {
          throw new IllegalArgumentException("Package inválido o duplicado");
        }
        packages.add(packageName);
      }
      // Sorting makes the canonical hash independent of input order: ["b.x","a.y"] and
      // ["a.y","b.x"] both hash as ["a.y","b.x"].
      Collections.sort(packages);
      // A disabled kiosk may carry an empty list.
      if (enabled && packages.isEmpty()) {
        throw new IllegalArgumentException("Kiosco sin allowlist");
      }
      // Stays null for version 1 and for version 3 without managed_apps; that null later keeps
      // managed_apps out of the canonical payload.
      String managedOutlookAccount = null;
      if (payloadSchemaVersion == 2
          || (payloadSchemaVersion == 3
              && payload.has("managed_apps"))) {
        JSONObject managedApps = payload.getJSONObject("managed_apps");
        PolicyConfig.checkExactKeys(managedApps, PolicyConfig.setOf("outlook"));
        JSONObject outlook = managedApps.getJSONObject("outlook");
        PolicyConfig.checkExactKeys(
            outlook,
            PolicyConfig.setOf("allowed_account_upn"));
        // The account is trimmed and lowercased before the pattern check, and the hash is taken
        // over this normalized value.
        managedOutlookAccount = outlook.getString("allowed_account_upn").trim().toLowerCase();
        // The Outlook package must also appear in the kiosk package list.
        if (!PolicyConfig.capressoEmailPattern.matcher(managedOutlookAccount).matches()
            || !packages.contains("com.microsoft.office.outlook")) {
          throw new IllegalArgumentException("Configuración administrada de Outlook inválida");
        }
      }
      // Defaults for versions 1 and 2; they are left out of the canonical payload for those
      // versions.
      String minimumPasswordComplexity = "none";
      boolean recoveryEnabled = false;
      if (payloadSchemaVersion == 3) {
        JSONObject deviceSecurity = payload.getJSONObject("device_security");
        PolicyConfig.checkExactKeys(
            deviceSecurity,
            PolicyConfig.setOf(
                "minimum_password_complexity",
                "recovery_enabled"));
        minimumPasswordComplexity =
            deviceSecurity.getString("minimum_password_complexity");
        recoveryEnabled = deviceSecurity.getBoolean("recovery_enabled");
        if (!"none".equals(minimumPasswordComplexity)
            && !"low".equals(minimumPasswordComplexity)) {
          throw new IllegalArgumentException("Complejidad de bloqueo inválida");
        }
      }
      PolicyConfig policy = new PolicyConfig(
          payloadSchemaVersion,
          enabled,
          packages.toArray(new String[0]),
          restrictions.getBoolean("screen_capture_disabled"),
          managedOutlookAccount,
          minimumPasswordComplexity,
          recoveryEnabled);
      // Rebuild the payload in canonical form so its hash can be compared with payload_sha256.
      StringBuilder packageJson = new StringBuilder("[");
      for (int index = 0; index < policy.allowedPackages.length; index += 1) {
        if (index > 0) {
          packageJson.append(',');
        }
        packageJson.append('"').append(policy.allowedPackages[index]).append('"');
      }
      packageJson.append(']');
      // Key order and spacing are fixed. Version 1 with enabled true, packages ["a.b"] and capture
      // not disabled produces
      // {"schema_version":1,"kiosk":{"enabled":true,"packages":["a.b"]},"restrictions":{"screen_capture_disabled":false}}.
      String canonicalPayload = "{"
          + "\"schema_version\":" + payloadSchemaVersion + ","
          + "\"kiosk\":{\"enabled\":" + policy.enabled + ","
          + "\"packages\":" + packageJson + "},"
          + "\"restrictions\":{"
          + "\"screen_capture_disabled\":" + policy.secure + "}";
      if (payloadSchemaVersion == 2
          || (payloadSchemaVersion == 3
              && policy.account != null)) {
        canonicalPayload += ",\"managed_apps\":{"
            + "\"outlook\":{\"allowed_account_upn\":\""
            + policy.account
            + "\"}}";
      }
      if (payloadSchemaVersion == 3) {
        canonicalPayload += ",\"device_security\":{"
            + "\"minimum_password_complexity\":\""
            + policy.minimumPasswordComplexity
            + "\","
            + "\"recovery_enabled\":"
            + policy.recoveryEnabled
            + "}";
      }
      canonicalPayload += "}";
      byte[] calculatedHashBytes =
          MessageDigest.getInstance("SHA-256")
              .digest(canonicalPayload.getBytes(StandardCharsets.UTF_8));
      StringBuilder hexHash = new StringBuilder(64);
      // Masking with 0xff turns negative bytes into 0 to 255, so each byte yields exactly two hex
      // digits; for example, byte -1 becomes "ff".
      for (byte value : calculatedHashBytes) {
        hexHash.append(String.format("%02x", value & 0xff));
      }
      // MessageDigest.isEqual does not stop at the first differing byte.
      if (!MessageDigest.isEqual(
          hexHash.toString().getBytes(StandardCharsets.US_ASCII),
          payloadSha256.getBytes(StandardCharsets.US_ASCII))) {
        throw new SecurityException("Hash de política inválido");
      }
      byte[] publicKeyBytes;
      try {
        // A bad key encoding that is still valid base64url fails in generatePublic and leaves
        // through the outer catch.
        publicKeyBytes = Base64.getUrlDecoder().decode(publicKeyBase64Url);
      } catch (IllegalArgumentException exception) {
        throw new IllegalArgumentException("Base64url inválido");
      }
      PublicKey publicKey = KeyFactory.getInstance("EC")
          .generatePublic(new X509EncodedKeySpec(publicKeyBytes));
      Signature signature = Signature.getInstance("SHA256withECDSA");
      signature.initVerify(publicKey);
      // The fields are joined in a fixed order after the domain tag. The payload is covered only
      // through payload_sha256, which has already been matched against the canonical form.
      String signingPreimage = "CAPRESSO-MDM-POLICY-V1"
          + "\n"
          + policyId
          + "\n"
          + version
          + "\n"
          + issuedAt
          + "\n"
          + expiresAt
          + "\n"
          + graceUntil
          + "\n"
          + payloadSha256
          + "\n"
          + keyId;
      signature.update(signingPreimage.getBytes(StandardCharsets.UTF_8));
      byte[] signatureBytes;
      try {
        signatureBytes = Base64.getUrlDecoder().decode(signatureText);
      } catch (IllegalArgumentException exception) {
        throw new IllegalArgumentException("Base64url inválido");
      }
      if (!signature.verify(signatureBytes)) {
        throw new SecurityException("Firma de política inválida");
      }
      // 1 = within validity, 2 = expired but within grace period, 3 = past grace period.
      int state = 1;
      // The checks are strict, so the state stays 1 while now equals expiresAt. With expiresAt
      // 4600 and graceUntil 8200, a time of 5000 gives 2 and 9000 gives 3. When grace is 0, state
      // 2 is skipped.
      if (currentUnixTime > expiresAt) {
        state = 2;
      }
      if (currentUnixTime > graceUntil) {
        state = 3;
      }
      return new SignedEnvelope(
          policyId,
          version,
          issuedAt,
          payloadSha256,
          keyId,
          policy,
          state);
    } catch (GeneralSecurityException | org.json.JSONException exception) {
      // Crypto and JSON failures leave unchanged but undeclared.
      throw rethrowUnchecked(exception);
    }
  }

  // Rethrows a checked exception without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
    // The cast to T is erased at run time, so the original exception object propagates unchanged.
    // The method never returns, and its RuntimeException return type only lets the call site be
    // written as a throw.
    throw (T) thrown;
  }

}
