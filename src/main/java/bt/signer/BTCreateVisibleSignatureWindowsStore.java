package bt.signer;

import bt.signer.crypto.MacCtkSignerBuilder;
import bt.signer.crypto.Pkcs11SignerBuilder;
import bt.signerpdfbox.CMSProcessableInputStream;
import org.apache.pdfbox.examples.signature.SigUtils;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureOptions;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDSignatureField;
import org.apache.pdfbox.util.Matrix;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.ess.ESSCertIDv2;
import org.bouncycastle.asn1.ess.SigningCertificateV2;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAttributeTableGenerator;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class BTCreateVisibleSignatureWindowsStore implements SignatureInterface
{
    private SignatureOptions signatureOptions;

    /**
     * Feeds written bytes straight into Signature.update. SignatureException becomes IOException
     * because OutputStream allows only that.
     */
    private static class SignatureOutputStream extends OutputStream {
        private final Signature signature;

        public SignatureOutputStream(Signature signature) {
            this.signature = signature;
        }

        @Override
        public void write(int b) throws IOException {
            try {
                signature.update((byte) b);
            } catch (SignatureException e) {
                Debug.error("SignatureOutputStream.write(byte) failed: " + e.getMessage());
                throw new IOException("Signature update failed", e);
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            try {
                signature.update(b, off, len);
            } catch (SignatureException e) {
                Debug.error("SignatureOutputStream.write(byte[]) failed: " + e.getMessage());
                throw new IOException("Signature update failed", e);
            }
        }
    }
    
	/**
	 * Adapts a JCA Signature to the BouncyCastle ContentSigner. Bytes written to the output stream
	 * go into the signature, and getSignature completes it.
	 */
	public class PKCS11ContentSigner implements ContentSigner {
	    private final Signature signature;
	    private final OutputStream outputStream;
	    private final AlgorithmIdentifier algId;

	    public PKCS11ContentSigner(String algorithm, Provider provider, PrivateKey privateKey) throws Exception {
	        try {
	            // Any failure in provider lookup, key init or the algorithm identifier lookup is
	            // rethrown as OperatorCreationException.
	            this.signature = Signature.getInstance(algorithm, provider);
	            this.signature.initSign(privateKey);
	            this.outputStream = new SignatureOutputStream(signature);
	            this.algId = new DefaultSignatureAlgorithmIdentifierFinder().find(algorithm);
	        } catch (Exception e) {
	            throw new OperatorCreationException("Error initializing PKCS#11 ContentSigner", e);
	        }
	    }

	    @Override
	    public OutputStream getOutputStream() {
	        return outputStream;
	    }

	    @Override
	    public byte[] getSignature() {
	        try {
	            return signature.sign();
	        } catch (Exception e) {
	            throw new RuntimeException("Error generating PKCS#11 signature", e);
	        }
	    }

	    @Override
	    public AlgorithmIdentifier getAlgorithmIdentifier() {
	        return algId;
	    }
	}
	
    private enum LayoutType {
        HORIZONTAL,    // Image left + text right (for wide rectangles)
        VERTICAL,      // Top image + bottom text (for tall rectangles)
        OVERLAY,       // Image with text drawn over it (for near-square rectangles)
        IMAGE_ONLY,    // Image only
        TEXT_ONLY      // Text only
    }
    
    private boolean lateExternalSigning = false;
	private File imageFile = null;
	protected PrivateKey privateKey;
    protected Certificate[] certificateChain;
    protected BTSignatureCertificate certificateMeta;
	protected String tsaUrl;
    protected String tsaUserName;
    protected String tsaPassword;


    /**
     * Any signature dictionary counts, including an unsigned placeholder field that already has a
     * /V.
     */
    public static boolean isFileAlreadySigned(File pdfFile) throws IOException {
        try (PDDocument document = PDDocument.load(pdfFile)) {
            List<PDSignature> signatureList = document.getSignatureDictionaries();
            return !signatureList.isEmpty();
        }
    }
    
    /**
     * Returns true when any certificate embedded in any signature matches by public key, or by
     * serial number and issuer together. Any error while loading or parsing is logged and reported
     * as false.
     */
    public static boolean isSignedWithCertificate(File pdfFile, X509Certificate ourCert) throws IOException {
        try (PDDocument document = PDDocument.load(pdfFile)) {
            List<PDSignature> signatureList = document.getSignatureDictionaries();
            for (PDSignature sig : signatureList) {
                byte[] cmsBytes;
                // The file is reopened for each signature because getContents reads the
                // signature's byte range from the raw file.
                try (FileInputStream pdfStream = new FileInputStream(pdfFile)) {
                    cmsBytes = sig.getContents(pdfStream);
                }
                if (cmsBytes == null) continue;

                Collection<? extends Certificate> certs = parseCertificatesFromPKCS7(cmsBytes);
                for (Certificate cert : certs) {
                    if (!(cert instanceof X509Certificate)) continue;
                    X509Certificate signerCert = (X509Certificate) cert;
                    if (signerCert.getPublicKey().equals(ourCert.getPublicKey())) {
                        return true;
                    }
                    if (signerCert.getSerialNumber().equals(ourCert.getSerialNumber()) &&
                        signerCert.getIssuerX500Principal().equals(ourCert.getIssuerX500Principal())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Debug.error("Error checking signer cert: " + e.getMessage());
        }
        return false;
    }
    private static Collection<? extends Certificate> parseCertificatesFromPKCS7(byte[] pkcs7bytes) throws Exception {
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        try (ByteArrayInputStream bais = new ByteArrayInputStream(pkcs7bytes)) {
            // CertificateFactory can read a PKCS#7 blob and return the certificates it carries. It
            // does not return signer info, so a match here means the certificate is present in the
            // signature, not that it signed.
            return certFactory.generateCertificates(bais);
        }
    }

    /**
     * Initialize the signature creator with a private key and its certificate chain.
     * 
     * @param privateKey      the private key used for signing
     * @param certChain       the certificate chain, signer certificate first
     * @throws KeyStoreException 
     * @throws CertificateException 
     * @throws NoSuchAlgorithmException 
     * @throws UnrecoverableKeyException 
     * @throws IOException 
     */
    public BTCreateVisibleSignatureWindowsStore(PrivateKey privateKey, Certificate[] certChain) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException
    {
        Debug.println("Initializing BTCreateVisibleSignatureWindowsStore...");
        this.certificateChain = certChain;
        this.privateKey = privateKey;
        this.certificateMeta = null;
        Debug.println("Certificate chain and private key assigned.");

        // This check runs after the fields are assigned, so a null chain still throws
        // IllegalArgumentException before the object can be used.
        if (certChain == null || certChain.length == 0) {
            throw new IllegalArgumentException("Certificate chain cannot be null or empty.");
        }       

        Certificate cert = certificateChain[0];
        // Only an X.509 signer certificate has its validity period and key usage checked. Expiry
        // throws CertificateException from the constructor.
        if (cert instanceof X509Certificate) {
            X509Certificate x509Cert = (X509Certificate) cert;
            x509Cert.checkValidity();
            SigUtils.checkCertificateUsage(x509Cert);
        }

        Debug.println("BTCreateVisibleSignatureWindowsStore initialized successfully.");
    }
    
    /**
     * The certificate's metadata decides which signing path sign() takes. The plain-key
     * constructor leaves it null, which selects the non-PKCS#11 branch on Windows and fails the
     * PKCS#11 branch on macOS.
     */
    public BTCreateVisibleSignatureWindowsStore(BTSignatureCertificate cert) throws KeyStoreException, UnrecoverableKeyException, NoSuchAlgorithmException, CertificateException, IOException
    {
        this(cert.getPrivateKey(), cert.getCertificateChain());
        this.certificateMeta = cert;
    }

    
    /**
     * Setter for the certificateChain field.
     *
     * @param chain Certificate array.
     */
    public final void setCertificateChain(final Certificate[] chain)
    {
        certificateChain = chain;
    }

    /**
     * Getter for the certificateChain field.
     *
     * @return the array of the certificates.
     */
    public Certificate[] getCertificateChain()
    {
        return certificateChain;
    }
    
    /**
     * Creates a ContentSigner for PKCS#11 on macOS.
     */
    public ContentSigner createContentSignerForMac(PrivateKey privateKey, String algorithm) throws Exception {
        Debug.println("=== Creating ContentSigner for Mac (PKCS#11 only) ===");
        Debug.println("PrivateKey class: " + privateKey.getClass().getName());
        Debug.println("Algorithm: " + algorithm);
        
        // Always use PKCS#11 approach for Mac
        Debug.println("Creating PKCS#11 signer...");
        ContentSigner pkcs11Signer = createPKCS11ContentSigner(privateKey, algorithm);
        Debug.println("PKCS#11 signer created successfully");
        return pkcs11Signer;
    }
    
    /**
     * Creates a PKCS#11 ContentSigner using the provider that can handle the key.
     */
    private ContentSigner createPKCS11ContentSigner(PrivateKey privateKey, String algorithm) throws Exception {
        try {
            Debug.println("Creating PKCS#11 ContentSigner for key type: " + privateKey.getClass().getName());
            
            // Force use of PKCS#11 provider for P11Key objects
            if (privateKey.getClass().getName().contains("P11Key")) {
                System.out.println("Detected PKCS#11 key, finding associated provider");
                System.out.println("About to call findPKCS11ProviderForKey...");
                Provider pkcs11Provider = findPKCS11ProviderForKey(privateKey);
                System.out.println("findPKCS11ProviderForKey completed, result: " + (pkcs11Provider != null ? pkcs11Provider.getName() : "null"));
                
                System.out.println("findPKCS11ProviderForKey returned: " + (pkcs11Provider != null ? pkcs11Provider.getName() : "null"));
                
                if (pkcs11Provider != null) {
                    System.out.println("Using PKCS#11 provider: " + pkcs11Provider.getName());
                    return new JcaContentSignerBuilder(algorithm)
                            .setProvider(pkcs11Provider)
                            .build(privateKey);
                } else {
                    System.out.println("No PKCS#11 provider found for key, trying default");
                }
            }
            
            // Fallback to default approach
            Debug.println("Trying default approach for PKCS#11 ContentSigner");
            return new JcaContentSignerBuilder(algorithm).build(privateKey);
            
        } catch (Exception e) {
            Debug.println("Error creating PKCS#11 ContentSigner on Mac: " + e.getMessage());
            throw new Exception("Error creating PKCS#11 ContentSigner on Mac", e);
        }
    }
    
    /**
     * Finds the PKCS#11 provider that can handle the specific private key.
     */
    private Provider findPKCS11ProviderForKey(PrivateKey privateKey) {
        System.out.println("=== DEBUGGING PROVIDER SEARCH ===");
        System.out.println("PrivateKey class: " + privateKey.getClass().getName());
        System.out.println("Total providers registered: " + Security.getProviders().length);
        
        // Try to find PKCS#11 provider by testing each provider
        for (Provider provider : Security.getProviders()) {
            System.out.println("Checking provider: " + provider.getName());
            
            // Only providers whose name starts with "SunPKCS11" are tried. The probe is always
            // SHA256withRSA, so an EC token key fails here and falls back to the default builder.
            if (provider.getName().startsWith("SunPKCS11")) {
                System.out.println("Found PKCS#11 provider: " + provider.getName());
                try {
                    Signature sig = Signature.getInstance("SHA256withRSA", provider);
                    sig.initSign(privateKey);
                    System.out.println("Provider " + provider.getName() + " can handle the key");
                    return provider;
                } catch (Exception e) {
                    System.out.println("Provider " + provider.getName() + " cannot handle the key: " + e.getMessage());
                }
            }
        }
        
        System.out.println("No PKCS#11 provider found for key");
        return null; // No suitable provider found
    }
    
    /**
     * Finds a working provider for the given private key and algorithm.
     * This is useful when multiple providers are available and we need to find one that works.
     */
    private Provider findWorkingProviderForKey(PrivateKey privateKey, String algorithm) {
        Provider[] providers = Security.getProviders();
        
        for (Provider provider : providers) {
            // For PKCS#11 keys, only consider PKCS#11 providers
            if (privateKey.getClass().getName().contains("P11Key") && 
                !provider.getName().contains("PKCS11")) {
                continue;
            }
            
            try {
                // Test if this provider can handle the key
                Signature testSignature = Signature.getInstance(algorithm, provider);
                testSignature.initSign(privateKey);
                
                // If we get here, this provider works
                Debug.println("Found working provider: " + provider.getName());
                return provider;
                
            } catch (Exception e) {
                // This provider doesn't work, try the next one
                continue;
            }
        }
        
        Debug.println("No working provider found");
        return null;
    }


    
    /**
     * SignatureInterface funkce zodpovědná za celý proces podpisu.
     *
     * @param content obsah, nad kterým je požadováno vygenerování CMS podpisu
     * @return CMS podpis jako byte pole
     * @throws java.io.IOException pokud nastane chyba při vytváření podpisu
     */
    @Override
    public byte[] sign(InputStream content) throws IOException
    {
        Debug.println("Starting the digital signing process...");
        MacTokenManager.BorrowedPin pinLease = null;
        try {
            // Inicializace generátoru dat CMS podpisu
            CMSSignedDataGenerator signGenerator = new CMSSignedDataGenerator();

            X509Certificate userCert = (X509Certificate) certificateChain[0];
            Debug.info("sign(): certificate subject=%s", userCert.getSubjectX500Principal());
            Debug.info("sign(): certificate pubKey algorithm=%s", userCert.getPublicKey().getAlgorithm());

            // Podle typu klíče zvolím správný sigAlg (vždy SHA-256)
            String keyAlgorithm = userCert.getPublicKey().getAlgorithm();
            String sigAlg;
            // Only the certificate's public-key algorithm selects the signature algorithm. Any key
            // that is not EC or ECDSA is treated as RSA, and the digest is always SHA-256.
            if ("EC".equals(keyAlgorithm) || "ECDSA".equals(keyAlgorithm)) {
                sigAlg = "SHA256withECDSA";
                Debug.info("sign(): EC key detected, using sigAlg=%s", sigAlg);
            } else {
                sigAlg = "SHA256withRSA";
                Debug.info("sign(): RSA key detected, using sigAlg=%s", sigAlg);
            }

            // Vytvoření ContentSigner
            ContentSigner sha256Signer = null;

            // The OS is picked by a substring match on the os.name property. Every system that
            // does not contain "mac" takes the Windows branch, including Linux.
            if (System.getProperty("os.name").toLowerCase().contains("mac")) {
                // macOS: use the CryptoTokenKit identity when available, otherwise PKCS#11.
                MacCtkBridge.CtkIdentity ctk = (certificateMeta != null) ? certificateMeta.getMacCtkIdentity() : null;

                if (ctk != null) {
                    Debug.info("sign(): using MacCtk path (no DOK PIN dialog), tokenId=%s", ctk.tokenId);
                    sha256Signer = MacCtkSignerBuilder.build(sigAlg, ctk);
                    Debug.info("sign(): MacCtk ContentSigner created successfully");
                } else {
                    // PKCS#11 path with a borrowed PIN
                    pinLease = MacTokenManager.borrowPinForSigning(false, 0);
                    if (pinLease == null) {
                        pinLease = MacTokenManager.borrowPinForSigning(true, 0);
                        if (pinLease == null)
                            throw new IOException("PIN entry cancelled");
                    }
                    Debug.info("sign(): creating PKCS#11 ContentSigner, sigAlg=%s, provider=%s, alias=%s",
                            sigAlg,
                            certificateMeta != null ? certificateMeta.getProviderName() : "null",
                            certificateMeta != null ? certificateMeta.getKeyAlias()   : "null");
                    // The PKCS#11 path needs both the provider name and the key alias. Without
                    // them the signer cannot address the key on the token, so signing stops before
                    // any PIN is used.
                    if (certificateMeta == null || certificateMeta.getProviderName() == null
                            || certificateMeta.getKeyAlias() == null) {
                        throw new IOException("PKCS#11 provider/alias missing; cannot create signer safely on macOS");
                    }
                    sha256Signer = Pkcs11SignerBuilder.build(
                            sigAlg,
                            certificateMeta.getProviderName(),
                            certificateMeta.getKeyAlias(),
                            pinLease.pin());
                    Debug.info("sign(): ContentSigner created successfully");
                }

            } else {
                // Windows: use cached PIN via WindowsTokenManager so the
                // PIN is not prompted on every signature.
                if (certificateMeta != null
                        && certificateMeta.getProviderName() != null
                        && certificateMeta.getKeyAlias() != null) {
                    char[] pin = WindowsTokenManager.borrowPin(false);
                    if (pin == null) pin = WindowsTokenManager.borrowPin(true);
                    if (pin == null) {
                        throw new IOException("PIN entry cancelled");
                    }
                    Debug.info("sign(): Windows PKCS#11 path, provider=%s, alias=%s",
                            certificateMeta.getProviderName(), certificateMeta.getKeyAlias());
                    WindowsTokenManager.ensureProviderRegistered();
                    sha256Signer = Pkcs11SignerBuilder.build(
                            sigAlg,
                            certificateMeta.getProviderName(),
                            certificateMeta.getKeyAlias(),
                            pin);
                    Debug.info("sign(): Windows PKCS#11 ContentSigner created successfully");
                } else {
                    // Certificates without PKCS#11 provider/alias use the standard path.
                    Debug.println("Creating ContentSigner using SHA256WithRSA on Windows...");
                    // This fallback hard-codes RSA and ignores sigAlg. A certificate with no
                    // provider name or key alias is signed here directly with privateKey.
                    sha256Signer = new JcaContentSignerBuilder("SHA256WithRSA").build(privateKey);
                }
            }

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // The ESSCertIDv2 hash is taken over the DER encoding of the signer certificate with
            // SHA-256. It binds the signature to that exact certificate, so it must always be
            // computed from certificateChain[0], the same certificate passed to the signer info
            // builder.
            byte[] certHash = md.digest(userCert.getEncoded());

            // ESSCertIDv2 s použitím SHA-256
            ESSCertIDv2 essCert = new ESSCertIDv2(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), certHash);

            // SigningCertificateV2 atribut
            SigningCertificateV2 signingCertV2 = new SigningCertificateV2(essCert);

            ASN1EncodableVector signedAttributes = new ASN1EncodableVector();
            signedAttributes.add(new Attribute(PKCSObjectIdentifiers.id_aa_signingCertificateV2, new DERSet(signingCertV2)));

            AttributeTable attributeTable = new AttributeTable(signedAttributes);

            // Nastavení generátoru atributů podpisu bez času podpisu a ochrany algoritmu CMS
            CMSAttributeTableGenerator attrGen = new DefaultSignedAttributeTableGenerator(attributeTable) {
                // Strips the signing-time and CMS-algorithm-protection attributes that the default
                // generator adds. The sign date is stored in the PDF signature dictionary instead.
                // Only the signing-certificate-v2 attribute and the mandatory content-type and
                // message-digest remain.
                @Override
                protected Hashtable createStandardAttributeTable(@SuppressWarnings("rawtypes") Map parameters) {
                    Hashtable attrs = super.createStandardAttributeTable(parameters);

                    // Odstranění nepotřebných atributů
                    Debug.println("Removing unnecessary attributes...");
                    attrs.remove(CMSAttributes.signingTime);
                    attrs.remove(PKCSObjectIdentifiers.id_aa_cmsAlgorithmProtect);

                    return attrs;
                }
            };

            JcaSignerInfoGeneratorBuilder signerInfoBuilder = new JcaSignerInfoGeneratorBuilder(
                    new JcaDigestCalculatorProviderBuilder().build());
            signerInfoBuilder.setSignedAttributeGenerator(attrGen);

            SignerInfoGenerator signerInfoGenerator = signerInfoBuilder.build(sha256Signer, userCert);

            Debug.info("sign(): SignerInfoGenerator built, adding certs and generating CMS data...");
            signGenerator.addSignerInfoGenerator(signerInfoGenerator);
            signGenerator.addCertificates(new JcaCertStore(Arrays.asList(certificateChain)));

            CMSProcessableInputStream msg = new CMSProcessableInputStream(content);
            Debug.info("sign(): calling signGenerator.generate() — this triggers the actual PKCS#11 signing...");
            // The false argument keeps the content out of the CMS structure, giving the detached
            // signature the ETSI CAdES subfilter expects. The private-key operation happens inside
            // this call.
            CMSSignedData signedData = signGenerator.generate(msg, false);
            Debug.info("sign(): CMS signed data generated successfully");

            // Post-sign verification: parse the resulting CMS and verify the signature.
            // If verification fails, the signing key doesn't match the certificate or the
            // card returned garbage — fail loudly so the user doesn't get a corrupt PDF.
            try {
                // Registers BouncyCastle only if it is missing; the verifier below requests
                // provider "BC" by name on every signing path.
                if (Security.getProvider("BC") == null) {
                    Security.addProvider(new BouncyCastleProvider());
                }
                SignerInformationStore vStore = signedData.getSignerInfos();
                // Verifies against the signer certificate after generation, so a key that does not
                // match the certificate fails before the PDF is written. Success is marked only
                // after this check and the optional timestamp.
                for (SignerInformation signerInfo : vStore.getSigners()) {
                    SignerInformationVerifier verifier =
                            new JcaSimpleSignerInfoVerifierBuilder()
                                    .setProvider("BC").build(userCert);
                    boolean ok = signerInfo.verify(verifier);
                    if (!ok) {
                        throw new IOException(
                                "Post-sign verification FAILED: CMS signature is invalid. "
                                + "The signing key may not match the certificate, or the card returned garbage.");
                    }
                    Debug.info("sign(): post-sign verification PASSED — signature is cryptographically valid");
                }
            } catch (IOException ioe) {
                throw ioe;  // re-throw verification failure
            } catch (Exception verifyEx) {
                Debug.error("sign(): post-sign verification error (non-fatal): %s",
                        verifyEx.getMessage());
            }

            // Check if timestamping is requested
            if ((this.tsaUrl != null) && !this.tsaUrl.isEmpty()) {
                Debug.println("Timestamping enabled. Adding timestamp...");
                BTValidationTimeStampCredentials validation = new BTValidationTimeStampCredentials(this.tsaUrl, this.tsaUserName, this.tsaPassword);
                signedData = validation.addSignedTimeStamp(signedData);
                Debug.println("Timestamp added.");
            }

            // Return the encoded data for further processing
            byte[] signedBytes = signedData.getEncoded();
            Debug.info("sign(): signing completed OK, signed data length=%d bytes", signedBytes.length);
            // The PIN lease is marked successful only after the CMS bytes are encoded. An
            // exception at any earlier step leaves it unmarked.
            if (pinLease != null) pinLease.markSuccess();
            return signedBytes;

        } catch (Exception e) {
            // Only clear the cached PIN when it was genuinely wrong
            // (PKCS#11 CKR_PIN_INCORRECT / CKR_PIN_LEN_RANGE etc.).
            // Other failures must not invalidate a still-valid PIN.
            if (pinLease != null && pinLease.isFromCache() && isWrongPin(e)) {
                MacTokenManager.clearCachedPin();
            }
            // This runs on every platform without checking which path produced the PIN. A
            // wrong-PIN message therefore always clears the Windows cache as well.
            if (isWrongPin(e)) {
                WindowsTokenManager.clearCachedPin();
            }
            // Full chain dump for diagnosing PKCS#11 / DOK / SunPKCS11 errors.
            Debug.error("sign() FAILED: %s", e.getMessage());
            int depth = 0;
            // Cause printing stops at 10 levels, which also protects against a cause chain that
            // loops back on itself.
            for (Throwable cur = e; cur != null && depth < 10; cur = cur.getCause(), depth++) {
                Debug.error("  cause[%d]: %s: %s", depth,
                        cur.getClass().getName(), cur.getMessage());
            }
            // Full stack trace to Debug
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Debug.error("sign() full stack trace:\n%s", sw.toString());
            // The QPIN timeout is checked after the logging so that the full cause chain is still
            // recorded. The user then gets the dedicated message instead of the generic one.
            if (MacTokenManager.isQpinTimeout(e)) {
                throw new IOException(
                    "Dialog QPIN vypršel nebo byl zrušen. "
                    + "eObčanka má cca 60 sekund na zadání QPIN. "
                    + "Spusťte podpis znovu a zadejte QPIN ihned po zobrazení dialogu eObčanky. "
                    + "Pokud dialog nevidíte, klikněte na ikonu eObčanky v doku — "
                    + "může být skrytý za jiným oknem.", e);
            }
            throw new IOException("Error while creating CMS signature", e);
        } finally {
            // Closing the lease in finally releases the borrowed PIN on success, on failure and on
            // cancellation alike.
            if (pinLease != null) pinLease.close();
        }
    }

    /** True when message or any cause mentions a wrong / locked PIN. */
    private static boolean isWrongPin(Throwable t) {
        // Walks the whole cause chain because the PKCS#11 error code is usually wrapped by the
        // provider and by the CMS layer. A null message only skips that level, not the rest of the
        // chain.
        for (Throwable cur = t; cur != null; cur = cur.getCause()) {
            String msg = cur.getMessage();
            if (msg == null) continue;
            if (msg.contains("CKR_PIN_INCORRECT")
                    || msg.contains("CKR_PIN_LEN_RANGE")
                    || msg.contains("CKR_PIN_LOCKED")
                    || msg.contains("CKR_USER_PIN_LOCKED")
                    || msg.contains("CKR_PIN_INVALID")
                    || msg.contains("CKR_PIN_EXPIRED")) {
                return true;
            }
        }
        return false;
    }

    public File getImageFile() {
        return imageFile;
    }
    
    public void setImageFile(File imageFile) {
        this.imageFile  = imageFile; 
    }

    /**
     * Is late external signing enabled? 
     * 
     * @return true if late external signing is wanted.
     */
    public boolean isLateExternalSigning()
    {
        return lateExternalSigning;
    }
    
    /**
     * Define whether late external signing has to be used. 
     * 
     * @param lateExternalSigning Set to true to enable late signing.
     */
    public void setLateExternalSigning(boolean lateExternalSigning)
    {
        this.lateExternalSigning = lateExternalSigning;
    }


    /**
     * Podepíše PDF dokument vizuálním podpisem.
     *
     * @param inputFile Vstupní PDF dokument, který má být podepsán.
     * @param signedFile Výstupní soubor, kam bude podepsaný PDF uložen.
     * @param pageNr Číslo stránky, na které se má podpis zobrazit.
     * @param humanRect Obdélník určující pozici podpisu na stránce.
     * @param signatureFieldName Název pole pro podpis.
     * @param includeTextSignature switching to turn off/on text signature elements.
     * @param reason Důvod podpisu.
     * @param location Umístění (např. město) podpisu.
     * @param contact Jméno podepisujícího.
     * @throws IOException Pokud dojde k chybě při načítání nebo ukládání dokumentu.
     * @throws IllegalStateException Pokud je povolení změn v dokumentu v rozporu s očekávaným nastavením.
     */
    
    public void signPDF(File inputFile, File signedFile, int pageNr, Rectangle2D humanRect, String signatureFieldName, boolean includeTextSignature, String reason, String location, String contact)
            throws IOException
    {
        if (inputFile == null || !inputFile.exists())
        {
            throw new IOException("Document for signing does not exist");
        }

        try (FileOutputStream fos = new FileOutputStream(signedFile);
        		PDDocument doc = BTPdfLoader.loadPDF(inputFile)) {
                
            // Kontrola DocMDP pro zákaz změn
            int accessPermissions = SigUtils.getMDPPermission(doc);
            // DocMDP permission 1 forbids every change, so the file is rejected before anything is
            // written to it. The output stream is already open at this point, so signedFile is
            // created or truncated regardless.
            if (accessPermissions == 1) {
                throw new IllegalStateException("No changes to the document are permitted due to DocMDP transform parameters dictionary");
            }

            PDSignature signature = null;
            PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm(null);
            PDRectangle rect = null;

            // Načtení nebo vytvoření podpisového formuláře
            if (acroForm != null) {
                signature = findExistingSignature(acroForm, signatureFieldName);
                if (signature != null) {
                    // An existing field reuses its first widget's rectangle, and humanRect is then
                    // ignored.
                    rect = acroForm.getField(signatureFieldName).getWidgets().get(0).getRectangle();
                }
            }
            
            // Pokud neexistuje žádné pole, vytvoříme nový podpis
            if (signature == null) {
                signature = new PDSignature();
            }

            // Nastavení obdélníku pro vizuální podpis
            if (rect == null) {
                rect = createSignatureRectangle(doc, humanRect);
            }
            
            
            if (doc.getVersion() >= 1.5f && accessPermissions == 0)
            {
            }

            // Pokud je potřeba, nastavte AcroForm
            if (acroForm != null && acroForm.getNeedAppearances())
            {
                if (acroForm.getFields().isEmpty())
                {
                    // Odstranění /NeedAppearances
                    acroForm.getCOSObject().removeItem(COSName.NEED_APPEARANCES);
                }
                else
                {
                    Debug.println("/NeedAppearances is set, signature may be ignored by Adobe Reader");
                }
            }

            // Nastavení vlastností podpisu
            signature.setFilter(PDSignature.FILTER_ADOBE_PPKLITE);
            signature.setSubFilter(PDSignature.SUBFILTER_ETSI_CADES_DETACHED);
            // contact is passed twice: once as the signature name, and as the first visible text
            // line in the template call below.
            signature.setName(contact);
            signature.setReason(reason);
            signature.setSignDate(Calendar.getInstance());

            // Záporné číslo stránky se nahradí první stránkou
            if (pageNr < 0) {
                // Only negative numbers are clamped. A page number past the end is not clamped,
                // and the getPage call below fails for it before any signing work starts.
                pageNr = 0;
            }
            doc.getPage(pageNr);

            signatureOptions = new SignatureOptions();
            
            Locale locale = Locale.getDefault(); 
            String dateFormat = "yyyy-MM-dd HH:mm:ss";
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
            String date = sdf.format(Calendar.getInstance().getTime());
            // The appearance is drawn in CMYK only when the document's primary colour space is
            // reported as "CMYK". Every other result uses RGB.
            boolean isCMYK = "CMYK".equals(BTPDFA3bIntentHandler.determinePrimaryColorSpaceAsRGB(doc));
            
            // Volání metody pro vytvoření vizuálního podpisu
            signatureOptions.setVisualSignature(createVisualSignatureTemplate(doc, 0, rect, signature,  contact, location, reason, date, includeTextSignature, locale, isCMYK));
            signatureOptions.setPage(pageNr);
            
            // Reserves 0x7fff bytes for the signature contents. The CMS output, including
            // certificates and any timestamp token, must fit in this space or the PDF cannot hold
            // it.
            signatureOptions.setPreferredSignatureSize(0x7fff);

            
            doc.addSignature(signature, this, signatureOptions);

            // Saves incrementally, so the original bytes and any earlier signatures stay
            // untouched. The signing callback runs during this save.
            doc.saveIncremental(fos);
            
        }
        
        // Runs after the try block has closed the document. A failure inside the try skips this
        // close.
        IOUtils.closeQuietly(signatureOptions);
    }
    
    private Rectangle2D convertPDRectangleToJavaRectangle(PDRectangle pdRect)
    {
    	//convert pdRect to java rect
        float x = pdRect.getLowerLeftX();
        float y = pdRect.getLowerLeftY();
        float width = pdRect.getWidth();
        float height = pdRect.getHeight();
        return new Rectangle2D.Float(x, y, width, height);
    }
    
    private PDRectangle createSignatureRectangle(PDDocument doc, Rectangle2D humanRect)
    {
        //human rect to pdrectangle
    	float x = (float) humanRect.getX();
        float y = (float) humanRect.getY();
        float w = (float) humanRect.getWidth();
        float h = (float) humanRect.getHeight();
    	    	
    	PDRectangle rect = new PDRectangle();
        rect.setLowerLeftX(x);
        rect.setLowerLeftY(y);
        rect.setUpperRightX(x + w);
        rect.setUpperRightY(y + h);
        
        return rect;
    }

    /**
     * Determines optimal layout based on the rectangle dimensions and available
     * content
     */
    private LayoutType determineLayoutType(PDRectangle rect, boolean hasImage, boolean hasText)
    {
        if (hasImage && hasText)
        {
            // A zero-height rectangle gives an infinite ratio, which selects HORIZONTAL.
            double aspectRatio = rect.getWidth() / rect.getHeight();

            // Aspect ratio tolerance of ±35%
            double tolerance = 0.35;

            // A ratio above 1.35 is landscape, below 0.65 is portrait, and anything in between
            // overlays the text on the image. Example: 300x150 gives 2.0 and HORIZONTAL. 150x150
            // gives 1.0 and OVERLAY.
            if (aspectRatio > 1.0 + tolerance)
            {
                // Landscape orientation - use horizontal layout
                return LayoutType.HORIZONTAL;
            }
            else if (aspectRatio < 1.0 - tolerance)
            {
                // Portrait orientation - use vertical layout
                return LayoutType.VERTICAL;
            }
            // Near-square shape - draw text over the image
            return LayoutType.OVERLAY;
        }

        // Single content type
        return hasImage ? LayoutType.IMAGE_ONLY : LayoutType.TEXT_ONLY;
    }

    /**
     * Finds optimal font size that allows all text to fit within given width and
     * height
     */
    private float findOptimalFontSize(PDFont font, String text, 
                                    float maxWidth, float maxHeight) throws IOException
    {
        String[] lines = text.split("\n");
        float lineHeight = 1.5f; // Line height multiplier
        float fontSize = 12f;
        boolean fits = false;

        // Start with 12pt and decrease until text fits
        while (!fits && fontSize > 1.0f)
        {
            // Calculate total height needed for all lines
            float totalHeight = lines.length * fontSize * lineHeight;

            // If height exceeds limit, decrease font size
            if (totalHeight > maxHeight)
            {
                fontSize -= 0.5f;
                continue;
            }

            // Check if all lines fit within maxWidth
            fits = true;
            for (String line : lines)
            {
                // Font widths come in 1/1000 text space units, so they are scaled by the font
                // size. Example: a width of 5000 at 10pt is 50pt.
                float textWidth = font.getStringWidth(line) / 1000 * fontSize;
                if (textWidth > maxWidth)
                {
                    fits = false;
                    break;
                }
            }

            if (!fits)
            {
                fontSize -= 0.5f;
            }
        }

        return fontSize;
    }

    /**
     * Vytvoří vzhled vizuálního podpisu.
     *
     * @param srcDoc Celý dokument.
     * @param pageNum Číslo stránky, ze které se přebírá velikost a otočení.
     * @param rectangle Obdélník určující pozici podpisu.
     * @param signature Podpisový objekt.
     * @param line1 Textový řádek pro podpis.
     * @param line2 Textový řádek pro podpis.
     * @param line3 Textový řádek pro podpis.
     * @param line4 Textový řádek pro podpis.
     * @param includeText switching to turn off/on text signature elements.
     * @param locale Jazyk.
     * @param isDocumentCMYK specifies if the document is CMYK
     *  
     * @return InputStream s obsahem podpisu ve formátu PDF.
     * @throws IOException Pokud dojde k chybě při zápisu.
     */
    private InputStream createVisualSignatureTemplate(PDDocument srcDoc, int pageNum, PDRectangle rectangle, 
            PDSignature signature, String line1, String line2, String line3, String line4, boolean includeText, Locale locale, boolean isDocumentCMYK) throws IOException {
        try (PDDocument doc = new PDDocument()) 
        {
            PDPage srcPage = srcDoc.getPage(pageNum);
            PDRectangle mediaBox = srcPage.getMediaBox();
            PDPage page = new PDPage(mediaBox);
            doc.addPage(page);
            
            PDAcroForm acroForm = new PDAcroForm(doc);
            doc.getDocumentCatalog().setAcroForm(acroForm);
            
            PDSignatureField signatureField = new PDSignatureField(acroForm);
            acroForm.getFields().add(signatureField);
            
            PDAnnotationWidget widget = signatureField.getWidgets().get(0);
            widget.setRectangle(rectangle);
            
            // Create appearance stream
            PDStream stream = new PDStream(doc);
            PDFormXObject form = new PDFormXObject(stream);
            PDResources resources = new PDResources();
            form.setResources(resources);
            form.setFormType(1);
            // The BBox starts at the origin with the widget's size, so every drawing coordinate
            // below is relative to the widget's lower-left corner.
            PDRectangle bbox = new PDRectangle(rectangle.getWidth(), rectangle.getHeight());
            form.setBBox(bbox);
            
            PDAppearanceDictionary appearance = new PDAppearanceDictionary();
            PDAppearanceStream appearanceStream = new PDAppearanceStream(form.getCOSObject());
            appearance.setNormalAppearance(appearanceStream);
            widget.setAppearance(appearance);
            
            int rotation = srcPage.getRotation();
            AffineTransform transform = new AffineTransform();
            
            // Localization setup
            Map<String, Map<String, String>> localizationMap = createLocalizationMap();
            String languageCode = locale.getLanguage();
            // An unknown language falls back to the English strings. The resulting map is not used
            // when drawing.
            Map<String, String> localizedStrings = localizationMap
                    .getOrDefault(languageCode, localizationMap.get("en"));
            
            // Text content preparation
            // Null or empty inputs are dropped, so the lines shift up with no blank gaps. Example:
            // a null location makes reason the second line.
            List<String> lines = new ArrayList<>();
            if (line1 != null && !line1.isEmpty()) lines.add(line1);
            if (line2 != null && !line2.isEmpty()) lines.add(line2);
            if (line3 != null && !line3.isEmpty()) lines.add(line3);
            if (line4 != null && !line4.isEmpty()) lines.add(line4);
            
            boolean hasText = includeText && !lines.isEmpty();

            
            // The font resource is required. Without it the method throws before any appearance is
            // drawn.
            InputStream fontStream = BTCreateVisibleSignatureWindowsStore.class.getResourceAsStream("/fonts/Arimo-Regular.ttf");
            if (fontStream == null) {
                throw new IllegalArgumentException("Font file not found!");
            }

            PDFont font = PDType0Font.load(doc, fontStream);
        
            // Image preparation if needed
            boolean hasImage = imageFile != null;
            LayoutType layout = determineLayoutType(rectangle, hasImage, hasText);
            float aspectRatio = 1.0f;
            PDImageXObject image = null;
            
            if (hasImage) 
            {            	
            	// Reads the image with ImageIO first, so a format without a registered reader
            	// fails here with a clear message. Otherwise it would fail later inside PDFBox.
            	BufferedImage imagetest = ImageIO.read(imageFile);
            	if (imagetest == null) {
            	    throw new IOException("TIFF image could not be read — check plugin availability");
            	}
            	      	
            	image = PDImageXObject.createFromFileByExtension(imageFile, doc);
                int originalImageWidth = image.getWidth();
                int originalImageHeight = image.getHeight();
                // Integer dimensions are cast to float before dividing. Otherwise integer division
                // would truncate a ratio like 3/2 to 1.
                aspectRatio = (float) originalImageWidth / originalImageHeight;
            }
            
            try (PDPageContentStream contentStream = new PDPageContentStream(
                    doc, appearanceStream)) {
            	
            	PDColor blackColor;
                if (isDocumentCMYK)
                {
                    Debug.println("Using CMYK color space for signature appearance");
                    // Create CMYK black
                    blackColor = new PDColor(new float[]{0, 0, 0, 1}, PDDeviceCMYK.INSTANCE);
                } else
                {
                    Debug.println("Using RGB color space for signature appearance");
                    // Create RGB black
                    blackColor = new PDColor(new float[]{0, 0, 0}, PDDeviceRGB.INSTANCE);
                }
			    
			    contentStream.setNonStrokingColor(blackColor);

                
            	// Apply page rotation
                switch (rotation) {
                    // Rotates the appearance so it stays upright on a rotated page. Each
                    // translation moves the rotated content back into the box. For 90 degrees, x
                    // is shifted by the rectangle height because width and height swap.
                    case 90: 
                        contentStream.transform(Matrix.getRotateInstance(Math.toRadians(90), rectangle.getHeight(), 0));
                        break;
                    case 180:
                        contentStream.transform(Matrix.getRotateInstance(Math.toRadians(180), rectangle.getWidth(), rectangle.getHeight()));
                        break;
                    case 270:
                        contentStream.transform(Matrix.getRotateInstance(Math.toRadians(270), 0, rectangle.getWidth()));
                        break;
                    default:
                        break;
                }
                
            	// Drawing
                switch (layout) {
                    case HORIZONTAL:
                        // Non-short-circuit & is equivalent to && here, since both operands are
                        // plain booleans.
                        if (hasText & hasImage) 
                        {
                            // The image takes 40% of the width and keeps its aspect ratio. If that
                            // makes it too tall, it is fitted to the height instead. Example:
                            // width 300, ratio 2 gives 120x60.
                            float imageWidth = rectangle.getWidth() * 0.4f;
                            float imageHeight = imageWidth / aspectRatio;

                            if (imageHeight > rectangle.getHeight()) 
                            {
                                imageHeight = rectangle.getHeight();
                                imageWidth = imageHeight * aspectRatio;
                            }

                            contentStream.drawImage(image, 0, 0, imageWidth, imageHeight);

                            // Text starts 5pt right of the image and keeps 5pt clear on the far
                            // side, which is where the 10pt width reduction comes from.
                            float textX = imageWidth + 5;
                            float textWidth = rectangle.getWidth() - imageWidth - 10;
                            float textHeight = rectangle.getHeight() - 10;
                            float textY = textHeight - 5; // Adjusted for proper alignment

                            float fontSize = findOptimalFontSize(font, String.join("\n", lines), textWidth, textHeight);
                            drawMultilineText(contentStream, font, fontSize, textX, textY, textWidth, textHeight, String.join("\n", lines));

                        }
                        break;
                    case VERTICAL:
                        if (hasText & hasImage) {
                            // The image takes the top half of the height and is shrunk to the full
                            // width if it would be wider. The text gets what is left below it,
                            // minus a 10pt margin.
                            float imageHeight = rectangle.getHeight() * 0.5f;
                            float imageWidth = imageHeight * aspectRatio;

                            if (imageWidth > rectangle.getWidth()) {
                                imageWidth = rectangle.getWidth();
                                imageHeight = imageWidth / aspectRatio;
                            }

                            float y = rectangle.getHeight() - imageHeight;
                            contentStream.drawImage(image, 0, y, imageWidth, imageHeight);

                            float textX = 5;
                            float textWidth = rectangle.getWidth() - 10;
                            float textHeight = rectangle.getHeight() - imageHeight - 10;
                            float textY = textHeight - 5; // Adjusted for proper alignment

                            float fontSize = findOptimalFontSize(font, String.join("\n", lines), textWidth, textHeight);
                            drawMultilineText(contentStream, font, fontSize, textX, textY, textWidth, textHeight, String.join("\n", lines));

                        }
                        break;
                        
                    case OVERLAY:
                        if (hasImage) 
                        {
                            // The image is scaled to fill the width, or the height if it would be
                            // too tall, and is drawn at the bottom-left corner. The text is drawn
                            // afterwards so it appears on top.
                            float imageWidth = rectangle.getWidth();
                            float imageHeight = imageWidth / aspectRatio;

                            if (imageHeight > rectangle.getHeight()) 
                            {
                                imageHeight = rectangle.getHeight();
                                imageWidth = imageHeight * aspectRatio;
                            }
                            contentStream.drawImage(image, 0, 0, imageWidth, imageHeight);
                        }

                        if (hasText) {
                            float textX = 5;
                            float textWidth = rectangle.getWidth() - 10;
                            float textHeight = rectangle.getHeight() - 10;
                            float textY = textHeight - 5; // Adjusted for proper alignment

                            float fontSize = findOptimalFontSize(font, String.join("\n", lines), textWidth, textHeight);
                            drawMultilineText(contentStream, font, fontSize, textX, textY, textWidth, textHeight, String.join("\n", lines));

                        }
                        break;
                    case IMAGE_ONLY:
                        if (hasImage) 
                        {
                            float imageWidth = rectangle.getWidth();
                            float imageHeight = imageWidth / aspectRatio;

                            if (imageHeight > rectangle.getHeight()) 
                            {
                                imageHeight = rectangle.getHeight();
                                imageWidth = imageHeight * aspectRatio;
                            }

                            contentStream.drawImage(image, 0, 0, imageWidth, imageHeight);
                        }
                        break;
                    case TEXT_ONLY:
                        if (hasText) {
                            float textX = 5;
                            float textWidth = rectangle.getWidth() - 10;
                            float textHeight = rectangle.getHeight() - 10;
                            float textY = textHeight - 5; // Adjusted for proper alignment

                            float fontSize = findOptimalFontSize(font, String.join("\n", lines), textWidth, textHeight);
                            drawMultilineText(contentStream, font, fontSize, textX, textY, textWidth, textHeight, String.join("\n", lines));

                        }
                        break;
                }
            }

            if (image != null) 
            {
            	// Embeds the image's ICC profile after drawing, once the image XObject exists in
            	// this document.
            	BTPDFA3bIntentHandler.embedICCProfileForImage(doc, image, isDocumentCMYK);
            }
            // Check and truncate over-long text strings for PDF/A compliance
            BTPDFA3bLongStringHandler.checkAndTruncateFormFields(doc);
            BTPDFA3bLongStringHandler.checkAndTruncateAnnotations(doc);
            BTPDFA3bLongStringHandler.checkAndTruncateDocumentStrings(doc);

            // Save document to output stream
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            doc.save(baos);
            // The try-with-resources closes doc again. The bytes are already captured in baos at
            // this point.
            doc.close();
            return new ByteArrayInputStream(baos.toByteArray());
        }
    }
 
    /**
     * Converts RGB color values to CMYK
     * 
     * @param r Red component (0-255)
     * @param g Green component (0-255)
     * @param b Blue component (0-255)
     * @return Array of 4 float values representing CMYK (0-1 range)
     */
    public static float[] convertRGBToCMYKValues(int r, int g, int b) {
        float c = 1.0f - (r / 255.0f);
        float m = 1.0f - (g / 255.0f);
        float y = 1.0f - (b / 255.0f);
        float k = Math.min(c, Math.min(m, y));

        // Pure black would divide by zero in the formula below, so it is returned directly.
        if (k == 1.0f) {
            return new float[] { 0f, 0f, 0f, 1f };
        }

        // This is the standard naive RGB-to-CMYK conversion with no ICC profile. Example:
        // (255,0,0) gives c=0, m=1, y=1, k=0.
        return new float[] { (c - k) / (1.0f - k), (m - k) / (1.0f - k), (y - k) / (1.0f - k), k };
    }
    
    /**
     * Packs CMYK components into a single integer pixel value.
     * 
     * @param cmyk  Array of 4 CMYK values (0-1 range)
     * @return Integer with C, M, Y, K bytes from most to least significant
     */
    public static int createCMYKPixel(float[] cmyk) {
        // Převod z 0-1 rozsahu na 0-255
        int c = Math.round(cmyk[0] * 255.0f);
        int m = Math.round(cmyk[1] * 255.0f);
        int y = Math.round(cmyk[2] * 255.0f);
        int k = Math.round(cmyk[3] * 255.0f);

        // Packs C into the top byte and K into the bottom. Inputs outside 0-1 spill into the
        // neighbouring bytes, and C at 128 or above makes the int negative.
        return (c << 24) | (m << 16) | (y << 8) | k;
    }

    /**
     * Vykreslí víceřádkový text svisle vycentrovaný v boxu.
     *
     * @param contentStream Zdroj obsahu stránky, do kterého se text vykreslí.
     * @param font Písmo použité pro vykreslení textu.
     * @param fontSize Velikost písma.
     * @param startX X-ový offset, kde text začíná.
     * @param startY Y-ový offset, od kterého se počítá svislé vycentrování.
     * @param maxWidth Maximální šířka textu.
     * @param maxHeight Výška boxu pro text.
     * @param text Text, který má být vykreslen.
     * @throws IOException Pokud dojde k chybě při vykreslování textu.
     */
    private void drawMultilineText(PDPageContentStream contentStream, PDFont font, float fontSize, float startX, float startY, float maxWidth, float maxHeight, String text) throws IOException 
    {
    	contentStream.setFont(font, fontSize);
    	
        String[] lines = text.split("\n");
        float leading = 1.5f * fontSize;

        // Vertical centering within the signature box.
        startY = startY - maxHeight / 2 + lines.length * leading / 2;

        contentStream.beginText();
        contentStream.newLineAtOffset(startX, startY);

        for (String lineText : lines)
        {	
            contentStream.showText(lineText);
            contentStream.newLineAtOffset(0, -leading);
        }
        contentStream.endText();
    }


    /**
     * Vytvoří mapu pro lokalizaci klíčových textů v různých jazycích.
     *
     * @return Mapa s klíči ve formě kódů jazyků a hodnotami s lokalizovanými texty.
     */
    private static Map<String, Map<String, String>> createLocalizationMap() {
        Map<String, Map<String, String>> localizationMap = new HashMap<>();

        // Anglické texty
        Map<String, String> enStrings = new HashMap<>();
        enStrings.put("signedBy", "Signed by");
        enStrings.put("date", "Date");
        enStrings.put("reason", "Reason");
        enStrings.put("location", "Location");
        localizationMap.put("en", enStrings);

        // České texty
        Map<String, String> csStrings = new HashMap<>();
        csStrings.put("signedBy", "Podepsáno");
        csStrings.put("date", "Datum");
        csStrings.put("reason", "Důvod");
        csStrings.put("location", "Místo");
        localizationMap.put("cs", csStrings);

        // Německé texty
        Map<String, String> deStrings = new HashMap<>();
        deStrings.put("signedBy", "Unterschrieben von");
        deStrings.put("date", "Datum");
        deStrings.put("reason", "Grund");
        deStrings.put("location", "Ort");
        localizationMap.put("de", deStrings);

        // Slovenské texty
        Map<String, String> skStrings = new HashMap<>();
        skStrings.put("signedBy", "Podpísané");
        skStrings.put("date", "Dátum");
        skStrings.put("reason", "Dôvod");
        skStrings.put("location", "Miesto");
        localizationMap.put("sk", skStrings);

        return localizationMap;
    }

    /**
     * Najde existující nepodepsané podpisové pole podle jmenovky a připojí k němu nový podpis.
     *
     * @param acroForm AcroForm, ve kterém hledat podpisové pole.
     * @param sigFieldName Popisek podpisového pole.
     * @return Nový podpisový objekt, nebo null, pokud pole neexistuje.
     * @throws IllegalStateException Pokud je pole již podepsáno.
     */
    private PDSignature findExistingSignature(PDAcroForm acroForm, String sigFieldName)
    {
        PDSignature signature = null;
        PDSignatureField signatureField;
        if (acroForm != null)
        {
            signatureField = (PDSignatureField) acroForm.getField(sigFieldName);
            // getField returns null when the name is unknown, and then this method returns null. A
            // field of another type makes the cast throw ClassCastException.
            if (signatureField != null)
            {
                // set the cos signature
                signature = signatureField.getSignature();
                if (signature != null) 
                {
                	// A field that already holds a value counts as signed and is never
                	// overwritten.
                	throw new IllegalStateException("The signature field " + sigFieldName + " is already signed.");
                } 
                else 
                {
                	signature = new PDSignature();
                    // The new empty signature is put into the field's /V entry, so addSignature
                    // fills this field instead of creating a new one.
                    signatureField.getCOSObject().setItem(COSName.V, signature);
                }
            }
        }
        return signature;
    }

    public static void main(String[] args) throws Exception {
        // Načtení certifikátu podle otisku
    	String thumbprint = "e24f433eca4b3cc0c7b4bb22eb1a1f456f07ceb8";
    	BTSignatureCertificate certWithKey = BTCertificateManager.getCertificateByThumbprint(thumbprint);
    	
        // Vytvoření instance třídy
        BTCreateVisibleSignatureWindowsStore signing = new BTCreateVisibleSignatureWindowsStore(certWithKey);
        
        // Nastavení vstupních souborů
        File inFile = new File("input.pdf");
        File outputDir = inFile.getParentFile();

        // Nastavení pozice podpisu
        Rectangle2D baseRect = new Rectangle2D.Float(100, 200, 150, 150);
        
        testTextOnly(signing, inFile, outputDir, baseRect);
    }

    /**
     * Test layoutu s pouze obrázkem
     */
    private static void testImageOnly(BTCreateVisibleSignatureWindowsStore signing, File inFile, File outputDir, Rectangle2D signatureRect) throws Exception {
        signing.setImageFile(new File("signature_pulka.png"));
        File outFile = new File(outputDir, "signed_image_only.pdf");
        Debug.println("Tested IMAGE_ONLY layout: " + outFile.getAbsolutePath());
    }



    /**
     * Test layoutu s pouze textem
     */
    private static void testTextOnly(BTCreateVisibleSignatureWindowsStore signing, File inFile, File outputDir, Rectangle2D signatureRect) throws Exception {
        signing.setImageFile(null);
        File outFile = new File(outputDir, "signed_text_only.pdf");
        signing.signPDF(inFile, outFile, 0, signatureRect, "Signature1", true, "Test reason", null, "Author");
        Debug.println("Tested TEXT_ONLY layout: " + outFile.getAbsolutePath());
    }

    /**
     * Test layoutu HORIZONTAL
     */
    private static void testHorizontalLayout(BTCreateVisibleSignatureWindowsStore signing, File inFile, File outputDir, Rectangle2D signatureRect) throws Exception {
        signing.setImageFile(new File("signature_pulka.png"));
        Rectangle2D horizontalRect = new Rectangle2D.Float((float) signatureRect.getX(), 
                                                        (float) signatureRect.getY(), 
                                                        (float) signatureRect.getWidth() * 2, 
                                                        (float) signatureRect.getHeight());
        File outFile = new File(outputDir, "signed_horizontal_layout.pdf");
        Debug.println("Tested HORIZONTAL layout: " + outFile.getAbsolutePath());
    }

    /**
     * Test layoutu VERTICAL
     */
    private static void testVerticalLayout(BTCreateVisibleSignatureWindowsStore signing, File inFile, File outputDir, Rectangle2D signatureRect) throws Exception {
        signing.setImageFile(new File("signature_pulka.png"));
        Rectangle2D verticalRect = new Rectangle2D.Float((float) signatureRect.getX(), 
                                                      (float) signatureRect.getY(), 
                                                      (float) signatureRect.getWidth(), 
                                                      (float) signatureRect.getHeight() * 2);
        File outFile = new File(outputDir, "signed_vertical_layout.pdf");
        Debug.println("Tested VERTICAL layout: " + outFile.getAbsolutePath());
    }

    /**
     * Test layoutu OVERLAY
     */
    private static void testOverlayLayout(BTCreateVisibleSignatureWindowsStore signing, File inFile, File outputDir, Rectangle2D signatureRect) throws Exception {
        signing.setImageFile(new File("signature_pulka.png"));
        File outFile = new File(outputDir, "signed_overlay_layout.pdf");
        Debug.println("Tested OVERLAY layout: " + outFile.getAbsolutePath());
    }





}
