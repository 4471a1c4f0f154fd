package bt.signer;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

/**
 * Detects the macOS smart card bug in which a card sits in a CCID reader but no token appears
 * until Apple's IFD-CCID driver is switched on (useIFDCCID), and applies that official fix.
 */
public final class MacCcidBugDetector {
	/**
	 * This needs sudo. openMoreInfo shows it to IT, and applyOfficialFix runs it in Terminal
	 * inside a quoted AppleScript string, so it must contain no double quotes.
	 */
	static final String FIX_COMMAND = "sudo defaults write /Library/Preferences/com.apple.security.smartcard useIFDCCID -bool yes";

	public enum Status {
		/** A card is in a reader, no token is listed and useIFDCCID is off. */
		DETECTED,
		/** useIFDCCID is on, but the token appears only after the reader is re-plugged. */
		FIX_PENDING_REPLUG,
		/** A token is listed: the card is readable. */
		WORKING,
		/** No card in any reader, so there is nothing to tell. */
		NO_CARD,
		/** Not macOS. */
		NOT_APPLICABLE
	}

	/**
	 * Holds the status, the useIFDCCID setting as it was read during detection, and a short
	 * English reason.
	 */
	public static final class Result {
		public final Status status;
		public final boolean ifdccidEnabled;
		public final String reason;

		Result(Status status, boolean ifdccidEnabled, String reason) {
			this.status = status;
			this.ifdccidEnabled = ifdccidEnabled;
			this.reason = reason;
		}
	}

	private MacCcidBugDetector() {
	}

	private static boolean isMac() {
		// A missing os.name reads as "", which counts as not macOS.
		return System.getProperty("os.name", "").toLowerCase().contains("mac");
	}

	/** Reads system_profiler SPSmartCardsDataType and the useIFDCCID setting. */
	public static Result detect() {
		if (!isMac()) {
			return new Result(Status.NOT_APPLICABLE, false, "not macOS: " + System.getProperty("os.name"));
		}
		// The setting is read first, so every macOS result carries it, including WORKING and
		// NO_CARD.
		boolean ifdccid = isUseIfdccidEnabled();
		// Order matters: a listed token means WORKING whatever the setting, so the card check only
		// runs when no token is listed.
		if (MacTokenManager.anyNonAppleCtkTokenRegistered()) {
			return new Result(Status.WORKING, ifdccid, "a smart card token is listed");
		}
		if (!MacTokenManager.isCardPresentButPcscBlocked()) {
			return new Result(Status.NO_CARD, ifdccid, "no card in a reader");
		}
		// With the setting already on, the fix is in place and only the re-plug remains.
		return ifdccid
				? new Result(Status.FIX_PENDING_REPLUG, true, "card in reader, useIFDCCID on, still no token")
				: new Result(Status.DETECTED, false, "card in reader, no token, useIFDCCID off");
	}

	public static boolean isUseIfdccidEnabled() {
		if (!isMac()) {
			return false;
		}
		try {
			Process process = new ProcessBuilder("defaults", "read", "/Library/Preferences/com.apple.security.smartcard",
					"useIFDCCID").redirectErrorStream(true).start();
			// The output is read to its end before waiting, so a full pipe cannot block the child
			// process.
			String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
			process.waitFor(5, TimeUnit.SECONDS);
			// Any non-zero exit, or output other than 1 or true, counts as off.
			return process.exitValue() == 0 && ("1".equals(output) || "true".equalsIgnoreCase(output));
		} catch (Exception e) {
			// An unreadable setting counts as off, which turns a card-in-reader case into
			// DETECTED.
			Debug.println("MacCcidBugDetector: useIFDCCID not readable: " + e.getMessage());
			return false;
		}
	}

	/** Opens Terminal with the fix command, where the user types the administrator password. */
	public static boolean applyOfficialFix(Component parent) {
		if (!isMac()) {
			return false;
		}
		String script = "tell application \"Terminal\"\n" + "activate\n" + "do script \"" + FIX_COMMAND
				+ " && echo '✓ Hotovo'\"\n" + "end tell";
		try {
			File file = File.createTempFile("ccidfix", ".applescript");
			file.deleteOnExit();
			java.nio.file.Files.write(file.toPath(), script.getBytes(StandardCharsets.UTF_8));
			Process process = new ProcessBuilder("osascript", file.getAbsolutePath()).redirectErrorStream(true).start();
			// A zero exit means Terminal took the command. It does not show that the user entered
			// the password or that the write succeeded.
			if (!process.waitFor(15, TimeUnit.SECONDS)) {
				process.destroyForcibly();
				return false;
			}
			Debug.info("MacCcidBugDetector: Terminal opened, exit=" + process.exitValue());
			return process.exitValue() == 0;
		} catch (IOException | InterruptedException e) {
			Debug.error("MacCcidBugDetector: Terminal could not be opened: " + e.getMessage());
			return false;
		}
	}

	/** The details for IT: what is wrong and the command that fixes it. */
	public static void openMoreInfo(Component parent) {
		String text = "macOS používá pro čtečky CCID vlastní ovladač CryptoTokenKit, který některé karty\n"
				+ "nerozpozná. Oficiální náprava zapíná původní ovladač IFD-CCID:\n\n" + FIX_COMMAND + "\n\n"
				+ "Poté je třeba čtečku vytáhnout a znovu zapojit (u vestavěné čtečky restartovat Mac).\n"
				+ "Stav ověříte příkazem: system_profiler SPSmartCardsDataType";
		JOptionPane.showMessageDialog(parent, text, "Detail pro IT", JOptionPane.INFORMATION_MESSAGE);
	}
}
