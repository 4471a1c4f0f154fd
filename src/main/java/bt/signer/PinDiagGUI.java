/*
 * Runs a one-window macOS diagnostic for signing with a smart card or token. main sets the log
 * path and output folder, builds the Swing window and starts runFlow, which does all checks on a
 * background thread. A run records system facts, middleware folders, the output of several macOS
 * command-line tools, card readers and their ATRs, Keychain signing entries and the CCID check. It
 * then loads a certificate from the token and signs a test PDF with one output and then with
 * three, through runMainSigning. Every line reaches the text area through append, which queues the
 * change on the event thread. The static fields are shared by main, the worker thread and the
 * event thread, and isRunning allows one run at a time.
 */
package bt.signer;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.Provider;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Never instantiated; all state is static and assigned in main, so runFlow and append work only
 * after main has set logFilePath, outputDir and logArea.
 */
public class PinDiagGUI {

    /**
     * Created on the event thread in main. append changes it only inside invokeLater, and
     * GUILogHandler skips records that arrive before it exists.
     */
    private static JTextArea logArea;
    /**
     * Guards against overlapping runs: a call while it is true returns at once. The set in runFlow
     * and the reset in the run's final invokeLater both happen on the event thread.
     */
    private static volatile boolean isRunning = false;
    /**
     * Disabled for the length of a run and re-enabled in the same task that clears isRunning; both
     * uses check it for null.
     */
    private static JButton runBtn;
    /**
     * Sits under the user's Library/Logs folder and is fixed in main; it is printed in the run
     * output and opened by the Open Log File button.
     */
    private static String logFilePath;
    /**
     * Folder under the system temp directory where the signed test PDFs are written; runFlow
     * creates it when it is missing.
     */
    private static File outputDir;

    /**
     * Can be called from any thread. The text change and the caret move are queued on the event
     * thread in call order, so lines from the worker keep their sequence.
     */
    private static void append(String line) {
        SwingUtilities.invokeLater(() -> {
            logArea.append(line + "\n");
            // Moving the caret to the end of the document keeps the newest line visible in the
            // scroll pane.
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }

    /**
     * Appends to GUI and logs at INFO level, so diagnostic info is
     * captured in the log, not just shown on screen.
     */
    private static void appendAndLog(String line) {
        // The screen line and the log entry carry the same text; only the log copy gets the [DIAG]
        // prefix.
        append(line);
        Debug.info("[DIAG] " + line);
    }

    /**
     * Mirrors Debug log records into the text area as "[LEVEL] message", so messages from the
     * signing and token code appear on screen as well. flush and close do nothing because the
     * handler holds no buffer or resource of its own.
     */
    private static class GUILogHandler extends Handler {
        @Override
        public void publish(LogRecord record) {
            // main registers the handler before the window creates logArea, so records from that
            // gap are dropped, not queued.
            if (record == null || logArea == null) return;
            String msg = record.getMessage();
            // Records without message text are skipped. The message is shown raw, without
            // parameter formatting.
            if (msg != null && !msg.isEmpty()) {
                append("[" + record.getLevel() + "] " + msg);
            }
        }
        @Override public void flush() {}
        @Override public void close() {}
    }

    /**
     * Starts one diagnostic run unless one is already active. It is called only from the event
     * thread, through the button and main's startup task, so the check and the set of isRunning
     * cannot interleave.
     */
    private static void runFlow() {
        if (isRunning) return;
        isRunning = true;
        if (runBtn != null) runBtn.setEnabled(false);

        // Everything below runs off the event thread so that the external commands, the card I/O
        // and the signing do not freeze the window. Swing is reached only through append and the
        // invokeLater at the end of the run.
        new Thread(() -> {
            // Holds the one-line result shown in the final dialog. Each early exit, the catch
            // block and the outcome check below overwrite it before the finally block reads it.
            String diagSummary = "PinDiagGUI diagnostic";
            try {
                append("=== BTSigner Diagnostic Tool v3.2 (build 2026-03-24) ===");
                append("");

                // === Test 0: Environment & Pre-flight ===
                append("=== Test 0: Environment & Pre-flight ===");
                append("OS:   " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " (" + System.getProperty("os.arch") + ")");
                append("Java: " + System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
                append("Home: " + System.getProperty("java.home"));
                append("CWD:  " + System.getProperty("user.dir"));
                // Prints the property's value, or the default text when the property is unset;
                // nothing else here reads it.
                append("pkcs11.forceAlwaysAuth: " + System.getProperty("pkcs11.forceAlwaysAuth", "true (default)"));

                // Log JCE security providers
                appendAndLog("Java Security Providers:");
                // Lists the installed JCA providers in preference order, which shows which
                // providers, such as a PKCS#11 one, are registered.
                for (Provider p : java.security.Security.getProviders()) {
                    appendAndLog("  " + p.getName() + " v" + p.getVersion());
                }
                append("");

                // === Installed Middleware (macOS app bundles + driver configs) ===
                appendAndLog("=== Installed Middleware ===");
                // Each row pairs a path to test with the label printed when that path exists. Two
                // rows differ only in the spelling of the app folder: one is plain ASCII, the
                // other uses an escaped accented letter, so either installed name is found.
                String[][] middlewareChecks = {
                        {"/Applications/eObcanka.app",                    "eObčanka (Czech eID)"},
                        {"/Applications/eOb\u010danka.app",               "eObčanka (Czech eID)"},
                        {"/Applications/SafeNet Authentication Client.app","SafeNet Authentication Client"},
                        {"/Applications/OpenSC Notify.app",               "OpenSC"},
                        {"/Applications/TokenME EVO.app",                 "TokenME EVO (Bit4id)"},
                        {"/Library/Frameworks/eOBCIAN.framework",         "eObčanka framework"}
                };
                boolean anyMiddleware = false;
                for (String[] check : middlewareChecks) {
                    if (new File(check[0]).exists()) {
                        appendAndLog("  FOUND: " + check[1] + " (" + check[0] + ")");
                        anyMiddleware = true;
                    }
                }
                if (!anyMiddleware) {
                    appendAndLog("  No known middleware apps found in /Applications");
                }

                // Check eObčanka / Monet+ driver config directories
                String home = System.getProperty("user.home", System.getenv("HOME"));
                String[] middlewareDirs = {
                        "/Library/Application Support/Monet+",
                        "/Library/Application Support/eObcanka",
                        "/Library/Application Support/CzechEID",
                        home + "/Library/Application Support/Monet+",
                        home + "/Library/Application Support/eObcanka"
                };
                // Missing paths and paths that are plain files are skipped silently. For each
                // directory found, its entries are listed one level deep, with byte sizes for
                // files.
                for (String dir : middlewareDirs) {
                    File d = new File(dir);
                    if (d.exists() && d.isDirectory()) {
                        appendAndLog("  Directory: " + dir);
                        // listFiles returns null on an I/O error or when access is denied; only
                        // the Directory line is printed then.
                        File[] files = d.listFiles();
                        if (files != null) {
                            for (File f : files) {
                                appendAndLog("    " + (f.isDirectory() ? "[DIR] " : "") + f.getName() + (f.isFile() ? " (" + f.length() + " bytes)" : ""));
                            }
                        }
                    }
                }
                append("");

                // === CryptoTokenKit Smart Card List ===
                appendAndLog("=== CryptoTokenKit (security list-smartcards) ===");
                try {
                    // Merging stderr into stdout lets the single read loop capture error text too.
                    // It also stops the child from stalling on a full error pipe that nobody
                    // reads.
                    Process proc = new ProcessBuilder("security", "list-smartcards")
                            .redirectErrorStream(true).start();
                    BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                    String scLine;
                    boolean anyOutput = false;
                    // Reads to the end of the stream before waiting, so the process has normally
                    // closed its output by the time waitFor runs; the timeout only catches a
                    // process that lingers.
                    while ((scLine = br.readLine()) != null) {
                        appendAndLog("  " + scLine);
                        anyOutput = true;
                    }
                    if (!anyOutput) appendAndLog("  (no output)");
                    // This wait is 5 seconds, shorter than the 10 seconds used for the other
                    // commands.
                    if (!proc.waitFor(5, TimeUnit.SECONDS)) proc.destroyForcibly();
                } catch (Exception ex) {
                    // Any failure becomes a single line instead of ending the run. This includes
                    // start throwing an IOException when the command does not exist on the system.
                    appendAndLog("  security list-smartcards failed: " + ex.getMessage());
                }
                append("");

                // === macOS Signing Identities (security find-identity) ===
                appendAndLog("=== macOS Signing Identities (security find-identity) ===");
                try {
                    // -v limits the list to valid identities, here under the S/MIME policy. The
                    // next block repeats the query with the code-signing policy.
                    Process proc = new ProcessBuilder("security", "find-identity", "-v", "-p", "smime")
                            .redirectErrorStream(true).start();
                    BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                    String idLine;
                    boolean anyOutput = false;
                    while ((idLine = br.readLine()) != null) {
                        appendAndLog("  " + idLine);
                        anyOutput = true;
                    }
                    if (!anyOutput) appendAndLog("  (no identities found)");
                    if (!proc.waitFor(10, TimeUnit.SECONDS)) {
                        proc.destroyForcibly();
                        appendAndLog("  (timed out)");
                    }
                } catch (Exception ex) {
                    appendAndLog("  security find-identity failed: " + ex.getMessage());
                }
                append("");

                // Also check codesigning policy
                appendAndLog("=== macOS Signing Identities (codesigning policy) ===");
                try {
                    Process proc = new ProcessBuilder("security", "find-identity", "-v", "-p", "codesigning")
                            .redirectErrorStream(true).start();
                    BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                    String idLine;
                    boolean anyOutput = false;
                    while ((idLine = br.readLine()) != null) {
                        appendAndLog("  " + idLine);
                        anyOutput = true;
                    }
                    if (!anyOutput) appendAndLog("  (no identities found)");
                    if (!proc.waitFor(10, TimeUnit.SECONDS)) {
                        proc.destroyForcibly();
                        appendAndLog("  (timed out)");
                    }
                } catch (Exception ex) {
                    appendAndLog("  security find-identity failed: " + ex.getMessage());
                }
                append("");

                // === macOS Smart Card info (system_profiler) ===
                appendAndLog("=== macOS Smart Card Info ===");
                try {
                    // Output lines are copied without an empty-output marker, unlike the two
                    // security blocks.
                    Process proc = new ProcessBuilder("system_profiler", "SPSmartCardsDataType")
                            .redirectErrorStream(true).start();
                    BufferedReader br = new BufferedReader(new InputStreamReader(proc.getInputStream()));
                    String line;
                    while ((line = br.readLine()) != null) {
                        appendAndLog("  " + line);
                    }
                    if (!proc.waitFor(10, TimeUnit.SECONDS)) {
                        proc.destroyForcibly();
                        appendAndLog("  (timed out after 10s)");
                    }
                } catch (Exception ex) {
                    appendAndLog("system_profiler failed: " + ex.getMessage());
                }
                append("");

                // Test PDF, relative to CWD
                File testPdf = new File("testni/Testik.pdf");
                // The run stops here without the PDF. The return still passes through the finally
                // block, so the summary, the dialog and the button reset still happen.
                if (!testPdf.exists()) {
                    append("FAIL: Test PDF not found: " + testPdf.getAbsolutePath());
                    append("Cannot proceed with signing tests without a test PDF.");
                    diagSummary = "Test PDF not found";
                    return;
                }
                append("Test PDF: " + testPdf.getAbsolutePath() + " (" + testPdf.length() + " bytes)");

                // The result of mkdirs is not checked. A folder that cannot be created shows up
                // later as a failed signing test.
                if (!outputDir.exists()) outputDir.mkdirs();
                append("Output dir: " + outputDir.getAbsolutePath());
                append("");
                append("Detailed logs: " + logFilePath);
                append("");

                // === Test 0.5a: Smart Card Readers & ATR ===
                appendAndLog("=== Test 0.5a: Smart Card Readers & ATR ===");
                try {
                    // Uses the platform PC/SC access. When no service is reachable, list() throws
                    // and the outer catch reports smart card I/O as unavailable.
                    javax.smartcardio.TerminalFactory tf = javax.smartcardio.TerminalFactory.getDefault();
                    java.util.List<javax.smartcardio.CardTerminal> terminals = tf.terminals().list();
                    if (terminals.isEmpty()) {
                        appendAndLog("No card terminals found (no reader connected or driver missing)");
                    } else {
                        appendAndLog("Found " + terminals.size() + " terminal(s):");
                        for (javax.smartcardio.CardTerminal terminal : terminals) {
                            appendAndLog("  Terminal: " + terminal.getName());
                            // A connection is tried only for terminals that report a card, so
                            // empty readers are listed without an ATR.
                            boolean present = terminal.isCardPresent();
                            appendAndLog("  Card present: " + present);
                            if (present) {
                                try {
                                    // "*" accepts whichever protocol the card negotiates, and
                                    // disconnect(false) ends the session without resetting the
                                    // card. An exception on one card is logged, and the loop moves
                                    // on to the next terminal.
                                    javax.smartcardio.Card card = terminal.connect("*");
                                    javax.smartcardio.ATR atr = card.getATR();
                                    byte[] atrBytes = atr.getBytes();
                                    appendAndLog("  ATR: " + bytesToHex(atrBytes));
                                    // Identify card by ATR patterns
                                    String cardType = identifyCardByAtr(atrBytes);
                                    appendAndLog("  Card type: " + cardType);
                                    card.disconnect(false);
                                } catch (Exception ex) {
                                    appendAndLog("  ATR read failed: " + ex.getMessage());
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    appendAndLog("Smart card I/O unavailable: " + ex.getMessage());
                }
                append("");

                // === Test 0.5b: macOS Keychain Certificates ===
                appendAndLog("=== Test 0.5b: macOS Keychain Certificates ===");
                try {
                    // KeychainStore is the JDK's macOS keychain keystore type. On other systems
                    // getInstance throws, and the catch prints one line.
                    java.security.KeyStore ks = java.security.KeyStore.getInstance("KeychainStore");
                    ks.load(null, null);
                    java.util.Enumeration<String> aliases = ks.aliases();
                    int keychainCount = 0, withKeyCount = 0;
                    while (aliases.hasMoreElements()) {
                        String alias = aliases.nextElement();
                        // Counts only X.509 entries. keychainCount covers both certificate-only
                        // and key entries, while withKeyCount covers key entries alone, so
                        // withKeyCount is never larger than keychainCount.
                        if (ks.isCertificateEntry(alias) || ks.isKeyEntry(alias)) {
                            java.security.cert.Certificate c = ks.getCertificate(alias);
                            if (c instanceof X509Certificate) {
                                X509Certificate x = (X509Certificate) c;
                                boolean hasKey = ks.isKeyEntry(alias);
                                keychainCount++;
                                if (hasKey) withKeyCount++;
                                // Only log entries with private keys (signing-relevant)
                                if (hasKey) {
                                    appendAndLog("  [KEY] " + x.getSubjectDN());
                                    appendAndLog("        Issuer: " + x.getIssuerDN());
                                    appendAndLog("        Valid: " + x.getNotBefore() + " – " + x.getNotAfter());
                                    appendAndLog("        Algorithm: " + x.getPublicKey().getAlgorithm());
                                }
                            }
                        }
                    }
                    appendAndLog("Keychain total certs: " + keychainCount + ", with private key: " + withKeyCount);
                    if (withKeyCount == 0) {
                        appendAndLog("INFO: No signing certificates in Keychain — eObčanka middleware may not be installed or card not recognized by macOS");
                    }
                } catch (Exception ex) {
                    appendAndLog("KeychainStore unavailable: " + ex.getMessage());
                }
                append("");

                // === Test 0.5c: Apple CCID Bug Detector ===
                append("=== Kontrola macOS pro vaši kartu ===");
                // The status chooses the message shown on screen. The status, the flag and the
                // reason also go to the log for later reading.
                MacCcidBugDetector.Result ccid = MacCcidBugDetector.detect();
                Debug.info("[DIAG] Apple CCID bug detector: status=" + ccid.status
                        + " ifdccidEnabled=" + ccid.ifdccidEnabled
                        + " reason=" + ccid.reason);
                // Both the detected state and the state waiting for the reader to be replugged
                // lead into the fix flow. Any status other than the four named here falls through
                // to the final generic message.
                if (ccid.status == MacCcidBugDetector.Status.DETECTED
                        || ccid.status == MacCcidBugDetector.Status.FIX_PENDING_REPLUG) {
                    append("  ⚠ Zjištěna známá chyba macOS, která brání macOS přečíst vaši kartu.");
                    append("  Aplikace vám nyní nabídne automatickou opravu.");
                    // The session guard is reset first. The flow then runs with no parent window
                    // and with append as its sink, so its progress lines land in this text area.
                    CcidFixFlow.resetSessionGuard();
                    CcidFixFlow.runIfNeeded(null, PinDiagGUI::append);
                } else if (ccid.status == MacCcidBugDetector.Status.WORKING) {
                    append("  ✓ Karta je systémem správně rozpoznaná.");
                } else if (ccid.status == MacCcidBugDetector.Status.NOT_APPLICABLE) {
                    append("  Tato kontrola se na váš systém nevztahuje (přeskočeno).");
                } else {
                    append("  ✓ Bez známých problémů s macOS.");
                }
                append("");

                // === Test 1: Certificate Loading ===
                append("=== Test 1: Certificate Loading ===");
                BTSignatureCertificate cert = MacTokenManager.getCertificateOnToken();

                // Show what drivers were found (after cert loading attempted discovery)
                String driverInfo = DiagnosticReporter.getDriverInfo();
                String slotInfo = DiagnosticReporter.getSlotInfo();
                if (driverInfo != null && !driverInfo.isEmpty()) {
                    append("Discovered drivers: " + driverInfo);
                } else {
                    append("Discovered drivers: (none)");
                }
                if (slotInfo != null && !slotInfo.isEmpty()) {
                    append("Slot info: " + slotInfo);
                }
                append("");

                // A null certificate ends the run here; the finally block still shows the result
                // and re-enables the button.
                if (cert == null) {
                    diagSummary = "No certificate obtained (cancelled or no token)";
                    append("INFO: No certificate obtained (user cancelled or no token)");
                    return;
                }

                X509Certificate x509 = cert.getCertificate();
                append("SUCCESS: Certificate and key obtained");
                append("  Subject: " + x509.getSubjectDN());
                append("  Issuer: " + x509.getIssuerDN());
                append("  Serial: " + x509.getSerialNumber());
                append("  Not Before: " + x509.getNotBefore());
                append("  Not After: " + x509.getNotAfter());

                PublicKey pubKey = x509.getPublicKey();
                append("  Public Key Algorithm: " + pubKey.getAlgorithm());
                append("  Public Key Class: " + pubKey.getClass().getName());
                if (pubKey instanceof RSAPublicKey) {
                    // The key size is the bit length of the modulus; for example, a 2048-bit
                    // modulus prints 2048.
                    int keySize = ((RSAPublicKey) pubKey).getModulus().bitLength();
                    append("  RSA Key Size: " + keySize + " bits");
                } else if (pubKey instanceof ECPublicKey) {
                    append("  EC Params: " + ((ECPublicKey) pubKey).getParams());
                    append("  WARNING: EC key detected! BTSigner uses hardcoded SHA256withRSA — this WILL fail!");
                }

                // The private key, provider and alias lines appear only when the token returned
                // those values.
                if (cert.getPrivateKey() != null) {
                    append("  Private Key Algorithm: " + cert.getPrivateKey().getAlgorithm());
                    append("  Private Key Class: " + cert.getPrivateKey().getClass().getName());
                }

                if (cert.getProviderName() != null) {
                    append("  PKCS#11 Provider: " + cert.getProviderName());
                }
                if (cert.getKeyAlias() != null) {
                    append("  Key Alias: " + cert.getKeyAlias());
                }

                // This value is passed as "thumbprint" in the signing config that runMainSigning
                // builds; only its first 8 characters are printed there.
                String thumbprint = getCertificateThumbprint(x509);
                append("  Thumbprint: " + thumbprint);
                append("");

                // === Test 2: PDF Signing via Main workflow ===
                append("=== Test 2: PDF Signing via Main workflow (single file) ===");
                // Both signing tests re-sign the same input PDF; outputs go to outputDir under the
                // given names.
                boolean test2Success = runMainSigning(testPdf, outputDir, thumbprint, new String[]{"diag_signed_Testik.pdf"});

                // === Test 3: Multi-file Signing via Main workflow (3 files) ===
                append("=== Test 3: Multi-file Signing via Main workflow (3 files) ===");
                // Test 3 runs even when Test 2 failed, but its result only counts when Test 2
                // passed.
                boolean test3Success = runMainSigning(testPdf, outputDir, thumbprint,
                        new String[]{"multi_1_Testik.pdf", "multi_2_Testik.pdf", "multi_3_Testik.pdf"});

                // === Summary ===
                if (test2Success && test3Success) {
                    diagSummary = "All tests passed - " + pubKey.getAlgorithm();
                    append("SUCCESS: All tests passed!");
                } else if (test2Success) {
                    diagSummary = "Single signing OK, multi-file failed";
                    append("WARNING: Single signing works, but multi-file test failed");
                } else {
                    diagSummary = "Signing failed - key: " + pubKey.getAlgorithm();
                    append("FAILED: Signing test failed. Check btsigner-diagnostic.log for details.");
                    DiagnosticReporter.setError("Certificate loads OK but signing failed. Key: " + pubKey.getAlgorithm(), null);
                }

            } catch (Exception e) {
                // The stack trace is rendered once and shown in full; the summary keeps only the
                // exception class and message.
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                diagSummary = e.getClass().getSimpleName() + ": " + e.getMessage();
                append("ERROR: " + e.getMessage());
                append("");
                append("Full error details:");
                append(sw.toString());
                append("");
                append("Check ./btsigner-diagnostic.log for complete diagnostics");
                DiagnosticReporter.setError(e.getMessage(), e);
            } finally {
                append("");
                append("=== Diagnostic Complete ===");
                append("Result: " + diagSummary);
                try {
                    // Auto-reporting stays off unless diag.alwaysReport is set to true. Throwable
                    // is caught so that a reporting failure cannot stop the dialog and the button
                    // reset below.
                    boolean alwaysReport = Boolean.parseBoolean(System.getProperty("diag.alwaysReport", "false"));
                    if (alwaysReport) DiagnosticReporter.reportProblem(null, diagSummary);
                } catch (Throwable t) {
                    append("WARN: Auto-report failed: " + t.getMessage());
                }
                // Copied into a final local because the lambda below cannot capture the reassigned
                // diagSummary.
                final String summary = diagSummary;
                // The report dialog and the button are Swing, so they are reached on the event thread.
                SwingUtilities.invokeLater(() -> {
                    DiagnosticReporter.showErrorDialogWithReport(null,
                            "Diagnostic complete.\nResult: " + summary,
                            "BTSigner Diagnostic", summary);
                    // isRunning is cleared inside this task, after the dialog call, so a new run
                    // can start only once the event thread reaches this point.
                    isRunning = false;
                    if (runBtn != null) runBtn.setEnabled(true);
                });
            }
        }, "PinDiagRunner").start();
    }

    /**
     * Runs the signing workflow through Main.runFromConfig() with a JSON config.
     * Supports single and multi-file signing.
     *
     * @param testPdf     input PDF to sign
     * @param outputDir   directory for output PDFs
     * @param thumbprint  certificate thumbprint
     * @param outputNames array of output file names (one entry = single signing)
     * @return true if ALL outputs were created successfully
     */
    private static boolean runMainSigning(File testPdf, File outputDir, String thumbprint, String[] outputNames) {
        // Builds a sign config with one documents entry per output name. All entries share the
        // same input, page 1 and a 200 by 80 box at (10, 10). The config goes through Main, and
        // the method then checks each expected file. The TSA fields and the image are passed as
        // empty strings.
        try {
            JSONObject config = new JSONObject();
            config.put("task", "sign");
            config.put("tempdir", System.getProperty("java.io.tmpdir"));
            config.put("thumbprint", thumbprint);
            config.put("tsa", "");
            config.put("tsaUser", "");
            config.put("tsaPass", "");
            config.put("reason", "Diagnostic test");
            config.put("location", "PinDiagGUI");
            config.put("contact", "diagnostic@test");
            config.put("image", "");
            config.put("toIncludeSignature", false);
            config.put("toTestConversion", false);

            JSONArray documents = new JSONArray();
            for (String name : outputNames) {
                File outFile = new File(outputDir, name);
                // Delete previous output so we can verify fresh creation
                if (outFile.exists()) outFile.delete();

                JSONObject doc = new JSONObject();
                doc.put("input", testPdf.getAbsolutePath());
                doc.put("output", outFile.getAbsolutePath());
                doc.put("page", 1);

                JSONObject rect = new JSONObject();
                rect.put("x", 10);
                rect.put("y", 10);
                rect.put("width", 200);
                rect.put("height", 80);
                doc.put("rect", rect);

                documents.put(doc);
            }
            config.put("documents", documents);

            // Only the first 8 characters of the thumbprint are printed.
            append("Config: " + outputNames.length + " document(s), thumbprint=" + thumbprint.substring(0, 8) + "...");
            for (String name : outputNames) {
                append("  -> " + new File(outputDir, name).getAbsolutePath());
            }
            append("Calling Main.runFromConfig() (toEmbeddTimeStamp=false, toDeleteFiles=false)...");

            // The two false arguments are the flags named in the message just above.
            new Main().runFromConfig(config, false, false);

            // Verify all outputs were created
            boolean allOk = true;
            for (String name : outputNames) {
                File outFile = new File(outputDir, name);
                // A file counts as created only if it exists and is non-empty; old copies were
                // deleted first, so a file left from an earlier run cannot pass. Every name is
                // checked even after a failure, so each missing file gets its own line.
                if (outFile.exists() && outFile.length() > 0) {
                    append("SUCCESS: " + name + " (" + outFile.length() + " bytes)");
                } else {
                    append("FAILED: " + name + " — not created or empty");
                    allOk = false;
                }
            }
            append("");
            return allOk;

        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            append("FAILED: Main.runFromConfig() threw: " + e.getMessage());
            append("");
            // Walks the cause chain at most 10 levels deep. This bounds the output for long chains
            // and also ends a chain that loops back on itself.
            int depth = 0;
            Throwable cur = e;
            while (cur != null && depth < 10) {
                append("  cause[" + depth + "]: " + cur.getClass().getName() + ": " + cur.getMessage());
                cur = cur.getCause();
                depth++;
            }
            append("");
            append("Full stack trace:");
            append(sw.toString());
            return false;
        }
    }

    /** Identifies card type from ATR hex pattern. */
    private static String identifyCardByAtr(byte[] atr) {
        // bytesToHex puts spaces between bytes, so they are removed to compare the prefixes as one
        // string; toUpperCase changes nothing because that output is already upper-case. The
        // specific patterns are tested before the generic 3B check, which would otherwise match
        // them first.
        String hex = bytesToHex(atr).toUpperCase().replaceAll("\\s", "");
        // Czech eObčanka: starts with 3B7E940000802...
        if (hex.startsWith("3B7E940000802")) return "Czech eObčanka (eID card)";
        // Czech biometric passport: 3B898001...
        if (hex.startsWith("3B898001")) return "Czech biometric passport";
        // SafeNet eToken (ASCII "SafeNet" embedded in ATR)
        if (hex.contains("534166654E6574")) return "SafeNet eToken";
        // Generic ISO 7816 contact card start
        if (hex.startsWith("3B")) return "ISO 7816 contact card (unknown type — ATR: " + hex + ")";
        // Reached when the ATR is empty or does not start with 3B and matched none of the earlier
        // patterns.
        return "Unknown card (ATR: " + hex + ")";
    }

    /**
     * Formats each byte as two upper-case hex digits followed by a space, then trims the last
     * space. For example, {0x3B, 0x7E} gives "3B 7E", and an empty array gives an empty string.
     */
    private static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) sb.append(String.format("%02X ", b));
        return sb.toString().trim();
    }

    /**
     * Returns 40 lower-case hex characters for the 20-byte SHA-1 digest of the certificate's DER
     * encoding. Any failure, such as an encoding error, yields the text unknown.
     */
    private static String getCertificateThumbprint(X509Certificate cert) {
        try {
            java.security.MessageDigest sha1 = java.security.MessageDigest.getInstance("SHA-1");
            byte[] hash = sha1.digest(cert.getEncoded());
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                // 0xff & b turns the signed byte into 0 to 255, and single digits get a leading
                // zero; for example, byte 0x0A gives "a" and is written as "0a".
                String h = Integer.toHexString(0xff & b);
                if (h.length() == 1) hex.append('0');
                hex.append(h);
            }
            return hex.toString();
        } catch (Exception e) {
            return "unknown";
        }
    }

    /**
     * The log path and output folder must be set before runFlow uses them. The system properties
     * and the DEBUG level are set before DiagnosticReporter.init and the handler registration, so
     * they are in place when those calls run.
     */
    public static void main(String[] args) {
        String home = System.getProperty("user.home", System.getenv("HOME"));
        logFilePath = home + "/Library/Logs/btsigner-diagnostic.log";
        outputDir = new File(System.getProperty("java.io.tmpdir"), "BTSignerDiag");

        System.setProperty("btsigner.logFile", logFilePath);
        System.setProperty("diag.silentUi", "true");
        Debug.setLogLevel(Debug.LogLevel.DEBUG);

        DiagnosticReporter.init();
        Debug.addHandler(new GUILogHandler());

        // The window is built on the event thread, and runFlow is called at the end of that task.
        // A run therefore starts as soon as the window shows, after logArea and runBtn exist.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("BTSigner PIN Diagnostic");
            // Closing the window exits the JVM, which also ends a run still in progress.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(900, 600);

            logArea = new JTextArea();
            logArea.setEditable(false);
            logArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
            JScrollPane scroll = new JScrollPane(logArea);

            JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
            runBtn = new JButton("Run Diagnostics & PIN Test");
            runBtn.addActionListener(e -> runFlow());
            top.add(runBtn);

            JButton openLogBtn = new JButton("Open Log File");
            openLogBtn.addActionListener(e -> {
                // Desktop.open fails if the log file does not exist yet or no application is
                // registered for it; the error goes to a dialog, not to the log area.
                try { Desktop.getDesktop().open(new File(logFilePath)); }
                catch (Exception ex) { JOptionPane.showMessageDialog(null, "Could not open log file: " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE); }
            });
            top.add(openLogBtn);
            // The report button gets the same summary text that runFlow starts each run with.
            top.add(DiagnosticReporter.createReportButton(frame, "PinDiagGUI diagnostic"));

            frame.getContentPane().setLayout(new BorderLayout());
            frame.getContentPane().add(top, BorderLayout.NORTH);
            frame.getContentPane().add(scroll, BorderLayout.CENTER);

            frame.setLocationRelativeTo(null);
            frame.setVisible(true);

            runFlow();
        });
    }
}
