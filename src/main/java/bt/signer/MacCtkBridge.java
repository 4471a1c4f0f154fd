/*
 * Connects Java to macOS smart-card identities. It lists CryptoTokenKit token IDs through the
 * Objective-C runtime, queries the Security framework with SecItemCopyMatching dictionaries, turns
 * each SecCertificateRef into an X509Certificate through its DER bytes, and signs messages with
 * SecKeyCreateSignature. Discovery runs either token by token (findIdentities through
 * appendCertsForToken, which finds certificates only) or over all identities at once
 * (findAllIdentities), and both produce CtkIdentity values that hold retained native refs.
 * signMessage picks a SecIdentityRef, either the one stored in the CtkIdentity or a
 * serial-and-issuer match from findIdentityByCert, and signOnce copies its private key and signs,
 * with one retry on a CryptoTokenKit communication error. Framework constants are read as exported
 * data symbols by CFKeys, and native objects follow CoreFoundation retain/release ownership
 * throughout.
 */
package bt.signer;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Pure-Java bridge to macOS CryptoTokenKit and the Security framework via JNA
 * and the Objective-C runtime.
 *
 *   - {@link #listTokenIds()} — enumerate token IDs reported by TKTokenWatcher
 *   - {@link #findIdentities()} / {@link #findAllIdentities()} — find
 *     certificates / identities via SecItemCopyMatching
 *   - {@link #signMessage(CtkIdentity, byte[], String)} — PKCS#1 v1.5 / ECDSA
 *     signature over a message using the identity's private key
 */
public final class MacCtkBridge {
    private MacCtkBridge() {}

    /**
     * os.name is lowercased and tested for "mac", and the empty default keeps a missing property
     * from throwing. Each public entry point checks this first, so off macOS callers get empty
     * lists or, from signMessage, UnsupportedOperationException, and no native library is touched.
     */
    private static final boolean IS_MAC =
        System.getProperty("os.name", "").toLowerCase().contains("mac");

    /**
     * A certificate found via the Security framework, with its SecCertificateRef
     * and, when known, the matching SecIdentityRef.
     */
    public static final class CtkIdentity {
        /** Token ID the certificate was found on; null if not looked up per token. */
        public final String tokenId;
        /** JCA form of the certificate. */
        public final X509Certificate certificate;
        /** Retained SecCertificateRef. */
        public final Pointer secCertRef;
        /** Retained SecIdentityRef, or null if it must be looked up at signing time. */
        public final Pointer secIdentityRef;
        public final String objectId;

        /**
         * Takes the refs as already retained for this object, since the finders add the retain
         * before calling it. Nothing in this class releases them afterwards, so callers dispose of
         * them with releaseRef.
         */
        CtkIdentity(String tokenId, X509Certificate cert, Pointer certRef,
                    Pointer identityRef, String objectId) {
            this.tokenId = tokenId;
            this.certificate = cert;
            this.secCertRef = certRef;
            this.secIdentityRef = identityRef;
            this.objectId = objectId;
        }

        /** Sign a message against this identity. {@code javaSigAlg} is one of
         *  {@code "SHA256withRSA"}, {@code "SHA384withRSA"},
         *  {@code "SHA512withRSA"}, {@code "SHA256withECDSA"}, etc. */
        public byte[] sign(byte[] message, String javaSigAlg) throws Exception {
            // Delegates to signMessage, so a missing secIdentityRef is looked up by certificate
            // here too, and the single retry on communication errors also applies.
            return signMessage(this, message, javaSigAlg);
        }
    }

    /**
     * List the token IDs currently reported by {@code TKTokenWatcher}.
     * Empty when not on macOS, when the class is unavailable or on error.
     */
    public static List<String> listTokenIds() {
        if (!IS_MAC) return Collections.emptyList();
        try {
            // Touching ObjC first initializes it, which loads the frameworks through CFKeys;
            // TKTokenWatcher is only registered in the runtime once CryptoTokenKit is loaded.
            Pointer watcherCls = ObjC.OBJC.objc_getClass("TKTokenWatcher");
            System.err.println("[CTK-DEBUG] watcherCls = " + watcherCls);
            if (watcherCls == null || watcherCls.equals(Pointer.NULL)) {
                System.err.println("[CTK-DEBUG] TKTokenWatcher class NOT FOUND in objc runtime");
                return Collections.emptyList();
            }
            // alloc followed by init gives an object this method owns, which is why the finally
            // below sends release. The tokenIDs array is not owned and is not released.
            Pointer alloc = ObjC.OBJC.objc_msgSend(watcherCls, ObjC.sel("alloc"));
            System.err.println("[CTK-DEBUG] alloc = " + alloc);
            Pointer watcher = ObjC.OBJC.objc_msgSend(alloc, ObjC.sel("init"));
            System.err.println("[CTK-DEBUG] watcher = " + watcher);
            try {
                Pointer ids = ObjC.OBJC.objc_msgSend(watcher, ObjC.sel("tokenIDs"));
                System.err.println("[CTK-DEBUG] tokenIDs = " + ids);
                if (ids == null || ids.equals(Pointer.NULL)) return Collections.emptyList();
                // count returns an integer rather than an object, so sendForLong reads the raw
                // value of the Pointer result as a number. The (int) cast below only sizes the
                // list.
                long count = ObjC.sendForLong(ids, ObjC.sel("count"));
                System.err.println("[CTK-DEBUG] count = " + count);
                List<String> out = new ArrayList<>((int) count);
                for (long i = 0; i < count; i++) {
                    // The NativeLong overload passes the index as a native integer argument. Each
                    // element is converted with CoreFoundation calls, which works because NSString
                    // is toll-free bridged to CFString.
                    Pointer idObj = ObjC.OBJC.objc_msgSend(
                        ids, ObjC.sel("objectAtIndex:"), new NativeLong(i));
                    String s = nsStringToJava(idObj);
                    System.err.println("[CTK-DEBUG] [" + i + "] = " + s);
                    // Failed conversions and empty IDs are dropped, so the list can be shorter
                    // than count.
                    if (s != null && !s.isEmpty()) out.add(s);
                }
                return out;
            } finally {
                ObjC.OBJC.objc_msgSend(watcher, ObjC.sel("release"));
            }
        } catch (Throwable t) {
            // Catching Throwable also covers link and initializer errors from loading objc or the
            // frameworks; these degrade to an empty list after the stack trace is printed.
            System.err.println("[CTK-DEBUG] listTokenIds threw: " + t);
            t.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Find every identity reachable via SecItemCopyMatching, without needing
     * to know a token ID in advance.
     */
    public static List<CtkIdentity> findAllIdentities() {
        // The list is created before the platform check, so every early exit returns the
        // identities collected so far instead of null.
        List<CtkIdentity> out = new ArrayList<>();
        if (!IS_MAC) return out;
        try {
            Pointer kSecClass = CFKeys.lookup("Security", "kSecClass");
            Pointer kSecClassIdentity = CFKeys.lookup("Security", "kSecClassIdentity");
            Pointer kSecMatchLimit = CFKeys.lookup("Security", "kSecMatchLimit");
            Pointer kSecMatchLimitAll = CFKeys.lookup("Security", "kSecMatchLimitAll");
            Pointer kSecReturnRef = CFKeys.lookup("Security", "kSecReturnRef");
            Pointer kCFBooleanTrue = CFKeys.lookup("CoreFoundation", "kCFBooleanTrue");

            // The query asks for every identity SecItemCopyMatching can reach, all matches,
            // returned as object refs rather than attributes. keys and vals are parallel arrays,
            // so entry i of one pairs with entry i of the other.
            Pointer[] keys = {kSecClass, kSecMatchLimit, kSecReturnRef};
            Pointer[] vals = {kSecClassIdentity, kSecMatchLimitAll, kCFBooleanTrue};
            // The CFType callbacks make the dictionary retain its keys and values and release them
            // when the dictionary itself is released in the finally.
            Pointer kCFTypeDictKeyCB = CFKeys.lookup("CoreFoundation", "kCFTypeDictionaryKeyCallBacks");
            Pointer kCFTypeDictValCB = CFKeys.lookup("CoreFoundation", "kCFTypeDictionaryValueCallBacks");
            Pointer query = CF.INSTANCE.CFDictionaryCreate(
                Pointer.NULL, keys, vals, new NativeLong(keys.length),
                kCFTypeDictKeyCB, kCFTypeDictValCB);
            if (query == null || query.equals(Pointer.NULL)) return out;
            try {
                PointerByReference resultRef = new PointerByReference();
                // Status 0 means success. With kSecMatchLimitAll the result is a CFArray that this
                // method owns, and the inner finally releases it.
                int status = Sec.INSTANCE.SecItemCopyMatching(query, resultRef);
                Debug.println("findAllIdentities SecItemCopyMatching status=" + status);
                if (status != 0) return out;
                Pointer arr = resultRef.getValue();
                if (arr == null || arr.equals(Pointer.NULL)) return out;
                try {
                    long n = CF.INSTANCE.CFArrayGetCount(arr).longValue();
                    Debug.println("findAllIdentities count=" + n);
                    for (long i = 0; i < n; i++) {
                        // Array elements are borrowed, so an identity that is kept must be
                        // retained before the array release would drop the array's hold on it.
                        Pointer ident = CF.INSTANCE.CFArrayGetValueAtIndex(
                            arr, new NativeLong(i));
                        if (ident == null || ident.equals(Pointer.NULL)) continue;
                        PointerByReference certOut = new PointerByReference();
                        if (Sec.INSTANCE.SecIdentityCopyCertificate(ident, certOut) != 0) continue;
                        Pointer secCert = certOut.getValue();
                        // SecIdentityCopyCertificate gave an owned certificate (count 1). The
                        // CFRetain below raises it to 2 and this finally lowers it to 1, which is
                        // left held by the CtkIdentity. On continue only the finally runs, so the
                        // copy is freed.
                        try {
                            X509Certificate jca = secCertToX509(secCert);
                            if (jca == null) continue;
                            CF.INSTANCE.CFRetain(secCert);
                            CF.INSTANCE.CFRetain(ident);
                            // tokenId is null because this search is not per token. secIdentityRef
                            // is set, so signMessage can use it without a second search.
                            out.add(new CtkIdentity(null, jca, secCert, ident, null));
                        } finally {
                            CF.INSTANCE.CFRelease(secCert);
                        }
                    }
                } finally {
                    CF.INSTANCE.CFRelease(arr);
                }
            } finally {
                CF.INSTANCE.CFRelease(query);
            }
        } catch (Throwable t) {
            // Any failure, native or Java, is logged, and the identities gathered before it are
            // still returned.
            Debug.println("findAllIdentities: " + t);
        }
        return out;
    }

    /**
     * Enumerate the certificates on every token reported by
     * {@link #listTokenIds()}. Returns a list so the caller can filter by
     * subject CN, EKU, etc.
     */
    public static List<CtkIdentity> findIdentities() {
        List<CtkIdentity> out = new ArrayList<>();
        if (!IS_MAC) return out;
        // Each reported token is searched separately. A failure on one token is logged and
        // skipped, so the remaining tokens are still searched.
        List<String> tokens = listTokenIds();
        if (tokens.isEmpty()) {
            Debug.println("MacCtkBridge.findIdentities: no CTK tokens reported by TKTokenWatcher");
            return out;
        }
        for (String tokenId : tokens) {
            try {
                appendCertsForToken(tokenId, out);
            } catch (Throwable t) {
                Debug.println("MacCtkBridge.findIdentities token=" + tokenId + ": " +
                    t.getClass().getSimpleName() +
                    (t.getMessage() != null ? ": " + t.getMessage() : ""));
            }
        }
        return out;
    }

    /**
     * Appends one CtkIdentity for each certificate the Security framework reports for tokenId. The
     * query filters on kSecAttrTokenID and asks only for certificate items, so every entry it adds
     * has a null secIdentityRef.
     */
    private static void appendCertsForToken(String tokenId, List<CtkIdentity> out) {
        Pointer kSecClass = CFKeys.lookup("Security", "kSecClass");
        Pointer kSecClassCertificate = CFKeys.lookup("Security", "kSecClassCertificate");
        Pointer kSecAttrTokenID = CFKeys.lookup("Security", "kSecAttrTokenID");
        Pointer kSecMatchLimit = CFKeys.lookup("Security", "kSecMatchLimit");
        Pointer kSecMatchLimitAll = CFKeys.lookup("Security", "kSecMatchLimitAll");
        Pointer kSecReturnRef = CFKeys.lookup("Security", "kSecReturnRef");
        Pointer kCFBooleanTrue = CFKeys.lookup("CoreFoundation", "kCFBooleanTrue");

        // The token ID must be a CFString to go into the query. It is created owned and released
        // in the outer finally, after the query dictionary holding its own retain is gone.
        Pointer tokenIdNs = nsStringFromJava(tokenId);
        if (tokenIdNs == null) return;
        try {
            Pointer[] keys = {kSecClass, kSecAttrTokenID, kSecMatchLimit, kSecReturnRef};
            Pointer[] vals = {kSecClassCertificate, tokenIdNs, kSecMatchLimitAll, kCFBooleanTrue};
            Pointer kCFTypeDictKeyCB = CFKeys.lookup("CoreFoundation", "kCFTypeDictionaryKeyCallBacks");
            Pointer kCFTypeDictValCB = CFKeys.lookup("CoreFoundation", "kCFTypeDictionaryValueCallBacks");
            Pointer query = CF.INSTANCE.CFDictionaryCreate(
                Pointer.NULL, keys, vals, new NativeLong(keys.length),
                kCFTypeDictKeyCB, kCFTypeDictValCB);
            if (query == null || query.equals(Pointer.NULL)) return;
            try {
                PointerByReference resultRef = new PointerByReference();
                int status = Sec.INSTANCE.SecItemCopyMatching(query, resultRef);
                // Status -25300 returns quietly without a log entry, and any other nonzero status
                // is logged with the token ID. In both cases nothing is appended.
                if (status != 0) {
                    if (status != -25300) {
                        Debug.println("MacCtkBridge: SecItemCopyMatching status=" + status +
                            " for tokenId=" + tokenId);
                    }
                    return;
                }
                Pointer cfArray = resultRef.getValue();
                if (cfArray == null || cfArray.equals(Pointer.NULL)) return;
                long count = CF.INSTANCE.CFArrayGetCount(cfArray).longValue();
                for (long i = 0; i < count; i++) {
                    Pointer secCert = CF.INSTANCE.CFArrayGetValueAtIndex(
                        cfArray, new NativeLong(i));
                    if (secCert == null || secCert.equals(Pointer.NULL)) continue;
                    // Elements are borrowed from the array, so each certificate gets its own
                    // retain. If it can't be parsed, that retain is undone before the loop moves
                    // on.
                    CF.INSTANCE.CFRetain(secCert);
                    X509Certificate jcaCert = secCertToX509(secCert);
                    if (jcaCert == null) {
                        CF.INSTANCE.CFRelease(secCert);
                        continue;
                    }
                    // No SecIdentityRef here; signMessage looks it up when signing.
                    out.add(new CtkIdentity(tokenId, jcaCert, secCert, null, null));
                }
                // The result array is owned under the Copy rule and is released only after each
                // kept element has been retained.
                CF.INSTANCE.CFRelease(cfArray);
            } finally {
                CF.INSTANCE.CFRelease(query);
            }
        } finally {
            CF.INSTANCE.CFRelease(tokenIdNs);
        }
    }

    /**
     * Converts a SecCertificateRef to a JCA X509Certificate through its DER encoding. Any failure
     * is logged and yields null, which callers treat as "skip this item".
     */
    private static X509Certificate secCertToX509(Pointer secCert) {
        try {
            // SecCertificateCopyData returns an owned CFData holding the DER bytes; it is released
            // in the finally after the bytes are copied.
            Pointer cfData = Sec.INSTANCE.SecCertificateCopyData(secCert);
            if (cfData == null || cfData.equals(Pointer.NULL)) return null;
            try {
                long len = CF.INSTANCE.CFDataGetLength(cfData).longValue();
                Pointer bytesPtr = CF.INSTANCE.CFDataGetBytePtr(cfData);
                if (bytesPtr == null || bytesPtr.equals(Pointer.NULL) || len <= 0) return null;
                // The bytes are copied into a Java array because the pointer from CFDataGetBytePtr
                // is valid only while cfData is alive. A missing or empty buffer returns null
                // before any parsing.
                byte[] der = bytesPtr.getByteArray(0, (int) len);
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
            } finally {
                CF.INSTANCE.CFRelease(cfData);
            }
        } catch (Exception e) {
            Debug.println("MacCtkBridge.secCertToX509: " + e.getMessage());
            return null;
        }
    }

    /** Release a CoreFoundation / Security.framework reference; errors are ignored. */
    public static void releaseRef(Pointer p) {
        // Null and Pointer.NULL are no-ops, so a CtkIdentity's null secIdentityRef can be passed
        // straight in.
        if (p == null || p.equals(Pointer.NULL)) return;
        try { CF.INSTANCE.CFRelease(p); } catch (Throwable ignored) {}
    }

    /**
     * Sign {@code data} with the private key of the identity belonging to the
     * given certificate. On a CryptoTokenKit communication error the identity
     * is looked up again and signing is retried once.
     *
     * @param javaSigAlg one of {@code "SHA256withRSA"}, {@code "SHA384withRSA"},
     *   {@code "SHA512withRSA"}, {@code "SHA256withECDSA"}, etc.
     */
    public static byte[] signMessage(CtkIdentity identity, byte[] data, String javaSigAlg)
            throws Exception {
        // Checks run in order: platform, then identity, then algorithm. An unmapped algorithm
        // therefore throws IllegalArgumentException from javaToSecKeyAlgorithm before any keychain
        // search.
        if (!IS_MAC) throw new UnsupportedOperationException("CTK signing is macOS only");
        if (identity == null || identity.secCertRef == null) {
            throw new IllegalArgumentException("identity is null");
        }
        // Resolution takes two steps. The Java name becomes a Security symbol name, for example
        // "SHA256withECDSA" becomes "kSecKeyAlgorithmECDSASignatureMessageX962SHA256", and then
        // CFKeys.lookup reads the value of that exported constant.
        Pointer secKeyAlgo = CFKeys.lookup("Security", javaToSecKeyAlgorithm(javaSigAlg));
        if (secKeyAlgo == null || secKeyAlgo.equals(Pointer.NULL))
            throw new IllegalArgumentException("unsupported sig algorithm: " + javaSigAlg);

        // A ref found here is owned by us and released by signOnce; the
        // identity's own ref stays owned by the identity.
        Pointer firstRef = identity.secIdentityRef;
        // firstOwnsRetain tells signOnce whether the ref is borrowed or owned. A borrowed ref is
        // retained and then released (net zero); a looked-up ref has its single retain released.
        boolean firstOwnsRetain = false;
        if (firstRef == null || firstRef.equals(Pointer.NULL)) {
            // findIdentityByCert returns a retained ref or null.
            firstRef = findIdentityByCert(identity.certificate);
            firstOwnsRetain = true;
        }
        try {
            // A null here can only come from findIdentityByCert finding no serial-and-issuer
            // match. The resulting exception passes through the catch below, which rethrows it
            // unless its message meets the communication check.
            if (firstRef == null || firstRef.equals(Pointer.NULL)) {
                throw new RuntimeException(
                    "CTK signMessage: could not locate SecIdentityRef for cert "
                    + identity.certificate.getSubjectX500Principal().getName()
                    + " (tokenId=" + identity.tokenId + ")");
            }
            return signOnce(identity, firstRef, data, secKeyAlgo, firstOwnsRetain);
        } catch (RuntimeException firstErr) {
            // The retry decision rests on message text. signOnce puts the CFError description in
            // its message, so a description containing "CryptoTokenKit Code=-2" or "Communication"
            // counts as a communication error. Anything else, including SecIdentityCopyPrivateKey
            // status failures, is rethrown unchanged.
            String msg = firstErr.getMessage() != null ? firstErr.getMessage() : "";
            boolean isCommError = msg.contains("CryptoTokenKit Code=-2")
                || msg.contains("Communication");
            if (!isCommError) throw firstErr;
            Debug.warn("MacCtkBridge.signMessage: cached SecIdentity returned Code=-2, "
                + "re-fetching SecIdentity and retrying once");
            // The fresh ref comes from a full keychain search, even when the first ref came from
            // the identity, and the identity's stored ref is left untouched. Because the fresh ref
            // is owned, signOnce releases it.
            Pointer fresh = findIdentityByCert(identity.certificate);
            if (fresh == null) throw firstErr; // no second shot available
            try {
                return signOnce(identity, fresh, data, secKeyAlgo, /* ownsRetain */ true);
            } catch (RuntimeException secondErr) {
                Debug.warn("MacCtkBridge.signMessage: retry also failed: "
                    + secondErr.getMessage());
                throw secondErr;
            }
        }
    }

    /**
     * Signs once with the given SecIdentityRef. If {@code ownsRetain} is false
     * the ref is retained first; in both cases one retain is released at the
     * end, so a borrowed ref stays owned by the caller.
     */
    private static byte[] signOnce(CtkIdentity identity, Pointer ident,
                                   byte[] data, Pointer secKeyAlgo,
                                   boolean ownsRetain) {
        // A null ref throws before any retain or release, since there is no count to balance.
        if (ident == null || ident.equals(Pointer.NULL))
            throw new RuntimeException(
                "CTK signOnce: SecIdentityRef is null (tokenId=" +
                identity.tokenId + ")");
        // Worked count: a borrowed ref at count n goes to n+1 here and back to n in the outer
        // finally. An owned ref loses its single retain, so the caller must not use it afterwards.
        if (!ownsRetain) CF.INSTANCE.CFRetain(ident);
        try {
            PointerByReference keyOut = new PointerByReference();
            // The private key comes back owned and is released by the outermost inner finally. A
            // nonzero status or a null key throws with the status code, a message that never
            // matches the retry check in signMessage.
            int rc = Sec.INSTANCE.SecIdentityCopyPrivateKey(ident, keyOut);
            if (rc != 0 || keyOut.getValue() == null) {
                throw new RuntimeException(
                    "SecIdentityCopyPrivateKey status=" + rc);
            }
            Pointer secKey = keyOut.getValue();
            try {
                // The message is copied into a CFData of data.length bytes. The chosen Message
                // algorithm hashes the data itself, so callers pass the raw message, not a digest.
                Pointer cfMsg = CF.INSTANCE.CFDataCreate(
                    Pointer.NULL, data, new NativeLong(data.length));
                if (cfMsg == null || cfMsg.equals(Pointer.NULL))
                    throw new RuntimeException("CFDataCreate returned null");
                try {
                    PointerByReference errOut = new PointerByReference();
                    // Returns an owned CFData on success, or null with an owned CFError written
                    // into errOut.
                    Pointer cfSig = Sec.INSTANCE.SecKeyCreateSignature(
                        secKey, secKeyAlgo, cfMsg, errOut);
                    if (cfSig == null || cfSig.equals(Pointer.NULL)) {
                        // The error's description is read before the error is released, and that
                        // text is what signMessage inspects when deciding on a retry.
                        Pointer err = errOut.getValue();
                        String emsg = err != null && !err.equals(Pointer.NULL)
                            ? cfErrorString(err) : "(null error)";
                        if (err != null && !err.equals(Pointer.NULL))
                            CF.INSTANCE.CFRelease(err);
                        throw new RuntimeException("SecKeyCreateSignature failed: " + emsg);
                    }
                    try {
                        long len = CF.INSTANCE.CFDataGetLength(cfSig).longValue();
                        Pointer ptr = CF.INSTANCE.CFDataGetBytePtr(cfSig);
                        // The signature bytes are copied out before cfSig is released in the
                        // finally.
                        return ptr.getByteArray(0, (int) len);
                    } finally {
                        CF.INSTANCE.CFRelease(cfSig);
                    }
                } finally {
                    CF.INSTANCE.CFRelease(cfMsg);
                }
            } finally {
                CF.INSTANCE.CFRelease(secKey);
            }
        } finally {
            CF.INSTANCE.CFRelease(ident);
        }
    }

    /** Find a SecIdentityRef whose certificate serial and issuer match {@code wantCert}.
     *  The returned ref is retained — caller MUST release after use. Returns
     *  null if none is found or on failure. */
    private static Pointer findIdentityByCert(X509Certificate wantCert) {
        // Builds the same all-identities query as findAllIdentities, fresh on each call, so the
        // search is not limited to the token the certificate was found on.
        try {
            Pointer kSecClass = CFKeys.lookup("Security", "kSecClass");
            Pointer kSecClassIdentity = CFKeys.lookup("Security", "kSecClassIdentity");
            Pointer kSecMatchLimit = CFKeys.lookup("Security", "kSecMatchLimit");
            Pointer kSecMatchLimitAll = CFKeys.lookup("Security", "kSecMatchLimitAll");
            Pointer kSecReturnRef = CFKeys.lookup("Security", "kSecReturnRef");
            Pointer kCFBooleanTrue = CFKeys.lookup("CoreFoundation", "kCFBooleanTrue");
            Pointer kKeyCB = CFKeys.lookup("CoreFoundation", "kCFTypeDictionaryKeyCallBacks");
            Pointer kValCB = CFKeys.lookup("CoreFoundation", "kCFTypeDictionaryValueCallBacks");
            Pointer[] keys = {kSecClass, kSecMatchLimit, kSecReturnRef};
            Pointer[] vals = {kSecClassIdentity, kSecMatchLimitAll, kCFBooleanTrue};
            Pointer query = CF.INSTANCE.CFDictionaryCreate(
                Pointer.NULL, keys, vals, new NativeLong(keys.length),
                kKeyCB, kValCB);
            if (query == null || query.equals(Pointer.NULL)) return null;
            try {
                PointerByReference resultRef = new PointerByReference();
                int status = Sec.INSTANCE.SecItemCopyMatching(query, resultRef);
                if (status != 0) return null;
                Pointer arr = resultRef.getValue();
                if (arr == null || arr.equals(Pointer.NULL)) return null;
                try {
                    // Matching is by serial number and issuer across every identity in the keychain
                    // search, so a certificate from another issuer with the same serial is passed over.
                    BigInteger wantSerial = wantCert.getSerialNumber();
                    // Each identity's certificate is copied and parsed, and the copy is released
                    // in the finally whether the loop continues or returns.
                    long n = CF.INSTANCE.CFArrayGetCount(arr).longValue();
                    for (long i = 0; i < n; i++) {
                        Pointer ident = CF.INSTANCE.CFArrayGetValueAtIndex(
                            arr, new NativeLong(i));
                        if (ident == null || ident.equals(Pointer.NULL)) continue;
                        PointerByReference certOut = new PointerByReference();
                        if (Sec.INSTANCE.SecIdentityCopyCertificate(ident, certOut) != 0) continue;
                        Pointer secCert = certOut.getValue();
                        try {
                            X509Certificate jca = secCertToX509(secCert);
                            if (jca == null) continue;
                            if (!jca.getSerialNumber().equals(wantSerial)
                                    || !jca.getIssuerX500Principal().equals(wantCert.getIssuerX500Principal())) continue;
                            // The match is retained before the outer finally releases the array.
                            // That retain belongs to the caller, and the first match in array
                            // order wins.
                            CF.INSTANCE.CFRetain(ident);
                            return ident;
                        } finally {
                            CF.INSTANCE.CFRelease(secCert);
                        }
                    }
                    return null;
                } finally {
                    CF.INSTANCE.CFRelease(arr);
                }
            } finally {
                CF.INSTANCE.CFRelease(query);
            }
        } catch (Throwable t) {
            Debug.warn("findIdentityByCert: " + t);
            // Failure collapses to null, which signMessage reports as "no identity found" or, on
            // the retry path, answers by rethrowing the first error.
            return null;
        }
    }

    /**
     * Mapping ignores case through toUpperCase, so "sha384withrsa" becomes "SHA384WITHRSA" and
     * maps to the PKCS1v15 SHA-384 symbol name. Only SHA-256 RSA also accepts the hyphenated form,
     * and any other name throws. The result is a symbol name, still to be resolved by
     * CFKeys.lookup.
     */
    private static String javaToSecKeyAlgorithm(String javaAlg) {
        switch (javaAlg.toUpperCase()) {
            case "SHA256WITHRSA":
            case "SHA-256WITHRSA":
                return "kSecKeyAlgorithmRSASignatureMessagePKCS1v15SHA256";
            case "SHA384WITHRSA":
                return "kSecKeyAlgorithmRSASignatureMessagePKCS1v15SHA384";
            case "SHA512WITHRSA":
                return "kSecKeyAlgorithmRSASignatureMessagePKCS1v15SHA512";
            case "SHA256WITHECDSA":
                return "kSecKeyAlgorithmECDSASignatureMessageX962SHA256";
            case "SHA384WITHECDSA":
                return "kSecKeyAlgorithmECDSASignatureMessageX962SHA384";
            case "SHA512WITHECDSA":
                return "kSecKeyAlgorithmECDSASignatureMessageX962SHA512";
            default:
                throw new IllegalArgumentException("unmapped sig algorithm: " + javaAlg);
        }
    }

    /** Scan the token's SecIdentityRefs and return the one whose certificate
     *  serial-matches the desired JCA cert (retained), or null. */
    private static Pointer findIdentityForCert(String tokenId, X509Certificate cert) {
        Pointer kSecClass = CFKeys.lookup("Security", "kSecClass");
        Pointer kSecClassIdentity = CFKeys.lookup("Security", "kSecClassIdentity");
        Pointer kSecAttrTokenID = CFKeys.lookup("Security", "kSecAttrTokenID");
        Pointer kSecMatchLimit = CFKeys.lookup("Security", "kSecMatchLimit");
        Pointer kSecMatchLimitAll = CFKeys.lookup("Security", "kSecMatchLimitAll");
        Pointer kSecReturnRef = CFKeys.lookup("Security", "kSecReturnRef");
        Pointer kCFBooleanTrue = CFKeys.lookup("CoreFoundation", "kCFBooleanTrue");

        Pointer tokenIdNs = nsStringFromJava(tokenId);
        if (tokenIdNs == null) return null;
        try {
            Pointer[] keys = {kSecClass, kSecAttrTokenID, kSecMatchLimit, kSecReturnRef};
            Pointer[] vals = {kSecClassIdentity, tokenIdNs, kSecMatchLimitAll, kCFBooleanTrue};
            Pointer kCFTypeDictKeyCB = CFKeys.lookup("CoreFoundation", "kCFTypeDictionaryKeyCallBacks");
            Pointer kCFTypeDictValCB = CFKeys.lookup("CoreFoundation", "kCFTypeDictionaryValueCallBacks");
            Pointer query = CF.INSTANCE.CFDictionaryCreate(
                Pointer.NULL, keys, vals, new NativeLong(keys.length),
                kCFTypeDictKeyCB, kCFTypeDictValCB);
            if (query == null || query.equals(Pointer.NULL)) return null;
            try {
                PointerByReference resultRef = new PointerByReference();
                int status = Sec.INSTANCE.SecItemCopyMatching(query, resultRef);
                if (status != 0) return null;
                Pointer arr = resultRef.getValue();
                if (arr == null || arr.equals(Pointer.NULL)) return null;
                try {
                    long n = CF.INSTANCE.CFArrayGetCount(arr).longValue();
                    BigInteger wantSerial = cert.getSerialNumber();
                    for (long i = 0; i < n; i++) {
                        Pointer ident = CF.INSTANCE.CFArrayGetValueAtIndex(
                            arr, new NativeLong(i));
                        if (ident == null || ident.equals(Pointer.NULL)) continue;
                        PointerByReference certOut = new PointerByReference();
                        if (Sec.INSTANCE.SecIdentityCopyCertificate(ident, certOut) != 0) continue;
                        Pointer secCert = certOut.getValue();
                        try {
                            X509Certificate jcaCert = secCertToX509(secCert);
                            if (jcaCert == null) continue;
                            if (jcaCert.getSerialNumber().equals(wantSerial)) {
                                CF.INSTANCE.CFRetain(ident);
                                return ident;
                            }
                        } finally {
                            CF.INSTANCE.CFRelease(secCert);
                        }
                    }
                    return null;
                } finally {
                    CF.INSTANCE.CFRelease(arr);
                }
            } finally {
                CF.INSTANCE.CFRelease(query);
            }
        } finally {
            CF.INSTANCE.CFRelease(tokenIdNs);
        }
    }

    // ---------- helpers ----------

    private static String cfErrorString(Pointer cfError) {
        // CFError is toll-free bridged to NSError, so sending it description returns an NSString
        // that carries the error domain and code; signMessage searches that text. Failures give
        // placeholder text instead of throwing, so the caller's exception can still be built.
        try {
            Pointer descrSel = ObjC.sel("description");
            Pointer ns = ObjC.OBJC.objc_msgSend(cfError, descrSel);
            String s = nsStringToJava(ns);
            return s != null ? s : "(opaque CFError)";
        } catch (Throwable t) {
            return "(error reading CFError: " + t.getMessage() + ")";
        }
    }

    private static Pointer nsStringFromJava(String s) {
        try {
            // Returns an owned CFString that callers release. The encoding constant tells
            // CoreFoundation to read the C string bytes as UTF-8. A failure returns null, and
            // callers then skip their query.
            return CF.INSTANCE.CFStringCreateWithCString(
                Pointer.NULL, s, 0x08000100 /* kCFStringEncodingUTF8 */);
        } catch (Throwable t) {
            return null;
        }
    }

    private static String nsStringToJava(Pointer ns) {
        if (ns == null || ns.equals(Pointer.NULL)) return null;
        try {
            // CFStringGetLength counts UTF-16 units, and 4 bytes per unit exceeds what UTF-8
            // needs, with 16 more for the terminating NUL. For example, a 10-unit ID gets 10*4+16
            // = 56 bytes.
            long len = CF.INSTANCE.CFStringGetLength(ns).longValue();
            int bufSize = (int) (len * 4 + 16);
            byte[] buf = new byte[bufSize];
            boolean ok = CF.INSTANCE.CFStringGetCString(
                ns, buf, new NativeLong(bufSize), 0x08000100);
            // false means the conversion failed, for example because the buffer was too small, and
            // yields null.
            if (!ok) return null;
            // The C string ends at the first NUL byte, so only the bytes before it are decoded.
            int n = 0;
            while (n < buf.length && buf[n] != 0) n++;
            return new String(buf, 0, n, "UTF-8");
        } catch (Throwable t) {
            return null;
        }
    }

    // ---------- JNA bindings ----------

    /** Loads the system frameworks and resolves their exported data-symbol
     *  constants (kSecClass etc.). */
    private static final class CFKeys {
        /**
         * lookup maps the short framework names to these absolute binary paths, so the static
         * loads and the later lookups name the same libraries.
         */
        private static final String CF_FW_BIN =
            "/System/Library/Frameworks/CoreFoundation.framework/CoreFoundation";
        private static final String FN_FW_BIN =
            "/System/Library/Frameworks/Foundation.framework/Foundation";
        private static final String SEC_FW_BIN =
            "/System/Library/Frameworks/Security.framework/Security";
        private static final String CTK_FW_BIN =
            "/System/Library/Frameworks/CryptoTokenKit.framework/CryptoTokenKit";

        static {
            // A failed load is only logged, so a missing framework makes lookup fail when it is
            // first called, inside that caller's error handling.
            tryLoad(CF_FW_BIN);
            tryLoad(FN_FW_BIN);
            tryLoad(SEC_FW_BIN);
            tryLoad(CTK_FW_BIN);
        }
        private static void tryLoad(String path) {
            try { NativeLibrary.getInstance(path); }
            catch (Throwable t) { Debug.println("MacCtkBridge: failed to load " + path + ": " + t.getMessage()); }
        }

        /**
         * Constants such as kSecClass are exported global variables holding CFStringRefs, so
         * getPointer(0) reads the constant stored at the symbol's address. Library names not
         * listed are loaded by the name as given.
         */
        static Pointer lookup(String libName, String symbolName) {
            NativeLibrary lib;
            switch (libName) {
                case "Foundation": lib = NativeLibrary.getInstance(FN_FW_BIN); break;
                case "CoreFoundation": lib = NativeLibrary.getInstance(CF_FW_BIN); break;
                case "Security": lib = NativeLibrary.getInstance(SEC_FW_BIN); break;
                case "CryptoTokenKit": lib = NativeLibrary.getInstance(CTK_FW_BIN); break;
                default: lib = NativeLibrary.getInstance(libName); break;
            }
            return lib.getGlobalVariableAddress(symbolName).getPointer(0);
        }
    }

    /** Objective-C runtime access. Initializing it also loads the frameworks
     *  via {@link CFKeys} so classes like TKTokenWatcher can be found. */
    private static final class ObjC {
        interface OBJC_LIB extends Library {
            OBJC_LIB INSTANCE = Native.load("objc", OBJC_LIB.class);
            Pointer objc_getClass(String className);
            Pointer sel_registerName(String name);
            /**
             * objc_msgSend is bound three times with different argument lists. JNA chooses by the
             * Java argument types, so no argument, a Pointer argument and an integer argument (as
             * for objectAtIndex:) each reach the native call correctly.
             */
            Pointer objc_msgSend(Pointer receiver, Pointer selector);
            Pointer objc_msgSend(Pointer receiver, Pointer selector, Pointer arg);
            Pointer objc_msgSend(Pointer receiver, Pointer selector, NativeLong arg);
        }
        /**
         * OBJC is set before the static block below runs. That block initializes CFKeys so the
         * frameworks are loaded before the first objc_getClass, and any error there is ignored.
         */
        static final OBJC_LIB OBJC = OBJC_LIB.INSTANCE;
        static { try { Class.forName(CFKeys.class.getName()); } catch (Throwable ignore) {} }

        /**
         * Selectors are registered by name, and registering an existing name returns the same
         * selector, so calling this on every use is harmless.
         */
        static Pointer sel(String name) {
            return OBJC.sel_registerName(name);
        }
        /**
         * Fits only selectors that return an integer, such as count, where the return register
         * holds the value; the Pointer's address is read as that number.
         */
        static long sendForLong(Pointer receiver, Pointer selector) {
            Pointer result = OBJC.objc_msgSend(receiver, selector);
            return Pointer.nativeValue(result);
        }
    }

    /**
     * Ownership follows CoreFoundation rules: Create and Copy results belong to the caller and
     * must be released, while Get results are borrowed. NativeLong carries CFIndex values.
     */
    private interface CF extends Library {
        CF INSTANCE = Native.load(
            "/System/Library/Frameworks/CoreFoundation.framework/CoreFoundation", CF.class);
        Pointer CFDictionaryCreate(Pointer allocator,
                                   Pointer[] keys, Pointer[] values,
                                   NativeLong numValues,
                                   Pointer keyCallBacks, Pointer valueCallBacks);
        Pointer CFStringCreateWithCString(Pointer allocator, String cString, int encoding);
        boolean CFStringGetCString(Pointer theString, byte[] buffer,
                                   NativeLong bufferSize, int encoding);
        NativeLong CFStringGetLength(Pointer theString);
        NativeLong CFArrayGetCount(Pointer theArray);
        Pointer CFArrayGetValueAtIndex(Pointer theArray, NativeLong index);
        Pointer CFDataCreate(Pointer allocator, byte[] bytes, NativeLong length);
        NativeLong CFDataGetLength(Pointer theData);
        Pointer CFDataGetBytePtr(Pointer theData);
        void CFRelease(Pointer cf);
        void CFRetain(Pointer cf);
    }

    /**
     * Status-returning calls use 0 for success. SecItemCopyMatching and the SecIdentity copy
     * functions write owned results into the PointerByReference.
     */
    private interface Sec extends Library {
        Sec INSTANCE = Native.load(
            "/System/Library/Frameworks/Security.framework/Security", Sec.class);

        int SecItemCopyMatching(Pointer query, PointerByReference result);
        Pointer SecCertificateCopyData(Pointer certificate);
        int SecIdentityCopyCertificate(Pointer identity, PointerByReference certificateOut);
        int SecIdentityCopyPrivateKey(Pointer identity, PointerByReference keyOut);
        Pointer SecKeyCreateSignature(Pointer key, Pointer algorithm,
                                      Pointer dataToSign, PointerByReference error);
    }
}
