// Stand-in for tests and local start-up only, not product code: a tiny JCA provider named
// "AndroidKeyStore" that imitates the device key store with ordinary EC keys from the JVM's other
// providers (software keys, no StrongBox), because Robolectric has no Android key store.
package standin;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.security.keystore.StrongBoxUnavailableException;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreProvider extends Provider {
  private static final long serialVersionUID = 1L;
  public static final String NAME = "AndroidKeyStore";

  /** One stored key: the pair, its self-signed certificate and when it was made. */
  private static final class Entry {
    final KeyPair pair;
    final X509Certificate cert;
    final Date created = new Date();

    Entry(KeyPair pair, X509Certificate cert) {
      this.pair = pair;
      this.cert = cert;
    }
  }

  /** Keys by alias, shared by every instance for the life of the JVM. */
  private static final Map<String, Entry> KEYS = Collections.synchronizedMap(new LinkedHashMap<>());

  public AndroidKeyStoreProvider() {
    super(NAME, "1.0", "Stand-in AndroidKeyStore (software EC keys, tests only)");
    // Only these three services exist. The device provider also offers RSA key pairs and AES and
    // HMAC key generators, and asking this one for them fails with NoSuchAlgorithmException.
    putService(new Service(this, "KeyPairGenerator", "EC", Generator.class.getName(), null, null) {
      @Override
      public Object newInstance(Object ctorParameter) {
        return new Generator();
      }
    });
    putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
      @Override
      public Object newInstance(Object ctorParameter) {
        return new Store();
      }
    });
    putService(new Service(this, "KeyFactory", "EC", Factory.class.getName(), null, null) {
      @Override
      public Object newInstance(Object ctorParameter) {
        return new Factory();
      }
    });
  }

  // ---- KeyPairGenerator "EC" ----

  static final class Generator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override
    public void initialize(int keysize, SecureRandom random) {
      throw new InvalidParameterException("Use initialize(KeyGenParameterSpec)");
    }

    @Override
    public void initialize(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(params instanceof KeyGenParameterSpec)) {
        throw new InvalidAlgorithmParameterException("KeyGenParameterSpec required");
      }
      spec = (KeyGenParameterSpec) params;
    }

    @Override
    public KeyPair generateKeyPair() {
      if (spec == null) {
        throw new IllegalStateException("Not initialized");
      }
      // StrongBox is always refused here, while the device throws this only when it has no
      // StrongBox.
      if (spec.isStrongBoxBacked()) {
        throw new StrongBoxUnavailableException("No StrongBox on this machine");
      }
      try {
        // The spec's key size, purposes, digests and authentication settings are ignored. The
        // device derives the curve from the key size and enforces the rest.
        AlgorithmParameterSpec curve = spec.getAlgorithmParameterSpec() instanceof ECGenParameterSpec
            ? spec.getAlgorithmParameterSpec()
            : new ECGenParameterSpec("secp256r1");
        KeyPairGenerator jdk = KeyPairGenerator.getInstance("EC");
        jdk.initialize(curve);
        // These are plain JDK keys, so getEncoded on this private key returns its encoding,
        // whereas a device key store private key returns null.
        KeyPair pair = jdk.generateKeyPair();
        // Entries live only in this static map and vanish with the JVM, whereas the device store
        // keeps an app's keys across process restarts.
        KEYS.put(spec.getKeystoreAlias(), new Entry(pair, selfSigned(pair, spec)));
        return pair;
      } catch (Exception e) {
        throw new ProviderException("Key generation failed", e);
      }
    }

    private static X509Certificate selfSigned(KeyPair pair, KeyGenParameterSpec spec) throws Exception {
      X500Name subject = spec.getCertificateSubject() != null
          ? X500Name.getInstance(spec.getCertificateSubject().getEncoded())
          : new X500Name("CN=fake");
      BigInteger serial = spec.getCertificateSerialNumber() != null
          ? spec.getCertificateSerialNumber() : BigInteger.ONE;
      long now = System.currentTimeMillis();
      Date notBefore = spec.getCertificateNotBefore() != null
          ? spec.getCertificateNotBefore() : new Date(now - 86_400_000L);
      Date notAfter = spec.getCertificateNotAfter() != null
          ? spec.getCertificateNotAfter() : new Date(now + 3650L * 86_400_000L);
      JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
          subject, serial, notBefore, notAfter, subject, pair.getPublic());
      return new JcaX509CertificateConverter().getCertificate(
          builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
    }
  }

  // ---- KeyStore "AndroidKeyStore" ----

  static final class Store extends KeyStoreSpi {
    @Override
    public Key engineGetKey(String alias, char[] password) {
      Entry e = KEYS.get(alias);
      return e == null ? null : e.pair.getPrivate();
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
      Entry e = KEYS.get(alias);
      // The chain is only the self-signed certificate, whereas the device returns an attestation
      // chain when the spec sets an attestation challenge.
      return e == null ? null : new Certificate[] {e.cert};
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
      Entry e = KEYS.get(alias);
      return e == null ? null : e.cert;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
      Entry e = KEYS.get(alias);
      return e == null ? null : new Date(e.created.getTime());
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
        throws KeyStoreException {
      throw new KeyStoreException("Not supported by the stand-in");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
      throw new KeyStoreException("Not supported by the stand-in");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
      throw new KeyStoreException("Not supported by the stand-in");
    }

    @Override
    public void engineDeleteEntry(String alias) {
      KEYS.remove(alias);
    }

    @Override
    public Enumeration<String> engineAliases() {
      synchronized (KEYS) {
        return Collections.enumeration(new ArrayList<>(KEYS.keySet()));
      }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public int engineSize() {
      return KEYS.size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
      return false;
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
      synchronized (KEYS) {
        for (Map.Entry<String, Entry> e : KEYS.entrySet()) {
          if (e.getValue().cert.equals(cert)) {
            return e.getKey();
          }
        }
      }
      return null;
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException("Not supported by the stand-in");
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) {
      if (stream != null) {
        throw new UnsupportedOperationException("Only load(null) is supported");
      }
    }

    @Override
    public void engineLoad(java.security.KeyStore.LoadStoreParameter param) {
      if (param != null) {
        throw new UnsupportedOperationException("Only load(null) is supported");
      }
    }
  }

  // ---- KeyFactory "EC" ----

  static final class Factory extends KeyFactorySpi {
    @Override
    protected PublicKey engineGeneratePublic(KeySpec keySpec) {
      throw new UnsupportedOperationException("Not supported by the stand-in");
    }

    @Override
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) {
      throw new UnsupportedOperationException("Not supported by the stand-in");
    }

    @Override
    protected <T extends KeySpec> T engineGetKeySpec(Key key, Class<T> keySpec)
        throws InvalidKeySpecException {
      if (keySpec == KeyInfo.class) {
        String alias = null;
        Entry found = null;
        synchronized (KEYS) {
          for (Map.Entry<String, Entry> e : KEYS.entrySet()) {
            if (e.getValue().pair.getPrivate().equals(key) || e.getValue().pair.getPublic().equals(key)) {
              alias = e.getKey();
              found = e.getValue();
              break;
            }
          }
        }
        if (found == null) {
          throw new InvalidKeySpecException("Key is not in the AndroidKeyStore stand-in");
        }
        int keySize = ((ECPublicKey) found.pair.getPublic()).getParams().getCurve().getField().getFieldSize();
        // The software level, the sign and verify purposes and SHA-256 are fixed whatever the spec
        // asked, whereas the device reports where the key lives and what it was created with.
        return keySpec.cast(new KeyInfo(
            alias,
            false, // insideSecureHardware
            KeyProperties.ORIGIN_GENERATED,
            keySize,
            null, null, null, // validity start, origination end, consumption end
            KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY,
            new String[0], // encryption paddings
            new String[0], // signature paddings
            new String[] {KeyProperties.DIGEST_SHA256},
            new String[0], // block modes
            false, 0, 0, // user auth required, validity seconds, auth type
            false, false, // auth enforced by secure hardware, valid while on body
            false, false, false, false, // unlocked device, trusted presence, biometric invalidation, confirmation
            KeyProperties.SECURITY_LEVEL_SOFTWARE,
            KeyProperties.UNRESTRICTED_USAGE_COUNT));
      }
      throw new InvalidKeySpecException("Only KeyInfo is supported by the stand-in");
    }

    @Override
    protected Key engineTranslateKey(Key key) {
      throw new UnsupportedOperationException("Not supported by the stand-in");
    }
  }
}
