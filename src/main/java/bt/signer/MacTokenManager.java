/*
 * Finds a signing certificate and private key on a smart card or USB token on macOS and returns it
 * as a BTSignatureCertificate. getCertificateOnToken and getCertificateWithFreshSession first wait
 * for a card by polling system_profiler. They then try the CryptoTokenKit bridge, then SunPKCS11
 * providers built per driver and slot from temporary config files, then the macOS KeychainStore,
 * and finally a manual driver choice. One PIN is borrowed per attempt from a ten-minute
 * process-wide cache or a Swing prompt, is shared by every driver and slot tried, and is wiped
 * when the lease closes. Static state links the calls: the driver that last worked, the driver
 * seen by the PIN-prompt probe, a five-minute certificate cache and a once-per-process answer to
 * the non-EAR warning.
 */
package bt.signer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.pdfbox.util.Hex;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * All members are static and there is no instance state, so every flow in the process shares the
 * PIN cache, the certificate cache, the remembered driver paths and the non-EAR decision held in
 * the fields below.
 */
public class MacTokenManager {

    // Optional diagnostics switch: prevent any dialogs when running in automated harness
    private static boolean diagSilentUI() {
        // The property is read again on every call, so it can be switched while the program runs.
        // Any Throwable while reading it, such as a SecurityException, counts as false, which
        // means dialogs are shown.
        try { return Boolean.parseBoolean(System.getProperty("diag.silentUi", "false")); } catch (Throwable t) { return false; }
    }

    // Driver that last yielded a certificate, and driver reported by the PIN-status probe
    private static volatile String lastSuccessfulDriverPath = null;
    /**
     * Paired with the path above: both are set together on success and cleared together on
     * failure. They are two separate volatile reads, so the scan methods copy them into locals
     * once before using them.
     */
    private static volatile String lastSuccessfulDriverFriendly = null;
    /**
     * Written by promptForPin from its token-status probe and tried first by
     * attemptCertificateLoadAcrossAllLibraries. It is refreshed only when a prompt actually runs,
     * so a lease served from the PIN cache leaves the previous value in place.
     */
    private static volatile String detectedTokenDriverPath = null;

    // === PIN LOCK & CACHE ===
    private static final Object PIN_LOCK = new Object();
    /**
     * Owned by the cache alone. It is only read through clone() under PIN_LOCK and is overwritten
     * with spaces before it is dropped or replaced, so no lease ever holds this array itself.
     */
    private static volatile char[] cachedPin = null;
    /**
     * Time of caching or of the last successful reuse; set to zero whenever the cache is
     * invalidated.
     */
    private static volatile long pinCacheTimestamp = 0;
    /**
     * Example: a PIN cached at time T is served until T+599,999 ms. A borrow at T+600,000 ms finds
     * an age equal to the limit, fails the strict less-than test and wipes the cache.
     */
    private static final long PIN_CACHE_VALIDITY_MS = 600000; // 10 minutes

    /**
     * Hands out a PIN lease: a clone of the cached PIN when it is younger than the limit,
     * otherwise whatever promptSupplier returns when allowPrompt is true. Returns null when
     * prompting is not allowed or the supplier returns null, which covers a cancelled dialog and a
     * locked token refused by promptForPin. A prompted PIN enters the cache only later through
     * markSuccess, so a mistyped PIN is never cached.
     */
    private static BorrowedPin borrowPin(boolean allowPrompt, Supplier<char[]> promptSupplier, String debugTag) {
        char[] pin = null;
        boolean fromCache = false;
        long now = System.currentTimeMillis();
        long originalTimestamp = 0;

        // The age test and the clone happen under the same lock, so another thread cannot wipe the
        // cached array between checking it and copying it.
        synchronized (PIN_LOCK) {
            if (cachedPin != null) {
                long age = now - pinCacheTimestamp;
                if (age < PIN_CACHE_VALIDITY_MS) {
                    pin = cachedPin.clone();
                    fromCache = true;
                    originalTimestamp = pinCacheTimestamp;
                } else {
                    // An expired PIN is wiped at once rather than left for the next caller. The
                    // helper takes PIN_LOCK again, which Java allows because synchronized blocks
                    // are re-entrant for the thread that already holds the lock.
                    invalidateCachedPinLocked(debugTag + ": Cached PIN expired");
                }
            }
        }

        if (fromCache) {
            // The logged age uses the timestamp captured inside the lock, so a refresh by another
            // thread in the meantime does not change what is printed.
            Debug.println(debugTag + ": Using cached PIN (age: " + (now - originalTimestamp) + "ms)");
            return new BorrowedPin(pin, true, false, debugTag);
        }

        if (!allowPrompt) {
            return null;
        }

        // The prompt runs outside PIN_LOCK, so a dialog left open does not block other threads
        // from reading, refreshing or clearing the cache.
        Debug.println(debugTag + ": No valid cached PIN, prompting user");
        char[] entered = promptSupplier.get();
        if (entered == null) {
            Debug.println(debugTag + ": User cancelled PIN entry");
            return null;
        }
        // A prompted lease is not from the cache and asks to be cached once the caller reports
        // success through markSuccess.
        return new BorrowedPin(entered, false, true, debugTag);
    }

    /**
     * Replaces any cached PIN, wiping the old array first. It stores a clone, so the lease that
     * supplied the PIN can still wipe its own array on close without erasing the cache.
     */
    private static void cachePin(char[] pin, String debugTag) {
        synchronized (PIN_LOCK) {
            if (cachedPin != null) {
                Arrays.fill(cachedPin, ' ');
            }
            cachedPin = pin.clone();
            pinCacheTimestamp = System.currentTimeMillis();
        }
        Debug.println(debugTag + ": PIN cached for future use");
    }

    /**
     * Makes the ten-minute window sliding: each successful reuse restarts it. Example: a PIN
     * cached at minute 0 and reused successfully at minute 9 stays valid until minute 19. If the
     * cache was cleared in between, nothing is stored, though the log line is still written.
     */
    private static void refreshCachedPinTimestamp(String debugTag) {
        synchronized (PIN_LOCK) {
            if (cachedPin != null) {
                pinCacheTimestamp = System.currentTimeMillis();
            }
        }
        Debug.println(debugTag + ": Refreshed cached PIN timestamp");
    }

    /**
     * Takes PIN_LOCK itself, so it works both from callers already holding the lock (borrowPin)
     * and from callers without it. The timestamp is reset even when nothing is cached, and the
     * reason is logged after the lock is released.
     */
    private static void invalidateCachedPinLocked(String reason) {
        synchronized (PIN_LOCK) {
            if (cachedPin != null) {
                Arrays.fill(cachedPin, ' ');
                cachedPin = null;
            }
            pinCacheTimestamp = 0;
        }
        Debug.println(reason);
    }

    private static void invalidateCachedPin(String reason) {
        // Plain pass-through to the locking helper; used by the wrong-PIN paths and by
        // clearCachedPin.
        invalidateCachedPinLocked(reason);
    }

    private static BorrowedPin borrowSmartCardPin(boolean allowPrompt, int attemptNumber, String debugTag) {
        // The prompt receives the localized generic smart-card text as its friendly name.
        // promptForPin compares against this same text to choose the detection title, so both
        // places must keep using the same key.
        return borrowPin(allowPrompt, () -> promptForPin(getLocalizedText(LocalizationKeys.ENTER_PIN_SMART_CARD), attemptNumber), debugTag);
    }

    private static BorrowedPin borrowPinWithFriendlyName(boolean allowPrompt, String friendlyName, int attemptNumber, String debugTag) {
        // Used by the manual driver path. The friendly name only reaches promptForPin's title
        // choice; the label on a first attempt is the generic token text whatever name is passed.
        return borrowPin(allowPrompt, () -> promptForPin(friendlyName, attemptNumber), debugTag);
    }

    public static BorrowedPin borrowPinForSigning(boolean allowPrompt, int attemptNumber) {
        // Public entry for signing code; the tag "sign" only affects log lines. With allowPrompt
        // false it returns null unless a cached PIN is still within its window.
        return borrowSmartCardPin(allowPrompt, attemptNumber, "sign");
    }

    /**
     * A one-use PIN lease for try/finally use: read pin(), call markSuccess() once the token
     * accepted it, and always close. It is not synchronized and is meant to stay with the thread
     * that borrowed it.
     */
    public static final class BorrowedPin implements AutoCloseable {
        private final char[] pin;
        private final boolean fromCache;
        private final boolean cacheOnSuccess;
        private final String debugTag;
        private boolean success;
        private boolean closed;

        private BorrowedPin(char[] pin, boolean fromCache, boolean cacheOnSuccess, String debugTag) {
            this.pin = pin;
            this.fromCache = fromCache;
            this.cacheOnSuccess = cacheOnSuccess;
            this.debugTag = debugTag;
        }

        public char[] pin() {
            // Returns the live array, not a copy; after close() it holds only spaces, so anything
            // that needs the PIN later must copy it first, as attemptCertificateLoad does.
            return pin;
        }

        public boolean isFromCache() {
            return fromCache;
        }

        public void markSuccess() {
            // Idempotent, so a second call changes nothing. A lease from the cache slides the
            // cache window; a prompted lease copies its PIN into the cache. borrowPin creates only
            // these two kinds of lease.
            if (success) return;
            success = true;
            if (fromCache) {
                refreshCachedPinTimestamp(debugTag);
            } else if (cacheOnSuccess) {
                cachePin(pin, debugTag);
            }
        }

        @Override
        public void close() {
            // Wipes only this lease's own array (the clone from the cache or the array from the
            // prompt), never the cached copy. A second close does nothing.
            if (closed) return;
            closed = true;
            if (pin != null) {
                Arrays.fill(pin, ' ');
            }
        }
    }


    // JVM shutdown hook to ensure proper cleanup
    private static final Thread shutdownHook = new Thread(() -> {
        // Runs at JVM exit, including the System.exit(0) calls in this class. The field is
        // declared before the static block that registers it, so the static initializer order
        // guarantees the thread exists when it is added.
        logInfo("Shutting down - cleaning up PKCS#11 providers");
        cleanupAllPKCS11Providers();
    });

    static {
        // Register shutdown hook when class is loaded
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    // Enhanced session caching
    private static class CachedCertificate {
        final BTSignatureCertificate certificate;
        final long timestamp;
        final String libraryPath;
        final int slot;

        /**
         * The timestamp is taken when the entry is built, so an entry lives five minutes from
         * caching no matter how often it is read; unlike the PIN cache, reads never extend it.
         */
        CachedCertificate(BTSignatureCertificate cert, String libPath, int slotIdx) {
            this.certificate = cert;
            this.timestamp = System.currentTimeMillis();
            this.libraryPath = libPath;
            this.slot = slotIdx;
        }

        boolean isValid() {
            // 5-minute cache window
            return System.currentTimeMillis() - timestamp < SESSION_CACHE_VALIDITY_MS;
        }

        String getCacheKey() {
            // Generate unique key based on driver and certificate
            return libraryPath + ":" + slot + ":" + getCertificateThumbprint(certificate.getCertificate());
        }
    }

    /**
     * A plain HashMap guarded by synchronizing on the map itself; every reader and writer in this
     * class does so. Expired entries are removed lazily during lookups, not by a timer.
     */
    private static final Map<String, CachedCertificate> sessionCertificateCache = new HashMap<>();
    private static final long SESSION_CACHE_VALIDITY_MS = 300000; // 5 minutes


    private static class ErrorAnalysis {
        /**
         * Result of analyzeError, read only by loadSignatureCertificateFromLibrary. RETRY_PIN
         * carries no message and leads to another prompt; both FAIL kinds are thrown as a
         * UserFriendlyException carrying userMessage.
         */
        enum Action { RETRY_PIN, FAIL_IMMEDIATELY, FAIL_WITH_CONTEXT }

        final Action action;
        final String userMessage;

        private ErrorAnalysis(Action action, String userMessage) {
            this.action = action;
            this.userMessage = userMessage;
        }

        static ErrorAnalysis retryPin() {
            return new ErrorAnalysis(Action.RETRY_PIN, null);
        }

        static ErrorAnalysis failImmediately(String message) {
            return new ErrorAnalysis(Action.FAIL_IMMEDIATELY, message);
        }

        static ErrorAnalysis failWithContext(String message) {
            return new ErrorAnalysis(Action.FAIL_WITH_CONTEXT, message);
        }
    }


    /**
     * Iterate all drivers and try to open token + read certificate with the provided PIN.
     * Returns the first successful credential. If none found, returns null.
     */
    private static BTSignatureCertificate attemptCertificateLoadAcrossAllLibraries(Map<String, String> drivers, char[] pin, String wantedThumbprint) throws Exception {
        // Holds only full-scan failures. Errors from the detected and cached tries are logged and
        // dropped, so they are never the exception rethrown at the end.
        Exception lastError = null;
        logInfo("attemptCertificateLoadAcrossAllLibraries: drivers=" + drivers.size() + " wantedThumbprint=" + ((wantedThumbprint!=null && !wantedThumbprint.isEmpty()) ? wantedThumbprint : "(none)") + " detectedPath=" + detectedTokenDriverPath + " cachedPath=" + lastSuccessfulDriverPath);

        // 1) If the PIN-status probe found the driver of the inserted token, try that first with a timeout.
        String detectedPath = detectedTokenDriverPath;
        logInfo("attemptCertificateLoadAcrossAllLibraries: detectedPath=" + detectedPath + " inDrivers=" + (detectedPath != null ? drivers.containsValue(detectedPath) : "n/a"));
        // The path and the friendly name are copied into locals because the lambda below needs
        // effectively final values. The map is keyed by friendly name, so the name is found by a
        // reverse lookup and falls back to the path itself.
        if (detectedPath != null && drivers.containsValue(detectedPath)) {
            String detectedFriendly = drivers.entrySet().stream()
                .filter(en -> en.getValue().equals(detectedPath))
                .map(Map.Entry::getKey).findFirst().orElse(detectedPath);
            logInfo("Trying pre-flight detected driver: " + detectedFriendly + " (" + detectedPath + ")");
            // A fresh single-thread executor per try lets get() give up after the timeout. Its
            // thread is a daemon, so a driver call still running after shutdownNow() does not keep
            // the JVM alive; an interrupt does not stop native code, so a hung load may go on in
            // the background.
            java.util.concurrent.ExecutorService exec = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "pkcs11-probe"); t.setDaemon(true); return t;
            });
            try {
                BTSignatureCertificate cert = exec.submit(() -> attemptCertificateLoad(detectedPath, detectedFriendly, pin, wantedThumbprint))
                    .get(PKCS11_DRIVER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (cert != null) {
                    // A success here also becomes the remembered driver, so the next call's cached
                    // step starts from it.
                    lastSuccessfulDriverPath = detectedPath;
                    lastSuccessfulDriverFriendly = detectedFriendly;
                    logInfo("Pre-flight detected driver succeeded: " + detectedFriendly);
                    return cert;
                }
            } catch (java.util.concurrent.TimeoutException te) {
                logInfo("Pre-flight detected driver timed out — falling back to full scan");
                // Clearing the detected path makes later calls skip this step until promptForPin
                // probes again.
                detectedTokenDriverPath = null;
            } catch (java.util.concurrent.ExecutionException ee) {
                // A wrong PIN stops here, as in the full scan, which would give the same PIN again.
                if (isWrongPin(ee.getCause()) && ee.getCause() instanceof Exception) throw (Exception) ee.getCause();
                // Any other failure, including a cause that is an Error rather than an Exception,
                // only ends this step and falls through to the next.
                logInfo("Pre-flight detected driver failed — falling back to full scan: " + ee.getCause());
                detectedTokenDriverPath = null;
            } catch (InterruptedException ie) {
                // The interrupt flag is restored before wrapping, so callers higher up can still
                // see that the thread was interrupted.
                Thread.currentThread().interrupt();
                throw new Exception("Driver probe interrupted", ie);
            } finally {
                // Runs on success, timeout and failure alike; it interrupts the probe thread if it
                // is still working.
                exec.shutdownNow();
            }
        }

        // 2) Fast path: try the last successful driver next with the same timeout.
        String cachedPath = lastSuccessfulDriverPath;
        String cachedFriendly = lastSuccessfulDriverFriendly;
        logInfo("attemptCertificateLoadAcrossAllLibraries: cachedPath=" + cachedPath + " inDrivers=" + (cachedPath != null ? drivers.containsValue(cachedPath) : "n/a"));
        // When the load in step 1 returns null without throwing, nothing is cleared. So if the
        // detected and remembered paths are the same, that driver is loaded again here and once
        // more in the full scan.
        if (cachedPath != null && drivers.containsValue(cachedPath)) {
            logInfo("Trying cached driver first: " + cachedFriendly + " (" + cachedPath + ")");
            java.util.concurrent.ExecutorService exec = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "pkcs11-probe"); t.setDaemon(true); return t;
            });
            try {
                BTSignatureCertificate cert = exec.submit(() -> attemptCertificateLoad(cachedPath, cachedFriendly, pin, wantedThumbprint)).get(PKCS11_DRIVER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                // No need to store the path again on success, because it is already the remembered
                // one.
                if (cert != null) { logInfo("Cached driver succeeded: " + cachedFriendly); return cert; }
            } catch (java.util.concurrent.TimeoutException te) {
                logInfo("Cached driver timed out — falling back to full scan");
                // Both halves of the remembered driver are cleared together, so a later call never
                // pairs a path with a stale name.
                lastSuccessfulDriverPath = null;
                lastSuccessfulDriverFriendly = null;
            } catch (java.util.concurrent.ExecutionException ee) {
                if (isWrongPin(ee.getCause()) && ee.getCause() instanceof Exception) throw (Exception) ee.getCause();
                logInfo("Cached driver failed — falling back to full scan: " + ee.getCause());
                lastSuccessfulDriverPath = null;
                lastSuccessfulDriverFriendly = null;
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw new Exception("Driver probe interrupted", ie);
            } finally {
                exec.shutdownNow();
            }
        }

        // 3) Full scan, each driver with a hard timeout so hung drivers don't block.
        List<Map.Entry<String, String>> ordered = new ArrayList<>(drivers.entrySet());
        logInfo("attemptCertificateLoadAcrossAllLibraries: starting full scan over " + ordered.size() + " drivers");
        // Sorts a copy of the entries and leaves the caller's map order intact. Lower weight comes
        // first and ties go by case-insensitive name. Example: "PKCS#11 Driver (libfoo.so)" has
        // weight 3 and "OpenSC PKCS#11" weight 2, so the OpenSC entry is tried first; any key
        // containing "eop" gets weight 0 and leads.
        ordered.sort(new Comparator<Map.Entry<String, String>>() {
            private int weight(Map.Entry<String, String> e) {
                String n = e.getKey().toLowerCase(Locale.ROOT);
                if (n.contains("eob") || n.contains("eop")) return 0;
                if (n.contains("safenet")) return 1;
                if (n.contains("opensc")) return 2;
                return 3;
            }
            @Override public int compare(Map.Entry<String, String> a, Map.Entry<String, String> b) {
                int aw = weight(a), bw = weight(b);
                if (aw != bw) return Integer.compare(aw, bw);
                return a.getKey().toLowerCase(Locale.ROOT)
                    .compareTo(b.getKey().toLowerCase(Locale.ROOT));
            }
        });
        // The full scan includes the drivers already tried in the first two steps, so a driver
        // that failed there gets one more attempt here.
        for (Map.Entry<String, String> e : ordered) {
            String friendly = e.getKey();
            String path = e.getValue();
            logInfo("Auto-trying driver: " + friendly + " (" + path + ")");
            java.util.concurrent.ExecutorService exec = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "pkcs11-probe"); t.setDaemon(true); return t;
            });
            try {
                BTSignatureCertificate cert = exec.submit(() -> attemptCertificateLoad(path, friendly, pin, wantedThumbprint))
                    .get(PKCS11_DRIVER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (cert != null) {
                    // Only this step stores the friendly name together with the path, so the
                    // cached step can log it on later calls.
                    lastSuccessfulDriverPath = path;
                    lastSuccessfulDriverFriendly = friendly;
                    return cert;
                }
            } catch (java.util.concurrent.TimeoutException te) {
                // Timeouts are skipped without touching lastError, so if every driver times out
                // the method returns null instead of throwing. Worst case with five hanging
                // drivers: 5 × 8 s = 40 s in this loop, plus up to 16 s from the two earlier
                // steps.
                logInfo("Driver timed out (" + PKCS11_DRIVER_TIMEOUT_SECONDS + "s): " + friendly + " — skipping");
            } catch (java.util.concurrent.ExecutionException ee) {
                Throwable cause = ee.getCause();
                // A cause that is not an Exception, such as an Error, is wrapped so it can be
                // checked and stored like the rest.
                Exception ex = (cause instanceof Exception) ? (Exception) cause : new RuntimeException(cause);
                // A wrong PIN aborts the whole scan, because every remaining driver would be given
                // the same PIN and would use up another token attempt.
                if (isWrongPin(ex)) {
                    throw ex;
                }
                lastError = ex;
                logDebug("Auto-try failed for " + friendly + ": " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                throw new Exception("Driver probe interrupted", ie);
            } finally {
                exec.shutdownNow();
            }
        }

        // Reached only when no driver returned a certificate. The last non-PIN failure is rethrown
        // so callers can classify it; with no recorded failure, such as all null results or all
        // timeouts, the result is null.
        if (lastError != null) throw lastError;
        return null;
    }

    /**
     * Localization keys for user messages
     */
    public static class LocalizationKeys {
        // User interface
        public static final String NO_TOKEN_SELECT_DRIVER = "no_token_select_driver";
        /**
         * Each constant is both a lookup key into LOCALIZED_TEXTS and the visible fallback, since
         * getLocalizedText returns the key itself when the chosen table lacks it.
         */
        public static final String DRIVER_SELECTION = "driver_selection";

        // System requirements
        public static final String NO_DRIVERS_INSTALL_OPENSC = "no_drivers_install_opensc";
        public static final String NO_PKCS11_SUPPORT = "no_pkcs11_support";

        // PIN/Authentication
        public static final String ENTER_PIN_FOR = "enter_pin_for";
        public static final String PIN_REQUIRED = "pin_required";
        public static final String NO_CERTIFICATE_FOUND = "no_certificate_found";
        public static final String CERTIFICATE_ERROR = "certificate_error";
        public static final String INCORRECT_PIN = "incorrect_pin";
        public static final String PIN_ERROR = "pin_error";
        public static final String PIN_AUTH_REQUIRED = "pin_auth_required";
        public static final String AUTH_REQUIRED = "auth_required";

        // Error messages
        public static final String ERROR_NO_TOKEN_FOUND = "error_no_token_found";
        public static final String ERROR_DRIVER_INCOMPATIBLE = "error_driver_incompatible";
        public static final String ERROR_NO_TOKEN_IN_READER = "error_no_token_in_reader";
        public static final String ERROR_TOKEN_NOT_RECOGNIZED = "error_token_not_recognized";
        public static final String ERROR_READER_NOT_FOUND = "error_reader_not_found";
        public static final String ERROR_ACCESS_FAILED = "error_access_failed";
        public static final String ERROR_CANNOT_ACCESS = "error_cannot_access";
        public static final String TOKEN_ACCESS_ERROR = "token_access_error";

        // Retry messages and dialogs
        public static final String ERROR_TOKEN_OR_PIN_FINAL = "error_token_or_pin_final";
        public static final String ERROR_GENERIC_MULTIPLE_ATTEMPTS = "error_generic_multiple_attempts";
        public static final String INCORRECT_PIN_RETRY = "incorrect_pin_retry";
        public static final String ERROR_PIN_TOO_MANY_ATTEMPTS = "error_pin_too_many_attempts";
        public static final String ENTER_PIN_RETRY = "enter_pin_retry";
        public static final String PIN_RETRY_TITLE = "pin_retry_title";
        public static final String ENTER_PIN_SMART_CARD = "enter_pin_smart_card";
        public static final String SMART_CARD_DETECTION = "smart_card_detection";
        /**
         * Keys starting with enter_pin_eobcanka_ are always read from the Czech table, whatever
         * the default locale is.
         */
        public static final String ENTER_PIN_EOBCANKA_TITLE = "enter_pin_eobcanka_title";
        public static final String ENTER_PIN_EOBCANKA_BODY = "enter_pin_eobcanka_body";
        public static final String ERROR_CARD_BLOCKED_TITLE = "error_card_blocked_title";
        public static final String ERROR_CARD_BLOCKED_BODY  = "error_card_blocked_body";

        public static final String WAITING_TOKEN_TITLE = "waiting_token_title";
        public static final String WAITING_TOKEN_BODY  = "waiting_token_body";
        public static final String CANCEL_BUTTON       = "cancel_button";
        public static final String THUMBPRINT_MISMATCH_TITLE = "thumbprint_mismatch_title";
        public static final String THUMBPRINT_MISMATCH_BODY  = "thumbprint_mismatch_body";
    }

    // Known driver set
    private static final String[][] PKCS11_LIBRARIES = {
        // Bit4id TokenME EVO
        {"TokenME EVO", "/Library/bit4id/pkcs11/libbit4ipki.dylib"},

        // ProID+
        {"ProID+ v2", "/usr/local/lib/ProIDPlus/libproidcm11.dylib"},

        // ProID+Q v2 (qualified)
        {"ProID+Q v2", "/usr/local/lib/ProIDPlus/libproidqcm11.dylib"},

        // SafeNet eToken 5110CC
        {"SafeNet eToken 5110CC", "/usr/local/lib/libeTPkcs11.dylib"},

        // eObčanka (eOP)
        {"eObčanka (Czech eID)", "/usr/local/lib/eOPCZE/libeopproxyp11.dylib"},
        {"eObčanka v2.1", "/usr/local/lib/eOPCZE/libeop2v1czep11.dylib"},
        {"eObčanka v1", "/usr/local/lib/eOPCZE/libeopczep11.dylib"},

        // OpenSC (generic fallback)
        {"OpenSC PKCS#11", "/opt/homebrew/lib/opensc-pkcs11.so"},
        {"OpenSC PKCS#11", "/usr/local/lib/opensc-pkcs11.so"},
        {"OpenSC PKCS#11", "/usr/lib/opensc-pkcs11.so"},
        {"OpenSC PKCS#11", "/Library/OpenSC/lib/opensc-pkcs11.so"}
    };

    // Hard cap on per-driver PKCS#11 load. A driver exceeding it is assumed to hang and is skipped.
    private static final int PKCS11_DRIVER_TIMEOUT_SECONDS = 8;

    // Localized UI texts per language code ("en", "cs", "de").
    private static final Map<String, Map<String, String>> LOCALIZED_TEXTS  = new HashMap<>();

    static {
        // ── ENGLISH ──
        Map<String, String> en = new HashMap<>();
        // The three tables are filled once at class load and never changed afterwards, so the
        // plain HashMaps are only read later. Values starting with <html> are rendered as HTML by
        // Swing labels and option panes, and {0} marks a parameter filled in by getLocalizedText.
        en.put(LocalizationKeys.NO_TOKEN_SELECT_DRIVER, "No inserted token found. Please select a driver:");
        en.put(LocalizationKeys.DRIVER_SELECTION, "Driver Selection");
        en.put(LocalizationKeys.NO_DRIVERS_INSTALL_OPENSC, "No drivers found. Install OpenSC: brew install opensc");
        en.put(LocalizationKeys.NO_PKCS11_SUPPORT, "No PKCS#11 Support Available");
        en.put(LocalizationKeys.ENTER_PIN_FOR, "Enter PIN for token:");
        en.put(LocalizationKeys.PIN_REQUIRED, "PIN Required");
        en.put(LocalizationKeys.NO_CERTIFICATE_FOUND, "No certificate found on selected token.");
        en.put(LocalizationKeys.CERTIFICATE_ERROR, "Certificate Error");
        en.put(LocalizationKeys.INCORRECT_PIN, "Incorrect PIN. Please try again.");
        en.put(LocalizationKeys.PIN_ERROR, "PIN Error");
        en.put(LocalizationKeys.PIN_AUTH_REQUIRED, "PIN authentication required.");
        en.put(LocalizationKeys.AUTH_REQUIRED, "Authentication Required");

        // Error messages (English)
        en.put(LocalizationKeys.ERROR_NO_TOKEN_FOUND, "No smart card or token found for {0}. Please ensure the correct token is inserted and try again.");
        en.put(LocalizationKeys.ERROR_DRIVER_INCOMPATIBLE, "The selected driver ({0}) is not compatible with your system or the inserted token.");
        en.put(LocalizationKeys.ERROR_NO_TOKEN_IN_READER, "No token detected in the smart card reader for {0}. Please check that the correct token is properly inserted.");
        en.put(LocalizationKeys.ERROR_TOKEN_NOT_RECOGNIZED, "The inserted token is not recognized by {0}. Please try a different driver or check your token.");
        en.put(LocalizationKeys.ERROR_READER_NOT_FOUND, "Smart card reader not found. Please connect your card reader and ensure drivers are installed.");
        en.put(LocalizationKeys.ERROR_ACCESS_FAILED, "Failed to access {0}. Please check that the correct token is inserted and the driver is properly installed.");
        en.put(LocalizationKeys.ERROR_CANNOT_ACCESS, "Cannot access {0}. Review the PIN. Please check your token and try again.");
        en.put(LocalizationKeys.TOKEN_ACCESS_ERROR, "Token Access Error");

        en.put(LocalizationKeys.ERROR_TOKEN_OR_PIN_FINAL, "Could not access the token after multiple attempts. Please check that the correct token is inserted and try again.");
        en.put(LocalizationKeys.ERROR_GENERIC_MULTIPLE_ATTEMPTS, "Multiple access attempts failed. Please check your token, driver, and try again.");
        en.put(LocalizationKeys.INCORRECT_PIN_RETRY, "Incorrect PIN. You have {0} attempts remaining.");
        en.put(LocalizationKeys.ERROR_PIN_TOO_MANY_ATTEMPTS,
               "Too many incorrect PIN attempts for {0}. Please remove and reinsert your token to try again.");
        en.put(LocalizationKeys.ENTER_PIN_RETRY, "Enter PIN (Attempt {0}):");
        en.put(LocalizationKeys.PIN_RETRY_TITLE, "PIN Required - Retry");
        en.put(LocalizationKeys.ENTER_PIN_SMART_CARD, "Enter PIN for your smart card or token:");
        en.put(LocalizationKeys.ERROR_CARD_BLOCKED_TITLE, "Card blocked by macOS");
        // showStuckCtkDialog puts this body in a JLabel; the fixed body width in the style
        // attribute makes the text wrap.
        en.put(LocalizationKeys.ERROR_CARD_BLOCKED_BODY,
               "<html><body style='width: 400px;'>"
               + "The card is inserted but macOS is blocking PKCS#11 access "
               + "(the <i>CryptoTokenKit</i> plugin holds it exclusively).<br><br>"
               + "<b>How to fix:</b><br>"
               + "1. Remove the card from the reader<br>"
               + "2. Wait 5 seconds<br>"
               + "3. Insert the card again<br>"
               + "4. Re-run signing<br><br>"
               + "If this doesn't help, unplug and reconnect the USB reader, or restart the computer."
               + "</body></html>");
        en.put(LocalizationKeys.ENTER_PIN_EOBCANKA_TITLE, "Enter eObčanka PIN");
        en.put(LocalizationKeys.ENTER_PIN_EOBCANKA_BODY,
               "<html><body style='width: 340px;'>"
               + "<b>PIN</b> for your eObčanka — 5 to 15 digits.<br><br>"
               + "<span style='color:#666;font-size:smaller;'>"
               + "Not IOK, not QPIN. QPIN is asked separately by eObčanka when you actually "
               + "sign with a qualified key.</span>"
               + "</body></html>");
        en.put(LocalizationKeys.SMART_CARD_DETECTION, "Smart Card Detection");
        en.put(LocalizationKeys.WAITING_TOKEN_TITLE, "Insert token");
        en.put(LocalizationKeys.WAITING_TOKEN_BODY,
               "<html><body style='width: 360px;'>"
               + "No smart card / token is currently inserted.<br><br>"
               + "Please connect the reader and insert your token. Signing will continue "
               + "automatically as soon as it is detected.<br><br>"
               + "If the token is already inserted, please remove it, wait a moment, "
               + "and insert it again."
               + "</body></html>");
        en.put(LocalizationKeys.CANCEL_BUTTON, "Cancel");
        en.put(LocalizationKeys.THUMBPRINT_MISMATCH_TITLE, "Wrong token inserted");
        en.put(LocalizationKeys.THUMBPRINT_MISMATCH_BODY,
               "<html><body style='width: 380px;'>"
               + "The certificate you selected does not match the certificate on the inserted token.<br><br>"
               + "Please insert the correct token (or restart and select a different certificate) "
               + "and try signing again."
               + "</body></html>");
        // Registered under the bare language code, matching what Locale.getLanguage() returns in
        // getLocalizedText.
        LOCALIZED_TEXTS.put("en", en);

        // ── CZECH ──
        Map<String, String> cs = new HashMap<>();
        // Must hold the same keys as the English table; a key missing here makes Czech users see
        // the raw key string instead of text.
        cs.put(LocalizationKeys.NO_TOKEN_SELECT_DRIVER, "Nebyl nalezen vložený token. Vyberte ovladač:");
        cs.put(LocalizationKeys.DRIVER_SELECTION, "Výběr ovladače");
        cs.put(LocalizationKeys.NO_DRIVERS_INSTALL_OPENSC, "Nenalezeny žádné ovladače. Nainstalujte OpenSC: brew install opensc");
        cs.put(LocalizationKeys.NO_PKCS11_SUPPORT, "PKCS#11 podpora není dostupná");
        cs.put(LocalizationKeys.ENTER_PIN_FOR, "Zadejte PIN pro token:");
        cs.put(LocalizationKeys.PIN_REQUIRED, "Vyžadován PIN");
        cs.put(LocalizationKeys.NO_CERTIFICATE_FOUND, "Na vybraném tokenu nebyl nalezen certifikát.");
        cs.put(LocalizationKeys.CERTIFICATE_ERROR, "Chyba certifikátu");
        cs.put(LocalizationKeys.INCORRECT_PIN, "Nesprávný PIN. Zkuste to znovu.");
        cs.put(LocalizationKeys.PIN_ERROR, "Chyba PIN");
        cs.put(LocalizationKeys.PIN_AUTH_REQUIRED, "Vyžadována PIN autentifikace.");
        cs.put(LocalizationKeys.AUTH_REQUIRED, "Vyžadována autentifikace");

        // Error messages (Czech)
        cs.put(LocalizationKeys.ERROR_NO_TOKEN_FOUND, "Pro {0} nebyl nalezen žádný token. Ujistěte se, že je vložen správný token a zkuste to znovu.");
        cs.put(LocalizationKeys.ERROR_DRIVER_INCOMPATIBLE, "Vybraný ovladač ({0}) není kompatibilní s vaším systémem nebo vloženým tokenem.");
        cs.put(LocalizationKeys.ERROR_NO_TOKEN_IN_READER, "Pro {0} nebyl detekován žádný token ve čtečce. Zkontrolujte, že je správný token řádně vložen.");
        cs.put(LocalizationKeys.ERROR_TOKEN_NOT_RECOGNIZED, "Vložený token není rozpoznán ovladačem {0}. Zkuste jiný ovladač nebo zkontrolujte váš token.");
        cs.put(LocalizationKeys.ERROR_READER_NOT_FOUND, "Čtečka čipových karet nebyla nalezena. Připojte čtečku a ujistěte se, že jsou nainstalovány ovladače.");
        cs.put(LocalizationKeys.ERROR_ACCESS_FAILED, "Přístup k {0} se nezdařil. Zkontrolujte, že je vložen správný token a ovladač je správně nainstalován.");
        cs.put(LocalizationKeys.ERROR_CANNOT_ACCESS, "Nelze získat přístup k {0}. Ověřte PIN. Zkontrolujte váš token a zkuste to znovu.");
        cs.put(LocalizationKeys.TOKEN_ACCESS_ERROR, "Chyba přístupu k tokenu");
        cs.put(LocalizationKeys.ERROR_TOKEN_OR_PIN_FINAL, "Po několika pokusech se nepodařilo získat přístup k tokenu. Zkontrolujte, že je vložen správný token a zkuste to znovu.");
        cs.put(LocalizationKeys.ERROR_GENERIC_MULTIPLE_ATTEMPTS, "Několik pokusů o přístup selhalo. Zkontrolujte váš token, ovladač a zkuste to znovu.");
        cs.put(LocalizationKeys.INCORRECT_PIN_RETRY, "Nesprávný PIN. Zbývá vám {0} pokusů.");
        cs.put(LocalizationKeys.ERROR_PIN_TOO_MANY_ATTEMPTS,
               "Příliš mnoho nesprávných pokusů o PIN pro {0}. Vyjměte a znovu vložte token a zkuste to znovu.");
        cs.put(LocalizationKeys.ENTER_PIN_RETRY, "Zadejte PIN (Pokus {0}):");
        cs.put(LocalizationKeys.PIN_RETRY_TITLE, "Vyžadován PIN - Opakování");
        cs.put(LocalizationKeys.ENTER_PIN_SMART_CARD, "Zadejte PIN pro vaši čipovou kartu nebo token:");
        cs.put(LocalizationKeys.ERROR_CARD_BLOCKED_TITLE, "Karta je zablokovaná systémem");
        cs.put(LocalizationKeys.ERROR_CARD_BLOCKED_BODY,
               "<html><body style='width: 400px;'>"
               + "Karta je vložená, ale macOS ji blokuje pro PKCS#11. "
               + "(Plugin <i>CryptoTokenKit</i> drží kartu exkluzivně.)<br><br>"
               + "<b>Postup:</b><br>"
               + "1. Vyjměte kartu z čtečky<br>"
               + "2. Počkejte 5 sekund<br>"
               + "3. Vložte kartu zpět do čtečky<br>"
               + "4. Spusťte podpis znovu<br><br>"
               + "Pokud problém přetrvává, odpojte a znovu zapojte USB čtečku, "
               + "nebo restartujte počítač."
               + "</body></html>");
        cs.put(LocalizationKeys.ENTER_PIN_EOBCANKA_TITLE, "Zadejte PIN k eObčance");
        cs.put(LocalizationKeys.ENTER_PIN_EOBCANKA_BODY,
               "<html><body style='width: 340px;'>"
               + "<b>PIN</b> k vaší eObčance — 5 až 15 číslic.<br><br>"
               + "<span style='color:#666;font-size:smaller;'>"
               + "Není to IOK ani QPIN. QPIN si eObčanka vyžádá samostatně "
               + "až při podpisu kvalifikovaným klíčem."
               + "</span></body></html>");
        cs.put(LocalizationKeys.SMART_CARD_DETECTION, "Detekce čipové karty");
        cs.put(LocalizationKeys.WAITING_TOKEN_TITLE, "Vložte token");
        cs.put(LocalizationKeys.WAITING_TOKEN_BODY,
               "<html><body style='width: 360px;'>"
               + "Ve čtečce právě není vložený žádný token.<br><br>"
               + "Připojte čtečku a vložte token. Podpis bude pokračovat "
               + "automaticky, jakmile token rozpoznáme.<br><br>"
               + "Pokud je token vložený, vyjměte ho, chvíli počkejte a vložte ho znovu."
               + "</body></html>");
        cs.put(LocalizationKeys.CANCEL_BUTTON, "Zrušit");
        cs.put(LocalizationKeys.THUMBPRINT_MISMATCH_TITLE, "Vložen jiný token");
        cs.put(LocalizationKeys.THUMBPRINT_MISMATCH_BODY,
               "<html><body style='width: 380px;'>"
               + "Vybraný certifikát se neshoduje s certifikátem na vloženém tokenu.<br><br>"
               + "Vložte prosím správný token (nebo aplikaci spusťte znovu a vyberte jiný certifikát) "
               + "a podpis zopakujte."
               + "</body></html>");
        LOCALIZED_TEXTS.put("cs", cs);

        // ── GERMAN ──
        Map<String, String> de = new HashMap<>();
        // Same rule as the Czech table: a missing key shows up as the raw key in German locales.
        de.put(LocalizationKeys.NO_TOKEN_SELECT_DRIVER, "Kein eingefügter Token gefunden. Bitte wählen Sie einen Treiber:");
        de.put(LocalizationKeys.DRIVER_SELECTION, "Treiberauswahl");
        de.put(LocalizationKeys.NO_DRIVERS_INSTALL_OPENSC, "Keine Treiber gefunden. Installieren Sie OpenSC: brew install opensc");
        de.put(LocalizationKeys.NO_PKCS11_SUPPORT, "Keine PKCS#11-Unterstützung verfügbar");
        de.put(LocalizationKeys.ENTER_PIN_FOR, "PIN eingeben für:");
        de.put(LocalizationKeys.PIN_REQUIRED, "PIN erforderlich");
        de.put(LocalizationKeys.NO_CERTIFICATE_FOUND, "Kein Zertifikat auf dem ausgewählten Token gefunden.");
        de.put(LocalizationKeys.CERTIFICATE_ERROR, "Zertifikatsfehler");
        de.put(LocalizationKeys.INCORRECT_PIN, "Falsche PIN. Bitte versuchen Sie es erneut.");
        de.put(LocalizationKeys.PIN_ERROR, "PIN-Fehler");
        de.put(LocalizationKeys.PIN_AUTH_REQUIRED, "PIN-Authentifizierung erforderlich.");
        de.put(LocalizationKeys.AUTH_REQUIRED, "Authentifizierung erforderlich");

        // Error messages (German)
        de.put(LocalizationKeys.ERROR_NO_TOKEN_FOUND, "Keine Smartcard oder Token für {0} gefunden. Stellen Sie sicher, dass der richtige Token eingelegt ist und versuchen Sie es erneut.");
        de.put(LocalizationKeys.ERROR_DRIVER_INCOMPATIBLE, "Der ausgewählte Treiber ({0}) ist nicht kompatibel mit Ihrem System oder dem eingelegten Token.");
        de.put(LocalizationKeys.ERROR_NO_TOKEN_IN_READER, "Kein Token im Smartcard-Leser für {0} erkannt. Überprüfen Sie, dass der richtige Token ordnungsgemäß eingelegt ist.");
        de.put(LocalizationKeys.ERROR_TOKEN_NOT_RECOGNIZED, "Der eingelegte Token wird von {0} nicht erkannt. Versuchen Sie einen anderen Treiber oder überprüfen Sie Ihren Token.");
        de.put(LocalizationKeys.ERROR_READER_NOT_FOUND, "Smartcard-Leser nicht gefunden. Schließen Sie Ihren Kartenleser an und stellen Sie sicher, dass die Treiber installiert sind.");
        de.put(LocalizationKeys.ERROR_ACCESS_FAILED, "Zugriff auf {0} fehlgeschlagen. Überprüfen Sie, dass der richtige Token eingelegt und der Treiber ordnungsgemäß installiert ist.");
        de.put(LocalizationKeys.ERROR_CANNOT_ACCESS, "Zugriff auf {0} nicht möglich. Überprüfen Sie Ihren Token und versuchen Sie es erneut.");
        de.put(LocalizationKeys.TOKEN_ACCESS_ERROR, "Token-Zugriffsfehler");
        de.put(LocalizationKeys.ERROR_TOKEN_OR_PIN_FINAL, "Nach mehreren Versuchen konnte nicht auf den Token zugegriffen werden. Überprüfen Sie, dass der richtige Token eingelegt ist und versuchen Sie es erneut.");
        de.put(LocalizationKeys.ERROR_GENERIC_MULTIPLE_ATTEMPTS, "Mehrere Zugriffsversuche fehlgeschlagen. Überprüfen Sie Ihren Token, Treiber und versuchen Sie es erneut.");
        de.put(LocalizationKeys.INCORRECT_PIN_RETRY, "Falsche PIN. Sie haben noch {0} Versuche.");
        de.put(LocalizationKeys.ERROR_PIN_TOO_MANY_ATTEMPTS,
               "Zu viele falsche PIN-Versuche für {0}. Bitte entfernen und setzen Sie Ihren Token erneut ein, um es erneut zu versuchen.");
        de.put(LocalizationKeys.ENTER_PIN_RETRY, "PIN eingeben (Versuch {0}):");
        de.put(LocalizationKeys.PIN_RETRY_TITLE, "PIN erforderlich - Wiederholen");
        de.put(LocalizationKeys.ENTER_PIN_SMART_CARD, "PIN für Ihre Smartcard oder Token eingeben:");
        de.put(LocalizationKeys.ERROR_CARD_BLOCKED_TITLE, "Karte von macOS blockiert");
        de.put(LocalizationKeys.ERROR_CARD_BLOCKED_BODY,
               "<html><body style='width: 400px;'>"
               + "Die Karte ist eingesteckt, aber macOS blockiert den PKCS#11-Zugriff "
               + "(das <i>CryptoTokenKit</i>-Plugin hält sie exklusiv).<br><br>"
               + "<b>Lösung:</b><br>"
               + "1. Karte aus dem Leser entfernen<br>"
               + "2. 5 Sekunden warten<br>"
               + "3. Karte wieder einstecken<br>"
               + "4. Signatur erneut starten<br><br>"
               + "Falls das nicht hilft, USB-Leser ausstecken und wieder anschließen "
               + "oder den Computer neu starten."
               + "</body></html>");
        de.put(LocalizationKeys.ENTER_PIN_EOBCANKA_TITLE, "eObčanka-PIN eingeben");
        de.put(LocalizationKeys.ENTER_PIN_EOBCANKA_BODY,
               "<html><body style='width: 340px;'>"
               + "<b>PIN</b> für Ihre eObčanka — 5 bis 15 Ziffern.<br><br>"
               + "<span style='color:#666;font-size:smaller;'>"
               + "Kein IOK, kein QPIN. Den QPIN fordert eObčanka separat an, "
               + "erst beim eigentlichen Signieren mit qualifiziertem Schlüssel."
               + "</span></body></html>");
        de.put(LocalizationKeys.SMART_CARD_DETECTION, "Smartcard-Erkennung");
        de.put(LocalizationKeys.WAITING_TOKEN_TITLE, "Token einlegen");
        de.put(LocalizationKeys.WAITING_TOKEN_BODY,
               "<html><body style='width: 360px;'>"
               + "Es ist derzeit keine Smartcard / Token eingelegt.<br><br>"
               + "Bitte schließen Sie das Lesegerät an und stecken Sie Ihren Token ein. "
               + "Die Signatur wird automatisch fortgesetzt, sobald der Token erkannt wird.<br><br>"
               + "Wenn der Token bereits eingesteckt ist, entfernen Sie ihn kurz und stecken "
               + "ihn erneut ein."
               + "</body></html>");
        de.put(LocalizationKeys.CANCEL_BUTTON, "Abbrechen");
        de.put(LocalizationKeys.THUMBPRINT_MISMATCH_TITLE, "Falscher Token eingelegt");
        de.put(LocalizationKeys.THUMBPRINT_MISMATCH_BODY,
               "<html><body style='width: 380px;'>"
               + "Das ausgewählte Zertifikat stimmt nicht mit dem Zertifikat auf dem eingelegten "
               + "Token überein.<br><br>"
               + "Bitte legen Sie den richtigen Token ein (oder starten Sie die Anwendung neu "
               + "und wählen Sie ein anderes Zertifikat) und versuchen Sie es erneut."
               + "</body></html>");
        LOCALIZED_TEXTS.put("de", de);
    }


    /**
     * Get localized text for a key. eObčanka PIN texts are always taken from the Czech set;
     * a CZ country selects Czech, unknown languages fall back to English.
     */
    private static String getLocalizedText(String key) {
        if (key != null && key.startsWith("enter_pin_eobcanka_")) {
            // Keys with this prefix skip locale selection entirely and come from the Czech table
            // when it holds them.
            Map<String, String> cz = LOCALIZED_TEXTS.get("cs");
            if (cz != null && cz.containsKey(key)) {
                return cz.get(key);
            }
        }
        // Worked cases: locale de_CZ gives Czech because the country wins; fr_FR gives English
        // because French has no table; de_AT gives German; cs_SK gives Czech because the language
        // itself has a table.
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        if ("CZ".equalsIgnoreCase(country)) {
            language = "cs";
        } else if (!LOCALIZED_TEXTS.containsKey(language)) {
            language = "en";
        }
        Map<String, String> texts = LOCALIZED_TEXTS.get(language);
        if (texts == null) {
            texts = LOCALIZED_TEXTS.get("cs");
        }
        // A key missing from the chosen table comes back unchanged, so gaps appear as raw keys
        // such as "pin_error" rather than as null.
        return texts.getOrDefault(key, key);
    }

    /**
     * Get localized text and replace {0}, {1}, ... with the given parameters
     */
    private static String getLocalizedText(String key, String... params) {
        // Plain string replacement rather than MessageFormat, so apostrophes and other braces need
        // no escaping. Example: INCORRECT_PIN_RETRY with "2" gives "Incorrect PIN. You have 2
        // attempts remaining." Extra parameters without a placeholder are ignored, and a null
        // parameter makes replace throw a NullPointerException.
        String text = getLocalizedText(key);
        for (int i = 0; i < params.length; i++) {
            text = text.replace("{" + i + "}", params[i]);
        }
        return text;
    }

    /**
     * Find a still-valid cached entry whose certificate has the given thumbprint
     */
    private static CachedCertificate findCachedEntryByThumbprint(String thumbprint) {
        // A null or empty thumbprint means "no preference" and never matches, so
        // getCertificateWithFreshSession goes straight to the scan.
        if (thumbprint == null || thumbprint.isEmpty()) return null;
        synchronized (sessionCertificateCache) {
            // Expired entries are purged before the search, so the isValid test inside the loop
            // only matters for an entry that expires while the loop is running.
            sessionCertificateCache.entrySet().removeIf(cached -> !cached.getValue().isValid());
            for (CachedCertificate entry : sessionCertificateCache.values()) {
                if (!entry.isValid()) continue;
                String entryThumbprint = getCertificateThumbprint(entry.certificate.getCertificate());
                // The comparison ignores case, so a thumbprint given in uppercase hex still
                // matches the lowercase form computed here. When one certificate is cached through
                // two drivers or slots, the first entry met in HashMap order wins.
                if (thumbprint.equalsIgnoreCase(entryThumbprint)) {
                    return entry;
                }
            }
            return null;
        }
    }

    /**
     * Extract certificate thumbprint for cache identification
     */
    private static String getCertificateThumbprint(X509Certificate cert) {
        // Example: a digest byte 0x0A becomes "a" from toHexString and is padded to "0a", so the
        // result is always 40 lowercase hex digits; masking with 0xff stops a byte such as 0xF0
        // from turning into "fffffff0" through sign extension.
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            byte[] certBytes = cert.getEncoded();
            byte[] hash = sha1.digest(certBytes);

            // Convert to hex string
            StringBuilder hexString = new StringBuilder();
            for (byte b : hash) {
                String hex = Integer.toHexString(0xff & b);
                if (hex.length() == 1) hexString.append('0');
                hexString.append(hex);
            }
            return hexString.toString();
        } catch (Exception e) {
            // Any failure yields the fixed word "unknown", which never equals a 40-digit
            // thumbprint, so comparisons treat it as a mismatch.
            return "unknown";
        }
    }

    /**
     * Get cached certificate for current session
     */
    public static BTSignatureCertificate getCachedCertificate() {
        // Hands back a cached entry without touching the token or asking for the PIN, so the
        // stored private key is reused for up to five minutes after loading. When several entries
        // are valid, which one comes back depends on HashMap iteration order, not on which was
        // cached last.
        synchronized (sessionCertificateCache) {
            // Clean up expired entries
            sessionCertificateCache.entrySet().removeIf(entry -> !entry.getValue().isValid());

            // Return first valid certificate
            for (CachedCertificate cached : sessionCertificateCache.values()) {
                if (cached.isValid()) {
                    return cached.certificate;
                }
            }
            return null;
        }
    }

    /**
     * Cache certificate for current session
     */
    private static void cacheCertificate(BTSignatureCertificate cert, String libraryPath, int slot) {
        // Null certificates are ignored. Putting under an existing driver:slot:thumbprint key
        // replaces the older entry and restarts its five minutes.
        if (cert != null) {
            synchronized (sessionCertificateCache) {
                CachedCertificate cached = new CachedCertificate(cert, libraryPath, slot);
                String key = cached.getCacheKey();
                sessionCertificateCache.put(key, cached);
                logDebug("Cached certificate: " + cert.getCertificate().getSubjectDN() + " (key: " + key + ")");
            }
        }
    }

    /**
     * Clear session cache (for testing or manual cleanup)
     */
    public static void clearSessionCache() {
        // Leaves the PIN cache and the remembered driver paths untouched; clearCachedPin handles
        // the PIN.
        synchronized (sessionCertificateCache) {
            sessionCertificateCache.clear();
            logDebug("Session cache cleared");
        }
    }

    /**
     * Create a fresh PKCS#11 session and obtain a certificate.
     * Uses the cached PIN if available.
     * @param thumbprint Optional thumbprint to match specific certificate (null to use default selection)
     */
    public static BTSignatureCertificate getCertificateWithFreshSession(String thumbprint) throws Exception {
        logInfo("getCertificateWithFreshSession: thumbprint=" + (thumbprint == null ? "null" : thumbprint.isEmpty() ? "(empty)" : thumbprint));

        // Wait up to 60 s for a card; exit cleanly if none appears or the user cancels.
        if (!ensureCardPresent(60_000L)) {
            logInfo("getCertificateWithFreshSession: no card after wait/cancel — exiting cleanly");
            // Exits the whole JVM with status 0 instead of returning, so callers never see this
            // case; the shutdown hook still removes the registered providers.
            System.exit(0);
        }

        // Try CryptoTokenKit first; fall back to PKCS#11 when its certificate does not match.
        BTSignatureCertificate ctkCert = tryMacCtk();
        // A CTK certificate is used as is when no thumbprint is requested or when its SHA-1
        // matches. Example: a requested "AB12…" and a CTK thumbprint "ab12…" match, because the
        // test ignores case.
        if (ctkCert != null) {
            String ctkThumbprint = getSha1Hash(ctkCert.getCertificate().getEncoded());
            logInfo("getCertificateWithFreshSession: CTK cert thumbprint=" + ctkThumbprint);
            if (thumbprint == null || thumbprint.isEmpty() || thumbprint.equalsIgnoreCase(ctkThumbprint)) {
                logInfo("getCertificateWithFreshSession: returning CTK-backed cert (thumbprint match or null)");
                return ctkCert;
            }
            // CTK cert doesn't match — release its certificate ref and fall through to PKCS#11
            logInfo("getCertificateWithFreshSession: CTK cert thumbprint doesn't match requested — falling back to PKCS#11");
            if (ctkCert.getMacCtkIdentity() != null) {
                // The native certificate reference is released only on this mismatch path; a CTK
                // certificate that is returned keeps its reference for the signing step.
                MacCtkBridge.releaseRef(ctkCert.getMacCtkIdentity().secCertRef);
            }
        }
        logInfo("getCertificateWithFreshSession: ctkCert=" + (ctkCert != null ? "present" : "null")
                + " lastSuccessfulDriver=" + lastSuccessfulDriverPath
                + " detectedDriver=" + detectedTokenDriverPath);
        logInfo("getCertificateWithFreshSession: calling borrowSmartCardPin");
        // One lease covers both the direct load and the whole scan. It is closed in the outer
        // finally, so every path below, early returns included, wipes it.
        BorrowedPin pinLease = borrowSmartCardPin(true, 0, "getCertificateWithFreshSession");
        if (pinLease == null) {
            logInfo("getCertificateWithFreshSession: borrowSmartCardPin returned null (user cancelled)");
            return null;
        }
        logInfo("getCertificateWithFreshSession: PIN obtained, fromCache=" + pinLease.isFromCache());

        try {
            // Driver discovery walks the disk on every call. An empty result throws before any PIN
            // is used, and the cached PIN survives because this is not a wrong-PIN error.
            Map<String, String> drivers = getAvailableDrivers();
            if (drivers.isEmpty()) {
                Debug.println("getCertificateWithFreshSession: No drivers available");
                throw new Exception("No PKCS#11 drivers found");
            }

            Debug.println("getCertificateWithFreshSession: Attempting certificate load with fresh session");

            BTSignatureCertificate cert;
            try {
                // Fast path: thumbprint is known — go straight to the driver it was loaded from.
                CachedCertificate knownEntry = findCachedEntryByThumbprint(thumbprint);
                // Uses the driver path stored with a still-valid cache entry of the same
                // thumbprint and skips the detected, remembered and scan steps. The friendly name
                // is looked up in the current driver map only for logs and diagnostics.
                if (knownEntry != null) {
                    logInfo("getCertificateWithFreshSession: thumbprint known — loading directly from " + knownEntry.libraryPath);
                    java.util.concurrent.ExecutorService exec = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                        Thread t = new Thread(r, "pkcs11-direct"); t.setDaemon(true); return t;
                    });
                    BTSignatureCertificate directCert = null;
                    try {
                        String driverFriendly = drivers.entrySet().stream()
                            .filter(en -> en.getValue().equals(knownEntry.libraryPath))
                            .map(Map.Entry::getKey).findFirst().orElse(knownEntry.libraryPath);
                        // get() wraps a loader failure in an ExecutionException. isWrongPin walks
                        // the cause chain, so the wrapper is recognized and its cause is rethrown
                        // unwrapped.
                        directCert = exec.submit(() -> attemptCertificateLoad(knownEntry.libraryPath, driverFriendly, pinLease.pin(), thumbprint))
                            .get(PKCS11_DRIVER_TIMEOUT_SECONDS, TimeUnit.SECONDS);
                    } catch (Exception directEx) {
                        // A wrong PIN is not handed to the full scan, which would try it again.
                        if (isWrongPin(directEx)) throw directEx.getCause() instanceof Exception ? (Exception) directEx.getCause() : directEx;
                        // Timeouts and other failures fall through to the full scan with
                        // directCert still null.
                        logInfo("getCertificateWithFreshSession: direct load failed — falling back to full scan");
                    } finally {
                        exec.shutdownNow();
                    }
                    if (directCert != null) {
                        // The non-EAR question is shared with the scan path and asked at most once
                        // per process. Declining returns null, and the outer finally wipes the
                        // lease without caching the PIN.
                        if (!isEarCertificate(directCert.getCertificate())
                                && !confirmNonEarCertificateOnce(directCert.getCertificate())) {
                            return null;
                        }
                        return directCert;
                    }
                }

                // Slow path: full scan (first time, or direct load failed).
                // When a CTK certificate was present, skip the eOPCZE drivers.
                Map<String, String> scanDrivers = drivers;
                // Removal works on a copy, so the map returned by getAvailableDrivers is not
                // changed; a path counts when it contains the /eOPCZE/ directory name.
                if (ctkCert != null) {
                    scanDrivers = new LinkedHashMap<>(drivers);
                    scanDrivers.entrySet().removeIf(e -> e.getValue().contains("/eOPCZE/"));
                    // Also drop remembered eOPCZE driver paths so they are not tried first.
                    if (lastSuccessfulDriverPath != null && lastSuccessfulDriverPath.contains("/eOPCZE/")) {
                        logInfo("getCertificateWithFreshSession: purging eOPCZE lastSuccessfulDriverPath=" + lastSuccessfulDriverPath);
                        lastSuccessfulDriverPath = null;
                        lastSuccessfulDriverFriendly = null;
                    }
                    if (detectedTokenDriverPath != null && detectedTokenDriverPath.contains("/eOPCZE/")) {
                        logInfo("getCertificateWithFreshSession: purging eOPCZE detectedTokenDriverPath=" + detectedTokenDriverPath);
                        detectedTokenDriverPath = null;
                    }
                }
                logInfo("getCertificateWithFreshSession: scanDrivers(" + scanDrivers.size() + ")=" + scanDrivers.keySet());
                // The requested thumbprint goes down to every slot, so drivers and slots holding
                // only other certificates are passed over before any key access.
                cert = attemptCertificateLoadAcrossAllLibraries(scanDrivers, pinLease.pin(), thumbprint);
                logInfo("getCertificateWithFreshSession: scan result=" + (cert == null ? "null" : cert.getCertificate().getSubjectDN()));
            } catch (Exception loadEx) {
                // A card is in the reader but PC/SC sees no token — stuck CTK plugin
                if (isCardPresentButPcscBlocked()) {
                    logInfo("getCertificateWithFreshSession: stuck CTK plugin detected — prompting reinsert");
                    if (!diagSilentUI()) {
                        // Each blocked-card check runs system_profiler for up to four seconds, so
                        // this branch can add that delay before the dialog appears.
                        showStuckCtkDialog();
                    }
                    return null;
                }
                // Every other failure reaches the outer catch, which drops a cached PIN that
                // proved wrong before rethrowing.
                throw loadEx;
            }

            // A null result without an exception, for example when every driver timed out or held
            // only other certificates, gets the same blocked-card check before the method gives
            // up.
            if (cert == null && isCardPresentButPcscBlocked()) {
                // No readable certs even though a card is inserted — stuck CTK plugin
                logInfo("getCertificateWithFreshSession: stuck CTK plugin detected (silent) — prompting reinsert");
                if (!diagSilentUI()) {
                    showStuckCtkDialog();
                }
                return null;
            }
            if (cert != null) {
                // The non-EAR decision is asked at most once per session.
                if (!isEarCertificate(cert.getCertificate()) && !confirmNonEarCertificateOnce(cert.getCertificate())) {
                    logInfo("getCertificateWithFreshSession: user declined non-EAR certificate.");
                    return null;
                }
                Debug.println("getCertificateWithFreshSession: Successfully created fresh session for certificate: " + cert.getCertificate().getSubjectDN());

                // Verify thumbprint if provided
                if (thumbprint != null && !thumbprint.isEmpty()) {
                    String certThumbprint = getCertificateThumbprint(cert.getCertificate());
                    // A mismatch warns the user and then ends the JVM with status 0; a failure of
                    // the dialog itself is only logged and the exit still happens.
                    if (!thumbprint.equalsIgnoreCase(certThumbprint)) {
                        Debug.println("getCertificateWithFreshSession: Certificate thumbprint mismatch. Expected: " + thumbprint + ", Got: " + certThumbprint);
                        try {
                            JOptionPane.showMessageDialog(null,
                                getLocalizedText(LocalizationKeys.THUMBPRINT_MISMATCH_BODY),
                                getLocalizedText(LocalizationKeys.THUMBPRINT_MISMATCH_TITLE),
                                JOptionPane.WARNING_MESSAGE);
                        } catch (Exception dialogEx) {
                            logDebug("Thumbprint mismatch dialog failed: " + dialogEx.getMessage());
                        }
                        System.exit(0);
                    } else {
                        Debug.println("getCertificateWithFreshSession: Certificate thumbprint matches: " + certThumbprint);
                    }
                }

                // The PIN is cached, or its window slid, only after every check passed, so a
                // declined or rejected certificate leaves the cache as it was.
                pinLease.markSuccess();
                return cert;
            }

            Debug.println("getCertificateWithFreshSession: No certificate found with fresh session");
            // cert is null here, so the caller simply receives null while finally still wipes the
            // lease.
            return cert;
        } catch (Exception e) {
            if (pinLease.isFromCache() && isWrongPin(e)) {
                // Cached PIN proved wrong; it is dropped but the user is not re-prompted here.
                invalidateCachedPin("getCertificateWithFreshSession: Cleared cached PIN after wrong PIN");
            }
            throw e;
        } finally {
            // Wipes the lease's array on every exit; the cache keeps its own clone and is not
            // affected.
            pinLease.close();
        }
    }

    /**
     * True if any throwable in the cause chain reports CKR_FUNCTION_CANCELED
     * (the PIN dialog timed out or was cancelled) — not a wrong PIN.
     */
    public static boolean isQpinTimeout(Throwable t) {
        // Walks the whole cause chain. Example: a wrapper whose own message lacks the code but
        // whose cause says CKR_FUNCTION_CANCELED gives true. The match is case-sensitive.
        for (Throwable cur = t; cur != null; cur = cur.getCause()) {
            String msg = cur.getMessage();
            if (msg != null && msg.contains("CKR_FUNCTION_CANCELED")) return true;
        }
        return false;
    }

    /**
     * True if any throwable in the cause chain looks like a PKCS#11 wrong-PIN
     * indicator (CKR_PIN_INCORRECT, CKR_PIN_LEN_RANGE, CKR_PIN_LOCKED, etc.).
     * Detection is by substring on the messages of the cause chain.
     */
    private static boolean isWrongPin(Throwable t) {
        // Null messages are skipped rather than ending the walk, so a deeper cause can still
        // match. The test is case-sensitive on the raw constant names, unlike analyzeError, which
        // lowercases first.
        for (Throwable cur = t; cur != null; cur = cur.getCause()) {
            String msg = cur.getMessage();
            if (msg == null) continue;
            if (msg.contains("CKR_PIN_INCORRECT")
                    || msg.contains("CKR_PIN_LEN_RANGE")
                    || msg.contains("CKR_PIN_LOCKED")
                    || msg.contains("CKR_USER_PIN_LOCKED")
                    || msg.contains("CKR_PIN_INVALID")
                    || msg.contains("CKR_PIN_EXPIRED")) return true;
        }
        return false;
    }

    /** True if any throwable in the cause chain is the SunPKCS11 "but token only has N" error. */
    private static boolean isSlotCountError(Throwable t) {
        // Both slot loops use it to stop trying higher slot indexes once the driver reports fewer
        // slots than requested, since every later index fails in the same way.
        for (Throwable cur = t; cur != null; cur = cur.getCause()) {
            String msg = cur.getMessage();
            if (msg != null && msg.contains("but token only has")) return true;
        }
        return false;
    }

    /** Drops the cached PIN from memory; later prompts must re-run user entry. */
    public static void clearCachedPin() {
        // Only the PIN is dropped; cached certificates keep their remaining lifetime.
        invalidateCachedPin("Cached PIN cleared");
    }

    /** Remove a security provider if it exists. */
    public static void removeProviderIfExists(String name) {
        // Null names are ignored and any exception from the removal, such as a SecurityException,
        // is swallowed, so the call never throws.
        if (name == null) return;
        try {
            java.security.Provider p = Security.getProvider(name);
            if (p != null) {
                Security.removeProvider(name);
                logDebug("Removed PKCS#11 provider: " + name);
            }
        } catch (Exception e) {
        }
    }

    /** Hex(SHA-1(content)) */
    public static String getSha1Hash(byte[] content) throws java.security.NoSuchAlgorithmException {
        // Hashes the given bytes whole; callers pass a DER-encoded certificate and compare the
        // result with other thumbprints ignoring case.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        return Hex.getString(md.digest(content));
    }

    // === PUBLIC ENTRY ===
    public static BTSignatureCertificate getCertificateOnToken() {
        // Every Exception ends in null after logging, so callers cannot tell a cancel from a
        // failure; Errors still propagate.
        try {
            // Run the CCID fix flow first, unless in silent diagnostics mode.
            if (!diagSilentUI()) {
                // The fix flow gets no parent window and a callback that forwards its messages to
                // the INFO log with a prefix.
                CcidFixFlow.runIfNeeded(null, msg -> logInfo("[CCID-FLOW]" + msg));
            }
            return getCertificateOnTokenInternal();
        } catch (Exception e) {
            logError("Final safety net caught: " + e.getMessage());
            return null;
        }
    }


    // === MAIN LOGIC ===
    public static BTSignatureCertificate getCertificateOnTokenInternal() throws Exception {
        // A still-valid session entry short-circuits everything, including the card-presence wait,
        // so a token removed during the last five minutes is not noticed here.
        BTSignatureCertificate cached = getCachedCertificate();
        if (cached != null) return cached;

        logInfo("Starting Mac credential detection...");

        // Wait up to 60 s for a card; exit cleanly if none appears or the user cancels.
        if (!ensureCardPresent(60_000L)) {
            logInfo("getCertificateOnTokenInternal: no card after wait/cancel — exiting cleanly");
            // Same clean exit as in getCertificateWithFreshSession: the JVM ends with status 0 and
            // the shutdown hook removes providers.
            System.exit(0);
        }

        // Preferred path: CryptoTokenKit; fall through to PKCS#11 if no identity comes back.
        BTSignatureCertificate ctkCert = tryMacCtk();
        // Unlike getCertificateWithFreshSession, no thumbprint is checked and the non-EAR
        // confirmation is not asked: the CTK certificate chosen by EAR preference is returned
        // directly.
        if (ctkCert != null) {
            logInfo("getCertificateOnTokenInternal: returning CTK cert: " + ctkCert.getCertificate().getSubjectDN());
            logInfo("Certificate obtained via CryptoTokenKit (no DOK PIN dialog needed)");
            return ctkCert;
        }
        logInfo("getCertificateOnTokenInternal: no CTK cert — falling to PKCS#11");

        boolean hasOpenSC = false;

        try {
            // Get available drivers
            Map<String, String> drivers = getAvailableDrivers();
            // The discovered driver list is recorded for diagnostic reports before any load is
            // attempted.
            DiagnosticReporter.setDriverInfo(drivers.toString());

            if (!drivers.isEmpty()) {
                // Automatic path — try each discovered library with a single prompt
                logInfo("Attempting comprehensive driver discovery: trying all discovered drivers and slots with one PIN");
                // One PIN is asked for all drivers and slots. A cancelled prompt or a locked token
                // ends the whole method with null and skips the Keychain fallback.
                BorrowedPin pinLease = borrowSmartCardPin(true, 0, "getCertificateOnTokenInternal");
                if (pinLease == null) return null;
                try {
                    // With no thumbprint, each driver yields its EAR-preferred certificate and the
                    // first driver with any usable key entry wins.
                    BTSignatureCertificate auto = attemptCertificateLoadAcrossAllLibraries(drivers, pinLease.pin(), null);
                    if (auto != null) {
                        // A prompted PIN is cached, or a cached one has its window slid, only
                        // after a certificate came back.
                        pinLease.markSuccess();
                        return auto;
                    }
                } catch (Exception e) {
                    if (pinLease.isFromCache() && isWrongPin(e)) {
                        invalidateCachedPin("getCertificateOnTokenInternal: Cleared cached PIN after wrong PIN");
                    }
                    // The rethrown exception reaches the generic catch below, which tries the
                    // Keychain and then shows an error report.
                    throw e;
                } finally {
                    pinLease.close();
                }
            }

            // Fallback: macOS Keychain
            logInfo("No certificate found via comprehensive discovery. Trying macOS Keychain fallback...");
            // When a card sits in a reader but no non-Apple token is listed, the method returns
            // null here without trying the Keychain.
            if (isCardPresentButPcscBlocked()) {
                logInfo("Stuck CTK plugin detected (card in reader, PCSC empty) — prompting reinsert");
                if (!diagSilentUI()) {
                    showStuckCtkDialog();
                }
                return null;
            }
            BTSignatureCertificate keychainCert = tryKeychainStore();
            if (keychainCert != null) {
                logInfo("Certificate obtained from macOS Keychain (CryptoTokenKit path)");
                return keychainCert;
            }

            logInfo("No signing certificate in macOS Keychain. Checking for OpenSC driver...");

            // Fallback: show installation dialog only if OpenSC is not available
            Map<String, String> availableDrivers = getAvailableDrivers();
            // The test looks at paths, lowercased, so any driver whose file path contains "opensc"
            // counts, wherever it lives.
            hasOpenSC = availableDrivers.values().stream()
                .anyMatch(path -> path.toLowerCase().contains("opensc"));

            logInfo("Checking for OpenSC driver. Available drivers: " + availableDrivers.size());
            logInfo("Has OpenSC driver: " + hasOpenSC);

            // Without such a driver the user gets the install dialog, unless silent mode is on,
            // and the result is null.
            if (!hasOpenSC) {
                logInfo("No OpenSC driver found - showing installation dialog");
                if (!diagSilentUI()) {
                    showNoDriversDialog();
                }
                return null;
            }

            // If we have OpenSC, let the user pick a driver
            if (!availableDrivers.isEmpty()) {
                logInfo("Found " + availableDrivers.size() + " available drivers (including OpenSC)");
                // Silent mode skips the choice and ends in null. selectDriver returns the path of
                // a single driver without showing a dialog.
                String selectedLibrary = diagSilentUI() ? null : selectDriver(availableDrivers);
                if (selectedLibrary != null) {
                    // A new lease is borrowed inside, so a still-valid cached PIN is reused
                    // without a dialog. A discovered path missing from the built-in table is named
                    // "Unknown Token" in prompts and errors.
                    return loadSignatureCertificateFromLibrary(selectedLibrary);
                }
            } else {
                // Fallback when no drivers found
                showNoDriversDialog();
            }

            return null;

        } catch (UserFriendlyException e) {
            // Raised by loadSignatureCertificateFromLibrary with a finished, localized message; it
            // is caught before the generic handler so that message reaches the dialog unchanged.
            logError("User-friendly error: " + e.getMessage());
            logInfo("Trying macOS Keychain fallback after user-friendly error...");
            BTSignatureCertificate keychainCert = tryKeychainStore();
            if (keychainCert != null) {
                logInfo("Certificate obtained from macOS Keychain after user-friendly error");
                return keychainCert;
            }
            DiagnosticReporter.setError(e.getMessage(), e);
            if (!diagSilentUI()) {
                // The same message is passed both as the dialog text and as the report detail.
                DiagnosticReporter.showErrorDialogWithReport(null, e.getMessage(), 
                    getLocalizedText(LocalizationKeys.TOKEN_ACCESS_ERROR), e.getMessage());
            }
            return null;
        } catch (Exception e) {
            // Also reached by a wrong PIN from the automatic scan, after any cached copy of that
            // PIN was dropped, and by the plain "No PKCS#11" style failures.
            logError("Unexpected error in getCertificateOnToken: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            // stuck plugin
            if (isCardPresentButPcscBlocked()) {
                logInfo("Stuck CTK plugin detected after exception — prompting reinsert");
                if (!diagSilentUI()) {
                    showStuckCtkDialog();
                }
                return null;
            }
            logInfo("Trying macOS Keychain fallback after PKCS#11 failure...");
            BTSignatureCertificate keychainCert = tryKeychainStore();
            if (keychainCert != null) {
                logInfo("Certificate obtained from macOS Keychain after PKCS#11 failure");
                return keychainCert;
            }

            logInfo("Keychain fallback also failed. Checking for OpenSC driver...");

            // Check if OpenSC driver is available before showing dialog
            try {
                Map<String, String> availableDrivers = getAvailableDrivers();
                hasOpenSC = availableDrivers.values().stream()
                    .anyMatch(path -> path.toLowerCase().contains("opensc"));

                logInfo("After exception - checking for OpenSC driver. Available drivers: " + availableDrivers.size());
                logInfo("Has OpenSC driver: " + hasOpenSC);

                if (!hasOpenSC) {
                    logInfo("No OpenSC driver found after exception - showing installation dialog");
                    showNoDriversDialog();
                    return null;
                }
            } catch (Exception ex) {
                // A failure of this OpenSC check is only logged; the flow continues to the generic
                // error report.
                logError("Failed to check for OpenSC after exception: " + ex.getMessage());
            }

            DiagnosticReporter.setError(e.getMessage(), e);
            if (!diagSilentUI()) {
                // The report names "token system" as the target and carries the raw exception
                // message as detail.
                DiagnosticReporter.showErrorDialogWithReport(null,
                    getLocalizedText(LocalizationKeys.ERROR_CANNOT_ACCESS, "token system"),
                    getLocalizedText(LocalizationKeys.TOKEN_ACCESS_ERROR), e.getMessage());
            }
            return null;
        }
    }

    /**
     * Quick check whether a PKCS#11 library can open a keystore on any of
     * slots 0..4 without a PIN. Returns {@code true} on the first slot that
     * loads; stops early when the driver reports fewer slots than requested.
     */
    private static boolean probeLibraryForPresentToken(String libraryPath) {
        // Passing -1 adds no detected slot, so the order is plain 0, 1, 2, 3, 4.
        int[] slotsToTry = buildSlotsToTry(-1);
        for (int slotCandidate : slotsToTry) {
            File cfgFile = null;
            java.security.Provider pkcs11 = null;
            boolean addedProvider = false;
            try {
                // The name is fixed per slot, so a provider with that name may already be
                // registered; it is then reused, and only a provider added by this call is removed
                // in finally. Example: slot 2 gives a provider named SunPKCS11-MacProbe_s2.
                String cfg = "name=MacProbe_s" + slotCandidate + "\n" +
                        "library=" + libraryPath + "\n" +
                        "slotListIndex=" + slotCandidate + "\n";

                // The config is written to a temporary file because configure() is given a file
                // path here; deleteOnExit backs up the delete in finally.
                cfgFile = File.createTempFile("pkcs11probe", ".cfg");
                cfgFile.deleteOnExit();
                try (FileWriter w = new FileWriter(cfgFile)) {
                    w.write(cfg);
                }
                logDebug("Probing library " + libraryPath + " slot " + slotCandidate);

                logDebug("JVM info: " + System.getProperty("java.version") + " " + System.getProperty("os.arch"));
                logDebug("About to instantiate SunPKCS11 with config: " + cfgFile.getAbsolutePath());
                long startTime = System.currentTimeMillis();

                // configure() on the unconfigured base provider returns a new provider bound to
                // this library and slot, and the library is loaded at this point, which is why the
                // time is logged.
                pkcs11 = Security.getProvider("SunPKCS11").configure(cfgFile.getAbsolutePath());
                
                long endTime = System.currentTimeMillis();
                logDebug("SunPKCS11 instantiation took " + (endTime - startTime) + "ms");

                java.security.Provider existing = Security.getProvider(pkcs11.getName());
                if (existing == null) {
                    Security.addProvider(pkcs11);
                    addedProvider = true;
                } else {
                    pkcs11 = existing;
                }

                KeyStore ks = KeyStore.getInstance("PKCS11", pkcs11);
                // Loading with no password sends no PIN, so any slot that loads means a token
                // answered without spending a PIN attempt.
                ks.load(null, null);
                return true;
            } catch (Exception ex) {
                logDebug("Probe failed for " + libraryPath + " slot " + slotCandidate + ": " + ex.getClass().getSimpleName() + ": " + ex.getMessage());
                // Print first 10 causes for drivers that bury useful context under deep wrappers
                Throwable cause = ex.getCause();
                int depth = 1;
                while (cause != null && depth < 10) {
                    logDebug("  cause[" + depth + "]: " + cause.getClass().getName() + ": " + cause.getMessage());
                    cause = cause.getCause();
                    depth++;
                }
                // If the driver reports fewer slots than requested, continuing to iterate
                // won't help — same error repeats. Stop probing this library.
                if (isSlotCountError(ex)) {
                    logInfo("Token reports fewer slots than requested — stopping probe for " + libraryPath);
                    break;
                }
            } finally {
                try {
                    if (pkcs11 != null && addedProvider) {
                        Security.removeProvider(pkcs11.getName());
                        logDebug("Removed probed PKCS#11 provider: " + pkcs11.getName());
                    }
                } catch (Exception ignored) { }
                // The temporary file goes on every outcome; finally runs before the true result
                // reaches the caller, so even a successful probe leaves no provider behind.
                if (cfgFile != null && cfgFile.exists()) cfgFile.delete();
            }
        }
        logDebug("No token found on any slot (0-4) for " + libraryPath);
        return false;
    }

    // === KEYCHAIN FALLBACK (macOS CryptoTokenKit / system certificate store) ===
    private static BTSignatureCertificate tryKeychainStore() {
        try {
            // Reads the macOS Keychain through the JDK KeychainStore type. ks.load(null, null)
            // needs no password, and getKey below is also called without one.
            KeyStore ks = KeyStore.getInstance("KeychainStore");
            ks.load(null, null);
            Enumeration<String> aliases = ks.aliases();
            List<BTSignatureCertificate> candidates = new ArrayList<>();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                // Only entries with a private key count; trusted-certificate entries are skipped.
                if (!ks.isKeyEntry(alias)) continue;
                Certificate c = ks.getCertificate(alias);
                if (!(c instanceof X509Certificate)) continue;
                X509Certificate x509 = (X509Certificate) c;

                // Skip expired certificates
                try {
                    x509.checkValidity();
                } catch (Exception expired) {
                    logDebug("KeychainStore: skipping expired cert: " + alias);
                    continue;
                }

                // Skip certificates that don't have digitalSignature key usage (bit 0)
                // or nonRepudiation (bit 1)
                boolean[] ku = x509.getKeyUsage();
                // Bit 0 of key usage is digitalSignature and bit 1 nonRepudiation; a certificate
                // without the extension (null) is kept. Examples: [false, true] is kept, [false,
                // false, true] is skipped, and a one-element [false] is skipped.
                if (ku != null && !ku[0] && (ku.length < 2 || !ku[1])) {
                    logDebug("KeychainStore: skipping cert without digitalSignature/nonRepudiation: " + alias);
                    continue;
                }

                // Skip Apple developer certificates (not for PDF signing)
                if (isAppleDeveloperCert(x509, alias)) {
                    logDebug("KeychainStore: skipping Apple developer cert: " + alias);
                    continue;
                }

                // An entry whose key comes back null is skipped rather than returned without a
                // key.
                PrivateKey key = (PrivateKey) ks.getKey(alias, null);
                if (key == null) continue;

                logInfo("KeychainStore: found signing cert: " + x509.getSubjectDN() + " [" + alias + "]");
                // May queue a one-time trust-install prompt on the event thread; this loop does
                // not wait for the answer.
                maybeOfferPostSignumTrustInstall(x509);

                Certificate[] chain = ks.getCertificateChain(alias);
                X509Certificate[] x509Chain = null;
                if (chain != null) {
                    // Chain members that are not X.509 are dropped; a missing chain stays null
                    // instead of becoming a one-element array as on the PKCS#11 path.
                    x509Chain = Arrays.stream(chain)
                            .filter(cert -> cert instanceof X509Certificate)
                            .map(cert -> (X509Certificate) cert)
                            .toArray(X509Certificate[]::new);
                }

                BTSignatureCertificate result = new BTSignatureCertificate(x509, key, x509Chain);
                result.setProviderName("KeychainStore");
                result.setKeyAlias(alias);
                candidates.add(result);
            }
            if (candidates.isEmpty()) {
                logInfo("KeychainStore: no valid signing certificate found");
                return null;
            }
            // Several usable identities collapse into one: the first EAR certificate, otherwise
            // the first one in alias order.
            return selectPreferredCertificate(candidates);
        } catch (Exception e) {
            // Any failure, a missing KeychainStore type included, gives null so callers move on.
            logDebug("KeychainStore fallback failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Probe macOS CryptoTokenKit for an eObčanka token identity and wrap it as a
     * BTSignatureCertificate carrying the CTK identity. Returns null if the path is
     * disabled, the bridge fails or no usable identity is present (caller falls
     * through to PKCS#11 / KeychainStore).
     */
    private static BTSignatureCertificate tryMacCtk() {
        // Index 2 of the stack trace is the caller of this method (0 is getStackTrace, 1 is this
        // method), which tells the two entry flows apart in the log.
        logInfo("tryMacCtk: called from " + Thread.currentThread().getStackTrace()[2].getMethodName());
        // Enabled unless btsigner.useMacCtk is set to something other than "true"
        // (case-insensitive); "false" or any other value turns this path off.
        if (!Boolean.parseBoolean(System.getProperty("btsigner.useMacCtk", "true"))) {
            logInfo("tryMacCtk: disabled via system property");
            return null;
        }
        try {
            List<MacCtkBridge.CtkIdentity> ids = new ArrayList<>();
            // Every identity that is not kept has its native certificate reference released here;
            // kept identities carry their reference onward inside the result.
            for (MacCtkBridge.CtkIdentity id : MacCtkBridge.findIdentities()) {
                if (isEobcankaTokenId(id.tokenId)) {
                    ids.add(id);
                } else {
                    MacCtkBridge.releaseRef(id.secCertRef);
                }
            }

            if (ids.isEmpty()) {
                // No eObčanka token — other tokens go through PKCS#11.
                logDebug("tryMacCtk: no eObčanka token identity present (other tokens stay on legacy PKCS#11 path)");
                return null;
            }

            List<BTSignatureCertificate> candidates = new ArrayList<>();
            for (MacCtkBridge.CtkIdentity id : ids) {
                X509Certificate x509 = id.certificate;

                // Same validity, key-usage and developer-certificate filters as the Keychain path;
                // each rejected identity releases its reference before the loop moves on.
                try { x509.checkValidity(); }
                catch (Exception expired) {
                    logDebug("tryMacCtk: skipping expired cert " + x509.getSubjectDN());
                    MacCtkBridge.releaseRef(id.secCertRef);
                    continue;
                }

                boolean[] ku = x509.getKeyUsage();
                if (ku != null && !ku[0] && (ku.length < 2 || !ku[1])) {
                    logDebug("tryMacCtk: skipping cert without digitalSignature/nonRepudiation: " + x509.getSubjectDN());
                    MacCtkBridge.releaseRef(id.secCertRef);
                    continue;
                }

                // The subject DN string stands in for an alias; it begins with an attribute name
                // such as "CN=", so only the subject and issuer tests of isAppleDeveloperCert can
                // match here.
                if (isAppleDeveloperCert(x509, x509.getSubjectDN().getName())) {
                    logDebug("tryMacCtk: skipping Apple developer cert " + x509.getSubjectDN());
                    MacCtkBridge.releaseRef(id.secCertRef);
                    continue;
                }

                logInfo("tryMacCtk: candidate cert " + x509.getSubjectDN() + " (tokenId=" + id.tokenId + ")");
                // The chain holds only the leaf and the key is null: signing with this result goes
                // through the CTK identity attached below, not through a Java PrivateKey.
                X509Certificate[] chain = new X509Certificate[] { x509 };
                BTSignatureCertificate result = new BTSignatureCertificate(x509, null, chain);
                result.setProviderName("MacCtk");
                result.setKeyAlias(id.tokenId);
                result.setMacCtkIdentity(id);
                candidates.add(result);
            }

            if (candidates.isEmpty()) {
                logInfo("tryMacCtk: no usable signing identity in CryptoTokenKit");
                return null;
            }
            // Picks the first EAR candidate, otherwise the first one kept.
            return selectPreferredCertificate(candidates);
        } catch (Throwable t) {
            // Catching Throwable means bridge failures of any kind, linkage errors from native
            // code included, end in null so the PKCS#11 path still runs.
            logDebug("tryMacCtk failed: " + t.getClass().getSimpleName() + (t.getMessage() != null ? ": " + t.getMessage() : ""));
            return null;
        }
    }

    /** Scope gate: the CTK fast path only fires for the native eObčanka token. */
    private static boolean isEobcankaTokenId(String tokenId) {
        // A null ID never matches. The test is a case-sensitive substring search for three fixed
        // markers, so any other CTK token is released and left to the PKCS#11 path.
        if (tokenId == null) return false;
        return tokenId.contains("Eop2v1CzeToken")
                || tokenId.contains("EopCzeToken")
                || tokenId.contains("cz.monetplus.eOP");
    }

    /** Detects Apple developer certificates, which are not used for document signing. */
    private static boolean isAppleDeveloperCert(X509Certificate cert, String alias) {
        // Tries prefixes of the lowercased alias first, then substrings of the lowercased subject
        // and of the issuer; the issuer test is case-sensitive, unlike the other two. An exception
        // while reading names counts as not a developer certificate.
        String aliasLc = alias != null ? alias.toLowerCase() : "";
        if (aliasLc.startsWith("developer id ")
                || aliasLc.startsWith("apple development")
                || aliasLc.startsWith("apple distribution")
                || aliasLc.startsWith("mac developer")
                || aliasLc.startsWith("3rd party mac developer")
                || aliasLc.startsWith("iphone developer")
                || aliasLc.startsWith("iphone distribution")) {
            return true;
        }
        try {
            String subject = cert.getSubjectX500Principal().getName().toLowerCase();
            if (subject.contains("developer id installer")
                    || subject.contains("developer id application")
                    || subject.contains("apple development:")
                    || subject.contains("apple distribution:")
                    ) return true;
            String issuer = cert.getIssuerX500Principal().getName();
            if (issuer.contains("Apple Worldwide Developer Relations")
                    || issuer.contains("Developer ID Certification Authority")
                    || issuer.contains("Apple Application Integration")) return true;
        } catch (Exception ignored) {}
        return false;
    }

    // Offer the PostSignum root install at most once per session
    private static volatile boolean postSignumPrompted = false;

    private static void maybeOfferPostSignumTrustInstall(X509Certificate cert) {
        // The flag is set before the prompt is queued, so later certificates in the same process
        // never queue another, even if the first prompt was declined. If the install check throws,
        // the flag stays false and a later certificate tries again.
        if (postSignumPrompted) return;
        try {
            String issuer = cert.getIssuerX500Principal().getName();
            // Only certificates whose issuer name contains the checked issuer string go on; the
            // test is case-sensitive.
            if (!issuer.contains("PostSignum")) return;
            if (PostSignumTrustInstaller.isRootInstalled()) return;
            postSignumPrompted = true;
            logInfo("PostSignum cert detected, root not trusted — offering install");
            // The installer's dialog runs later on the event thread, so this method returns at
            // once without waiting for the user.
            SwingUtilities.invokeLater(() -> {
                PostSignumTrustInstaller.installWithPrompt(null);
            });
        } catch (Exception e) {
            logDebug("maybeOfferPostSignumTrustInstall: " + e.getMessage());
        }
    }
    /**
     * Looks only at OU attributes of the subject, parsed with Bouncy Castle from the DER form.
     * Example: OU "Elektronické autorizační razítko" lowercases to text containing "elektronick",
     * "autoriz" and "raz", so it counts; an OU containing only "autoriz" does not. Multi-valued
     * RDNs are read by their first value only, and any parse failure counts as not EAR.
     */
    private static boolean isEarCertificate(X509Certificate x509) {
        try {
            X500Name subject = X500Name.getInstance(x509.getSubjectX500Principal().getEncoded());
            RDN[] ous = subject.getRDNs(BCStyle.OU);
            for (RDN ou : ous) {
                String ouVal = IETFUtils.valueToString(ou.getFirst().getValue()).toLowerCase();
                if (ouVal.contains("elektronick") && ouVal.contains("autoriz") && ouVal.contains("raz")) {
                    logInfo("EAR certificate detected via OU: " + ouVal);
                    return true;
                }
            }
        } catch (Exception e) {
            logDebug("EAR check failed: " + e.getMessage());
        }
        return false;
    }

    private static BTSignatureCertificate selectPreferredCertificate(List<BTSignatureCertificate> candidates) {
        // Order matters: candidates arrive in alias or identity order and the first EAR wins, so
        // of two EAR certificates the one listed first is chosen.
        if (candidates.isEmpty()) return null;
        // Prefer EAR if present
        for (BTSignatureCertificate c : candidates) {
            if (isEarCertificate(c.getCertificate())) {
                logInfo("Preferred EAR certificate selected: " + c.getCertificate().getSubjectDN());
                return c;
            }
        }
        // Fall back to first candidate
        BTSignatureCertificate fallback = candidates.get(0);
        logInfo("No EAR certificate found, using first available: " + fallback.getCertificate().getSubjectDN());
        return fallback;
    }

    /**
     * Pick a signing certificate from {@code candidates}. When {@code wantedThumbprint} is provided
     * (non-empty), require an exact match — otherwise return {@code null} so the caller can move on
     * to the next driver/slot instead of silently signing with a different cert.
     * Without a wanted thumbprint, fall through to EAR preference.
     */
    private static BTSignatureCertificate selectCertificate(List<BTSignatureCertificate> candidates, String wantedThumbprint) {
        if (candidates.isEmpty()) return null;
        if (wantedThumbprint != null && !wantedThumbprint.isEmpty()) {
            for (BTSignatureCertificate c : candidates) {
                String tp = getCertificateThumbprint(c.getCertificate());
                // The match ignores case, and once a thumbprint is given EAR preference plays no
                // part.
                if (wantedThumbprint.equalsIgnoreCase(tp)) {
                    logInfo("selectCertificate: thumbprint match — " + c.getCertificate().getSubjectDN());
                    return c;
                }
            }
            logInfo("selectCertificate: " + candidates.size() + " cert(s) here, none match requested thumbprint — skipping this driver/slot");
            return null;
        }
        return selectPreferredCertificate(candidates);
    }

    /**
     * Session-level cache for the "proceed with non-EAR certificate?" decision, so the prompt
     * appears at most once per Java process. null = not asked yet, TRUE/FALSE = decision made.
     */
    private static volatile Boolean sessionNonEarConfirmed = null;

    private static boolean confirmNonEarCertificateOnce(X509Certificate cert) {
        // Both answers are remembered: a decline makes every later non-EAR certificate in this
        // process return false without a dialog, and a headless or failed dialog is remembered as
        // true.
        Boolean remembered = sessionNonEarConfirmed;
        if (remembered != null) {
            if (!remembered) logInfo("Non-EAR cert: session-level cancel (user already declined).");
            return remembered;
        }
        boolean confirmed = confirmNonEarCertificate(cert);
        sessionNonEarConfirmed = confirmed;
        return confirmed;
    }

    /**
     * Show a warning dialog when the chosen certificate is not in the EAR OU category.
     * Returns true if the user confirms usage, false if they cancel.
     */
    private static boolean confirmNonEarCertificate(X509Certificate cert) {
        try {
            // The validator's summary is appended only when it is non-empty. The Czech warning
            // text is fixed here and not taken from the localization tables.
            BTEarValidator.Result r = BTEarValidator.validate(cert);
            String detail = (r.summary != null && !r.summary.isEmpty())
                ? "\n\nDetail: " + r.summary : "";
            String msg = "Vybraný certifikát nevypadá jako Elektronické autorizační razítko (EAR)\n" +
                         "České komory architektů ani ČKAIT." + detail +
                         "\n\nStavební úřad pravděpodobně podpis odmítne jako neplatný " +
                         "(verifikátor ISSŘ vyžaduje EAR podle § 13 zák. 360/1992 Sb.).\n\n" +
                         "Opravdu chcete tento certifikát použít?";
            // Without a display, proceed without asking
            if (java.awt.GraphicsEnvironment.isHeadless()) {
                // Without a display no dialog can be shown, so the answer is true.
                logInfo("Headless mode — non-EAR cert proceed (would have warned): " + r.summary);
                return true;
            }
            Object[] options = {"Použít", "Zrušit"};
            // Option 0 proceeds and option 1, the default, cancels. showOptionDialog returns the
            // chosen index, so only index 0 (equal to YES_OPTION) counts as consent; closing the
            // window returns CLOSED_OPTION (-1) and counts as cancel.
            int answer = JOptionPane.showOptionDialog(null, msg, "Certifikát není EAR",
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
                null, options, options[1]);
            return answer == JOptionPane.YES_OPTION;
        } catch (Exception ex) {
            logDebug("Non-EAR confirmation dialog failed: " + ex.getMessage());
            return true; // Don't block signing on dialog failure
        }
    }

    private static Map<String, String> getAvailableDrivers() {
        // Keys are friendly names and values file paths; the LinkedHashMap keeps the sorted order
        // for callers that iterate. Example: entries "PKCS#11 Driver (libx.so)" and "OpenSC
        // PKCS#11" come out OpenSC first, the rest by case-sensitive name.
        Map<String, String> drivers = new LinkedHashMap<>();

        // Discover all drivers on disk, OpenSC first, then by name
        Map<String, String> discoveredDrivers = discoverAllPKCS11DriversFast();
        discoveredDrivers.entrySet().stream()
                .sorted((e1, e2) -> {
                    boolean e1OpenSC = e1.getKey().toLowerCase().contains("opensc");
                    boolean e2OpenSC = e2.getKey().toLowerCase().contains("opensc");
                    if (e1OpenSC && !e2OpenSC) return -1;
                    if (!e1OpenSC && e2OpenSC) return 1;
                    return e1.getKey().compareTo(e2.getKey());
                })
                .forEach(entry -> drivers.put(entry.getKey(), entry.getValue()));

        return drivers;
    }

    private static Map<String, String> discoverAllPKCS11DriversFast() {
        // A ConcurrentHashMap, because the parallel stream below writes to it from several threads
        // at once.
        Map<String, String> discoveredDrivers = new ConcurrentHashMap<>();

        // Falls back to the HOME environment variable only when user.home is unset; the two user
        // paths are built from whatever this gives.
        String home = System.getProperty("user.home", System.getenv("HOME"));

        String[] searchPaths = {
            // System library paths
            "/usr/local/lib/", "/opt/homebrew/lib/", "/usr/lib/", "/Library/",
            // Common PKCS#11 subdirectories
            "/usr/local/lib/pkcs11/", "/opt/homebrew/lib/pkcs11/", "/usr/lib/pkcs11/",
            // Specific vendor directories
            "/Library/OpenSC/lib/", "/Library/bit4id/pkcs11/", "/usr/local/lib/ProIDPlus/", "/usr/local/lib/eOPCZE/",

            // ===== CZECH eID / eOBČANKA PATHS =====
            "/Library/Application Support/Monet+/",
            // Alternative eID locations
            "/Library/Application Support/eObcanka/",
            "/Library/Application Support/CzechEID/",
            // User-specific eID paths
            home + "/Library/Application Support/Monet+/",
            home + "/Library/Application Support/eObcanka/"
        };

        logInfo("Searching " + searchPaths.length + " directories for PKCS#11 drivers...");
        // The directories overlap, since a parent walked three levels deep also covers the
        // subfolders listed separately, so the same file is often found twice; searchDirectoryFast
        // ignores a repeat of an identical path.
        Arrays.stream(searchPaths)
            .parallel() // use all cores
            .forEach(searchPath -> {
                try {
                    Path path = Paths.get(searchPath);
                    // Missing directories are only logged, and an error in one directory does not
                    // stop the others.
                    if (Files.exists(path) && Files.isDirectory(path)) {
                        searchDirectoryFast(path, discoveredDrivers);
                    } else {
                        logDebug("Directory not found: " + searchPath);
                    }
                } catch (Exception e) {
                    logDebug("Error searching " + searchPath + ": " + e.getMessage());
                }
            });

        logInfo("Driver discovery found " + discoveredDrivers.size() + " drivers total.");
        // The copy has no defined order; getAvailableDrivers sorts it afterwards.
        return new LinkedHashMap<>(discoveredDrivers); // return a copy
    }

    private static void searchDirectoryFast(Path directory, Map<String, String> discoveredDrivers) {
        // Walks at most three levels below the directory. Files.walk does not follow symbolic
        // links by default, and an I/O failure during the walk abandons the rest of this
        // directory.
        try (Stream<Path> files = Files.walk(directory, 3)) {
            // Collect all regular files up to depth 3
            List<Path> allFiles = files
                    .parallel() // use multiple threads
                    .filter(Files::isRegularFile)
                    .collect(Collectors.toList());

            // The name filter runs first, then the cheap file checks; an exception for one file
            // skips only that file.
            allFiles.stream()
                    .filter(path -> isPKCS11DriverFile(path.getFileName().toString()))
                    .forEach(path -> {
                        try {
                            if (validateDriverFileFast(path.toFile())) {
                                String friendlyName = generateFriendlyName(path.getFileName().toString(), path.toString());
                                String pathStr = path.toString();

                                String key = friendlyName;
                                // handle duplicate names
                                String existing = discoveredDrivers.putIfAbsent(key, pathStr);
                                // A second path with the same friendly name gets a key with its
                                // filename appended, such as "OpenSC PKCS#11 [opensc-pkcs11.so]".
                                // putIfAbsent checks and puts in one step, so parallel walks
                                // neither overwrite nor drop each other's entries.
                                if (existing != null && !existing.equals(pathStr)) {
                                    key = friendlyName + " [" + path.getFileName() + "]";
                                    existing = discoveredDrivers.putIfAbsent(key, pathStr);
                                }

                                // A third path whose bracketed key is also taken is not added.
                                // Only newly added keys are logged, so repeats of an identical
                                // path stay silent.
                                if (existing == null) {
                                    logInfo("Found PKCS#11 driver: " + key + " at " + path);
                                }
                            }
                        } catch (Exception e) {
                            // Ignore validation/parse errors for speed
                        }
                    });

        } catch (IOException e) {
            // Ignore IO errors for speed
        }
    }

    private static boolean validateDriverFileFast(File file) {
        // Accepts readable regular files from 1,024 to 104,857,600 bytes (100 MiB) ending in .so,
        // .dylib or .dll, ignoring case. Example: an 800-byte libpkcs11-stub.so is rejected while
        // a 2 MB opensc-pkcs11.so passes. Nothing here checks that the file really is a PKCS#11
        // library; a wrong file fails later in configure().
        if (!file.exists() || !file.isFile() || !file.canRead()) return false;
        long fileSize = file.length();
        if (fileSize < 1024 || fileSize > 104857600) return false; // 1KB to 100MB

        String fileName = file.getName().toLowerCase();
        if (!fileName.endsWith(".so") && !fileName.endsWith(".dylib") && !fileName.endsWith(".dll")) return false;

        return true;
    }

    private static boolean isPKCS11DriverFile(String fileName) {
        // Substring match on the lowercased file name only; the directory does not count, so a
        // library inside a vendor folder needs one of these markers in its own name.
        String lowerFileName = fileName.toLowerCase();
        return lowerFileName.contains("pkcs11") ||
                lowerFileName.contains("bit4") ||
                lowerFileName.contains("proid") ||
                lowerFileName.contains("etpkcs11") ||
                lowerFileName.contains("opensc") ||
                lowerFileName.contains("p11proxy") ||
                // Czech eID drivers
                lowerFileName.contains("obcanka") ||
                lowerFileName.contains("czeid") ||
                lowerFileName.contains("eidmw") ||
                lowerFileName.contains("eopcze") ||
                lowerFileName.contains("eop2v1") ||
                lowerFileName.contains("eopproxy");
    }


    /**
     * The first matching rule wins, so rule order decides the name. Path tests are case-sensitive
     * and file-name tests see the name as given, not lowercased. Example:
     * /usr/local/lib/libfoo-pkcs11.dylib matches no rule and becomes "PKCS#11 Driver
     * (libfoo-pkcs11.dylib)". Names double as map keys, so two drivers given the same name get
     * bracketed suffixes in searchDirectoryFast.
     */
    private static String generateFriendlyName(String fileName, String fullPath) {

        // ===== PRIORITY ORDER: Most specific to least specific =====

        // 1. Bit4id TokenME
        if (fullPath.contains("bit4id")) {
            return "TokenME EVO (Bit4id)";
        }

        // 2. ProID+ v2
        if (fullPath.contains("ProIDPlus")) {
            return "ProID+ v2";
        }

        // 3. OpenSC
        if (fullPath.contains("OpenSC") || fileName.contains("opensc")) {
            return "OpenSC PKCS#11";
        }

        // 4. SafeNet eToken
        if (fullPath.contains("SafeNet") || fileName.contains("etpkcs11")) {
            return "SafeNet eToken 5110CC";
        }

        // 5. Czech eID / eOBČANKA — specific vendor, check before generic
        if (fullPath.contains("eOPCZE") || fullPath.contains("Monet+") ||
            fullPath.contains("eObcanka") || fullPath.contains("CzechEID") ||
            fileName.contains("eopproxy") || fileName.contains("eopcze") ||
            fileName.contains("eop2v1") || fileName.contains("p11proxy") ||
            fileName.contains("obcanka") || fileName.contains("czeid") ||
            fileName.contains("eidmw")) {
            return "eObčanka (Czech eID)";
        }

        // 6. Bit4id generic
        if (fileName.contains("bit4")) {
            return "Bit4id PKCS#11";
        }

        // 7. ProID generic
        if (fileName.contains("proid")) {
            return "ProID+ PKCS#11";
        }

        // 8. Fallback: descriptive name from filename
        return "PKCS#11 Driver (" + fileName + ")";
    }

    private static Map<String, String> getPredefinedDrivers() {
        // Only table entries whose file exists are kept, in table order. Several entries share the
        // OpenSC name, so a later existing path replaces an earlier one in the same position: with
        // both the /opt/homebrew/lib and /usr/local/lib copies present, the map holds the
        // /usr/local/lib path.
        final Map<String, String> drivers = new LinkedHashMap<>();
        Arrays.stream(PKCS11_LIBRARIES)
                .forEach(libDef -> {
                    String friendlyName = libDef[0];
                    String libraryPath = libDef[1];
                    File libFile = new File(libraryPath);
                    if (libFile.exists()) {
                        drivers.put(friendlyName, libraryPath);
                        logDebug("Predefined driver: " + friendlyName + " at " + libraryPath);
                    }
                });
        return drivers;
    }

    private static String selectDriver(Map<String, String> drivers) {
        // With one driver no dialog appears. The map must not be empty, since driverNames[0] would
        // then throw. The list shows friendly names with the first preselected; cancel gives null,
        // otherwise the chosen name maps back to its path.
        if (drivers.size() == 1) return drivers.values().iterator().next();
        String[] driverNames = drivers.keySet().toArray(new String[0]);
        String selected = (String) JOptionPane.showInputDialog(
                null, getLocalizedText(LocalizationKeys.NO_TOKEN_SELECT_DRIVER),
                getLocalizedText(LocalizationKeys.DRIVER_SELECTION), JOptionPane.QUESTION_MESSAGE,
                null, driverNames, driverNames[0]);
        return (selected != null) ? drivers.get(selected) : null;
    }

    /**
     * Classify a certificate-load failure: retry the PIN or fail with a user message
     */
    private static ErrorAnalysis analyzeError(Exception e, int attemptNumber, int maxAttempts, String friendlyName) {
        // Checks run in a fixed order and the first match decides, so PIN keywords win over every
        // later rule. Messages and type names are lowercased first, so all matching ignores case.
        final String errorMsg = (e.getMessage() != null) ? e.getMessage().toLowerCase() : "";
        final String exceptionType = e.getClass().getSimpleName().toLowerCase();

        logDebug("Analyzing error - Type: " + e.getClass().getSimpleName() + ", Message: " + e.getMessage());

        // PIN Errors - Always Retry (exact-match keywords only)
        if (errorMsg.contains("pin_incorrect") || errorMsg.contains("ckr_pin_incorrect") ||
            errorMsg.contains("bad pin") || errorMsg.contains("wrong pin") ||
            errorMsg.contains("incorrect pin") ||
            errorMsg.contains("authentication failed") ||                    // Failed login attempt
            errorMsg.contains("failed login") ||
            errorMsg.contains("login failed") ||                             // Another failed login pattern
            (exceptionType.contains("ioexception") && errorMsg.equals("load failed"))) {  // Failed login pattern
            // Example: "CKR_PIN_INCORRECT" matches after lowercasing, and an IOException whose
            // whole message is "load failed" lands here too; "Load failed: timeout" does not,
            // because that test needs an exact match.
            logDebug("Detected clear PIN error - retrying");
            return ErrorAnalysis.retryPin();
        }

        // Library/Driver Errors - Fail Immediately
        if (errorMsg.contains("library") && (errorMsg.contains("not found") || errorMsg.contains("cannot load"))) {
            // Needs "library" together with one of the two phrases; the message names a generic
            // "driver" instead of the friendly name.
            logDebug("Detected library/driver error - failing immediately");
            return ErrorAnalysis.failImmediately(getLocalizedText(LocalizationKeys.ERROR_DRIVER_INCOMPATIBLE, "driver"));
        }

        // Driver/Platform Incompatibility - Fail Immediately
        if (errorMsg.contains("no such algorithm") || errorMsg.contains("provider not available")) {
            logDebug("Detected algorithm/provider error - failing immediately");
            return ErrorAnalysis.failImmediately(getLocalizedText(LocalizationKeys.ERROR_DRIVER_INCOMPATIBLE, "driver"));
        }

        // Hardware/Reader Errors - Fail Immediately
        if (errorMsg.contains("device not found") || errorMsg.contains("reader not found") ||
            errorMsg.contains("no readers")) {
            logDebug("Detected reader hardware error - failing immediately");
            return ErrorAnalysis.failImmediately(getLocalizedText(LocalizationKeys.ERROR_READER_NOT_FOUND));
        }

        // "PKCS11 not found" from the keystore - Fail Immediately (no token inserted)
        if (errorMsg.contains("pkcs11 not found") ||
            (exceptionType.contains("keystoreexception") && errorMsg.contains("pkcs11"))) {
            // Any KeyStoreException mentioning pkcs11 is read as an empty reader, as is the exact
            // phrase "pkcs11 not found" in any exception.
            logDebug("Detected SafeNet 'no token' error pattern (KeyStoreException: PKCS11 not found)");
            return ErrorAnalysis.failImmediately(getLocalizedText(LocalizationKeys.ERROR_NO_TOKEN_IN_READER, friendlyName));
        }

        // Complex InvocationTargetException Analysis
        if (exceptionType.contains("invocationtargetexception")) {
            // Only the direct cause is examined, one level down; deeper causes are not read.
            final Throwable cause = e.getCause();

            // No Cause - Treat as No Token Found
            if (cause == null) {
                logDebug("InvocationTargetException with null cause - treating as no token");
                return ErrorAnalysis.failImmediately(getLocalizedText(LocalizationKeys.ERROR_NO_TOKEN_IN_READER, friendlyName));
            }

            final String causeMsg = (cause.getMessage() != null) ? cause.getMessage().toLowerCase() : "";
            final String causeType = cause.getClass().getSimpleName().toLowerCase();

            logDebug("InvocationTargetException cause: " + cause.getClass().getSimpleName() + ": " + causeMsg);

            // ProviderException "initialization failed" is treated as no token
            if (causeType.contains("providerexception") && causeMsg.contains("initialization failed")) {
                logDebug("Detected universal 'no token' pattern (ProviderException: initialization failed)");
                return ErrorAnalysis.failImmediately(getLocalizedText(LocalizationKeys.ERROR_NO_TOKEN_IN_READER, friendlyName));
            }

            // Specific error analysis via cause message
            // Legacy OpenSC pattern: no token (string-based)
            if (causeMsg.contains("ckr_token_not_present") ||
                causeMsg.contains("no token") ||
                (causeMsg.contains("slot") && causeMsg.contains("empty")) ||
                causeMsg.isEmpty()) {

                logDebug("Detected legacy OpenSC 'no token' pattern");
                // An empty cause message is treated like an explicit no-token report.
                return ErrorAnalysis.failImmediately(getLocalizedText(LocalizationKeys.ERROR_NO_TOKEN_IN_READER, friendlyName));
            }

            // PKCS11 general errors - handle by count of same error
            if (causeMsg.contains("pkcs11")) {
                logDebug("Detected ambiguous PKCS11 error");
                // Any other cause mentioning pkcs11 becomes a no-token error only from the second
                // failure on.
                return handleAmbiguousNoTokenError(attemptNumber, "PKCS11 general");
            }
        }

        // Token Not Recognized - Give PIN Another Chance (First Time Only)
        if (errorMsg.contains("token not recognized") || errorMsg.contains("unknown token") ||
            errorMsg.contains("no token")) {
            logDebug("Detected explicit 'token not recognized' error");
            // attemptNumber counts failures so far, so 1 means the first failure: the user gets
            // one more prompt, then the error is final.
            if (attemptNumber == 1) {
                return ErrorAnalysis.retryPin();
            } else {
                return ErrorAnalysis.failImmediately(getLocalizedText(LocalizationKeys.ERROR_TOKEN_NOT_RECOGNIZED, "token"));
            }
        }

        // Slot-related issues - handled like ambiguous no-token errors
        if (errorMsg.contains("slot") && (errorMsg.contains("not found") || errorMsg.contains("invalid"))) {
            // Example: "slot 3 not found" retries on the first failure and becomes a no-token
            // error on the second.
            logDebug("Detected slot-related error");
            return handleAmbiguousNoTokenError(attemptNumber, "slot error");
        }

        // Authentication Required - Retry PIN
        if (errorMsg.contains("user_not_logged_in") || errorMsg.contains("not logged in") ||
            errorMsg.contains("authentication required")) {
            logDebug("Detected authentication required - retrying PIN");
            return ErrorAnalysis.retryPin();
        }

        // Fallback Logic - For unknown errors, try PIN first
        logWarning("Unknown error pattern - Exception: " + e.getClass().getSimpleName() +
                   ", Message: '" + errorMsg + "', Attempt: " + attemptNumber);

        // Unknown messages retry on failures 1 and 2 and give up on the third, matching the
        // caller's limit of three prompts.
        if (attemptNumber <= 2) {
            logDebug("Unknown error on attempt " + attemptNumber + " - assuming PIN issue");
            return ErrorAnalysis.retryPin();
        } else {
            logDebug("Unknown error on final attempt - giving up");
            return ErrorAnalysis.failWithContext(getLocalizedText(LocalizationKeys.ERROR_GENERIC_MULTIPLE_ATTEMPTS));
        }
    }

    /**
     * Handle ambiguous no-token errors (InvocationTargetException cause, slot errors, etc.)
     * After 2 tries of the same pattern, assume no token found
     */
    private static ErrorAnalysis handleAmbiguousNoTokenError(int attemptNumber, String errorType) {
        // attemptNumber is the caller's overall failure count, not a count of this particular
        // pattern, so two different ambiguous errors in a row also end in the no-token message.
        logDebug("Handling ambiguous no-token error (type: " + errorType + ") on attempt " + attemptNumber);

        // After 2 tries of the same pattern, assume no token
        if (attemptNumber >= 2) {
            logDebug("Same error pattern " + attemptNumber + " times - assuming no token");
            return ErrorAnalysis.failImmediately(getLocalizedText(LocalizationKeys.ERROR_NO_TOKEN_FOUND, "selected driver"));
        } else {
            logDebug("First occurrence of error pattern - giving PIN another chance");
            return ErrorAnalysis.retryPin();
        }
    }

    /**
     * Load a certificate from the selected library, prompting for the PIN up to 3 times.
     * The friendly name comes from the predefined driver list.
     */
    private static BTSignatureCertificate loadSignatureCertificateFromLibrary(String libraryPath) throws Exception {
        // The friendly name comes only from the built-in table; a discovered path that is not in
        // it is shown as "Unknown Token".
        String friendlyName = Arrays.stream(PKCS11_LIBRARIES).filter(def -> def[1].equals(libraryPath)).map(def -> def[0]).findFirst().orElse("Unknown Token");
        File libFile = new File(libraryPath);
        // A missing file is reported as an incompatible driver before any PIN prompt.
        if (!libFile.exists()) {
            String driverError = getLocalizedText(LocalizationKeys.ERROR_DRIVER_INCOMPATIBLE, friendlyName);
            throw new UserFriendlyException(driverError);
        }

        boolean hasProtectedAuthPath = false; // never attempt protected auth path on macOS
        logInfo("Driver selected: " + friendlyName + " (" + libraryPath + ")");
        logInfo("Protected authentication path: " + (hasProtectedAuthPath ? "yes" : "no"));
        int MAX_PIN_ATTEMPTS = 3;
        int pinAttempts = 0;
        while (pinAttempts < MAX_PIN_ATTEMPTS) {
            logDebug("Showing PIN prompt for '" + friendlyName + "' (attempt " + (pinAttempts+1) + "/" + MAX_PIN_ATTEMPTS + ")");
            // pinAttempts doubles as the prompt's attempt number, so the first dialog is the plain
            // one and later ones read "Attempt 2" and "Attempt 3". A still-valid cached PIN is
            // used without any dialog.
            BorrowedPin pinLease = borrowPinWithFriendlyName(true, friendlyName, pinAttempts, "attemptCertificateLoad");
            if (pinLease == null) return null;
            try {
                BTSignatureCertificate result = attemptCertificateLoad(libraryPath, friendlyName, pinLease.pin(), null);
                if (result == null) return null; // no certificate found - do not retry PIN
                pinLease.markSuccess();
                return result;
            } catch (Exception e) {
                // Counted before analysis, so analyzeError sees 1 for the first failure.
                pinAttempts++;
                // Only a wrong cached PIN is dropped; after any other failure a cached PIN stays
                // valid and the next round reuses it without prompting.
                if (pinLease.isFromCache() && isWrongPin(e)) {
                    invalidateCachedPin("attemptCertificateLoad: Cleared cached PIN after wrong PIN");
                }
                ErrorAnalysis analysis = analyzeError(e, pinAttempts, MAX_PIN_ATTEMPTS, friendlyName);
                switch (analysis.action) {
                    case RETRY_PIN:
                        logWarning("Retrying PIN for " + friendlyName + " (attempt " + pinAttempts + "/" + MAX_PIN_ATTEMPTS + ")");
                        // Example with a limit of three: failure 1 shows "2 attempts remaining",
                        // failure 2 shows "1", and failure 3 shows the too-many-attempts report
                        // and throws.
                        if (pinAttempts >= MAX_PIN_ATTEMPTS) {
                            String finalMessage = getLocalizedText(LocalizationKeys.ERROR_PIN_TOO_MANY_ATTEMPTS,
                                friendlyName, String.valueOf(MAX_PIN_ATTEMPTS));
                            DiagnosticReporter.setError(finalMessage, e);
                            if (!diagSilentUI()) {
                                DiagnosticReporter.showErrorDialogWithReport(null, finalMessage, getLocalizedText(LocalizationKeys.PIN_ERROR), "PIN too many attempts");
                            }
                            throw new UserFriendlyException(finalMessage);
                        }
                        String retryMessage = getLocalizedText(LocalizationKeys.INCORRECT_PIN_RETRY, String.valueOf(MAX_PIN_ATTEMPTS - pinAttempts));
                        if (!diagSilentUI()) {
                            JOptionPane.showMessageDialog(null, retryMessage, getLocalizedText(LocalizationKeys.PIN_ERROR), JOptionPane.WARNING_MESSAGE);
                        }
                        break;
                    case FAIL_IMMEDIATELY:
                    case FAIL_WITH_CONTEXT:
                        // Both fail kinds end the loop at once, throwing the localized message
                        // chosen by analyzeError.
                        throw new UserFriendlyException(analysis.userMessage);
                }
            } finally {
                // Each round wipes its lease, whether it returns, throws or loops.
                pinLease.close();
            }
        }
        throw new UserFriendlyException(getLocalizedText(LocalizationKeys.ERROR_ACCESS_FAILED, friendlyName));
    }

    /**
     * Certificate loading across slots - returns certificate with EAR preference
     * and requires a thumbprint match if one is provided
     */
    private static BTSignatureCertificate attemptCertificateLoad(String libraryPath, String friendlyName, char[] pin, String wantedThumbprint) throws Exception {
        logInfo("attemptCertificateLoad: ENTER driver=" + friendlyName + " (" + libraryPath + ") wantedThumbprint=" + ((wantedThumbprint!=null&&!wantedThumbprint.isEmpty())?wantedThumbprint:"(none)"));
        // Prepare slots list (slot 0 first, then the remaining slots 1-4)
        int detectedSlot = 0;
        // With detectedSlot 0 the order is 0, 1, 2, 3, 4; another value would be tried first and
        // not repeated later.
        int[] slotsToTry = buildSlotsToTry(detectedSlot);
        boolean successForThisSlot = false;
        Exception lastError = null;

        for (int slotCandidate : slotsToTry) {
            // PKCS#11 provider creation for this slot
            File cfgFile = null;
            java.security.Provider pkcs11 = null;

            try {
                // nanoTime makes every provider name new, so configure() never collides with a
                // provider still registered from an earlier call. Example: slot 1 yields a
                // provider named SunPKCS11-MacCredentialManager_s1_ followed by the time value.
                String unique = "MacCredentialManager_s" + slotCandidate + "_" + System.nanoTime();
                String cfg = "name=" + unique + "\n" +
                        "library=" + libraryPath + "\n" +
                        "slotListIndex=" + slotCandidate + "\n";

                cfgFile = File.createTempFile("pkcs11", ".cfg");
                cfgFile.deleteOnExit();

                try (FileWriter w = new FileWriter(cfgFile)) {
                    w.write(cfg);
                }

                pkcs11 = Security.getProvider("SunPKCS11").configure(cfgFile.getAbsolutePath());

                // With the unique name above, adding is the normal branch; reusing an existing
                // provider only happens on a name clash.
                java.security.Provider existingProvider = Security.getProvider(pkcs11.getName());
                if (existingProvider == null) {
                    Security.addProvider(pkcs11);
                    logInfo("Registered PKCS#11 provider: " + pkcs11.getName());
                } else {
                    logInfo("PKCS#11 provider already exists: " + pkcs11.getName());
                    pkcs11 = existingProvider;
                }

                // The PIN is passed as a PasswordProtection (a copy, since the caller wipes its array)
                KeyStore.Builder ksb = KeyStore.Builder.newInstance("PKCS11", pkcs11,
                        new KeyStore.PasswordProtection(pin != null ? pin.clone() : null));
                logInfo("attemptCertificateLoad: calling getKeyStore() on " + friendlyName + " slot " + slotCandidate + " (may trigger C_Login depending on driver)");
                // Builds and loads the keystore with the PIN from the protection parameter; a
                // failed login surfaces as an exception from here or from getKey and is checked by
                // isWrongPin below.
                KeyStore ks = ksb.getKeyStore();
                logInfo("attemptCertificateLoad: getKeyStore() returned on " + friendlyName + " slot " + slotCandidate);

                List<BTSignatureCertificate> slotCandidates = new ArrayList<>();
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements()) {
                    String alias = aliases.nextElement();
                    if (!ks.isKeyEntry(alias)) continue;
                    Certificate cert = ks.getCertificate(alias);
                    if (!(cert instanceof X509Certificate)) continue;
                    X509Certificate x509 = (X509Certificate) cert;
                    // Check the thumbprint BEFORE touching the key: getKey may trigger a login,
                    // so aliases that would be rejected anyway are skipped early.
                    String aliasThumbprint = getCertificateThumbprint(x509);
                    if (wantedThumbprint != null && !wantedThumbprint.isEmpty()
                            && !wantedThumbprint.equalsIgnoreCase(aliasThumbprint)) {
                        logInfo("attemptCertificateLoad: alias '" + alias + "' on " + friendlyName
                                + " thumbprint=" + aliasThumbprint + " != requested — skipping getKey (no login, no PIN burn)");
                        continue;
                    }
                    logInfo("attemptCertificateLoad: getKey for alias '" + alias + "' on " + friendlyName + " (thumbprint=" + aliasThumbprint + ", requested=" + ((wantedThumbprint!=null&&!wantedThumbprint.isEmpty())?wantedThumbprint:"(none)") + ") — this triggers C_Login/PIN");
                    // No password is passed here; the keystore was already loaded with the PIN by
                    // the builder.
                    PrivateKey key = (PrivateKey) ks.getKey(alias, null);
                    if (key == null) continue;

                    Certificate[] chain = ks.getCertificateChain(alias);
                    // A missing chain becomes a one-element chain holding the leaf. Arrays.copyOf
                    // into an X509Certificate[] throws ArrayStoreException if any member is not
                    // X.509, which ends this slot as a failed attempt.
                    X509Certificate[] certChain = chain != null
                            ? Arrays.copyOf(chain, chain.length, X509Certificate[].class)
                            : new X509Certificate[]{ x509 };

                    logInfo("Certificate found for " + friendlyName + ": " + x509.getSubjectDN());

                    BTSignatureCertificate result = new BTSignatureCertificate(x509, key, certChain);
                    try {
                        // The setters are wrapped so a failure in either does not lose the
                        // certificate already found.
                        if (pkcs11 != null) result.setProviderName(pkcs11.getName());
                    } catch (Exception ignored) {}
                    try { result.setKeyAlias(alias); } catch (Exception ignored) {}
                    slotCandidates.add(result);
                }

                if (!slotCandidates.isEmpty()) {
                    BTSignatureCertificate selected = selectCertificate(slotCandidates, wantedThumbprint);
                    if (selected != null) {
                        // Only the chosen certificate is cached, under this driver path and slot
                        // index.
                        cacheCertificate(selected, libraryPath, slotCandidate);
                        DiagnosticReporter.setSlotInfo(friendlyName + " (" + libraryPath + ") slot " + slotCandidate);
                        // Setting the flag before returning stops finally from removing the
                        // provider that now backs the returned private key; it stays registered
                        // until the shutdown hook runs.
                        successForThisSlot = true;
                        return selected;
                    }
                    // None of the slot's certs match the requested thumbprint — try the next slot/driver.
                    logDebug("Slot " + slotCandidate + " had certs but none matched requested thumbprint; trying next slot/driver");
                }

                logDebug("No signing certificates found on slot " + slotCandidate + ", trying next slot if any");

            } catch (Exception e) {
                // The PIN is the same for every slot; retrying a wrong PIN only burns more attempts.
                if (isWrongPin(e)) {
                    throw e;
                }
                // Non-PIN errors are remembered and iteration continues with the next slot; only
                // the last one is rethrown if no slot succeeds.
                lastError = e;
                logError("Certificate load attempt failed on slot " + slotCandidate + " for " + friendlyName + ": " + e.getClass().getSimpleName() + ": " + e.getMessage());
                // Print first 10 causes for drivers that bury useful context under deep wrappers
                Throwable cause = e.getCause();
                int depth = 1;
                while (cause != null && depth < 10) {
                    logDebug("  cause[" + depth + "]: " + cause.getClass().getName() + ": " + cause.getMessage());
                    cause = cause.getCause();
                    depth++;
                }
                // If the driver reports fewer slots than requested, no point trying remaining slots.
                if (isSlotCountError(e)) {
                    logInfo("Token reports fewer slots than requested — stopping slot iteration for " + friendlyName);
                    break;
                }
            } finally {
                // Clean up failed provider attempts
                try {
                    // Providers from slots without a result are removed straight away; the
                    // temporary config file goes on every outcome.
                    if (pkcs11 != null && !successForThisSlot) {
                        Security.removeProvider(pkcs11.getName());
                        logDebug("Removed failed PKCS#11 provider: " + pkcs11.getName());
                    }
                } catch (Exception ignored) { }
                if (cfgFile != null && cfgFile.exists()) cfgFile.delete();
            }
        }

        // If we get here, all slots failed
        if (lastError != null) {
            // Even if a later slot ran cleanly but found nothing, an earlier slot's error is what
            // the caller receives. null means every slot loaded without error but none gave a
            // usable certificate.
            throw lastError;
        }
        return null;
    }

    public static class UserFriendlyException extends Exception {
        /**
         * Callers show getMessage() of this exception directly to the user, so the text must
         * already be localized.
         */
        public UserFriendlyException(String userMessage) {
            super(userMessage);
        }
    }

    private static String readStream(InputStream stream) throws IOException {
        // Reads the stream to its end as UTF-8 and appends a newline after every line, the last
        // one included; the stream is closed afterwards. The result is never null.
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }
        }
        return output.toString();
    }

    /** Builds slots to try: detected slot first, then 0-4. */
    private static int[] buildSlotsToTry(int detectedSlot) {
        // A LinkedHashSet keeps first-insertion order and drops repeats. Examples: -1 gives [0, 1,
        // 2, 3, 4]; 0 gives [0, 1, 2, 3, 4]; 3 gives [3, 0, 1, 2, 4].
        LinkedHashSet<Integer> ordered = new LinkedHashSet<>();
        if (detectedSlot >= 0) ordered.add(detectedSlot);
        ordered.add(0);
        ordered.add(1);
        for (int i = 2; i <= 4; i++) ordered.add(i);
        int[] result = new int[ordered.size()];
        int idx = 0;
        for (Integer s : ordered) result[idx++] = s;
        return result;
    }

    /** Logs environment diagnostics. */
    public static void logEnvironmentDiagnostics() {
        // Writes only to the log: it runs full driver discovery and, for every driver found, the
        // system file command to show the library's architecture.
        logInfo("=== PKCS#11 Environment Diagnostics ===");
        logInfo("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + ", JVM arch: " + System.getProperty("os.arch"));

        logInfo("pkcs11-tool: not available (using comprehensive driver discovery)");

        // Print all drivers we probe and their architecture if possible
        Map<String, String> drivers = getAvailableDrivers();
        if (drivers.isEmpty()) {
            logInfo("No known PKCS#11 drivers found on disk.");
        } else {
            for (Map.Entry<String, String> e : drivers.entrySet()) {
                String name = e.getKey();
                String path = e.getValue();
                logInfo("Driver: " + name + " → " + path);
                try {
                    File fileCmd = new File("/usr/bin/file");
                    if (fileCmd.exists()) {
                        ProcessBuilder pb = new ProcessBuilder("/usr/bin/file", path);
                        Process proc = pb.start();
                        // Waits at most four seconds, then reads whatever output is there.
                        proc.waitFor(4, TimeUnit.SECONDS);
                        String desc = readStream(proc.getInputStream()).trim();
                        logDebug("  Arch: " + desc);
                    }
                } catch (Exception ex) {
                    logDebug("  Arch detection failed: " + ex.getMessage());
                }
            }
        }

        logInfo("=== End Diagnostics ===");
    }

    private static void showStuckCtkDialog() {
        try {
            // The HTML body goes into a JLabel so Swing renders its markup; a failure of the
            // dialog is only logged.
            JLabel label = new JLabel(getLocalizedText(LocalizationKeys.ERROR_CARD_BLOCKED_BODY));
            JOptionPane.showMessageDialog(null, label, getLocalizedText(LocalizationKeys.ERROR_CARD_BLOCKED_TITLE), JOptionPane.WARNING_MESSAGE);
        } catch (Exception e) {
            logError("showStuckCtkDialog failed: " + e.getMessage());
        }
    }

    /**
     * True if system_profiler shows a card in a reader (ATR present) but no
     * non-Apple token in the available smart card list.
     */
    static boolean isCardPresentButPcscBlocked() {
        try {
            // Runs system_profiler SPSmartCardsDataType with stderr merged into stdout and parses
            // its text layout; a run longer than four seconds is killed and counts as not blocked.
            ProcessBuilder pb = new ProcessBuilder("system_profiler", "SPSmartCardsDataType");
            pb.redirectErrorStream(true);
            Process proc = pb.start();
            if (!proc.waitFor(4, TimeUnit.SECONDS)) {
                proc.destroyForcibly();
                return false;
            }
            String output = readStream(proc.getInputStream());
            if (output == null) return false;

            // The reader section runs from "Readers:" up to "Reader Drivers:", or to the end of
            // output when that header is missing.
            int readerStart = output.indexOf("Readers:");
            if (readerStart < 0) return false;
            int readerEnd = output.indexOf("Reader Drivers:", readerStart);
            if (readerEnd < 0) readerEnd = output.length();
            String readerSection = output.substring(readerStart, readerEnd);
            // The test covers the whole section, unlike the line-by-line test in anyCardPresent:
            // any "no card present" text anywhere in the reader section cancels an ATR found
            // elsewhere in it.
            boolean cardInReader = readerSection.contains("ATR:") && !readerSection.contains("no card present");
            if (!cardInReader) return false;

            int tokenStart = output.indexOf("Available SmartCards (token)");
            if (tokenStart < 0) return false;
            // The token section runs to the end of the output, so every later line counts as part
            // of it.
            String tokenSection = output.substring(tokenStart);
            // Drop Apple's built-in setoken entries and blank lines
            String stripped = tokenSection.replaceAll("(?m)^\\s*com\\.apple\\.setoken[:a-zA-Z0-9]*:?\\s*$", "")
                    .replaceAll("(?m)^\\s*$", "").trim();
            String[] lines = stripped.split("\n");
            for (int i = 1; i < lines.length; i++) {
                if (!lines[i].trim().isEmpty()) return false;
            }
            return true;
        } catch (Exception e) {
            // Any failure, such as system_profiler not starting, reports not blocked, so callers
            // continue on their normal error paths.
            logDebug("isCardPresentButPcscBlocked: " + e.getMessage());
            return false;
        }
    }

    /** True if any reader reports an ATR; assumes a card is present when the check itself fails. */
    private static boolean anyCardPresent() {
        try {
            // Same system_profiler call with a three-second limit, but the ATR test here is done
            // line by line.
            ProcessBuilder pb = new ProcessBuilder("system_profiler", "SPSmartCardsDataType");
            pb.redirectErrorStream(true);
            Process proc = pb.start();
            // A timeout answers false, while any thrown failure answers true, so a tool that
            // cannot start lets signing go on while a slow one leads to the insert-token wait.
            if (!proc.waitFor(3, TimeUnit.SECONDS)) {
                proc.destroyForcibly();
                return false;
            }
            String output = readStream(proc.getInputStream());
            if (output == null) return false;

            int readerStart = output.indexOf("Readers:");
            if (readerStart < 0) return false;
            int readerEnd = output.indexOf("Reader Drivers:", readerStart);
            if (readerEnd < 0) readerEnd = output.length();
            String readerSection = output.substring(readerStart, readerEnd);
            for (String line : readerSection.split("\n")) {
                if (line.contains("ATR:") && !line.contains("no card present")) return true;
            }
            return false;
        } catch (Throwable t) {
            logDebug("anyCardPresent: system_profiler failed (" + t.getMessage() + ") — assuming card present");
            return true;
        }
    }

    /** Waits up to {@code maxWaitMs} for a card, asking the user to insert one unless in silent mode. */
    private static boolean ensureCardPresent(long maxWaitMs) {
        if (anyCardPresent()) return true;
        logInfo("ensureCardPresent: no card in any PCSC reader — prompting user");
        // Silent mode polls without a dialog; otherwise the user sees the insert-token prompt.
        // Either way the wait ends at maxWaitMs.
        boolean detected = diagSilentUI() ? waitForCardPresentSilently(maxWaitMs) : promptInsertTokenAndPoll(maxWaitMs);
        if (!detected) return false;
        // Runs only after an actual wait, giving CryptoTokenKit up to five seconds to list the new
        // token; a card present from the start skips it.
        waitForCtkTokenSettle(5000L);
        return true;
    }

    /** After insertion, give CryptoTokenKit a moment to register the token. */
    private static void waitForCtkTokenSettle(long maxMs) {
        // Each poll runs system_profiler for up to three seconds, so the total can exceed maxMs by
        // about that much. An interrupt ends the wait early and keeps the flag set.
        long deadline = System.currentTimeMillis() + maxMs;
        while (System.currentTimeMillis() < deadline) {
            if (anyNonAppleCtkTokenRegistered()) {
                logDebug("waitForCtkTokenSettle: CTK token registered, proceeding");
                return;
            }
            try {
                Thread.sleep(300L);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        logDebug("waitForCtkTokenSettle: gave up after " + maxMs + "ms; tryMacCtk may miss the token this round");
    }

    /**
     * The token-section half of isCardPresentButPcscBlocked, without the reader check: true as
     * soon as any non-Apple token line remains. Timeouts and failures give false, so
     * waitForCtkTokenSettle keeps polling until its deadline.
     */
    static boolean anyNonAppleCtkTokenRegistered() {
        try {
            ProcessBuilder pb = new ProcessBuilder("system_profiler", "SPSmartCardsDataType");
            pb.redirectErrorStream(true);
            Process proc = pb.start();
            if (!proc.waitFor(3, TimeUnit.SECONDS)) {
                proc.destroyForcibly();
                return false;
            }
            String output = readStream(proc.getInputStream());
            if (output == null) return false;

            int tokenStart = output.indexOf("Available SmartCards (token)");
            if (tokenStart < 0) return false;
            String section = output.substring(tokenStart);
            String stripped = section.replaceAll("(?m)^\\s*com\\.apple\\.setoken[:a-zA-Z0-9]*:?\\s*$", "")
                    .replaceAll("(?m)^\\s*$", "").trim();
            String[] lines = stripped.split("\n");
            for (int i = 1; i < lines.length; i++) {
                if (!lines[i].trim().isEmpty()) return true;
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    private static boolean waitForCardPresentSilently(long maxWaitMs) {
        // Polls every 500 ms until the deadline; with a 60 s limit that is at most about 120
        // polls, fewer because each poll also takes time. An interrupt returns false with the flag
        // restored.
        long deadline = System.currentTimeMillis() + maxWaitMs;
        while (System.currentTimeMillis() < deadline) {
            if (anyCardPresent()) return true;
            try {
                Thread.sleep(500L);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /**
     * Shows an "insert token" dialog while a background thread polls for a card.
     * The dialog closes when a card is found, on timeout, or when the user cancels.
     */
    private static boolean promptInsertTokenAndPoll(long maxWaitMs) {
        // The poller thread writes and the event thread and the caller read, so the shared flag
        // and dialog reference are atomics.
        AtomicBoolean cardDetected = new AtomicBoolean(false);
        AtomicReference<JDialog> dialogRef = new AtomicReference<>();
        long deadline = System.currentTimeMillis() + maxWaitMs;

        Thread poller = new Thread(() -> {
            // Checks once a second. On success it sets the flag before asking the event thread to
            // close the dialog, so the caller reads true once the modal dialog returns.
            while (System.currentTimeMillis() < deadline) {
                if (anyCardPresent()) {
                    cardDetected.set(true);
                    SwingUtilities.invokeLater(() -> {
                        JDialog d = dialogRef.get();
                        if (d != null && d.isVisible()) d.dispose();
                    });
                    return;
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
            // On timeout the dialog is closed the same way but the flag stays false.
            SwingUtilities.invokeLater(() -> {
                JDialog d = dialogRef.get();
                if (d != null && d.isVisible()) d.dispose();
            });
        }, "card-presence-poller");
        // A daemon thread, so a poller still sleeping does not keep the JVM alive.
        poller.setDaemon(true);
        poller.start();

        String body = getLocalizedText(LocalizationKeys.WAITING_TOKEN_BODY);
        String title = getLocalizedText(LocalizationKeys.WAITING_TOKEN_TITLE);
        String cancelText = getLocalizedText(LocalizationKeys.CANCEL_BUTTON);
        Runnable showDialog = () -> {
            // The pane has a single cancel button. createDialog returns a modal dialog, so
            // setVisible blocks until the dialog is closed by the button, the window control or
            // the poller.
            JOptionPane pane = new JOptionPane(body, JOptionPane.INFORMATION_MESSAGE, JOptionPane.DEFAULT_OPTION,
                    null, new Object[]{ cancelText }, cancelText);
            JDialog d = pane.createDialog(null, title);
            // Kept on top so the prompt is not hidden behind other windows while the poller waits.
            d.setAlwaysOnTop(true);
            dialogRef.set(d);
            d.setVisible(true);
            d.dispose();
        };
        try {
            // invokeAndWait may not be called from the event thread, so an event-thread caller
            // shows the dialog directly; either way this method blocks until the dialog closes.
            if (SwingUtilities.isEventDispatchThread()) {
                showDialog.run();
            } else {
                SwingUtilities.invokeAndWait(showDialog);
            }
        } catch (Exception e) {
            logDebug("promptInsertTokenAndPoll: dialog failed: " + e.getMessage());
            poller.interrupt();
            return false;
        }
        // Stops the poller's sleep when the user cancelled; if it already finished, the interrupt
        // has no effect.
        poller.interrupt();
        // A cancel before detection gives false, which the callers of ensureCardPresent turn into
        // a clean exit.
        return cardDetected.get();
    }

    /**
     * Show the PIN dialog. Probes the token's PIN status first to warn about a low
     * retry counter, and refuses to prompt for a locked token. Returns null on cancel.
     */
    private static char[] promptForPin(String friendlyName, int attemptNumber) {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        boolean eobcankaCard = false;
        String labelText;
        // A first attempt shows the generic token label; later ones show "Enter PIN (Attempt n)"
        // with n one higher than attemptNumber, so attemptNumber 1 gives Attempt 2.
        if (attemptNumber == 0) {
            if (eobcankaCard) {
                labelText = getLocalizedText(LocalizationKeys.ENTER_PIN_EOBCANKA_BODY);
            } else {
                labelText = getLocalizedText(LocalizationKeys.ENTER_PIN_FOR);
            }
        } else {
            labelText = getLocalizedText(LocalizationKeys.ENTER_PIN_RETRY, String.valueOf(attemptNumber + 1));
        }

        MacPkcs11TokenStatus.Status pinStatus = null;
        if (!eobcankaCard) {
            try {
                // Runs driver discovery and asks MacPkcs11TokenStatus for the first token present;
                // any Throwable from this is logged and the dialog is shown without status.
                Map<String, String> drivers = getAvailableDrivers();
                if (!drivers.isEmpty()) {
                    pinStatus = MacPkcs11TokenStatus.findFirstPresentToken(drivers.values());
                    if (pinStatus != null && pinStatus.libraryPath != null) {
                        // Remember the driver that sees the token so it is tried first
                        detectedTokenDriverPath = pinStatus.libraryPath;
                    }
                }
            } catch (Throwable t) {
                logDebug("promptForPin: token status probe failed: " + t.getMessage());
            }
        }

        if (pinStatus != null) {
            logInfo("promptForPin: token=" + pinStatus.tokenLabel + " (" + pinStatus.manufacturer + ") status="
                    + pinStatus.pin + " pinLen=[" + pinStatus.minPinLen + ".." + pinStatus.maxPinLen + "]");
            // A locked token gets an error dialog and null, which callers treat exactly like a
            // cancelled prompt, so no PIN reaches it.
            if (pinStatus.pin == MacPkcs11TokenStatus.PinStatus.LOCKED) {
                // The token label is escaped for &, < and > before it goes into the HTML message.
                JOptionPane.showMessageDialog(null,
                        "<html><body style='width:340px;'><b>Token je zablokovaný</b><br><br>Token „"
                        + pinStatus.tokenLabel.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                        + "\" má zablokovaný PIN po opakovaných nesprávných pokusech. Pro odblokování použijte PUK přes nástroj výrobce tokenu.</body></html>",
                        "Token zablokovaný", JOptionPane.ERROR_MESSAGE);
                return null;
            }
            String banner = null;
            // FINAL_TRY adds a red banner and COUNT_LOW an amber one above the normal label; other
            // states add none.
            if (pinStatus.pin == MacPkcs11TokenStatus.PinStatus.FINAL_TRY) {
                banner = "<font color='#C00000'><b>⚠ Pozor — poslední pokus.</b><br>Při dalším špatném zadání bude token zablokován.</font>";
            } else if (pinStatus.pin == MacPkcs11TokenStatus.PinStatus.COUNT_LOW) {
                banner = "<font color='#A06000'>⚠ Předchozí pokus byl nesprávný.</font>";
            }
            if (banner != null) {
                // An HTML label has its own html tags stripped so it can be nested in the new
                // body; a plain label has newlines turned into <br>. Example: a plain "Enter PIN
                // for token:" ends up after the banner and two breaks inside one HTML body.
                String existing = labelText.startsWith("<html")
                        ? labelText.replaceFirst("(?i)<html[^>]*>", "").replaceFirst("(?i)</html>", "")
                        : labelText.replace("\n", "<br>");
                labelText = "<html><body style='width:360px;'>" + banner + "<br><br>" + existing + "</body></html>";
            }
        }

        JLabel label = new JLabel(labelText);
        JPasswordField passwordField = new JPasswordField(20);
        panel.add(label, BorderLayout.NORTH);
        panel.add(passwordField, BorderLayout.CENTER);

        // Focus the password field once the dialog is shown
        passwordField.addAncestorListener(new AncestorListener() {
            @Override
            public void ancestorAdded(AncestorEvent e) {
                // Focus is requested only once the field is inside a displayed window, and
                // deferred to a later event so it runs after the dialog is shown.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        passwordField.requestFocusInWindow();
                    }
                });
            }

            @Override
            public void ancestorRemoved(AncestorEvent e) {}

            @Override
            public void ancestorMoved(AncestorEvent e) {}
        });

        String title;
        if (attemptNumber == 0) {
            if (eobcankaCard) {
                title = getLocalizedText(LocalizationKeys.ENTER_PIN_EOBCANKA_TITLE);
            } else if (friendlyName.equals(getLocalizedText(LocalizationKeys.ENTER_PIN_SMART_CARD))) {
                title = getLocalizedText(LocalizationKeys.SMART_CARD_DETECTION);
            } else {
                title = getLocalizedText(LocalizationKeys.PIN_REQUIRED);
            }
        } else {
            title = getLocalizedText(LocalizationKeys.PIN_RETRY_TITLE);
        }

        // OK returns the typed characters as a new array that the lease then owns and wipes;
        // cancel or closing the window returns null. An empty field on OK gives an empty array,
        // not null.
        int result = JOptionPane.showConfirmDialog(null, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        return result == JOptionPane.OK_OPTION ? passwordField.getPassword() : null;
    }

    public static SystemRequirements checkSystemRequirements() {
        SystemRequirements req = new SystemRequirements();

        // Example: os.arch "aarch64" gives arm64, "amd64" gives x64, and "ppc64" gives unknown.
        String arch = System.getProperty("os.arch").toLowerCase();
        if (arch.contains("aarch64") || arch.contains("arm64")) {
            req.architecture = "arm64";
        } else if (arch.contains("x86_64") || arch.contains("amd64")) {
            req.architecture = "x64";
        } else {
            req.architecture = "unknown";
        }

        try {
            // Looks the SunPKCS11 class up by name; if it is missing the JVM has no PKCS#11
            // support, whatever drivers exist on disk.
            Class.forName("sun.security.pkcs11.SunPKCS11");
            req.hasJavaSupport = true;
        } catch (ClassNotFoundException e) {
            req.hasJavaSupport = false;
        }

        // Counts drivers through the same disk discovery that signing uses, so this call also
        // walks all search directories.
        req.availableDrivers = getAvailableDrivers().size();
        req.canWork = req.hasJavaSupport && req.availableDrivers > 0;

        // The three status words follow from the two facts: GOOD needs both, LIMITED means the
        // class exists but no driver was found, NONE means the class is missing.
        if (req.hasJavaSupport && req.availableDrivers > 0) {
            req.recommendation = "Good setup - Java support + " + req.availableDrivers + " drivers available";
            req.status = "GOOD";
        } else if (req.hasJavaSupport) {
            req.recommendation = "Limited - Java support only. Install drivers and OpenSC: brew install opensc";
            req.status = "LIMITED";
        } else {
            req.recommendation = "No PKCS#11 support found";
            req.status = "NONE";
        }
        return req;
    }


    public static class SystemRequirements {
        /**
         * Plain result holder filled by checkSystemRequirements; the defaults describe a system
         * not yet checked.
         */
        public String architecture = "unknown";
        public boolean hasJavaSupport = false;
        public int availableDrivers = 0;
        public boolean canWork = false;
        public String recommendation = "";
        public String status = "UNKNOWN";

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("=== Mac Credential Manager System Check ===\n");
            sb.append("Architecture: ").append(architecture).append("\n");
            sb.append("Status: ").append(status).append("\n\n");
            sb.append("System pkcs11-tool: ❌ Not available (using comprehensive discovery)\n");
            sb.append("Java PKCS#11: ").append(hasJavaSupport ? "✅ Available" : "❌ Not available").append("\n");
            sb.append("Available drivers: ").append(availableDrivers).append("\n\n");
            sb.append("Can work: ").append(canWork ? "✅ Yes" : "❌ No").append("\n");
            sb.append("Recommendation: ").append(recommendation).append("\n");
            return sb.toString();
        }
    }

    private static void logInfo(String message) {
        // INFO goes both to Debug.info and to stdout; WARNING only to stdout; ERROR only to
        // stderr; DEBUG only to Debug.debug with its own prefix.
        Debug.info(message);
        System.out.println("[INFO] " + message);
    }

    private static void logWarning(String message) {
        System.out.println("[WARNING] " + message);
    }

    private static void logError(String message) {
        System.err.println("[ERROR] " + message);
    }

    private static void logDebug(String message) {
        Debug.debug("[DEBUG] " + message);
    }


    private static void showNoDriversDialog() {
        // Modal and without an owner, so the setVisible call at the end blocks the caller until
        // Close or the window control disposes the dialog.
        JDialog dialog = new JDialog((Frame) null, getLocalizedText(LocalizationKeys.NO_PKCS11_SUPPORT), true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setSize(600, 500);
        dialog.setLocationRelativeTo(null);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

        // Create HTML content with proper styling
        JEditorPane editorPane = new JEditorPane();
        editorPane.setContentType("text/html");
        editorPane.setEditable(false);
        // Uses the panel's background so the HTML reads as part of the dialog rather than as a
        // white text box.
        editorPane.setBackground(mainPanel.getBackground());

        String htmlContent = buildNoDriversHtmlContent();
        editorPane.setText(htmlContent);

        // Make links clickable
        editorPane.addHyperlinkListener(new HyperlinkListener() {
            public void hyperlinkUpdate(HyperlinkEvent e) {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                    // Links open in the default browser; if that fails the URL is copied to the
                    // clipboard and shown in a message, and if that fails too it is only logged.
                    String url = e.getURL().toString();
                    try {
                        java.awt.Desktop.getDesktop().browse(java.net.URI.create(url));
                    } catch (Exception ex) {
                        // If browser opening fails, at least copy URL to clipboard
                        try {
                            java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                                .setContents(new java.awt.datatransfer.StringSelection(url), null);
                            JOptionPane.showMessageDialog(dialog, "URL copied to clipboard: " + url, "Link", JOptionPane.INFORMATION_MESSAGE);
                        } catch (Exception ex2) {
                            logError("Failed to open URL or copy to clipboard: " + ex2.getMessage());
                        }
                    }
                }
            }
        });

        JScrollPane scrollPane = new JScrollPane(editorPane);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        mainPanel.add(scrollPane, BorderLayout.CENTER);

        // Button panel
        JPanel buttonPanel = new JPanel(new FlowLayout());
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(e -> dialog.dispose());
        buttonPanel.add(closeButton);

        mainPanel.add(buttonPanel, BorderLayout.SOUTH);

        dialog.add(mainPanel);
        dialog.setVisible(true);
    }

    private static String buildNoDriversHtmlContent() {
        // Only the language picks the text here, not the country, so a locale such as en_CZ gets
        // English even though getLocalizedText would give Czech. The vendor list after the switch
        // is the same for every language.
        StringBuilder html = new StringBuilder();

        html.append("<html><body style='font-family: Arial, Helvetica, sans-serif;'>");

        // Get current locale language
        String language = Locale.getDefault().getLanguage();

        // Localized introduction
        switch (language) {
            case "cs":
                html.append("<h2>Chybí ovladač čipové karty</h2>");
                html.append("<p>Nainstalujte ovladač pro použití podpisu.</p>");

                // OpenSC section
                html.append("<h3>🚀 Doporučeno: OpenSC (univerzální ovladač)</h3>");
                html.append("<ul>");
                html.append("<li>Stáhněte <a href='https://github.com/OpenSC/OpenSC/releases'>instalační .dmg soubor OpenSC</a> (funguje s mnoha různými kartami a tokeny)</li>");
                html.append("<li>Otevřete .dmg soubor a spusťte obsažený .pkg balíček přes <strong>Otevřít</strong> (nutné kvůli podpisu)</li>");
                html.append("<li>Řiďte se pokyny instalačního průvodce a po instalaci restartujte aplikaci</li>");
                html.append("</ul>");

                // Vendor drivers
                html.append("<h3>🔧 Výrobcovské ovladače</h3>");
                break;

            case "de":
                html.append("<h2>Smartcard-Treiber erforderlich</h2>");
                html.append("<p>Bitte installieren Sie einen Treiber für die Nutzung.</p>");

                // OpenSC section
                html.append("<h3>🚀 Empfohlen: OpenSC (universeller Treiber)</h3>");
                html.append("<ul>");
                html.append("<li>Laden Sie die <a href='https://github.com/OpenSC/OpenSC/releases'>OpenSC .dmg-Datei</a> herunter (funktioniert mit vielen Karten und Token)</li>");
                html.append("<li>Öffnen Sie die .dmg-Datei und starten Sie das enthaltene .pkg über <strong>Öffnen</strong> (wegen Signatur erforderlich)</li>");
                html.append("<li>Befolgen Sie den Installationsassistenten und starten Sie die Anwendung nach der Installation neu</li>");
                html.append("</ul>");

                // Vendor drivers
                html.append("<h3>🔧 Herstellertreiber</h3>");
                break;

            default: // English
                html.append("<h2>Smart Card Driver Required</h2>");
                html.append("<p>Please install a driver to enable smart card signing.</p>");

                // OpenSC section
                html.append("<h3>🚀 Recommended: OpenSC (universal driver)</h3>");
                html.append("<ul>");
                html.append("<li>Download the <a href='https://github.com/OpenSC/OpenSC/releases'>OpenSC .dmg installer</a> (works with many smart cards and tokens)</li>");
                html.append("<li>Open the .dmg file and run the included .pkg package via <strong>Open</strong> (required due to signature)</li>");
                html.append("<li>Follow the setup wizard and restart the application after installation</li>");
                html.append("</ul>");

                // Vendor drivers
                html.append("<h3>🔧 Vendor Drivers</h3>");
                break;
        }

        html.append("<ul>");
        html.append("<li><strong>SafeNet eToken 5110 CC</strong> – <a href='https://www.ckait.cz/etoken-5110-cc'>ČKAIT</a> | <a href='https://www.postsignum.cz/etoken_5110_cc.html'>PostSignum</a></li>");
        html.append("<li><strong>TokenME EVO</strong> – <a href='https://www.ckait.cz/tokenme'>ČKAIT</a> | <a href='https://www.postsignum.cz/token_me.html'>PostSignum</a></li>");
        html.append("<li><strong>ProID+Q v2</strong> – <a href='https://www.ckait.cz/proidq-v2'>ČKAIT</a> | <a href='https://proid.cz/ke-stazeni/'>ProID</a></li>");
        html.append("</ul>");

        html.append("</body></html>");

        return html.toString();
    }

    /**
     * Automatic cleanup method for all remaining PKCS#11 providers
     */
    public static void cleanupAllPKCS11Providers() {
        // Every provider whose name starts with SunPKCS11 is removed, which includes the
        // unconfigured base provider itself; afterwards Security.getProvider("SunPKCS11") returns
        // null and the configure calls in the load paths cannot run. The shutdown hook calls it at
        // JVM exit.
        List<java.security.Provider> providersToRemove = new ArrayList<>();

        // Find all PKCS#11 providers
        for (java.security.Provider provider : Security.getProviders()) {
            String name = provider.getName();
            if (name != null && name.startsWith("SunPKCS11")) {
                providersToRemove.add(provider);
            }
        }

        // Remove them
        for (java.security.Provider provider : providersToRemove) {
            Security.removeProvider(provider.getName());
            logDebug("Removed PKCS#11 provider: " + provider.getName());
        }

        if (!providersToRemove.isEmpty()) {
            logInfo("Cleaned up " + providersToRemove.size() + " PKCS#11 providers");
        }
    }

    public static void main(String[] args) {
        try {
            // Manual check run: prints the locale, sample texts and the system check, stops early
            // when no driver or no PKCS#11 class is found, then runs the full detection flow with
            // its dialogs and prints what came back.
            System.out.println("=== Mac Credential Manager - Improved Version ===");
            System.out.println("Current locale: " + Locale.getDefault());
            System.out.println("Language: " + Locale.getDefault().getLanguage());
            System.out.println();

            // Test localization system
            System.out.println("=== Localization Test ===");
            System.out.println("PIN Required (current locale): " + getLocalizedText(LocalizationKeys.PIN_REQUIRED));
            System.out.println("Error message example: " + getLocalizedText(LocalizationKeys.ERROR_NO_TOKEN_FOUND, "TokenME EVO"));
            System.out.println();

            // Check system requirements first
            System.out.println("=== System Requirements Check ===");
            SystemRequirements req = checkSystemRequirements();
            System.out.println(req.toString());

            if (!req.canWork) {
                System.out.println("⚠️ Cannot proceed - no PKCS#11 support available");
                System.out.println("Install OpenSC: brew install opensc");
                return;
            }

            // Test credential detection
            System.out.println("✅ Testing credential detection...");
            System.out.println();

            // Goes through getCertificateOnToken, so load errors appear here as a null result
            // rather than in the catch below.
            BTSignatureCertificate cert = getCertificateOnToken();

            if (cert != null) {
                System.out.println("\n🎉 Certificate and private key found successfully!");
                X509Certificate x509 = cert.getCertificate();
                PrivateKey key = cert.getPrivateKey();
                System.out.println("Subject:      " + x509.getSubjectDN());
                System.out.println("Issuer:       " + x509.getIssuerDN());
                System.out.println("Valid until:  " + x509.getNotAfter());
                System.out.println("Has private key: " + (key != null));
                System.out.println("Private key class: " + (key != null ? key.getClass().getName() : "null"));
                System.out.println("Certificate chain length: " +
                        (cert.getCertificateChain() != null ? cert.getCertificateChain().length : 0));

                System.out.println("\n=== Provider Check ===");
                java.security.Provider[] providers = Security.getProviders();
                for (java.security.Provider provider : providers) {
                    if (provider.getName().contains("PKCS11")) {
                        System.out.println("PKCS#11 Provider found: " + provider.getName());
                        System.out.println("  Info: " + provider.getInfo());
                    }
                }
            } else {
                System.out.println("\nℹ️ No certificate obtained");
                System.out.println("This is normal if no smart card is inserted or user cancelled");
            }

            // Test some localization keys
            System.out.println("\n=== Testing Localization Keys ===");
            System.out.println("Available languages: " + LOCALIZED_TEXTS.keySet());

            // Test a few key messages
            String[] testKeys = {
                LocalizationKeys.DRIVER_SELECTION,
                LocalizationKeys.PIN_REQUIRED,
                LocalizationKeys.ERROR_NO_TOKEN_FOUND,
                LocalizationKeys.ERROR_DRIVER_INCOMPATIBLE
            };

            for (String key : testKeys) {
                System.out.println(key + ": " + getLocalizedText(key, "TestToken"));
            }


        } catch (Exception e) {
            System.err.println("❌ Fatal error: " + e.getMessage());
            e.printStackTrace();

            // Test error message system
            System.out.println("\n=== Error Localization Test ===");
            System.out.println("Localized error would be: " + getLocalizedText(LocalizationKeys.ERROR_ACCESS_FAILED, "TestToken"));
        } finally {
            System.out.println("\n=== Cleanup Test ===");

            System.out.println("PKCS#11 providers before cleanup: " +
                    Arrays.stream(Security.getProviders())
                            .map(java.security.Provider::getName)
                            .filter(name -> name.contains("PKCS11"))
                            .count());

            System.out.println("PKCS#11 providers after cleanup: " +
                    Arrays.stream(Security.getProviders())
                            .map(java.security.Provider::getName)
                            .filter(name -> name.contains("PKCS11"))
                            .count());
        }
    }

    // === LOCALIZATION TESTING ===

    /**
     * Test localization for all languages
     */
    public static void testLocalization() {
        System.out.println("=== Localization Test for All Languages ===");

        String[] languages = {"en", "cs", "de"};
        String testKey = LocalizationKeys.ERROR_NO_TOKEN_FOUND;
        String testParam = "TokenME EVO";

        for (String lang : languages) {
            // Reads the tables directly and bypasses locale choice; a key missing from one table
            // would make get return null and the replace call would then throw.
            Map<String, String> texts = LOCALIZED_TEXTS.get(lang);
            String message = texts.get(testKey).replace("{0}", testParam);
            System.out.println(lang.toUpperCase() + ": " + message);
        }

        System.out.println("\n=== Testing Missing Key Handling ===");
        String missingKey = "non_existent_key";
        // Shows the fallback rule: an unknown key comes back as itself.
        System.out.println("Missing key result: " + getLocalizedText(missingKey));
        System.out.println("This should return the key itself for debugging: " + missingKey);
    }

}
