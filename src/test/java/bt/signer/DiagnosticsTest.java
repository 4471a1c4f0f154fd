/*
 * Tests the Debug log and the failure path of Main. The first test points the log at a temp file
 * through the btsigner.logFile property, logs at several levels, and checks both the file and a
 * captured handler list. The second runs Main on a config that has no tempdir. A background thread
 * answers the dialogs, and a SecurityManager turns System.exit into an exception so the test can
 * check the status. It then reads the diagnostic report whose path Main logs.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The log, and the error report that Main's failure path leaves. */
class DiagnosticsTest {
	@TempDir
	Path dir;

	@Test
	void logGoesToTheFileAndTheHandlersButNotStdout() throws Exception {
		File logFile = dir.resolve("logs/btsigner.log").toFile();
		// The property is set before any Debug call in this test, and cleared in finally so later
		// tests do not inherit this file.
		System.setProperty("btsigner.logFile", logFile.getAbsolutePath());
		List<String> handled = TestFiles.captureLog();
		try {
			Debug.info("slot=%d driver=%s", 3, "softhsm");
			// The lone percent sign must come out verbatim, so println does not treat its text as
			// a format string.
			Debug.println("100% plain");
			Debug.setLogLevel(Debug.LogLevel.INFO);
			// With the level raised to INFO, this DEBUG message must reach neither the file nor
			// the handlers.
			Debug.debug("hidden below DEBUG");
		} finally {
			System.clearProperty("btsigner.logFile");
		}
		String written = Files.readString(logFile.toPath(), StandardCharsets.UTF_8);
		assertTrue(written.contains("[INFO] slot=3 driver=softhsm"), written);
		assertTrue(written.contains("100% plain"), written);
		assertFalse(written.contains("hidden below DEBUG"), written);
		// Handlers get the bare message, while the file line carries the "[INFO] " prefix.
		assertTrue(handled.contains("slot=3 driver=softhsm"), handled.toString());
	}

	/** Main exits with status 1, and the report saved from its error dialog holds the error. */
	@Test
	@SuppressWarnings("removal")
	void failingConfigEndsInTheErrorReport() throws Exception {
		Path config = dir.resolve("bad.json");
		Files.writeString(config, "{\"task\":\"sign\"}");
		List<String> log = TestFiles.captureLog();
		List<String> titles = new CopyOnWriteArrayList<>();
		// On the error dialog it clicks the report-saving button, and on any other dialog it
		// clicks OK; titles records the order in which the dialogs were seen.
		Thread answerer = SwingDriver.answer(dialog -> {
			titles.add(dialog.getTitle());
			try {
				SwingDriver.click(dialog, "BTSigner Error".equals(dialog.getTitle()) ? "Uložit diagnostickou zprávu" : "OK");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return true;
		});
		SecurityManager previous = System.getSecurityManager();
		// Every permission is granted, but exit throws with the status in its message, so the test
		// JVM keeps running.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		SecurityException exit;
		try {
			exit = assertThrows(SecurityException.class,
					() -> new Main().executeMain(new String[] { "--plain-config", config.toString() }));
		} finally {
			System.setSecurityManager(previous);
			answerer.interrupt();
		}
		assertEquals("exit 1", exit.getMessage());
		// No dialog can show in headless mode, so the report is produced directly instead.
		if (GraphicsEnvironment.isHeadless()) {
			DiagnosticReporter.reportProblem(null, "headless");
		} else {
			assertEquals(List.of("BTSigner Error", "BTSigner"), titles);
		}
		String prefix = "Diagnostic report written: ";
		// orElseThrow fails the test when no report path was logged.
		String path = log.stream().filter(line -> line.startsWith(prefix)).findFirst().orElseThrow().substring(prefix.length());
		String text = Files.readString(Path.of(path), StandardCharsets.UTF_8);
		// The path comes from the reporter, not from @TempDir, so the file is removed here.
		Files.delete(Path.of(path));
		assertTrue(text.contains("Last error: JSONObject[\"tempdir\"] not found."), text);
		assertTrue(text.contains("org.json.JSONException"), text);
	}
}
