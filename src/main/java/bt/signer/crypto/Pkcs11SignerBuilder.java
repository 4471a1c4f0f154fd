package bt.signer.crypto;

import bt.signer.Debug;
import bt.signer.MacWindowFront;
import bt.signer.SigningTelemetry;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;

/**
 * Builds a ContentSigner backed by a PKCS#11 PrivateKey for signing operations
 * using the Bouncy Castle ContentSigner pattern.
 */
public final class Pkcs11SignerBuilder {

    private Pkcs11SignerBuilder() {}

    /**
     * Build a ContentSigner for the given alias and algorithm.
     *
     * @param sigAlg       Signature algorithm name (e.g., "SHA256withRSA")
     * @param providerName PKCS#11 provider instance name
     * @param keyAlias     Alias of the private key in the PKCS#11 KeyStore
     * @param pin          Token PIN used for the keystore login and context-specific login
     */
    public static ContentSigner build(String sigAlg, String providerName, String keyAlias, char[] pin)
            throws GeneralSecurityException, OperatorCreationException {

        Debug.info("Pkcs11SignerBuilder.build: sigAlg=%s, provider=%s, alias=%s",
                sigAlg, providerName, keyAlias);
        // Telemetry records the token before the provider lookup, so a missing provider is still
        // attributed to this token.
        SigningTelemetry.setToken(providerName, null, "pkcs11");

        Provider pkcs11 = Security.getProvider(providerName);
        if (pkcs11 == null) {
            throw new NoSuchProviderException("PKCS#11 provider not found: " + providerName);
        }

        // Load PrivateKey from PKCS#11 KeyStore, logging in with a copy of the PIN
        KeyStore.Builder builder = KeyStore.Builder.newInstance(
                "PKCS11", pkcs11, new KeyStore.PasswordProtection(pin.clone()));
        KeyStore keyStore = builder.getKeyStore();
        // A null protection parameter relies on the keystore login done by the builder with the
        // PIN.
        KeyStore.Entry entry = keyStore.getEntry(keyAlias, null);
        if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
            throw new UnrecoverableKeyException("Alias does not contain a private key entry: " + keyAlias);
        }

        KeyStore.PrivateKeyEntry pkEntry = (KeyStore.PrivateKeyEntry) entry;
        PrivateKey privateKey = pkEntry.getPrivateKey();

        Debug.info("Pkcs11SignerBuilder: privateKey type=%s, algorithm=%s",
                privateKey.getClass().getName(), privateKey.getAlgorithm());

        // Log certificate's public key type for comparison
        Certificate cert = pkEntry.getCertificate();
        if (cert != null) {
            PublicKey pubKey = cert.getPublicKey();
            Debug.info("Pkcs11SignerBuilder: certificate pubKey algorithm=%s, class=%s",
                    pubKey.getAlgorithm(), pubKey.getClass().getName());
            if (pubKey instanceof RSAPublicKey) {
                RSAPublicKey rsa = (RSAPublicKey) pubKey;
                Debug.info("Pkcs11SignerBuilder: RSA key size=%d bits", rsa.getModulus().bitLength());
            } else if (pubKey instanceof ECPublicKey) {
                ECPublicKey ec = (ECPublicKey) pubKey;
                Debug.info("Pkcs11SignerBuilder: EC key, params=%s", ec.getParams());
            }
        }

        // Create Signature provider instance (raw PKCS#11 signing, not CMS)
        Signature signature = Signature.getInstance(sigAlg, pkcs11);

        AlgorithmIdentifier algId = new DefaultSignatureAlgorithmIdentifierFinder().find(sigAlg);

        // A one-element array lets the anonymous class flip this flag once across calls, so the
        // always-auth outcome is logged and reported only on the first signature.
        final boolean[] classificationLogged = { false };

        return new ContentSigner() {

            private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

            @Override
            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return algId;
            }

            @Override
            public OutputStream getOutputStream() {
                return buffer;
            }

            @Override
            public byte[] getSignature() {
                byte[] data = buffer.toByteArray();
                // Resetting before signing means each call signs only the bytes written since the
                // previous call, and a failed sign does not leave stale data behind.
                buffer.reset();
                try {
                    // Init Signature (triggers C_SignInit) via raw provider API
                    signature.initSign(privateKey);

                    // Always-auth keys (CKA_ALWAYS_AUTHENTICATE=true) need C_Login(CONTEXT_SPECIFIC)
                    // on the signing session. Try it here; if not applied, log and proceed.
                    boolean contextLoginOk = contextSpecificLogin(signature, pin);
                    if (!classificationLogged[0]) {
                        Debug.println("Pkcs11SignerBuilder: contextSpecificLogin " +
                                (contextLoginOk ? "succeeded (always-auth key)"
                                                : "not applied (non-always-auth key or unsupported)"));
                        SigningTelemetry.setAlwaysAuth(contextLoginOk);
                        classificationLogged[0] = true;
                    }

                    signature.update(data);

                    // Bring the token's proxy app to the front so its PIN dialog is visible during C_Sign
                    bringEopProxyToFront();

                    return signature.sign();
                } catch (Exception first) {
                    Debug.error("Pkcs11SignerBuilder: sign failed. Exception chain:");
                    logExceptionChain(first);

                    // Only a not-logged-in error is retried; any other failure is thrown at once
                    // so the token is not hit with a second attempt.
                    if (!isUserNotLoggedIn(first)) {
                        throw new RuntimeException("PKCS#11 sign failed", first);
                    }

                    // Rebuild KeyStore to force a fresh C_Login, then retry once
                    Debug.info("Pkcs11SignerBuilder: CKR_USER_NOT_LOGGED_IN — rebuilding keystore and retrying");
                    try {
                        // A fresh keystore with a new PIN copy forces a new login. Key, Signature
                        // and session from the first attempt are not reused, and the captured data
                        // is signed again unchanged.
                        KeyStore.Builder fallbackBuilder = KeyStore.Builder.newInstance(
                                "PKCS11", pkcs11, new KeyStore.PasswordProtection(pin.clone()));
                        KeyStore fallbackKeyStore = fallbackBuilder.getKeyStore();
                        KeyStore.Entry fallbackEntry = fallbackKeyStore.getEntry(keyAlias, null);
                        if (!(fallbackEntry instanceof KeyStore.PrivateKeyEntry)) {
                            throw new UnrecoverableKeyException("Alias does not contain a private key entry (fallback): " + keyAlias);
                        }
                        PrivateKey fallbackKey = ((KeyStore.PrivateKeyEntry) fallbackEntry).getPrivateKey();

                        Signature fallbackSignature = Signature.getInstance(sigAlg, pkcs11);
                        fallbackSignature.initSign(fallbackKey);
                        // The result is ignored here because the retry proceeds either way, as on
                        // the first attempt.
                        contextSpecificLogin(fallbackSignature, pin);
                        fallbackSignature.update(data);
                        byte[] result = fallbackSignature.sign();
                        Debug.println("Pkcs11SignerBuilder: sign succeeded after retry");
                        return result;
                    } catch (Exception second) {
                        Debug.error("Pkcs11SignerBuilder: retry also failed. Exception chain:");
                        logExceptionChain(second);
                        throw new RuntimeException("PKCS#11 sign failed after retry", second);
                    }
                }
            }
        };
    }

    /** Activate the first available token proxy app so the token's PIN dialog is visible. */
    private static void bringEopProxyToFront() {
        MacWindowFront.activateAnyByBundleId(
                "cz.monetplus.eOP.Eop2v1CzeTokenApp",
                "cz.monetplus.eOP.EopCzeTokenApp",
                "cz.monetplus.ProID.ProIDQTokenApp",
                "cz.monetplus.ProID.ProIDNGTokenApp"
        );
    }

    /**
     * The error code is matched by text anywhere in the cause chain, since the provider wraps
     * token errors in other exception types.
     */
    private static boolean isUserNotLoggedIn(Throwable t) {
        Throwable cur = t;
        while (cur != null) {
            String msg = cur.getMessage();
            if (msg != null && msg.contains("CKR_USER_NOT_LOGGED_IN")) {
                return true;
            }
            cur = cur.getCause();
        }
        return false;
    }

    /** Walk the cause chain (up to 10 levels), logging each exception's class and message. */
    private static void logExceptionChain(Throwable t) {
        int depth = 0;
        Throwable cur = t;
        // The depth cap of 10 keeps a cyclic or very deep cause chain from looping or flooding the
        // log.
        while (cur != null && depth < 10) {
            Debug.error("  [%d] %s: %s", depth, cur.getClass().getName(), cur.getMessage());
            cur = cur.getCause();
            depth++;
        }
    }

    /**
     * Call C_Login(CKU_CONTEXT_SPECIFIC) on the active PKCS#11 session, which is required by
     * always-auth keys (CKA_ALWAYS_AUTHENTICATE=true) before signing. Uses reflection against
     * SunPKCS11-internal fields — returns false (and logs) if the expected layout is not found.
     *
     * @return true if C_Login(CONTEXT_SPECIFIC) succeeded; false otherwise.
     */
    private static boolean contextSpecificLogin(Signature sig, char[] pin) {
        try {
            // Signature → P11Signature.sigSpi
            Object sigSpi = getFieldValue(sig, "sigSpi");
            if (sigSpi == null) {
                Debug.println("contextSpecificLogin: cannot find sigSpi field");
                return false;
            }

            // Operation session, with a fallback to the plain session field
            Object session = getFieldValue(sigSpi, "opSession");
            if (session == null) {
                session = getFieldValue(sigSpi, "session");
            }
            if (session == null) {
                Debug.println("contextSpecificLogin: no active session (signing may use deferred C_SignInit)");
                return false;
            }

            long sessionId;
            try {
                // Some layouts expose the session id through an id() method and others through an
                // id field; both are tried.
                Method idMethod = session.getClass().getDeclaredMethod("id");
                idMethod.setAccessible(true);
                sessionId = (Long) idMethod.invoke(session);
            } catch (NoSuchMethodException e) {
                Field idField = session.getClass().getDeclaredField("id");
                idField.setAccessible(true);
                sessionId = idField.getLong(session);
            }

            // Token → internal PKCS11 wrapper (method C_Login)
            Object token = getFieldValue(sigSpi, "token");
            if (token == null) {
                Debug.println("contextSpecificLogin: cannot find token field");
                return false;
            }
            Object p11 = getFieldValue(token, "p11");
            if (p11 == null) {
                Debug.println("contextSpecificLogin: cannot find PKCS11 wrapper");
                return false;
            }

            // PKCS#11: CKU_CONTEXT_SPECIFIC = 2
            Method loginMethod = p11.getClass().getMethod(
                    "C_Login", long.class, long.class, char[].class);
            // 2 is the PKCS#11 user type CKU_CONTEXT_SPECIFIC. The PIN array is passed as is, not
            // cloned.
            loginMethod.invoke(p11, sessionId, 2L, pin);
            Debug.info("contextSpecificLogin: C_Login(CKU_CONTEXT_SPECIFIC) succeeded on session %d", sessionId);
            return true;
        } catch (Exception e) {
            String msg = e.getMessage();
            // Reflection wraps the token error in an InvocationTargetException, so the cause's
            // message carries the PKCS#11 return code.
            if (e.getCause() != null) {
                msg = e.getCause().getMessage();
            }
            // CKR_KEY_HANDLE_INVALID is expected for non-always-auth keys; don't spam.
            if (msg != null && msg.contains("CKR_KEY_HANDLE_INVALID")) {
                Debug.println("contextSpecificLogin: skipped (CKR_KEY_HANDLE_INVALID — key is not always-auth)");
            } else {
                Debug.error("contextSpecificLogin: FAILED — always-auth key will not sign: " + msg);
            }
            return false;
        }
    }

    private static Object getFieldValue(Object obj, String fieldName) {
        Class<?> clz = obj.getClass();
        // The field search climbs superclasses because the field may be declared on a parent of
        // the runtime class. Any access failure other than a missing field returns null, which
        // callers treat as an unexpected layout.
        while (clz != null) {
            try {
                Field f = clz.getDeclaredField(fieldName);
                f.setAccessible(true);
                return f.get(obj);
            } catch (NoSuchFieldException e) {
                clz = clz.getSuperclass();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }
}
