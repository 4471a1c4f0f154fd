/*
 * Collects error context for later reports. The setters store the last error message and cause,
 * plus driver and slot text, in static fields. init records the start time and a summary of the
 * runtime environment. buildReport joins all of this with the tail of the log file into plain
 * text. reportProblem writes that text to a temp file and is reached either from the error
 * dialog's save button or from a standalone report button.
 */
package bt.signer;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Error reporting for Main, MacTokenManager and PinDiagGUI: remembers the last error and the
 * token details, shows the error dialog and writes a plain-text diagnostic report.
 */
public final class DiagnosticReporter {
	private static final int LOG_TAIL_LINES = 200;

	/**
	 * Set at class load and reset by init; the report prints it as the process start.
	 */
	private static long startTime = System.currentTimeMillis();
	/**
	 * Stays empty until init runs, so a report built before that has no environment block.
	 */
	private static String environment = "";
	/**
	 * Each of these stays null until its setter runs, and the report then prints the word null,
	 * because StringBuilder.append writes a null string that way.
	 */
	private static volatile String errorMessage;
	private static volatile Throwable errorCause;
	private static volatile String driverInfo;
	private static volatile String slotInfo;

	private DiagnosticReporter() {
	}

	/**
	 * Call early at startup: it resets startTime and reads the system properties once, so later
	 * changes to them do not show in reports.
	 */
	public static void init() {
		startTime = System.currentTimeMillis();
		environment = "OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " ("
				+ System.getProperty("os.arch") + ")\n" + "Java: " + System.getProperty("java.version") + " ("
				+ System.getProperty("java.vendor") + ")\n" + "Java home: " + System.getProperty("java.home") + "\n"
				+ "User dir: " + System.getProperty("user.dir") + "\n" + "Locale: " + java.util.Locale.getDefault()
				+ "\n";
	}

	/**
	 * Replaces any earlier error; a null cause leaves the stack trace out of the report.
	 */
	public static void setError(String message, Throwable cause) {
		errorMessage = message;
		errorCause = cause;
	}

	public static void setDriverInfo(String info) {
		driverInfo = info;
	}

	public static String getDriverInfo() {
		return driverInfo;
	}

	public static void setSlotInfo(String info) {
		slotInfo = info;
	}

	public static String getSlotInfo() {
		return slotInfo;
	}

	/**
	 * A modal error dialog with a button that saves a diagnostic report. Without a display the
	 * message goes to stderr and the method returns.
	 */
	public static void showErrorDialogWithReport(Component parent, String message, String title, String summary) {
		// Without a display JOptionPane would throw HeadlessException, so the message goes to
		// stderr instead.
		if (GraphicsEnvironment.isHeadless()) {
			System.err.println(title + ": " + message);
			return;
		}
		Object[] options = { "Uložit diagnostickou zprávu", "OK" };
		// Returns the index of the clicked option, so 0 is the save button. Closing the dialog
		// returns -1 and, like OK, saves nothing; OK is the preselected button.
		int choice = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.DEFAULT_OPTION,
				JOptionPane.ERROR_MESSAGE, null, options, options[1]);
		if (choice == 0) {
			reportProblem(parent, summary);
		}
	}

	/** Writes the report to a new file in java.io.tmpdir and tells the user where it is. */
	public static File reportProblem(Component parent, String summary) {
		try {
			// createTempFile inserts a unique part between prefix and suffix, so each call makes a
			// new file and no earlier report is overwritten.
			File report = File.createTempFile("btsigner-report-", ".txt",
					new File(System.getProperty("java.io.tmpdir")));
			Files.write(report.toPath(), buildReport(summary).getBytes(StandardCharsets.UTF_8));
			Debug.info("Diagnostic report written: %s", report.getAbsolutePath());
			String message = "Diagnostická zpráva byla uložena do:\n" + report.getAbsolutePath();
			if (GraphicsEnvironment.isHeadless()) {
				System.err.println(message);
			} else {
				JOptionPane.showMessageDialog(parent, message, "BTSigner", JOptionPane.INFORMATION_MESSAGE);
			}
			return report;
		} catch (Exception e) {
			// Any failure in creating, writing or announcing the file ends here; the caller gets
			// null and the user gets no message.
			Debug.error("Diagnostic report could not be written: " + e.getMessage());
			return null;
		}
	}

	public static JButton createReportButton(JFrame frame, String summary) {
		JButton button = new JButton("Nahlásit problém");
		// The summary is fixed when the button is created, but the report is built at click time,
		// so it shows the error state of that moment.
		button.addActionListener(e -> reportProblem(frame, summary));
		return button;
	}

	static String buildReport(String summary) {
		StringBuilder sb = new StringBuilder();
		sb.append("BTSigner diagnostic report\n");
		sb.append("Created: ").append(new Date()).append('\n');
		sb.append("Process started: ").append(new Date(startTime)).append('\n');
		sb.append("Summary: ").append(summary).append("\n\n");
		sb.append("Last error: ").append(errorMessage).append('\n');
		// The stack trace, including chained causes, is rendered through a StringWriter into the
		// report text.
		if (errorCause != null) {
			StringWriter sw = new StringWriter();
			errorCause.printStackTrace(new PrintWriter(sw));
			sb.append(sw).append('\n');
		}
		sb.append("Drivers: ").append(driverInfo).append('\n');
		sb.append("Slot: ").append(slotInfo).append("\n\n");
		sb.append(environment).append('\n');
		// The log path comes only from the btsigner.logFile system property; without it, or when
		// it names no regular file, the report has no log section.
		String logFile = System.getProperty("btsigner.logFile");
		if (logFile != null && new File(logFile).isFile()) {
			sb.append("Log tail (").append(logFile).append("):\n");
			try {
				List<String> lines = Files.readAllLines(new File(logFile).toPath(), StandardCharsets.UTF_8);
				// Math.max keeps the start index at 0 for logs shorter than LOG_TAIL_LINES, and an
				// empty log gives an empty sublist.
				for (String line : lines.subList(Math.max(0, lines.size() - LOG_TAIL_LINES), lines.size())) {
					sb.append(line).append('\n');
				}
			} catch (Exception e) {
				// A read failure, such as bytes that are not valid UTF-8, is noted in the report
				// instead of failing the whole report.
				sb.append("(log not readable: ").append(e.getMessage()).append(")\n");
			}
		}
		return sb.toString();
	}
}
