/*
 * Signs requests with an EC P-256 identity key kept in the Android key store and exchanges JSON
 * with the MDM server over HttpURLConnection. Enrolment and sync run on a server-client instance
 * and take the identity instance as an argument. They build the body or signed headers with its
 * key, then exchange sends the request, caps the answer and turns non-2xx replies into
 * IOExceptions. Sync then checks key sets and command types; enrolment checks the echoed nonce.
 */
package app.mdm;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared holder: MdmClient(Context) is the device identity key in the Android key store,
 * MdmClient(int) the MDM server client at baseUrl, and MdmClient(String) carries in baseUrl the
 * policy envelope text of a sync answer.
 */
public final class MdmClient {
    /**
     * Changing the alias leaves the existing key unused and makes ensureDeviceKey generate a new
     * one, which gives the device a different public key.
     */
    public static final String KEY_ALIAS = "capresso_device_identity_v1";
    /**
     * The server address is a setting; its default is the production host.
     */
    public static final String BASE_URL_SETTING = "capresso.mdm.base_url";
    /**
     * A limit of 262144 bytes on any answer body, checked while reading in exchange.
     */
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;
    private static final Set<String> SYNC_KEYS = Set.of("server_time", "policy_envelope", "commands");
    private static final Set<String> COMMAND_KEYS = Set.of("command_id", "type", "payload", "expires_at");

    public final Context context;
    /**
     * Holds the server URL for the int constructor, the envelope text for the String constructor,
     * and null for the key-store instance.
     */
    public final Object baseUrl;

    public MdmClient(Context context) {
        this.context = context.getApplicationContext();
        this.baseUrl = null;
    }

    public MdmClient(int mode) {
        this.context = null;
        this.baseUrl = System.getProperty(BASE_URL_SETTING, "https://mdm-api-oficial-candidate.lumen.example");
    }

    public MdmClient(String envelope) {
        this.context = null;
        this.baseUrl = envelope;
    }

    /**
     * Base64url without padding.
     */
    public static String encode(byte[] value) {
        // Uses - and _ in place of + and / and drops = padding, so 32 bytes become 43 characters,
        // as for the enrolment nonce.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(value);
    }

    // The device identity.

    private static KeyStore keyStore() throws KeyStoreException, IOException, NoSuchAlgorithmException,
            CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        return keyStore;
    }

    /**
     * Returns the builder unbuilt so ensureDeviceKey can add StrongBox on the first try and build
     * a plain spec on fallback.
     */
    private static KeyGenParameterSpec.Builder identitySpec() {
        // Allows signing and verification with SHA-256 only, so SHA256withECDSA is the signature
        // scheme this key supports.
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256);
        KeyGenSpecs.unlockedDeviceNotRequired(builder);
        return builder;
    }

    /**
     * Makes the identity key when it is missing, in StrongBox where the device has one.
     */
    public DeviceKeyInfo ensureDeviceKey() throws KeyStoreException, IOException, NoSuchAlgorithmException,
            CertificateException, NoSuchProviderException, InvalidAlgorithmParameterException,
            UnrecoverableKeyException, InvalidKeySpecException {
        KeyStore keyStore = keyStore();
        // An existing key is kept, so the public key stays the same across calls.
        if (!keyStore.containsAlias(KEY_ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            try {
                generator.initialize(KeyGenSpecs.strongBoxBacked(identitySpec()).build());
                generator.generateKeyPair();
            } catch (StrongBoxUnavailableException unavailable) {
                generator.initialize(identitySpec().build());
                generator.generateKeyPair();
            }
        }
        PrivateKey key = (PrivateKey) keyStore.getKey(KEY_ALIAS, null);
        KeyInfo info = KeyFactory.getInstance(key.getAlgorithm(), "AndroidKeyStore")
                .getKeySpec(key, KeyInfo.class);
        // Below Android 12 the level comes from isInsideSecureHardware alone. A StrongBox key on
        // Android 11 is therefore reported as TEE, and a key outside secure hardware as Software.
        int level = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? info.getSecurityLevel()
                : info.isInsideSecureHardware() ? KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT
                : KeyProperties.SECURITY_LEVEL_SOFTWARE;
        // The fingerprint hashes the encoded public key taken from the certificate stored under
        // the alias.
        return new DeviceKeyInfo(
                level == KeyProperties.SECURITY_LEVEL_STRONGBOX ? "StrongBox"
                        : level == KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT ? "TEE"
                        : level == KeyProperties.SECURITY_LEVEL_SOFTWARE ? "Software" : "Desconocida",
                info.isInsideSecureHardware(),
                DeviceUtils.sha256Hex(keyStore.getCertificate(KEY_ALIAS).getPublicKey().getEncoded()));
    }

    private PublicKey publicKey() throws KeyStoreException, IOException, NoSuchAlgorithmException,
            CertificateException {
        return keyStore().getCertificate(KEY_ALIAS).getPublicKey();
    }

    private byte[] sign(byte[] data) throws KeyStoreException, IOException, NoSuchAlgorithmException,
            CertificateException, UnrecoverableKeyException, InvalidKeyException, SignatureException {
        // Produces an ECDSA signature over the SHA-256 of the data, in the DER form that Java
        // returns.
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign((PrivateKey) keyStore().getKey(KEY_ALIAS, null));
        signer.update(data);
        return signer.sign();
    }

    /**
     * Signs fresh random bytes with the private key and checks them with the public key.
     */
    public boolean verifySignature() throws KeyStoreException, IOException, NoSuchAlgorithmException,
            CertificateException, UnrecoverableKeyException, InvalidKeyException, SignatureException {
        byte[] challenge = new byte[32];
        new SecureRandom().nextBytes(challenge);
        // Key store failures throw instead of returning false; false means only that the signature
        // did not verify.
        byte[] signature = sign(challenge);
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey());
        verifier.update(challenge);
        return verifier.verify(signature);
    }

    // The server client.

    /**
     * Sends one request and returns the JSON answer. An answer over the cap throws; a refusal
     * throws the refusal text and the server's code, or the sync fault when refusal is null.
     */
    private JSONObject exchange(String method, String path, byte[] body, Map<String, String> headers,
            String refusal) throws IOException, JSONException {
        // The path is appended to baseUrl as is, so it must start with a slash.
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        // Redirects are not followed, so a 3xx answer is not 2xx and goes down the refusal path.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10 * 1000);
        connection.setReadTimeout(30 * 1000);
        connection.setRequestMethod(method);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("X-Client-Version", "0.15.8-oficial-candidate-lumen-release");
        // Caller headers are set after the defaults, so one with the same name replaces the
        // default.
        for (Map.Entry<String, String> header : headers.entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        try {
            connection.setDoOutput(true);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            boolean accepted = status >= 200 && status < 300;
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // On a refusal the error stream may be null. The loop guard then leaves the text
            // empty, and try-with-resources skips closing a null resource.
            try (InputStream input = accepted ? connection.getInputStream() : connection.getErrorStream()) {
                byte[] buffer = new byte[8192];
                for (int read; input != null && (read = input.read(buffer)) != -1; ) {
                    answer.write(buffer, 0, read);
                    // Checked after each chunk: an answer of exactly 262144 bytes passes, and one
                    // more byte throws.
                    if (answer.size() > MAX_RESPONSE_BYTES) {
                        throw new IOException("Respuesta MDM demasiado grande");
                    }
                }
            }
            // Decoding after the whole read keeps UTF-8 characters that were split across buffers
            // intact.
            String text = answer.toString(StandardCharsets.UTF_8.name());
            if (!accepted) {
                // With a null refusal, as sync passes, every non-2xx answer becomes the generic
                // invalid-response exception and the server's error text is dropped.
                if (refusal == null) {
                    throw SyncResponses.invalidResponseException();
                }
                String code;
                try {
                    // A body that is not JSON or has no error field gives http_ plus the status.
                    // For example, a 403 with an HTML body becomes Enrolamiento rechazado:
                    // http_403.
                    code = new JSONObject(text).getString("error");
                } catch (JSONException unreadable) {
                    code = "http_" + status;
                }
                throw new IOException(refusal + code);
            }
            // A 2xx answer must be a JSON object; an empty body throws JSONException.
            return new JSONObject(text);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Enrols with a temporary token; the device key signs a fresh nonce that the answer must echo.
     */
    public EnrollmentResult enroll(String token, String method, String appUid, MdmClient identity,
            JSONObject stationContext) throws EnrollmentException, IOException, JSONException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException,
            InvalidAlgorithmParameterException, UnrecoverableKeyException, InvalidKeySpecException,
            InvalidKeyException, SignatureException {
        // The token format is checked before any key or network work, and null is rejected too.
        if (token == null || !KioskStore.TOKEN_PATTERN.matcher(token).matches()) {
            throw new EnrollmentException("Token de enrolamiento invalido");
        }
        // Makes the key if it is missing, so publicKey and sign below find it.
        identity.ensureDeviceKey();
        byte[] random = new byte[32];
        new SecureRandom().nextBytes(random);
        String nonce = encode(random);
        // The signature covers the UTF-8 bytes of the encoded nonce text, not the 32 random bytes.
        // The public key goes out in its X.509 encoding as Base64url.
        JSONObject request = new JSONObject()
                .put("token", token)
                .put("method", method)
                .put("app_uid", appUid)
                .put("public_key", encode(identity.publicKey().getEncoded()))
                .put("nonce", nonce)
                .put("nonce_signature", encode(identity.sign(nonce.getBytes(StandardCharsets.UTF_8))));
        if (stationContext != null) {
            request.put("station_context", stationContext);
        }
        JSONObject answer = exchange("POST", "/api/v1/device/enroll",
                request.toString().getBytes(StandardCharsets.UTF_8), Map.of(), "Enrolamiento rechazado: ");
        // optString gives an empty string for a missing nonce, so a reply without one fails here
        // instead of throwing JSONException.
        if (!nonce.equals(answer.optString("nonce"))) {
            throw new EnrollmentException("Nonce invalido");
        }
        return new EnrollmentResult(answer.getString("device_id"), answer.getString("status"),
                answer.getString("station_name"));
    }

    /**
     * One signed sync: the server's time, the policy envelope if any and the queued commands.
     */
    public EnrollmentResult syncWithServer(String deviceId, String keyId, MdmClient identity,
            int currentPolicyVersion) throws IOException, JSONException, KeyStoreException,
            NoSuchAlgorithmException, InvalidKeyException, SignatureException, UnrecoverableKeyException,
            CertificateException {
        // The same path and body bytes go to both the signer and the request, so the signature
        // covers exactly what is sent.
        String path = "/api/v1/device/sync";
        byte[] body = new JSONObject().put("current_policy_version", currentPolicyVersion).toString()
                .getBytes(StandardCharsets.UTF_8);
        JSONObject answer = exchange("POST", path, body,
                DeviceUtils.buildSignedHeaders("POST", path, body, deviceId, keyId, identity), null);
        // From here, any JSON or runtime fault becomes the generic invalid-response exception.
        // Network and refusal errors from exchange above pass through unchanged.
        try {
            SyncResponses.requireKeys(answer, SYNC_KEYS);
            // A JSON null envelope gives null; otherwise the text is carried unparsed in a
            // String-built MdmClient.
            MdmClient envelope = answer.isNull("policy_envelope") ? null
                    : new MdmClient(answer.getString("policy_envelope"));
            JSONArray items = answer.getJSONArray("commands");
            ArrayList<ServerCommand> commands = new ArrayList<>();
            for (int index = 0; index < items.length(); index++) {
                JSONObject item = items.getJSONObject(index);
                SyncResponses.requireKeys(item, COMMAND_KEYS);
                // One unknown command type rejects the whole answer, not just that command.
                if (!SyncResponses.KNOWN_COMMANDS.contains(item.getString("type"))) {
                    throw SyncResponses.invalidResponseException();
                }
                // The payload must be an object and is kept as its JSON text; expires_at and
                // server_time are read as epoch seconds.
                commands.add(new ServerCommand(item.getString("command_id"), item.getString("type"),
                        item.getJSONObject("payload").toString(),
                        Instant.ofEpochSecond(item.getLong("expires_at"))));
            }
            return new EnrollmentResult(Instant.ofEpochSecond(answer.getLong("server_time")), envelope, commands);
        } catch (JSONException | RuntimeException fault) {
            throw SyncResponses.invalidResponseException();
        }
    }

    /**
     * A signed POST under /api/v1; an answer other than 2xx throws.
     */
    public void postSigned(String path, String body, String deviceId, String keyId, MdmClient identity)
            throws IOException, JSONException, KeyStoreException, NoSuchAlgorithmException,
            InvalidKeyException, SignatureException, UnrecoverableKeyException, CertificateException {
        // A path of /x is both sent and signed as /api/v1/x.
        String fullPath = "/api/v1" + path;
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The answer body is discarded. Only a refusal matters, and it is reported as the refusal
        // text followed by the server's error code.
        exchange("POST", fullPath, bytes,
                DeviceUtils.buildSignedHeaders("POST", fullPath, bytes, deviceId, keyId, identity),
                "Solicitud rechazada por MDM: ");
    }
}
