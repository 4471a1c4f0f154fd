package bt.signer.crypto;

import bt.signer.Debug;
import bt.signer.MacCtkBridge;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

/**
 * Builds a ContentSigner backed by the macOS CryptoTokenKit (CTK) system
 * framework for signing operations.
 *
 * Follows the same pattern as Pkcs11SignerBuilder — returns an anonymous
 * ContentSigner whose getSignature() delegates to SecKeyCreateSignature
 * through MacCtkBridge.
 */
public final class MacCtkSignerBuilder {

    private MacCtkSignerBuilder() {}

    /**
     * Build a ContentSigner for the given CTK identity.
     *
     * @param sigAlg   Signature algorithm name (e.g. "SHA256withRSA")
     * @param identity The CTK identity to sign with
     * @return ContentSigner ready for use with Bouncy Castle
     */
    public static ContentSigner build(String sigAlg, MacCtkBridge.CtkIdentity identity) {
        // A null identity is rejected here because the debug line below dereferences its
        // certificate before any signing happens.
        if (identity == null) {
            throw new IllegalArgumentException("identity is null");
        }

        Debug.info("MacCtkSignerBuilder.build: sigAlg=%s, tokenId=%s, subject=%s",
                sigAlg, identity.tokenId,
                identity.certificate.getSubjectX500Principal().getName());

        // The identifier is resolved once at build time, so an unknown algorithm name fails here
        // rather than at signing time.
        AlgorithmIdentifier algId = new DefaultSignatureAlgorithmIdentifierFinder().find(sigAlg);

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
                // The buffer is reset once read, so a second signature covers only the data
                // written for it.
                byte[] data = buffer.toByteArray();
                buffer.reset();
                Debug.info("MacCtkSignerBuilder: signing %d bytes via SecKeyCreateSignature", data.length);
                try {
                    byte[] sig = MacCtkBridge.signMessage(identity, data, sigAlg);
                    Debug.info("MacCtkSignerBuilder: ✓ got %d-byte signature", sig.length);
                    return sig;
                } catch (Exception e) {
                    Debug.error("MacCtkSignerBuilder: sign FAILED — " + e.getMessage());
                    throw new RuntimeException("CTK sign failed: " + e.getMessage(), e);
                }
            }
        };
    }
}
