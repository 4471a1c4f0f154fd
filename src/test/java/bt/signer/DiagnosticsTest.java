package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The log, and the error report that Main's failure path leaves. */
class DiagnosticsTest {
	@TempDir
	Path dir;

	@Test
	void logGoesToTheFileAndTheHandlersButNotStdout() throws Exception {
		File logFile = dir.resolve("logs/btsigner.log").toFile();
		System.setProperty("btsigner.logFile", logFile.getAbsolutePath());
		List<String> handled = TestFiles.captureLog();
		try {
			Debug.info("slot=%d driver=%s", 3, "softhsm");
			Debug.println("100% plain");
			Debug.setLogLevel(Debug.LogLevel.INFO);
			Debug.debug("hidden below DEBUG");
		} finally {
			System.clearProperty("btsigner.logFile");
		}
		String written = Files.readString(logFile.toPath(), StandardCharsets.UTF_8);
		assertTrue(written.contains("[INFO] slot=3 driver=softhsm"), written);
		assertTrue(written.contains("100% plain"), written);
		assertFalse(written.contains("hidden below DEBUG"), written);
		assertTrue(handled.contains("slot=3 driver=softhsm"), handled.toString());
	}

	/** Main exits with status 1 and the diagnostic report holds the error. */
	@Test
	@SuppressWarnings("removal")
	void failingConfigEndsInTheErrorReport() throws Exception {
		Path config = dir.resolve("bad.json");
		Files.writeString(config, "{\"task\":\"sign\"}");
		SecurityManager previous = System.getSecurityManager();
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
		}
		assertEquals("exit 1", exit.getMessage());
		File report = DiagnosticReporter.reportProblem(null, "test summary");
		assertNotNull(report);
		String text = Files.readString(report.toPath(), StandardCharsets.UTF_8);
		report.delete();
		assertTrue(text.contains("Last error: JSONObject[\"tempdir\"] not found."), text);
		assertTrue(text.contains("org.json.JSONException"), text);
	}
}
