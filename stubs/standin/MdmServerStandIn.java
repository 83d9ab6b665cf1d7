// Stand-in for tests and local start-up only, not product code: a small MDM server on loopback
// HTTPS (JDK HttpsServer) that speaks the device wire protocol (enrol, signed sync, command
// results, recovery events, APK download) with its own TLS certificate and policy-signing key.
// The host name must map to 127.0.0.1, e.g. with -Djdk.net.hosts.file=stubs/hosts.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MdmServerStandIn {
  public static final String HOST = "mdm-api-oficial-candidate.lumen.example";
  private static final String POLICY_KEY_ID = "standin-policy-key-1";
  private static final Pattern RESULTS_PATH = Pattern.compile("^/api/v1/device/commands/([^/]+)/results$");
  private static final Pattern DOWNLOAD_PATH = Pattern.compile("^/api/v1/device/apps/download/([^/]+)$");
  private static final Set<String> ENROLL_KEYS =
      Set.of("token", "method", "app_uid", "public_key", "nonce", "nonce_signature");

  /** Command id → posted result body of the highest sequence. */
  public final Map<String, JSONObject> results = Collections.synchronizedMap(new LinkedHashMap<>());
  public final List<JSONObject> recoveryEvents = Collections.synchronizedList(new ArrayList<>());
  /** Device ids issued, in order. */
  public final List<String> enrollments = Collections.synchronizedList(new ArrayList<>());

  private final SecureRandom random = new SecureRandom();
  private final KeyPair policyKeys;
  private final X509Certificate tlsCert;
  private final SSLContext clientContext;
  private final String downloadToken;
  private final HttpsServer server;

  private final Set<String> tokens = new HashSet<>(); // guarded by itself
  private final Map<String, PublicKey> deviceKeys = new ConcurrentHashMap<>();
  private final Map<String, Command> commands = new LinkedHashMap<>(); // guarded by itself
  private final Map<String, Apk> apks = new ConcurrentHashMap<>();
  private volatile Policy policy;
  private volatile String refuseCode;

  private static final class Policy {
    final String id;
    final int version;
    final boolean kiosk;
    final List<String> packages;
    final boolean screenCaptureDisabled;
    final String outlookAccount; // null: no managed_apps
    final String passwordComplexity; // null: no device_security
    final boolean recoveryEnabled;

    Policy(String id, int version, boolean kiosk, List<String> packages, boolean screenCaptureDisabled,
        String outlookAccount, String passwordComplexity, boolean recoveryEnabled) {
      this.id = id;
      this.version = version;
      this.kiosk = kiosk;
      this.packages = List.copyOf(packages);
      this.screenCaptureDisabled = screenCaptureDisabled;
      this.outlookAccount = outlookAccount;
      this.passwordComplexity = passwordComplexity;
      this.recoveryEnabled = recoveryEnabled;
    }
  }

  private static final class Command {
    final String id;
    final String type;
    final String payloadJson;
    final Instant expiresAt;

    Command(String id, String type, String payloadJson, Instant expiresAt) {
      this.id = id;
      this.type = type;
      this.payloadJson = payloadJson;
      this.expiresAt = expiresAt;
    }
  }

  private static final class Apk {
    final byte[] bytes;
    final String packageName;
    final String signingCertSha256;

    Apk(byte[] bytes, String packageName, String signingCertSha256) {
      this.bytes = bytes;
      this.packageName = packageName;
      this.signingCertSha256 = signingCertSha256;
    }
  }

  /** Error answer: 4xx with {"error": code}. */
  private static final class Refusal extends Exception {
    private static final long serialVersionUID = 1L;
    final int status;

    Refusal(int status, String code) {
      super(code);
      this.status = status;
    }
  }

  public MdmServerStandIn() throws Exception {
    KeyPairGenerator ec = KeyPairGenerator.getInstance("EC");
    ec.initialize(new ECGenParameterSpec("secp256r1"));
    policyKeys = ec.generateKeyPair();
    KeyPair tlsKeys = ec.generateKeyPair();
    tlsCert = tlsCertificate(tlsKeys);

    KeyStore serverStore = KeyStore.getInstance("PKCS12");
    serverStore.load(null, null);
    char[] password = "standin".toCharArray();
    serverStore.setKeyEntry("tls", tlsKeys.getPrivate(), password, new X509Certificate[] {tlsCert});
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(serverStore, password);
    SSLContext serverContext = SSLContext.getInstance("TLS");
    serverContext.init(kmf.getKeyManagers(), null, null);

    KeyStore trustStore = KeyStore.getInstance("PKCS12");
    trustStore.load(null, null);
    trustStore.setCertificateEntry("standin-server", tlsCert);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trustStore);
    clientContext = SSLContext.getInstance("TLS");
    clientContext.init(null, tmf.getTrustManagers(), null);

    downloadToken = "ag1_" + b64(randomBytes(32)); // 43 chars

    ExecutorService executor = Executors.newCachedThreadPool(r -> {
      Thread t = new Thread(r, "mdm-standin");
      t.setDaemon(true);
      return t;
    });
    server = HttpsServer.create(
        new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
    server.setExecutor(executor);
    server.createContext("/", this::handle);
    server.start();
  }

  // ---- public API ----

  public String baseUrl() {
    return "https://" + HOST + ":" + server.getAddress().getPort();
  }

  public void trustForThisJvm() {
    HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
  }

  public void addToken(String token) {
    synchronized (tokens) {
      tokens.add(token);
    }
  }

  public void refuseEnrollment(String code) {
    refuseCode = code;
  }

  public String policyKeyId() {
    return POLICY_KEY_ID;
  }

  public String policyPublicSpki() {
    return b64(policyKeys.getPublic().getEncoded());
  }

  public void setPolicy(String policyId, int version, boolean kioskEnabled, List<String> packages,
      boolean screenCaptureDisabled) {
    setPolicy(policyId, version, kioskEnabled, packages, screenCaptureDisabled, null, null, false);
  }

  /**
   * A policy that also sets Outlook's account and, when a password complexity is given, device
   * security: schema 3 with device security, else schema 2 with an account, else schema 1.
   */
  public void setPolicy(String policyId, int version, boolean kioskEnabled, List<String> packages,
      boolean screenCaptureDisabled, String outlookAccount, String passwordComplexity,
      boolean recoveryEnabled) {
    policy = new Policy(policyId, version, kioskEnabled, packages, screenCaptureDisabled,
        outlookAccount, passwordComplexity, recoveryEnabled);
  }

  public void clearPolicy() {
    policy = null;
  }

  /** The current policy as a freshly signed envelope text, or null when no policy is set. */
  public String signedEnvelope() {
    Policy p = policy;
    if (p == null) {
      return null;
    }
    List<String> sorted = new ArrayList<>(p.packages);
    Collections.sort(sorted);
    StringBuilder packages = new StringBuilder("[");
    for (int i = 0; i < sorted.size(); i++) {
      packages.append(i > 0 ? "," : "").append(JSONObject.quote(sorted.get(i)));
    }
    packages.append(']');
    // Same key order and formatting as PolicyVerifier's canonical payload.
    int schema = p.passwordComplexity != null ? 3 : p.outlookAccount != null ? 2 : 1;
    String payload = "{\"schema_version\":" + schema + ","
        + "\"kiosk\":{\"enabled\":" + p.kiosk + ",\"packages\":" + packages + "},"
        + "\"restrictions\":{\"screen_capture_disabled\":" + p.screenCaptureDisabled + "}"
        + (p.outlookAccount == null ? ""
            : ",\"managed_apps\":{\"outlook\":{\"allowed_account_upn\":"
                + JSONObject.quote(p.outlookAccount) + "}}")
        + (p.passwordComplexity == null ? ""
            : ",\"device_security\":{\"minimum_password_complexity\":"
                + JSONObject.quote(p.passwordComplexity) + ",\"recovery_enabled\":"
                + p.recoveryEnabled + "}")
        + "}";
    long issuedAt = Instant.now().getEpochSecond();
    long expiresAt = issuedAt + 3600;
    long graceUntil = expiresAt + 86400;
    try {
      String payloadSha = hex(sha256(payload.getBytes(StandardCharsets.UTF_8)));
      String preimage = "CAPRESSO-MDM-POLICY-V1\n" + p.id + "\n" + p.version + "\n" + issuedAt + "\n"
          + expiresAt + "\n" + graceUntil + "\n" + payloadSha + "\n" + POLICY_KEY_ID;
      Signature signer = Signature.getInstance("SHA256withECDSA");
      signer.initSign(policyKeys.getPrivate());
      signer.update(preimage.getBytes(StandardCharsets.UTF_8));
      return "{\"schema_version\":1"
          + ",\"policy_id\":" + JSONObject.quote(p.id)
          + ",\"version\":" + p.version
          + ",\"issued_at\":" + issuedAt
          + ",\"expires_at\":" + expiresAt
          + ",\"grace_until\":" + graceUntil
          + ",\"payload\":" + payload
          + ",\"payload_sha256\":\"" + payloadSha + "\""
          + ",\"key_id\":\"" + POLICY_KEY_ID + "\""
          + ",\"signature\":\"" + b64(signer.sign()) + "\"}";
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Queues a command under a fresh random UUID and returns that id. */
  public String queueCommand(String type, String payloadJson, Instant expiresAt) {
    try {
      new JSONObject(payloadJson); // fail fast on bad JSON
    } catch (JSONException e) {
      throw new IllegalArgumentException("payloadJson is not a JSON object", e);
    }
    String id = UUID.randomUUID().toString();
    synchronized (commands) {
      commands.put(id, new Command(id, type, payloadJson, expiresAt));
    }
    return id;
  }

  /** Registers an APK download and returns its URL. */
  public String serveApk(byte[] apk, String packageName, String signingCertSha256) {
    String id = UUID.randomUUID().toString();
    apks.put(id, new Apk(apk.clone(), packageName, signingCertSha256));
    return baseUrl() + "/api/v1/device/apps/download/" + id;
  }

  public String downloadToken() {
    return downloadToken;
  }

  // ---- HTTP handling ----

  private void handle(HttpExchange exchange) throws IOException {
    try {
      String method = exchange.getRequestMethod();
      String path = exchange.getRequestURI().getRawPath();
      byte[] body = exchange.getRequestBody().readAllBytes();
      Matcher results = RESULTS_PATH.matcher(path);
      Matcher download = DOWNLOAD_PATH.matcher(path);
      if (method.equals("POST") && path.equals("/api/v1/device/enroll")) {
        sendJson(exchange, 200, enroll(json(body)));
      } else if (method.equals("POST") && path.equals("/api/v1/device/sync")) {
        checkSigned(exchange, method, path, body);
        sendJson(exchange, 200, sync(json(body)));
      } else if (method.equals("POST") && results.matches()) {
        checkSigned(exchange, method, path, body);
        JSONObject result = json(body);
        requireKeys(result, Set.of("sequence", "result", "detail"));
        result.getJSONObject("detail");
        // A command's later result (a higher sequence) is kept over an earlier one arriving late.
        this.results.merge(results.group(1), result,
            (kept, posted) -> posted.optInt("sequence") >= kept.optInt("sequence") ? posted : kept);
        sendJson(exchange, 200, new JSONObject());
      } else if (method.equals("POST") && path.equals("/api/v1/device/recovery-events")) {
        checkSigned(exchange, method, path, body);
        JSONObject event = json(body);
        requireKeys(event, Set.of("event_id", "action", "used_at", "reason_sha256", "device_owner_preserved"));
        recoveryEvents.add(event);
        sendJson(exchange, 200, new JSONObject());
      } else if (method.equals("GET") && download.matches()) {
        checkSigned(exchange, method, path, body);
        if (!("ApkGrant " + downloadToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
          throw new Refusal(403, "grant_invalid");
        }
        Apk apk = apks.get(download.group(1));
        if (apk == null) {
          throw new Refusal(404, "not_found");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.getResponseHeaders().set("X-App-Sha256", hex(sha256(apk.bytes)));
        exchange.getResponseHeaders().set("X-App-Signing-Cert-Sha256", apk.signingCertSha256);
        exchange.getResponseHeaders().set("X-App-Package", apk.packageName);
        exchange.sendResponseHeaders(200, apk.bytes.length == 0 ? -1 : apk.bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(apk.bytes);
        }
      } else {
        throw new Refusal(404, "not_found");
      }
    } catch (Refusal r) {
      sendError(exchange, r.status, r.getMessage());
    } catch (JSONException | IllegalArgumentException e) {
      sendError(exchange, 400, "request_invalid");
    } catch (Exception e) {
      sendError(exchange, 500, "server_error");
    } finally {
      exchange.close();
    }
  }

  private JSONObject enroll(JSONObject request) throws Refusal, JSONException {
    Set<String> keys = keySet(request);
    keys.remove("station_context");
    if (!keys.equals(ENROLL_KEYS)
        || (request.has("station_context") && request.optJSONObject("station_context") == null)
        || !Set.of("ADB", "QR", "STATION_ADB").contains(request.getString("method"))) {
      throw new Refusal(400, "request_invalid");
    }
    String token = request.getString("token");
    String nonce = request.getString("nonce");
    synchronized (tokens) {
      if (!tokens.contains(token)) {
        throw new Refusal(403, "token_rejected");
      }
      PublicKey deviceKey;
      boolean signatureOk;
      try {
        deviceKey = KeyFactory.getInstance("EC")
            .generatePublic(new X509EncodedKeySpec(unb64(request.getString("public_key"))));
        if (unb64(nonce).length != 32) {
          throw new Refusal(400, "request_invalid");
        }
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(deviceKey);
        verifier.update(nonce.getBytes(StandardCharsets.UTF_8));
        signatureOk = verifier.verify(unb64(request.getString("nonce_signature")));
      } catch (GeneralSecurityException | IllegalArgumentException e) {
        throw new Refusal(400, "nonce_signature_invalid");
      }
      if (!signatureOk) {
        throw new Refusal(400, "nonce_signature_invalid");
      }
      String refused = refuseCode;
      if (refused != null) {
        throw new Refusal(403, refused);
      }
      tokens.remove(token);
      String deviceId = UUID.randomUUID().toString();
      deviceKeys.put(deviceId, deviceKey);
      enrollments.add(deviceId);
      return new JSONObject()
          .put("nonce", nonce)
          .put("device_id", deviceId)
          .put("status", "activo")
          .put("station_name", "Sucursal Centro");
    }
  }

  private JSONObject sync(JSONObject request) throws Refusal, JSONException {
    requireKeys(request, Set.of("current_policy_version"));
    request.getInt("current_policy_version");
    JSONArray list = new JSONArray();
    synchronized (commands) {
      for (Command c : commands.values()) {
        if (!results.containsKey(c.id)) {
          list.put(new JSONObject()
              .put("command_id", c.id)
              .put("type", c.type)
              .put("payload", new JSONObject(c.payloadJson))
              .put("expires_at", c.expiresAt.getEpochSecond()));
        }
      }
    }
    String envelope = signedEnvelope();
    return new JSONObject()
        .put("server_time", Instant.now().getEpochSecond())
        .put("policy_envelope", envelope == null ? JSONObject.NULL : envelope)
        .put("commands", list);
  }

  /** Checks the X-Device-* headers against the body and the enrolled device key. */
  private void checkSigned(HttpExchange exchange, String method, String path, byte[] body)
      throws Refusal {
    var headers = exchange.getRequestHeaders();
    String deviceId = headers.getFirst("X-Device-Id");
    String requestId = headers.getFirst("X-Device-Request-Id");
    String timestamp = headers.getFirst("X-Device-Timestamp");
    String contentSha = headers.getFirst("X-Device-Content-SHA256");
    String signature = headers.getFirst("X-Device-Signature");
    PublicKey key = deviceId == null ? null : deviceKeys.get(deviceId);
    try {
      if (key == null || requestId == null || timestamp == null || signature == null
          || !hex(sha256(body)).equals(contentSha)) {
        throw new Refusal(401, "signature_invalid");
      }
      String input = "lumen-mdm-device-request-v1\n" + method + "\n" + path + "\n" + requestId + "\n"
          + timestamp + "\n" + contentSha;
      Signature verifier = Signature.getInstance("SHA256withECDSA");
      verifier.initVerify(key);
      verifier.update(input.getBytes(StandardCharsets.UTF_8));
      if (!verifier.verify(unb64(signature))) {
        throw new Refusal(401, "signature_invalid");
      }
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new Refusal(401, "signature_invalid");
    }
  }

  // ---- helpers ----

  private static void sendError(HttpExchange exchange, int status, String code) throws IOException {
    sendJson(exchange, status, "{\"error\":" + JSONObject.quote(code) + "}");
  }

  private static void sendJson(HttpExchange exchange, int status, Object body) throws IOException {
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static JSONObject json(byte[] body) throws JSONException {
    return new JSONObject(new String(body, StandardCharsets.UTF_8));
  }

  private static Set<String> keySet(JSONObject object) {
    Set<String> keys = new HashSet<>();
    for (Iterator<String> it = object.keys(); it.hasNext(); ) {
      keys.add(it.next());
    }
    return keys;
  }

  private static void requireKeys(JSONObject object, Set<String> expected) throws Refusal {
    if (!keySet(object).equals(expected)) {
      throw new Refusal(400, "request_invalid");
    }
  }

  private X509Certificate tlsCertificate(KeyPair keys) throws Exception {
    X500Name name = new X500Name("CN=" + HOST);
    long now = System.currentTimeMillis();
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
        name, new BigInteger(64, random).add(BigInteger.ONE),
        new Date(now - 86_400_000L), new Date(now + 30L * 86_400_000L), name, keys.getPublic());
    builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
        new GeneralName(GeneralName.dNSName, HOST),
        new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
    return new JcaX509CertificateConverter().getCertificate(
        builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
  }

  private byte[] randomBytes(int n) {
    byte[] bytes = new byte[n];
    random.nextBytes(bytes);
    return bytes;
  }

  private static byte[] sha256(byte[] data) throws GeneralSecurityException {
    return MessageDigest.getInstance("SHA-256").digest(data);
  }

  private static String hex(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      sb.append(String.format("%02x", b & 0xff));
    }
    return sb.toString();
  }

  private static String b64(byte[] bytes) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static byte[] unb64(String text) {
    return Base64.getUrlDecoder().decode(text);
  }
}
