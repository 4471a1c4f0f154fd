/*
 * Signs a one-page PDF with the test PKI's signer key through
 * BTCreateVisibleSignatureWindowsStore. It then asks the local TSA for a timestamp over that
 * signed file using a wrong password. BTEmbedTimeStamp must fail with an IOException whose message
 * carries both the TSA URL and the 401 status.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import bt.signer.stubs.TestPki;

/** The TSA login, as the local TSA checks it. */
class TimestampTest {
	@TempDir
	Path dir;

	@Test
	void wrongTsaPasswordFailsNamingTheTsa() throws Exception {
		KeyStore store = TestPki.load(new File(TestFiles.pki(), TestPki.SIGNER + ".p12"));
		// The key and chain come from the signer's PKCS#12 file, opened with the test PKI
		// password.
		BTCreateVisibleSignatureWindowsStore signing = new BTCreateVisibleSignatureWindowsStore(
				(PrivateKey) store.getKey(TestPki.SIGNER, TestPki.PASSWORD), store.getCertificateChain(TestPki.SIGNER));
		File signed = dir.resolve("signed.pdf").toFile();
		signing.signPDF(TestFiles.pdf(dir.resolve("in.pdf").toFile(), 1, null), signed, 0,
				new Rectangle2D.Double(50, 50, 200, 80), "Signature1", true, "Test", "Praha", "Jan Tester");

		// tsaUrl starts the test PKI and its TSA if this is the first use in the run.
		String url = TestFiles.tsaUrl();
		IOException error = assertThrows(IOException.class,
				() -> new BTEmbedTimeStamp(url, TestFiles.TSA_USER, "wrong").embedTimeStamp(signed,
						dir.resolve("ts.pdf").toFile()));
		// Both parts are checked, so the error identifies which TSA refused the login and why.
		assertTrue(error.getMessage().contains(url) && error.getMessage().contains("401"), error.getMessage());
	}
}
