/*
 * Drives the certificate selection dialog from a helper thread. choose starts a SwingDriver
 * answerer that clicks a named button, then calls the thumbprint lookup with an empty thumbprint,
 * which opens that dialog and returns the outcome.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The certificate selection dialog of the sign task with an empty thumbprint (needs a display). */
class CertificateSelectionTest {

	@BeforeAll
	static void store() throws Exception {
		// Skips every test in the class when no display is available.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		TestFiles.windowsStore();
	}

	private static BTSignatureCertificate choose(String button) throws Exception {
		// The callback returns false for dialogs with any other title and true once it has
		// clicked. Checked exceptions from the click are wrapped because the lambda cannot throw
		// them.
		Thread answerer = SwingDriver.answer(dialog -> {
			if (!"Výběr certifikátu".equals(dialog.getTitle())) {
				return false;
			}
			try {
				SwingDriver.click(dialog, button);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return true;
		});
		try {
			return BTCertificateManager.getCertificateByThumbprint("");
		} finally {
			// Stops the answerer whether the lookup returns or throws, so it cannot click dialogs
			// opened by a later call.
			answerer.interrupt();
		}
	}

	@Test
	void okReturnsTheChosenCertificateAndCancelNull() throws Exception {
		BTSignatureCertificate chosen = choose("OK");
		assertEquals(TestFiles.signerCertificate(), chosen.getCertificate());
		assertEquals(2, chosen.getCertificateChain().length);

		// The second call clicks the other button, for which the lookup returns null instead of a
		// certificate.
		assertNull(choose("Zrušit"));
	}
}
