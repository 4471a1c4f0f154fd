/*
 * On macOS, isRootInstalled asks the keychain for a certificate matching ROOT_NAME.
 * installWithPrompt asks a yes/no question, downloads the certificate from ROOT_URL to a temp
 * file, and adds it as a trusted root to the user's login keychain with the security tool. On
 * other systems the check reports true and the install does nothing.
 */
package bt.signer;

import java.awt.Component;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

/**
 * On macOS, offers to add the PostSignum root CA to the user's trusted roots so that PostSignum
 * signatures verify. Elsewhere the root counts as installed and nothing is done.
 */
public final class PostSignumTrustInstaller {
	/**
	 * Passed to security find-certificate -c as the name to search for.
	 */
	static final String ROOT_NAME = "PostSignum Root QCA 4";
	static final String ROOT_URL = "https://www.postsignum.cz/crt/psrootqca4.crt";

	private PostSignumTrustInstaller() {
	}

	private static boolean isMac() {
		return System.getProperty("os.name", "").toLowerCase().contains("mac");
	}

	public static boolean isRootInstalled() {
		if (!isMac()) {
			// Non-macOS systems report the root as present, so callers have nothing to prompt for
			// there.
			return true;
		}
		try {
			Process process = new ProcessBuilder("security", "find-certificate", "-c", ROOT_NAME).start();
			// The wait is bounded: a hung check is killed and treated as not installed.
			if (!process.waitFor(10, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				return false;
			}
			// Exit status 0 means a match was found; any other status, or a failure to start the
			// tool, counts as not installed.
			return process.exitValue() == 0;
		} catch (Exception e) {
			Debug.println("PostSignumTrustInstaller: keychain check failed: " + e.getMessage());
			return false;
		}
	}

	public static void installWithPrompt(Component parent) {
		if (!isMac()) {
			return;
		}
		int answer = JOptionPane.showConfirmDialog(parent,
				"Certifikát je vydán certifikační autoritou PostSignum, jejíž kořenový certifikát\n"
						+ "(" + ROOT_NAME + ") není v tomto Macu mezi důvěryhodnými.\n\n"
						+ "Mám jej stáhnout z " + ROOT_URL + " a přidat?",
				"Kořenový certifikát PostSignum", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Any answer but Yes, including closing the dialog, leaves the keychain unchanged.
		if (answer != JOptionPane.YES_OPTION) {
			return;
		}
		try {
			File file = File.createTempFile("psrootqca4", ".crt");
			// The downloaded file is removed only when the JVM exits.
			file.deleteOnExit();
			try (InputStream in = new URL(ROOT_URL).openStream()) {
				// REPLACE_EXISTING is needed because createTempFile has already created the empty
				// file.
				Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			String keychain = System.getProperty("user.home") + "/Library/Keychains/login.keychain-db";
			Process process = new ProcessBuilder("security", "add-trusted-cert", "-r", "trustRoot", "-k", keychain,
					file.getAbsolutePath()).redirectErrorStream(true).start();
			// All output is read before waiting so the tool cannot block on a full pipe. Because
			// stderr is merged, this text holds any error message later shown to the user.
			String output = new String(process.getInputStream().readAllBytes());
			process.waitFor(120, TimeUnit.SECONDS);
			if (process.exitValue() == 0) {
				Debug.info("PostSignumTrustInstaller: root installed");
				JOptionPane.showMessageDialog(parent, "Kořenový certifikát PostSignum byl přidán.");
			} else {
				Debug.error("PostSignumTrustInstaller: add-trusted-cert failed: " + output);
				JOptionPane.showMessageDialog(parent, "Certifikát se nepodařilo přidat:\n" + output, "PostSignum",
						JOptionPane.ERROR_MESSAGE);
			}
		} catch (Exception e) {
			// Download, file and process failures all end here, with an error dialog instead of a
			// thrown exception.
			Debug.error("PostSignumTrustInstaller: install failed: " + e.getMessage());
			JOptionPane.showMessageDialog(parent, "Certifikát se nepodařilo přidat: " + e.getMessage(), "PostSignum",
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
