package bt.signer;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Provider;
import java.security.Security;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads PKCS#11 token state (PIN status, label, etc.) without prompting for the
 * PIN.
 *
 * <h3>How it works:</h3>
 * <ol>
 *   <li>Build a temporary {@code sun.security.pkcs11.SunPKCS11} config string
 *       pointing at the desired driver/slot.</li>
 *   <li>Configure a new SunPKCS11 provider instance with it.</li>
 *   <li>Reach into the provider's internal {@code p11} wrapper and call
 *       {@code C_GetTokenInfo} directly. This is just a read of token
 *       descriptor fields — it does NOT call {@code C_Login}.</li>
 *   <li>Decode the {@code flags} bits into a {@link PinStatus} enum.</li>
 * </ol>
 *
 * <p>The provider is created, read and then discarded; it is never registered
 * with {@code java.security.Security}.
 */
public final class MacPkcs11TokenStatus {

    private MacPkcs11TokenStatus() {}

    /**
     * Enumeration of the PIN-availability states a PKCS#11 token can be in,
     * derived from {@code CK_TOKEN_INFO.flags}.
     */
    public enum PinStatus {
        /** {@code CKF_USER_PIN_INITIALIZED} is not set — no user PIN on this token. */
        NOT_INITIALIZED,
        /** PIN is set and none of the retry/lock flags are raised. */
        OK,
        /** {@code CKF_USER_PIN_COUNT_LOW}: only a few retries left. */
        COUNT_LOW,
        /** {@code CKF_USER_PIN_FINAL_TRY}: this is the last attempt. */
        FINAL_TRY,
        /** {@code CKF_USER_PIN_LOCKED}: token is locked, login will fail. */
        LOCKED,
        /**
         * {@code CKR_TOKEN_NOT_PRESENT}: no card is inserted, or the token is
         * held by a CTK plugin.
         */
        TOKEN_NOT_PRESENT,
        /** The call failed for some other reason (provider couldn't be
         *  initialized, reflection failure, etc.). */
        UNKNOWN
    }

    /**
     * Snapshot of a token's state at probe time. Immutable after construction.
     *
     * <p>Fields:
     * <ul>
     *   <li>{@link #pin} — derived PIN state</li>
     *   <li>{@link #minPinLen} / {@link #maxPinLen} — allowed PIN length range
     *       (from CK_TOKEN_INFO)</li>
     *   <li>{@link #tokenLabel} — {@code CK_TOKEN_INFO.label}, trimmed</li>
     *   <li>{@link #manufacturer} — {@code CK_TOKEN_INFO.manufacturerID}</li>
     *   <li>{@link #rawFlags} — the full {@code CK_TOKEN_INFO.flags} bitmask</li>
     * </ul>
     */
    public static final class Status {
        public final PinStatus pin;             // derived PIN state — usable, locked, etc.
        public final long minPinLen;            // CK_TOKEN_INFO.ulMinPinLen
        public final long maxPinLen;            // CK_TOKEN_INFO.ulMaxPinLen
        public final String tokenLabel;         // CK_TOKEN_INFO.label (trimmed)
        public final String manufacturer;       // CK_TOKEN_INFO.manufacturerID (trimmed)
        /**
         * The full CK_TOKEN_INFO.flags mask, kept so callers can test bits that PinStatus does not
         * cover.
         */
        public final long rawFlags;
        /**
         * Path of the driver that answered the {@code C_GetTokenInfo} call.
         * Only populated by Status instances returned from
         * {@link #findFirstPresentToken}; plain {@link #read(String, int)}
         * results leave this {@code null}.
         */
        public final String libraryPath;

        Status(PinStatus pin, long minPinLen, long maxPinLen, String tokenLabel,
               String manufacturer, long rawFlags) {
            this(pin, minPinLen, maxPinLen, tokenLabel, manufacturer, rawFlags, null);
        }

        Status(PinStatus pin, long minPinLen, long maxPinLen, String tokenLabel,
               String manufacturer, long rawFlags, String libraryPath) {
            this.pin = pin;
            this.minPinLen = minPinLen;
            this.maxPinLen = maxPinLen;
            this.tokenLabel = tokenLabel;
            this.manufacturer = manufacturer;
            this.rawFlags = rawFlags;
            this.libraryPath = libraryPath;
        }

        /**
         * Zero lengths and empty strings mark the absence of data, not real token values.
         */
        public static Status unknown() {
            return new Status(PinStatus.UNKNOWN, 0, 0, "", "", 0);
        }

        public static Status tokenNotPresent() {
            return new Status(PinStatus.TOKEN_NOT_PRESENT, 0, 0, "", "", 0);
        }

        @Override
        public String toString() {
            // Flags are printed in hex so individual CKF bits are easy to read.
            return "TokenStatus{pin=" + pin + ", pinLen=[" + minPinLen + ".." + maxPinLen
                    + "], label='" + tokenLabel + "', manufacturer='" + manufacturer
                    + "', rawFlags=0x" + Long.toHexString(rawFlags) + "}";
        }
    }

    // CKF_* flag bits of CK_TOKEN_INFO.flags.
    private static final long CKF_USER_PIN_INITIALIZED  = 0x00000008L;
    private static final long CKF_USER_PIN_COUNT_LOW    = 0x00010000L;
    private static final long CKF_USER_PIN_FINAL_TRY    = 0x00020000L;
    private static final long CKF_USER_PIN_LOCKED       = 0x00040000L;

    /**
     * Walk the supplied driver paths in order, probing slot 0 of each one, and
     * return a combined {@link Status} for the FIRST driver whose token is
     * usable (PIN state is anything other than {@link PinStatus#TOKEN_NOT_PRESENT}
     * or {@link PinStatus#UNKNOWN}).
     *
     * <p>Two guards applied before probing:
     * <ul>
     *   <li>Drivers under {@code /eOPCZE/} are skipped.</li>
     *   <li>Paths are deduplicated via their parent directory, so only the
     *       first driver of each directory is probed.</li>
     * </ul>
     *
     * @param driverPaths candidate driver paths in priority order (first wins)
     * @return the combined status for the first driver that answered with a
     *         PIN state other than TOKEN_NOT_PRESENT/UNKNOWN, or {@code null}
     *         if no driver answered usefully.
     */
    public static Status findFirstPresentToken(Collection<String> driverPaths) {
        // A null or empty input returns null, just like a list where no driver answered.
        if (driverPaths == null || driverPaths.isEmpty()) return null;
        Set<String> seenDirs = new HashSet<String>();
        for (String p : driverPaths) {
            if (p == null) continue;
            // Any path containing this segment is never probed.
            if (p.contains("/eOPCZE/")) continue;
            // Dedupe by parent dir.
            int slash = p.lastIndexOf('/');
            // For "/a/b/lib.so" the key is "/a/b". A path with no slash is its own key, so a
            // second driver from the same directory is skipped even if its probe would succeed.
            String dir = slash >= 0 ? p.substring(0, slash) : p;
            if (!seenDirs.add(dir)) continue;

            // Only slot 0 of each driver is probed.
            Status s = read(p, 0);
            // NOT_INITIALIZED, LOCKED and the low-count states count as an answer and stop the
            // search. Only TOKEN_NOT_PRESENT and UNKNOWN move on to the next driver.
            if (s.pin != PinStatus.TOKEN_NOT_PRESENT && s.pin != PinStatus.UNKNOWN) {
                // Attach the libraryPath so callers know which driver answered.
                return new Status(s.pin, s.minPinLen, s.maxPinLen,
                        s.tokenLabel, s.manufacturer, s.rawFlags, p);
            }
        }
        return null;
    }

    /**
     * Probe a specific driver/slot and return its current token state.
     *
     * <p>Creates a {@code SunPKCS11} provider from a config written to a temp
     * file and reads {@code C_GetTokenInfo}. Does not call {@code C_Login}.
     *
     * <p>Returns a {@link Status} with {@link PinStatus#UNKNOWN} on any
     * internal failure (reflection missing, class not available, driver
     * refused initialize, etc.), and {@link PinStatus#TOKEN_NOT_PRESENT} when
     * the driver reports {@code CKR_TOKEN_NOT_PRESENT}.
     */
    public static Status read(String libraryPath, int slotIndex) {
        File cfgFile = null;
        Provider provider = null;
        boolean addedProvider = false;
        try {
            // Build SunPKCS11 config string — minimal, just enough to open the slot.
            String name = "MacPkcs11TokenStatus_s" + slotIndex + "_" + System.nanoTime();
            String cfg = "name=" + name + "\n"
                    + "library=" + libraryPath + "\n"
                    + "slotListIndex=" + slotIndex + "\n";
            cfgFile = File.createTempFile("pkcs11status", ".cfg");
            // This is a backup in case the delete in the finally block fails or is skipped.
            cfgFile.deleteOnExit();
            // try-with-resources closes the writer before the provider reads the file, so the
            // config is fully flushed when the constructor opens it.
            try (FileWriter w = new FileWriter(cfgFile)) { w.write(cfg); }

            // Configure a new SunPKCS11 instance from the config file.
            provider = Security.getProvider("SunPKCS11").configure(cfgFile.getAbsolutePath());
            Class<?> spClass = provider.getClass();

            // Dig into the provider's internal `p11` wrapper to call C_GetTokenInfo.
            Field p11Field = spClass.getDeclaredField("p11");
            p11Field.setAccessible(true);
            Object p11 = p11Field.get(provider);
            if (p11 == null) {
                Debug.println("MacPkcs11TokenStatus: provider.p11 is null");
                return Status.unknown();
            }

            // SunPKCS11 keeps `slotID` as a long field (the actual PKCS#11 slot
            // handle, which may differ from slotListIndex).
            Field slotIDField = spClass.getDeclaredField("slotID");
            slotIDField.setAccessible(true);
            long slotID = slotIDField.getLong(provider);

            Method getTokenInfo = p11.getClass().getMethod("C_GetTokenInfo", long.class);
            Object tokenInfo;
            try {
                tokenInfo = getTokenInfo.invoke(p11, slotID);
            } catch (InvocationTargetException ite) {
                Throwable cause = ite.getCause();
                String causeMsg = cause != null ? cause.toString() : ite.toString();
                // The PKCS#11 error arrives wrapped by reflection, so it is matched by name in the
                // cause's text. Any other failure from C_GetTokenInfo falls through to UNKNOWN.
                if (causeMsg.contains("CKR_TOKEN_NOT_PRESENT")) {
                    // Reported as a distinct status rather than UNKNOWN.
                    Debug.info("MacPkcs11TokenStatus: %s slot=%d → CKR_TOKEN_NOT_PRESENT "
                            + "(likely held by CTK plugin or no card inserted)",
                            libraryPath, slotIndex);
                    return Status.tokenNotPresent();
                }
                Debug.println("MacPkcs11TokenStatus: C_GetTokenInfo threw " + causeMsg);
                return Status.unknown();
            }
            // A null result is treated like a failed call.
            if (tokenInfo == null) return Status.unknown();

            // Read public fields straight off the CK_TOKEN_INFO object.
            Class<?> tiCls = tokenInfo.getClass();
            long flags        = tiCls.getField("flags").getLong(tokenInfo);
            long minPinLen    = tiCls.getField("ulMinPinLen").getLong(tokenInfo);
            long maxPinLen    = tiCls.getField("ulMaxPinLen").getLong(tokenInfo);
            char[] labelArr   = (char[]) tiCls.getField("label").get(tokenInfo);
            char[] manufArr   = (char[]) tiCls.getField("manufacturerID").get(tokenInfo);

            // CK_TOKEN_INFO text fields are fixed-width and space-padded, so they are trimmed. A
            // null array becomes an empty string rather than null.
            String label = labelArr != null ? new String(labelArr).trim() : "";
            String manufacturer = manufArr != null ? new String(manufArr).trim() : "";

            PinStatus pinStatus;
            // Precedence runs from most to least severe, so a locked token reports LOCKED even if
            // the count-low or final-try bits are also set. The not-initialized check only runs
            // when none of the three retry bits are set.
            if ((flags & CKF_USER_PIN_LOCKED) != 0)            pinStatus = PinStatus.LOCKED;
            else if ((flags & CKF_USER_PIN_FINAL_TRY) != 0)    pinStatus = PinStatus.FINAL_TRY;
            else if ((flags & CKF_USER_PIN_COUNT_LOW) != 0)    pinStatus = PinStatus.COUNT_LOW;
            else if ((flags & CKF_USER_PIN_INITIALIZED) == 0)  pinStatus = PinStatus.NOT_INITIALIZED;
            else                                               pinStatus = PinStatus.OK;

            Debug.info("MacPkcs11TokenStatus.read(%s slot=%d): pin=%s minLen=%d maxLen=%d "
                    + "label='%s' mfr='%s' flags=0x%x",
                    libraryPath, slotIndex, pinStatus, minPinLen, maxPinLen,
                    label, manufacturer, flags);

            return new Status(pinStatus, minPinLen, maxPinLen, label, manufacturer, flags);
        } catch (Throwable t) {
            Debug.println("MacPkcs11TokenStatus.read(" + libraryPath + " slot=" + slotIndex + "): "
                    + t.getClass().getSimpleName()
                    + (t.getMessage() != null ? ": " + t.getMessage() : ""));
            return Status.unknown();
        } finally {
            // Clean up the temp provider and config file.
            if (provider != null && addedProvider) {
                try { Security.removeProvider(provider.getName()); } catch (Throwable ignored) {}
            }
            if (cfgFile != null) {
                try { cfgFile.delete(); } catch (Throwable ignored) {}
            }
        }
    }
}
