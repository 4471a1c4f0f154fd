package bt.signer;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

/**
 * Bring a running macOS application's windows to the foreground through the
 * Objective-C runtime (JNA), using the {@code NSRunningApplication} Cocoa API.
 *
 * <p>Never throws. On non-macOS platforms or if Cocoa isn't reachable, silently
 * returns {@code false}.
 */
public final class MacWindowFront {

    private MacWindowFront() {}

    private static final boolean IS_MAC =
        System.getProperty("os.name", "").toLowerCase().contains("mac");

    /**
     * Activate the running application identified by its macOS bundle id and
     * bring ALL of its windows forward.
     *
     * <p>Looks up {@code +[NSRunningApplication
     * runningApplicationsWithBundleIdentifier:]}; if at least one instance of
     * the target app is currently running, activates the first one. Does NOT
     * launch the app if it is not running.
     *
     * @param bundleId macOS bundle id.
     * @return {@code true} if an activation signal was delivered (does NOT
     *         guarantee the app actually comes to the front).
     */
    public static boolean activateByBundleId(String bundleId) {
        if (!IS_MAC || bundleId == null || bundleId.isEmpty()) return false;
        try {
            Pointer bundleIdNs = Cocoa.nsString(bundleId);
            // +[NSRunningApplication runningApplicationsWithBundleIdentifier:]
            // returns an NSArray of running app instances. Empty array if the
            // app isn't running.
            Pointer cls = Cocoa.cls("NSRunningApplication");
            Pointer runningArr = Cocoa.msg(cls, Cocoa.sel("runningApplicationsWithBundleIdentifier:"), bundleIdNs);
            // A nil result from the message send, such as an unknown class, means nothing can be
            // activated.
            if (runningArr == null || runningArr.equals(Pointer.NULL)) return false;
            // libobjc exports no objc_msgSend_long: the integer "count" comes back from
            // objc_msgSend in the pointer return register, so its raw value is the count.
            long count = Pointer.nativeValue(Cocoa.OBJC.objc_msgSend(runningArr, Cocoa.sel("count")));
            // An empty array means the app is not running. It is never launched here.
            if (count <= 0) return false;
            // With several running instances, only the first in the array is activated. The index
            // is passed as NativeLong to match the native integer width of the argument.
            Pointer firstApp = Cocoa.OBJC.objc_msgSend(runningArr, Cocoa.sel("objectAtIndex:"),
                    new NativeLong(0));
            if (firstApp == null || firstApp.equals(Pointer.NULL)) return false;
            // NSApplicationActivateAllWindows = 1 << 0 = 1.
            // NSApplicationActivateIgnoringOtherApps = 1 << 1 = 2.
            long activateOpts = 1L | 2L;
            // The return value of activateWithOptions: is ignored, so true means the message was
            // sent, not that activation succeeded.
            Cocoa.OBJC.objc_msgSend(firstApp, Cocoa.sel("activateWithOptions:"),
                    new NativeLong(activateOpts));
            return true;
        } catch (Throwable t) {
            Debug.println("MacWindowFront.activateByBundleId(" + bundleId + "): "
                    + t.getClass().getSimpleName()
                    + (t.getMessage() != null ? ": " + t.getMessage() : ""));
            return false;
        }
    }

    /**
     * Activate whichever of the given bundle IDs is currently running.
     *
     * @param bundleIds bundle ids to check in order; first running one wins.
     * @return {@code true} if any of them was running and signalled.
     */
    public static boolean activateAnyByBundleId(String... bundleIds) {
        if (bundleIds == null) return false;
        for (String id : bundleIds) {
            // Null or empty ids inside the array are rejected by activateByBundleId and simply
            // skipped.
            if (activateByBundleId(id)) return true;
        }
        return false;
    }

    /** JNA interfaces to the Cocoa frameworks we need. Loaded lazily on first call. */
    private static final class Cocoa {
        /**
         * Loading happens when this nested class is first used. On non-mac systems it is never
         * reached because of the IS_MAC check.
         */
        static final ObjC OBJC = Native.load("objc", ObjC.class);
        static {
            // Foundation is loaded only so that NSString and NSRunningApplication are registered
            // with the runtime before objc_getClass looks them up.
            Native.load("Foundation", Foundation.class);
        }

        private interface Foundation extends Library {}
        private interface ObjC extends Library {
            Pointer objc_getClass(String className);
            Pointer sel_registerName(String selectorName);
            Pointer objc_msgSend(Pointer receiver, Pointer selector);
            Pointer objc_msgSend(Pointer receiver, Pointer selector, Pointer arg);
            Pointer objc_msgSend(Pointer receiver, Pointer selector, NativeLong arg);
            Pointer objc_msgSend(Pointer receiver, Pointer selector, String arg);
        }

        static Pointer cls(String name) { return OBJC.objc_getClass(name); }
        static Pointer sel(String name) { return OBJC.sel_registerName(name); }
        static Pointer msg(Pointer recv, Pointer selector, Pointer arg) {
            return OBJC.objc_msgSend(recv, selector, arg);
        }
        static Pointer nsString(String s) {
            // The Java string is passed as a C string for stringWithUTF8String:. The result is an
            // autoreleased NSString.
            return OBJC.objc_msgSend(OBJC.objc_getClass("NSString"),
                    OBJC.sel_registerName("stringWithUTF8String:"), s);
        }
    }
}
