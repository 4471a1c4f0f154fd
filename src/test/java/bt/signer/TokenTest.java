package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.security.AuthProvider;
import java.security.Security;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * MacTokenManager on the SoftHSM2 token that stubs/softhsm-token.sh makes (needs softhsm2, root
 * and a display).
 */
class TokenTest {
	private static final String PIN = "1234";

	@BeforeAll
	static void token() throws Exception {
		// Assumptions skip the class rather than fail it where no display or softhsm2 is present.
		assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		assumeTrue(new File("/usr/bin/softhsm2-util").canExecute(), "needs softhsm2");
		// The script builds the token from the test PKI with PIN; it must exit 0.
		Process script = new ProcessBuilder("bash", "stubs/softhsm-token.sh", TestFiles.pki().getAbsolutePath(), PIN)
				.inheritIO().start();
		assertEquals(0, script.waitFor());
		System.setProperty("diag.silentUi", "true");
	}

	/** Loads the certificate, answering the PIN dialog with pin; labels gets the dialog's texts. */
	private static BTSignatureCertificate load(String pin, List<String> labels) throws Exception {
		// Clearing the session cache and the cached PIN forces a fresh PIN dialog.
		MacTokenManager.clearSessionCache();
		return answering(pin, labels, MacTokenManager::getCertificateOnToken);
	}

	/** Runs load with no cached PIN, answering the PIN dialog with pin as a user would. */
	private static BTSignatureCertificate answering(String pin, List<String> labels, Callable<BTSignatureCertificate> load)
			throws Exception {
		MacTokenManager.clearCachedPin();
		Thread answerer = SwingDriver.answer(dialog -> {
			try {
				List<JPasswordField> fields = SwingDriver.find(dialog, JPasswordField.class);
				if (fields.isEmpty()) {
					// A dialog without a password field is taken to be the driver hint, and it is
					// closed.
					SwingDriver.click(dialog, "Close"); // the driver installation hint after a failure
					return true;
				}
				for (JLabel label : SwingDriver.find(dialog, JLabel.class)) {
					labels.add(String.valueOf(label.getText()));
				}
				// The field is filled on the event thread before "OK" is clicked.
				SwingUtilities.invokeAndWait(() -> fields.get(0).setText(pin));
				SwingDriver.click(dialog, "OK");
				return true;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		try {
			return load.call();
		} finally {
			answerer.interrupt();
		}
	}

	@Test
	void wrongPinIsReportedAndTheRightOneLoadsTheCertificate() throws Exception {
		List<String> labels = new CopyOnWriteArrayList<>();
		// A wrong PIN through getCertificateOnToken gives null, whereas
		// getCertificateWithFreshSession below throws.
		assertNull(load("0000", labels));

		BTSignatureCertificate cert = load(PIN, labels);
		assertNotNull(cert);
		// The notice comes from the second dialog, after the wrong PIN, since labels collects text
		// from both loads.
		assertTrue(labels.stream().anyMatch(text -> text.contains("Předchozí pokus byl nesprávný")), labels.toString());
		assertEquals(TestFiles.signerCertificate(), cert.getCertificate());
		assertNotNull(cert.getPrivateKey());
		assertTrue(cert.getProviderName().startsWith("SunPKCS11-MacCredentialManager"), cert.getProviderName());
		assertNotNull(cert.getKeyAlias());
		assertTrue(DiagnosticReporter.getSlotInfo().contains("slot"), DiagnosticReporter.getSlotInfo());

		// A wrong PIN goes to the token once, on the known thumbprint's direct path and on the
		// remembered driver alike. The logout leaves the token asking for the PIN, as a re-inserted card does.
		((AuthProvider) Security.getProvider(cert.getProviderName())).logout();
		String thumbprint = BTCertificateManager.getSha1Hash(cert.getCertificate().getEncoded());
		List<String> log = TestFiles.captureLog();
		assertThrows(Exception.class, () -> answering("0000", labels, () -> MacTokenManager.getCertificateWithFreshSession(thumbprint)));
		// Exactly one login attempt per wrong PIN.
		assertEquals(1, log.stream().filter(line -> line.startsWith("attemptCertificateLoad: ENTER")).count(), log.toString());
		// Cleared so the second count sees only the next load.
		log.clear();
		assertNull(load("0000", labels));
		assertEquals(1, log.stream().filter(line -> line.startsWith("attemptCertificateLoad: ENTER")).count(), log.toString());
	}
}
