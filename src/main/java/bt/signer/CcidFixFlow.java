package bt.signer;

import java.awt.Component;
import java.util.function.Consumer;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Orchestrates the end-to-end Apple CCID fix flow into one logical run
 * which can be invoked from any pre-flight card gate.
 *
 * <p>Maps the macOS detector status to a UI step:</p>
 *
 * <ul>
 *   <li>{@link MacCcidBugDetector.Status#DETECTED} or
 *       {@link MacCcidBugDetector.Status#FIX_PENDING_REPLUG} — show a
 *       {@code JOptionPane} with [Opravit] / [Detail pro IT] / [Zrušit].
 *       If Opravit, open Terminal, verify the setting was written, then
 *       show the re-plug dialog.</li>
 *   <li>Any other status — nothing to do, return
 *       {@link Result#NOT_NEEDED} immediately. Caller continues with the
 *       normal probing.</li>
 * </ul>
 *
 * <p>The flow uses a static guard so it doesn't re-prompt within the
 * same JVM session until {@link #resetSessionGuard()} is called.</p>
 */
public final class CcidFixFlow {

    public enum Result {
        /** Detector says no Apple CCID bug, or the fix was already
         * offered this session. Caller should proceed with normal probing. */
        NOT_NEEDED,
        /** Bug was present; user completed and the card is now
         * readable. Caller may retry. */
        FIXED,
        /** User declined the fix dialog. Caller should give up. */
        DECLINED,
        /** Something went wrong or the user cancelled mid-flow
         * (Terminal failed to open, card still didn't appear after
         * re-plug). Caller should surface a clean error to the user. */
        FIX_FAILED
    }

    /** Per-JVM guard: only one prompt per session. */
    private static volatile boolean alreadyOfferedThisSession = false;

    private CcidFixFlow() { }

    /** Reset the per-JVM guard. */
    public static void resetSessionGuard() { alreadyOfferedThisSession = false; }

    /**
     * Run the fix flow if the detector says it's needed. Safe to call
     * unconditionally — short-circuits immediately if the bug isn't
     * present or if we've already prompted this session.
     */
    public static Result runIfNeeded(final Component parent,
                                     final Consumer<String> progress) {
        // The guard is checked before the detector runs, so after one prompt later calls skip
        // detection entirely until resetSessionGuard.
        if (alreadyOfferedThisSession) {
            return Result.NOT_NEEDED;
        }
        MacCcidBugDetector.Result detection = MacCcidBugDetector.detect();
        Debug.info("[CCID-FLOW] detector status=" + detection.status
                + " ifdccidEnabled=" + detection.ifdccidEnabled
                + " reason=" + detection.reason);
        if (detection.status != MacCcidBugDetector.Status.DETECTED
                && detection.status != MacCcidBugDetector.Status.FIX_PENDING_REPLUG) {
            return Result.NOT_NEEDED;
        }
        // We've decided to prompt — claim the guard so a later call
        // doesn't prompt again.
        alreadyOfferedThisSession = true;

        // We need to drive a chain of modal dialogs that must all
        // appear on the EDT. If the caller is already on the EDT we
        // run inline; otherwise we marshal to the EDT and synchronously
        // wait for the result.
        final Result[] outcome = { Result.DECLINED };
        try {
            Runnable body = () -> {
                outcome[0] = runOnEdt(parent, detection, progress);
            };
            if (SwingUtilities.isEventDispatchThread()) body.run();
            else SwingUtilities.invokeAndWait(body);
        } catch (Exception e) {
            Debug.error("[CCID-FLOW] runIfNeeded failed: "
                    + e.getClass().getSimpleName()
                    + (e.getMessage() != null ? ": " + e.getMessage() : ""));
            // An exception while marshalling to the EDT is reported as FIX_FAILED, not DECLINED.
            return Result.FIX_FAILED;
        }
        return outcome[0];
    }

    private static Result runOnEdt(Component parent,
                                   MacCcidBugDetector.Result detection,
                                   Consumer<String> progress) {
        // The header differs when the fix has already been partly applied.
        boolean alreadyFixed = detection.status ==
            MacCcidBugDetector.Status.FIX_PENDING_REPLUG;

        // Three-option JOptionPane: Opravit / Detail pro IT / Zrušit.
        String header = alreadyFixed
            ? "Oprava nastavení macOS je již částečně provedená, "
              + "je ještě potřeba vytáhnout a znovu zapojit USB "
              + "čtečku karet."
            : "Karta je v čtečce, ale macOS ji teď nemůže přečíst.";
        String body = header +
            "\n\nJde o známou chybu macOS. Mám předpřipravený oficiální " +
            "postup,\njak ji opravit. Aplikace to provede za vás — " +
            "budete jen muset:\n\n" +
            "  1. Zadat heslo administrátora Macu (jako když " +
            "instalujete program)\n" +
            "  2. Vytáhnout a znovu zapojit USB čtečku karet\n\n" +
            "Trvá to asi minutu.";
        int choice = JOptionPane.showOptionDialog(parent, body,
            "Karta není rozpoznaná",
            JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.WARNING_MESSAGE, null,
            new Object[] { "Opravit", "Detail pro IT", "Zrušit" },
            "Opravit");
        // Option 0 (Opravit) maps to YES_OPTION and option 1 (Detail pro IT) to NO_OPTION; closing
        // the dialog returns CLOSED_OPTION and is treated as a decline.
        if (choice != JOptionPane.YES_OPTION) {
            if (choice == JOptionPane.NO_OPTION) {
                MacCcidBugDetector.openMoreInfo(parent);
            }
            // Choosing Detail pro IT opens the info and still ends the flow as DECLINED, so the
            // user cannot apply the fix afterwards this session without a guard reset.
            return Result.DECLINED;
        }

        // Apply the fix (opens Terminal).
        if (!MacCcidBugDetector.applyOfficialFix(parent)) {
            report(progress, "  ⚠ Opravu se nepodařilo spustit.");
            return Result.FIX_FAILED;
        }
        report(progress, "  Otevřel jsem Terminál — zadejte tam "
            + "heslo administrátora.");
        Debug.info("[CCID-FLOW] Terminal launched, waiting for sudo password");

        // Tell the user where they need to switch to, and verify
        // the write actually happened. Without the verification, if the
        // user closes Terminal while sudo is still waiting for password
        // input we'd proceed thinking the fix succeeded.
        int after = JOptionPane.showConfirmDialog(parent,
            "V okně, které se otevřelo (Terminál — černé okno),\n"
                + "zadejte heslo administrátora.\n\n"
                + "Při psaní hesla se znaky neukazují — to je normální.\n"
                + "Slepě napište heslo a stiskněte klávesu Enter.\n\n"
                + "Až uvidíte zelenou hlášku ✓ Hotovo, vraťte se sem\n"
                + "a klikněte OK.",
            "Krok 2 ze 3 — heslo administrátora",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.INFORMATION_MESSAGE);
        // Cancel or closing this dialog ends the flow as FIX_FAILED, not DECLINED, because the fix
        // has already been launched.
        if (after != JOptionPane.OK_OPTION) {
            report(progress, "  Oprava zrušena.");
            return Result.FIX_FAILED;
        }

        // Verify the user actually completed the sudo write. If it
        // isn't set, sudo never ran or never wrote successfully.
        if (!MacCcidBugDetector.isUseIfdccidEnabled()) {
            report(progress, "  ⚠ Nastavení macOS se neuložilo, oprava nepokračuje.");
            Debug.info("[CCID-FLOW] useIFDCCID still not set after Terminal step");
            JOptionPane.showMessageDialog(parent,
                "Vypadá to, že nastavení macOS se neuložilo.\n\n"
                    + "Možné důvody:\n"
                    + "  • V Terminálu jste nezadali heslo, nebo "
                    + "bylo nesprávné\n"
                    + "  • Aplikace Terminál nemá oprávnění ke změně "
                    + "nastavení.\n"
                    + "    Lze povolit v Nastavení → Soukromí a bezpečnost\n"
                    + "    → Plný přístup k disku.\n\n"
                    + "Zkuste to prosím ještě jednou.",
                "Heslo se neuložilo", JOptionPane.WARNING_MESSAGE);
            return Result.FIX_FAILED;
        }
        report(progress, "  Nastavení macOS upraveno.");
        Debug.info("[CCID-FLOW] useIFDCCID confirmed enabled");

        // Re-plug dialog. The user is going to physically disconnect
        // and re-connect the USB reader; we just detect that event.
        // Generous 90-second timeout so users have time to read the
        // dialog and re-plug.
        report(progress, "  Čekám, až vytáhnete a zapojíte čtečku…");
        // 90_000 ms = 90 s, longer than the watcher's 60-second default.
        CardReplugWatcher.Result waitResult = CardReplugWatcher.waitForReady(
            parent,
            "Krok 3 ze 3 — zapojte čtečku",
            "Vytáhněte a znovu zapojte USB čtečku karet",
            90_000);

        // After re-plug, re-probe the detector for the log.
        MacCcidBugDetector.Result post = MacCcidBugDetector.detect();
        Debug.info("[CCID-FLOW] Final detector status: " + post.status
                + " — " + post.reason);
        if (waitResult == CardReplugWatcher.Result.READY) {
            report(progress, "  ✓ Karta je rozpoznaná.");
            return Result.FIXED;
        }
        if (waitResult == CardReplugWatcher.Result.CANCELLED) {
            report(progress, "  Oprava zrušena.");
            JOptionPane.showMessageDialog(parent,
                "Oprava byla zrušena.\n\n"
                    + "Pokud problém s kartou trvá, zkuste to ještě jednou.",
                "Apple CCID fix", JOptionPane.WARNING_MESSAGE);
            return Result.FIX_FAILED;
        }
        // Timeout. The readiness gate didn't fire — most likely the USB
        // reader didn't get re-plugged, or the card isn't inside. Tell
        // them so. (The post-replug detector state is only logged; it
        // doesn't gate any decision here.)
        report(progress, "  ⚠ Po opravě jsem kartu s čtečkou nenašel.");
        JOptionPane.showMessageDialog(parent,
            "Po opravě jsem nedokázal najít kartu s čtečkou.\n\n"
                + "Zkontrolujte prosím:\n"
                + "  • Je USB čtečka zapojená v Macu?\n"
                + "  • Je karta v ní zasunutá?\n"
                + "  • U vestavěné čtečky je potřeba restartovat Mac.",
            "Karta nenalezena", JOptionPane.WARNING_MESSAGE);
        return Result.FIX_FAILED;
    }

    private static void report(Consumer<String> progress, String msg) {
        if (progress == null) return;
        // Exceptions from the progress callback are swallowed so a faulty consumer cannot abort
        // the dialog chain.
        try { progress.accept(msg); } catch (Throwable t) { /* ignore */ }
    }
}
