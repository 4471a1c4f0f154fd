/*
 * Finds a signing certificate by SHA-1 thumbprint on a SafeNet-class PKCS#11 token and returns it
 * with its private key and chain, or returns null so the caller uses other providers.
 * detectSafeNetCertificate first checks that the library file exists, a card is present and a
 * matching reader is attached. It then builds or reuses a SunPKCS11 provider by trying slot
 * indices in turn, borrows a PIN (cached or prompted) and loads the token keystore. The provider,
 * cached PIN and PIN timestamp are shared static state guarded by LOCK. A failed keystore load or
 * key read wipes the cached PIN, so the next call prompts again.
 */
package bt.signer;

import java.awt.MouseInfo;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.UIManager;

/**
 * Windows-only: access to SafeNet / eToken class tokens through the SunPKCS11
 * provider, with the PIN cached in memory for PIN_CACHE_VALIDITY_MS so that
 * signing a batch with the same card asks for the PIN only once.
 *
 * <p>The provider is created lazily, the first time it is needed.</p>
 */
public final class WindowsTokenManager {

    /**
     * SafeNet Authentication Client PKCS#11 library.
     */
    private static final String SAFENET_PKCS11_DLL =
            "C:\\Windows\\System32\\eTPKCS11.dll";

    /** PIN validity window after successful unlock (10 minutes). */
    private static final long PIN_CACHE_VALIDITY_MS = 10L * 60L * 1000L;

    /** 1.5x compared to standard Swing UI font. */
    private static final float PIN_DIALOG_SCALE = 1.5f;

    /**
     * Guards provider creation and every read and write of the PIN cache; the PIN dialog itself is
     * shown without holding it.
     */
    private static final Object LOCK = new Object();
    /**
     * Set once, by the first slot that works, and reused afterwards; nothing shown here sets it
     * back to null.
     */
    private static volatile Provider safenetProvider = null;
    /**
     * The cache owns this array and hands out only clones, so a caller that wipes its copy leaves
     * the cache intact.
     */
    private static volatile char[] cachedPin = null;
    /**
     * Records when the PIN was entered and is not refreshed on reuse, so the ten-minute window
     * counts from entry, not from last use.
     */
    private static volatile long pinTimestamp = 0L;

    private WindowsTokenManager() {
    }

    /** Windows-only check. */
    public static boolean isWindows() {
        // The empty default keeps a missing property from causing a null; the match is a plain
        // lowercase substring test.
        return System.getProperty("os.name", "").toLowerCase().contains("win");
    }

    /**
     * SafeNet PKCS#11 pathway is relevant only when the PKCS#11 library is
     * installed, a card is present AND a SafeNet-class reader is attached.
     */
    private static boolean safeNetContextAvailable() {
        // Checks run from cheapest to most involved, and the first failing one stops the rest, so
        // no reader scan happens without the library file and a card.
        if (!new File(SAFENET_PKCS11_DLL).exists()) {
            Debug.println("WindowsTokenManager: " + SAFENET_PKCS11_DLL
                    + " not present — SafeNet path unavailable");
            return false;
        }
        if (!BTCertificateManager.isAnyCardPresent()) {
            Debug.println("WindowsTokenManager: no card present — SafeNet path skipped");
            return false;
        }
        if (!isSafeNetReaderPresent()) {
            Debug.println("WindowsTokenManager: no SafeNet-class reader present — SafeNet path skipped");
            return false;
        }
        return true;
    }

    /**
     * Check whether a SafeNet-class smart-card reader is currently attached,
     * using {@code javax.smartcardio} reflectively. Match: "safenet", "etoken",
     * "aladdin", "aks", "idprime", "gemalto".
     */
    private static boolean isSafeNetReaderPresent() {
        try {
            // Everything is looked up by reflection, so a missing smartcardio API only lands in
            // the catch below and yields false.
            Class<?> tfClass = Class.forName("javax.smartcardio.TerminalFactory");
            Object factory = tfClass.getMethod("getDefault").invoke(null);
            Object terminals = tfClass.getMethod("terminals").invoke(factory);
            List<?> list = (List<?>) Class.forName("javax.smartcardio.CardTerminals")
                    .getMethod("list").invoke(terminals);
            Method getName = Class.forName("javax.smartcardio.CardTerminal")
                    .getMethod("getName");
            getName.setAccessible(true);
            for (Object term : list) {
                Object nameObj = getName.invoke(term);
                // A null terminal name becomes an empty string, which matches none of the
                // keywords.
                String name = nameObj == null ? "" : nameObj.toString().toLowerCase();
                // Plain substring tests, so any reader name containing one of these fragments
                // counts; the first such terminal returns true.
                if (name.contains("safenet") || name.contains("etoken")
                        || name.contains("aladdin") || name.contains("aks")
                        || name.contains("idprime") || name.contains("gemalto")) {
                    Debug.println("WindowsTokenManager: SafeNet-class reader present: " + nameObj);
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            // Reflective calls wrap the real error in an InvocationTargetException, so its cause
            // is logged when present.
            Throwable c = (t.getCause() != null) ? t.getCause() : t;
            Debug.println("WindowsTokenManager.isSafeNetReaderPresent failed ("
                    + c.getClass().getSimpleName() + ") -> treating as no SafeNet reader");
            return false;
        }
    }

    /**
     * Re-registers our PKCS#11 provider with the JVM if something removed it.
     */
    public static void ensureProviderRegistered() {
        synchronized (LOCK) {
            // Does nothing until a provider has been built, and adds it back only when the JVM no
            // longer lists a provider by that name.
            if (safenetProvider != null
                    && Security.getProvider(safenetProvider.getName()) == null) {
                Security.addProvider(safenetProvider);
                Debug.println("WindowsTokenManager: re-registered provider "
                        + safenetProvider.getName());
            }
        }
    }

    /**
     * Candidate PKCS#11 slot indices ({@code slotListIndex}) tried in order
     * when building the SafeNet provider.
     */
    private static final int[] SLOTS_TO_TRY = { 0, 1, 2, 3, 4 };

    private static Provider getSafeNetProvider() throws Exception {
        synchronized (LOCK) {
            // Fast path: reuse the built provider, re-adding it first if it has been removed from
            // the provider list.
            if (safenetProvider != null) {
                if (Security.getProvider(safenetProvider.getName()) == null) {
                    Security.addProvider(safenetProvider);
                }
                return safenetProvider;
            }

            Exception lastError = null;
            // Slots 0 to 4 are tried in order, and the first one that passes the keystore probe
            // below wins.
            for (int slot : SLOTS_TO_TRY) {
                try {
                    // The slot number is part of the name, so each attempt yields a provider with
                    // a distinct name.
                    String config = ""
                            + "name = SafeNet_s" + slot + "\n"
                            + "library = " + SAFENET_PKCS11_DLL + "\n"
                            + "slotListIndex = " + slot + "\n";
                    // configure takes a file path, so the config text goes to a temp file that
                    // deleteOnExit removes only when the JVM exits.
                    File cfg = File.createTempFile("pkcs11-safenet", ".cfg");
                    cfg.deleteOnExit();
                    try (FileWriter w = new FileWriter(cfg)) {
                        w.write(config);
                    }
                    // If the SunPKCS11 provider itself is absent, the resulting exception is
                    // caught like any other slot failure.
                    Provider p = Security.getProvider("SunPKCS11").configure(cfg.getAbsolutePath());

                    // The result is discarded; this call only serves as a probe, and a throw here
                    // skips the slot before anything is registered or cached.
                    KeyStore.getInstance("PKCS11", p);
                    Security.addProvider(p);
                    safenetProvider = p;
                    Debug.println("WindowsTokenManager: SunPKCS11 provider registered: "
                            + p.getName() + " (slotListIndex=" + slot + ")");
                    return p;
                } catch (Exception e) {
                    lastError = e;
                    Debug.println("WindowsTokenManager: slotListIndex=" + slot
                            + " unusable (" + e.getMessage() + ") — trying next slot");
                }
            }
            // After all five fail, the error from the last slot tried is rethrown; the
            // KeyStoreException is used only if no error was recorded.
            throw lastError != null ? lastError
                    : new KeyStoreException("No usable SafeNet PKCS#11 slot found");
        }
    }

    /**
     * Tries to locate the given certificate thumbprint inside the SafeNet
     * PKCS#11 token. Any failure is logged and results in {@code null}.
     *
     * @return a fully-populated {@link BTSignatureCertificate}, or {@code null}
     *         to signal to the caller that it should fall back to the default
     *         providers.
     */
    public static BTSignatureCertificate detectSafeNetCertificate(String thumbprint) {
        try {
            // Returning here happens before the provider is built or a PIN is requested, so no
            // dialog appears when no token context exists.
            if (!safeNetContextAvailable()) return null;

            Provider p = getSafeNetProvider();
            // Prompting is allowed here, so this may block on the modal PIN dialog when no valid
            // PIN is cached.
            char[] pin = borrowPin(true);
            if (pin == null) {
                Debug.println("WindowsTokenManager: PIN entry cancelled — falling back");
                return null;
            }

            KeyStore ks = KeyStore.getInstance("PKCS11", p);
            try {
                // A PKCS#11 keystore takes no stream, and the PIN acts as the login; a wrong PIN
                // is cleared here so it is not reused for the rest of its ten minutes.
                ks.load(null, pin);
            } catch (Exception loadEx) {
                Debug.error("WindowsTokenManager: keystore load failed ("
                        + loadEx.getMessage() + ") — clearing cached PIN, falling back");
                clearCachedPin();
                return null;
            }

            String matchAlias = null;
            X509Certificate matchCert = null;
            Enumeration<String> aliases = ks.aliases();
            while (aliases.hasMoreElements()) {
                String alias = aliases.nextElement();
                java.security.cert.Certificate c = ks.getCertificate(alias);
                if (!(c instanceof X509Certificate)) continue;
                String tp = BTCertificateManager.getSha1Hash(c.getEncoded());
                // The thumbprint comparison ignores case, and only entries holding a key qualify,
                // so certificate-only entries with the same hash are skipped; the first match ends
                // the scan.
                if (thumbprint.equalsIgnoreCase(tp) && ks.isKeyEntry(alias)) {
                    matchAlias = alias;
                    matchCert = (X509Certificate) c;
                    break;
                }
            }
            if (matchAlias == null) {
                Debug.println("WindowsTokenManager: thumbprint "
                        + thumbprint + " not found on SafeNet token — falling back to default providers");
                return null;
            }

            PrivateKey key;
            try {
                // The same PIN is passed as the key password.
                key = (PrivateKey) ks.getKey(matchAlias, pin);
            } catch (Exception keyEx) {
                Debug.error("WindowsTokenManager: getKey failed ("
                        + keyEx.getMessage() + ") — clearing cached PIN, falling back");
                clearCachedPin();
                return null;
            }
            if (key == null) {
                Debug.println("WindowsTokenManager: getKey returned null — falling back");
                return null;
            }

            java.security.cert.Certificate[] chain = ks.getCertificateChain(matchAlias);
            // When the token holds no chain for the alias, a one-element chain of the matched
            // certificate is used.
            if (chain == null || chain.length == 0) {
                chain = new java.security.cert.Certificate[] { matchCert };
            }
            X509Certificate[] x509Chain = new X509Certificate[chain.length];
            for (int i = 0; i < chain.length; i++) {
                // A non-X.509 element would throw ClassCastException here, which the outer catch
                // turns into a null result.
                x509Chain[i] = (X509Certificate) chain[i];
            }

            BTSignatureCertificate sc =
                    new BTSignatureCertificate(matchCert, key, x509Chain);
            // The provider name and alias are stored on the result alongside the key.
            sc.setProviderName(p.getName());
            sc.setKeyAlias(matchAlias);
            Debug.println("WindowsTokenManager: SafeNet PKCS#11 cert matched (provider="
                    + p.getName() + ", alias=" + matchAlias + ") — using one-PIN-per-batch path");
            return sc;
        } catch (Throwable t) {
            Debug.error("WindowsTokenManager.detectSafeNetCertificate failed ("
                    + t.getMessage() + ") — falling back to default providers");
            int d = 0;
            // Logs up to ten levels of the cause chain, which bounds the walk even on a cyclic or
            // very deep chain.
            for (Throwable cur = t; cur != null && d < 10; cur = cur.getCause(), d++) {
                Debug.error("  [%d] %s: %s", d, cur.getClass().getName(), cur.getMessage());
            }
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            Debug.error("WindowsTokenManager stack:\n%s", sw.toString());
            try {
                // Appends the full trace for this thumbprint to wtm_trace.log in the temp
                // directory; a failure while writing it is ignored and null is still returned.
                File tf = new File(System.getProperty("java.io.tmpdir"),
                        "wtm_trace.log");
                try (PrintWriter pw = new PrintWriter(new FileWriter(tf, true))) {
                    pw.println("==== detectSafeNetCertificate failed (thumbprint="
                            + thumbprint + ") ====");
                    t.printStackTrace(pw);
                }
            } catch (Exception ignored) {
            }
            return null;
        }
    }

    /** Returns cloned PIN or {@code null}. */
    public static char[] borrowPin(boolean allowPrompt) {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            // Example: a PIN entered at time 0 and borrowed at 599999 ms is returned as a clone,
            // while at 600000 ms the test fails and the PIN is wiped.
            if (cachedPin != null && (now - pinTimestamp) < PIN_CACHE_VALIDITY_MS) {
                return cachedPin.clone();
            }
            if (cachedPin != null) {
                Arrays.fill(cachedPin, ' ');
                cachedPin = null;
                pinTimestamp = 0L;
            }
        }
        // Without prompting, an absent or expired PIN simply yields null and no UI is shown.
        if (!allowPrompt) return null;

        // The lock is not held while the dialog is open, so other threads can still use the lock
        // in the meantime.
        char[] entered = promptPin();
        if (entered == null) return null;
        synchronized (LOCK) {
            // The cache keeps its own clone, and the caller receives the entered array itself.
            cachedPin = entered.clone();
            pinTimestamp = System.currentTimeMillis();
        }
        return entered;
    }

    /**
     * Wipes PIN from memory.
     */
    public static void clearCachedPin() {
        synchronized (LOCK) {
            // Overwrite the array before dropping the reference.
            if (cachedPin != null) {
                // The old characters are overwritten with spaces before the reference is dropped,
                // whatever their count.
                Arrays.fill(cachedPin, ' ');
            }
            cachedPin = null;
            pinTimestamp = 0L;
        }
        Debug.println("WindowsTokenManager: cached PIN cleared");
    }

    /**
     * Shows a modal PIN dialog, owned by a tiny always-on-top frame centred on
     * the screen under the mouse pointer. Returns {@code null} on cancel or on
     * any failure.
     */
    private static char[] promptPin() {
        JFrame owner = null;
        try {
            // The field is 14 columns wide; its font is enlarged below.
            JPasswordField pf = new JPasswordField(14);
            JLabel prompt = new JLabel("Zadejte PIN/QPIN k tokenu (čipové kartě):");
            Object[] message = {prompt, pf};

            java.awt.GraphicsConfiguration gc = targetGraphicsConfiguration();
            java.awt.Rectangle screen = gc.getBounds();

            java.awt.Font baseFont = pf.getFont();
            if (baseFont != null) {
                // Final size is base size times screen scale times 1.5; for example, a 12-point
                // font on a 2160-pixel-high screen becomes 12 × 2 × 1.5 = 36.
                float scale = uiScaleFor(screen);
                java.awt.Font bigFont = baseFont.deriveFont(java.awt.Font.PLAIN,
                        baseFont.getSize2D() * scale * PIN_DIALOG_SCALE);
                pf.setFont(bigFont);
                prompt.setFont(bigFont);
                // These UIManager entries are global and stay set after this dialog returns, so
                // later option panes use the same enlarged font.
                UIManager.put("OptionPane.messageFont", bigFont);
                UIManager.put("OptionPane.buttonFont", bigFont);
            }

            // A one-pixel, undecorated, always-on-top owner at the centre of the chosen screen
            // makes the modal dialog appear on that screen and in front.
            owner = new JFrame(gc);
            owner.setUndecorated(true);
            owner.setType(Window.Type.UTILITY);
            owner.setAlwaysOnTop(true);
            owner.setSize(1, 1);
            owner.setLocation(screen.x + screen.width / 2, screen.y + screen.height / 2);
            owner.setVisible(true);
            owner.toFront();

            int option = JOptionPane.showConfirmDialog(owner, message,
                    "PIN",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE);
            // Only OK returns the typed characters; Cancel or closing the dialog gives null.
            if (option == JOptionPane.OK_OPTION) return pf.getPassword();
            return null;
        } catch (Throwable t) {
            Debug.error("WindowsTokenManager.promptPin failed: " +
                    t.getClass().getName() + ": " + t.getMessage());
            Throwable c = t.getCause();
            if (c != null) {
                Debug.error("  promptPin cause: " +
                        c.getClass().getName() + ": " + c.getMessage());
            }
            return null;
        } finally {
            // Runs on every path, including cancel and exceptions, so the helper frame never stays
            // open.
            if (owner != null) {
                owner.dispose();
            }
        }
    }

    /** Scale relative to a 1080-pixel-high screen, clamped to 1..2. */
    private static float uiScaleFor(java.awt.Rectangle screen) {
        // Falls back to 1.4 when no bounds are known or the height is not positive.
        if (screen == null || screen.height <= 0) return 1.4f;
        // Example: a 1440-pixel-high screen gives about 1.33, while a 720-pixel-high one gives
        // 0.67, which is raised to 1.
        float s = screen.height / 1080f;
        if (s < 1f) s = 1f;
        if (s > 2f) s = 2f;
        return s;
    }

    private static java.awt.GraphicsConfiguration targetGraphicsConfiguration() {
        try {
            // Prefers the screen under the mouse pointer; when the pointer info or its device is
            // null, or the lookup throws, the default screen's configuration is used.
            java.awt.PointerInfo pi = MouseInfo.getPointerInfo();
            if (pi != null && pi.getDevice() != null) {
                java.awt.GraphicsConfiguration gc = pi.getDevice().getDefaultConfiguration();
                if (gc != null) return gc;
            }
        } catch (Throwable ignored) {
        }
        return java.awt.GraphicsEnvironment.getLocalGraphicsEnvironment()
                .getDefaultScreenDevice().getDefaultConfiguration();
    }
}
