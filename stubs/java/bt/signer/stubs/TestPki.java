/*
 * STAND-IN: the test PKI. Not part of the signer. Writes a test CA, a time-stamp authority
 * certificate (critical EKU timeStamping) and an RSA signer (digitalSignature + nonRepudiation)
 * as PKCS#12 files with their chains, the TSA and signer carrying the CRL distribution point
 * http://127.0.0.1:<port>/ca.crl served by TsaServer. Made fresh on each run, never committed.
 *
 *   java -cp target/btsigner.jar:target/test-classes bt.signer.stubs.TestPki <dir> <port>
 */
package bt.signer.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class TestPki {
	public static final char[] PASSWORD = "changeit".toCharArray();
	public static final String CA = "ca";
	public static final String TSA = "tsa";
	public static final String SIGNER = "signer";
	private static final long DAY = 24L * 60 * 60 * 1000;
	private static final AtomicLong SERIAL = new AtomicLong(System.currentTimeMillis());

	private TestPki() {
	}

	public static void main(String[] args) throws Exception {
		create(new File(args[0]), Integer.parseInt(args[1]));
		System.err.println("Test PKI written to " + new File(args[0]).getAbsolutePath());
	}

	/** Writes ca.p12, tsa.p12 and signer.p12 (password "changeit") into dir. */
	public static void create(File dir, int port) throws Exception {
		dir.mkdirs();
		String crlUrl = "http://127.0.0.1:" + port + "/ca.crl";
		KeyPair ca = newKeyPair();
		X509Certificate caCert = issue(new X500Name("CN=BT Test CA,O=BT Test,C=CZ"), ca.getPublic(), null,
				ca.getPrivate(), Extension.create(Extension.basicConstraints, true, new BasicConstraints(true)),
				Extension.create(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign)));
		save(new File(dir, CA + ".p12"), CA, ca.getPrivate(), caCert);

		KeyPair tsa = newKeyPair();
		X509Certificate tsaCert = issue(new X500Name("CN=BT Test TSA,O=BT Test,C=CZ"), tsa.getPublic(), caCert,
				ca.getPrivate(), Extension.create(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature)),
				Extension.create(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping)),
				crlDistributionPoint(crlUrl));
		save(new File(dir, TSA + ".p12"), TSA, tsa.getPrivate(), tsaCert, caCert);

		KeyPair signer = newKeyPair();
		X509Certificate signerCert = issue(new X500Name("CN=Jan Tester,O=BT Test,C=CZ"), signer.getPublic(), caCert,
				ca.getPrivate(),
				Extension.create(Extension.keyUsage, true,
						new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation)),
				crlDistributionPoint(crlUrl));
		save(new File(dir, SIGNER + ".p12"), SIGNER, signer.getPrivate(), signerCert, caCert);
	}

	public static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	/** A certificate valid from yesterday for two years; issuer null makes it self-signed. */
	public static X509Certificate issue(X500Name subject, PublicKey key, X509Certificate issuer, PrivateKey issuerKey,
			Extension... extensions) throws Exception {
		X500Name issuerName = issuer == null ? subject : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
		Date now = new Date();
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuerName,
				BigInteger.valueOf(SERIAL.incrementAndGet()), new Date(now.getTime() - DAY),
				new Date(now.getTime() + 730 * DAY), subject, key);
		JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
		builder.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
		if (issuer != null) {
			builder.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(issuer));
		}
		for (Extension extension : extensions) {
			builder.addExtension(extension);
		}
		return new JcaX509CertificateConverter()
				.getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKey)));
	}

	public static Extension crlDistributionPoint(String url) throws java.io.IOException {
		DistributionPoint point = new DistributionPoint(
				new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, url))),
				null, null);
		return Extension.create(Extension.cRLDistributionPoints, false,
				new CRLDistPoint(new DistributionPoint[] { point }));
	}

	public static void save(File file, String alias, PrivateKey key, Certificate... chain) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry(alias, key, PASSWORD, chain);
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, PASSWORD);
		}
	}

	public static KeyStore load(File file) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, PASSWORD);
		}
		return store;
	}
}
