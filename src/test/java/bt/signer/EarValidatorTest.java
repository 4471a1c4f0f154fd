/*
 * Checks that BTEarValidator returns an empty summary for a certificate shaped like an
 * authorisation stamp. Such a certificate has the OU text, a QcCompliance QC statement and
 * critical nonRepudiation key usage. For a plain certificate with only digitalSignature, the
 * summary must name each of those three features.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.junit.jupiter.api.Test;

import bt.signer.stubs.TestPki;

class EarValidatorTest {

	@Test
	void tellsAnEarCertificateFromAnother() throws Exception {
		KeyPair key = TestPki.newKeyPair();
		X509Certificate ear = TestPki.issue(
				new X500Name("CN=Ing. Jan Tester,OU=Elektronické autorizační razítko,O=ČKAIT,C=CZ"), key.getPublic(),
				null, key.getPrivate(),
				Extension.create(Extension.qCStatements, false,
						new DERSequence(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance))),
				Extension.create(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation)));
		X509Certificate other = TestPki.issue(new X500Name("CN=Jan Tester,C=CZ"), key.getPublic(), null,
				key.getPrivate(), Extension.create(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature)));

		// An empty summary is the validator's result when nothing is missing.
		assertEquals("", BTEarValidator.validate(ear).summary);
		String summary = BTEarValidator.validate(other).summary;
		// All three missing features must be named together, not just the first one found.
		assertTrue(summary.contains("Elektronické autorizační razítko") && summary.contains("QCStatements")
				&& summary.contains("nonRepudiation"), summary);
	}
}
