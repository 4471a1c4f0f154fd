package bt.signer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * Modal "please re-plug your USB card reader" dialog with automatic
 * polling. Used by {@link CcidFixFlow} after the macOS Terminal stage.
 *
 * <p>The dialog polls {@code system_profiler SPSmartCardsDataType} every
 * 500 ms and transitions through phases as soon as the output reflects
 * each state:</p>
 *
 * <ol>
 *   <li><b>Phase 0:</b> no readers in section. Waiting for re-plug.</li>
 *   <li><b>Phase 1:</b> reader appeared but no card. Insert prompt.</li>
 *   <li><b>Phase 3:</b> Czech ID card inserted but its token isn't
 *       listed yet. Reading.</li>
 *   <li><b>Phase 4:</b> Czech ID token loaded, or some other card is
 *       present. Ready signal — returns {@link Result#READY} and the
 *       caller can proceed.</li>
 * </ol>
 */
public final class CardReplugWatcher {

    /** Outcome reported when {@link #waitForReady(Component, String, String, int)} returns. */
    public enum Result {
        /** A usable card was detected via system_profiler. */
        READY,
        /** The user clicked Zrušit. */
        CANCELLED,
        /** {@code timeoutMillis} elapsed without READY. */
        TIMEOUT
    }

    private CardReplugWatcher() {}

    /** Same as {@link #waitForReady(Component, String, String, int)} with a 60-second timeout. */
    public static Result waitForReady(Component parent, String title, String headline) {
        // 60000 ms = 60 s.
        return waitForReady(parent, title, headline, 60000);
    }

    /**
     * @param parent       Swing parent for centring.
     * @param title        JDialog title.
     * @param headline     Big bold headline at the top of the dialog,
     *                     e.g. {@code "Vytáhněte a znovu zapojte USB
     *                     čtečku karet"}.
     * @param timeoutMillis Maximum wait.
     */
    public static Result waitForReady(final Component parent, final String title,
                                      final String headline, final int timeoutMillis) {
        // A one-element array lets the listeners, which run as lambdas, write the outcome back; it
        // stays TIMEOUT if the dialog code throws before any listener fires.
        final Result[] holder = {Result.TIMEOUT};
        Runnable body = () -> {
            final JDialog dlg = new JDialog((Frame) null, title, true);
            // Closing the window with its title-bar control does nothing, so the dialog ends only
            // through the poll timer or the Zrušit button.
            dlg.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            JPanel root = new JPanel(new BorderLayout(12, 12));
            root.setBorder(BorderFactory.createEmptyBorder(16, 20, 16, 20));

            JLabel head = new JLabel("<html><b>" + headline + "</b></html>");
            final JLabel status = new JLabel(" ");
            status.setFont(status.getFont().deriveFont(Font.PLAIN));
            final JLabel detail = new JLabel(" ");
            detail.setFont(detail.getFont().deriveFont(Font.PLAIN, 11f));
            detail.setForeground(Color.GRAY);
            final JProgressBar bar = new JProgressBar();
            bar.setIndeterminate(true);
            bar.setPreferredSize(new Dimension(380, 6));

            JPanel center = new JPanel();
            center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
            center.add(head);
            center.add(Box.createVerticalStrut(10));
            center.add(status);
            center.add(Box.createVerticalStrut(4));
            center.add(detail);
            center.add(Box.createVerticalStrut(10));
            center.add(bar);

            JButton cancel = new JButton("Zrušit");
            JPanel south = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            south.add(cancel);

            root.add(center, BorderLayout.CENTER);
            root.add(south, BorderLayout.SOUTH);
            dlg.setContentPane(root);
            dlg.pack();
            dlg.setLocationRelativeTo(parent);

            final long startNs = System.nanoTime();
            // Millis are widened to long before scaling to nanoseconds, so 90000 ms gives
            // 90,000,000,000 ns without int overflow.
            final long deadlineNs = startNs + timeoutMillis * 1_000_000L;

            // The Swing Timer fires on the EDT. system_profiler can take up to its 4-second
            // process timeout, so each poll runs on a SwingWorker thread and the labels are
            // updated in done(), back on the EDT. A tick while a poll is still running is skipped.
            final Timer timer = new Timer(500, null);
            final boolean[] polling = {false};
            timer.addActionListener(ev -> {
                if (polling[0]) return;
                polling[0] = true;
                new SwingWorker<Phase, Void>() {
                    @Override
                    protected Phase doInBackground() {
                        return checkPhase();
                    }

                    @Override
                    protected void done() {
                        polling[0] = false;
                        // A poll that ends after Zrušit, READY or the deadline changes nothing.
                        if (!timer.isRunning()) return;
                        Phase p;
                        try { p = get(); } catch (Exception e) { return; }
                        status.setText(p.message);
                        detail.setText(p.detail == null ? " " : p.detail);
                        if (p.phase == 4) {
                            holder[0] = Result.READY;
                            timer.stop();
                            dlg.dispose();
                            return;
                        }
                        // The deadline is checked only after the phase, so a card that becomes ready on
                        // the last tick still counts as READY.
                        if (System.nanoTime() > deadlineNs) {
                            holder[0] = Result.TIMEOUT;
                            timer.stop();
                            dlg.dispose();
                            return;
                        }
                    }
                }.execute();
            });

            cancel.addActionListener(ev -> {
                holder[0] = Result.CANCELLED;
                timer.stop();
                dlg.dispose();
            });

            // Kick the first poll synchronously so the dialog opens with
            // a sensible label rather than the placeholder " ".
            Phase p0 = checkPhase();
            status.setText(p0.message);
            detail.setText(p0.detail == null ? " " : p0.detail);

            timer.start();
            // The dialog is modal, so this call blocks until a listener disposes it, and holder[0]
            // is final by then.
            dlg.setVisible(true);
        };

        try {
            // invokeAndWait is used off the EDT so the call returns only after the modal dialog
            // has closed; running it directly on the EDT avoids the Error invokeAndWait throws
            // there.
            if (SwingUtilities.isEventDispatchThread()) body.run();
            else SwingUtilities.invokeAndWait(body);
        } catch (Exception e) {
            Debug.error("[CARD-WATCH] dialog failed: " + e.getClass().getSimpleName()
                    + (e.getMessage() != null ? ": " + e.getMessage() : ""));
        }
        // If the dialog code failed, the result is still the initial TIMEOUT.
        return holder[0];
    }

    private static final class Phase {
        final int phase;
        final String message;
        final String detail;
        Phase(int phase, String message, String detail) {
            this.phase = phase; this.message = message; this.detail = detail;
        }
    }

    /**
     * Poll {@code system_profiler} and decide what's currently attached,
     * based on the Readers section, the ATR of the present card and the
     * listed tokens.
     */
    private static Phase checkPhase() {
        String spOut = runSystemProfiler();
        if (spOut == null) {
            return new Phase(0, "Čekám na čtečku karet…",
                "Vytáhněte a znovu zapojte USB čtečku karet.");
        }
        int rStart = spOut.indexOf("Readers:");
        // The Readers section is cut at "Reader Drivers:" so that ATR and entry matches cannot
        // come from later sections; without that heading it runs to the end of the output.
        int rEnd = rStart < 0 ? -1 : spOut.indexOf("Reader Drivers:", rStart);
        if (rStart < 0) {
            return new Phase(0, "Čekám na čtečku karet…",
                "Vytáhněte a znovu zapojte USB čtečku karet.");
        }
        if (rEnd < 0) rEnd = spOut.length();
        String readers = spOut.substring(rStart, rEnd);
        // A Readers heading with no "#N:" entry line means no reader is attached, which is treated
        // the same as missing output.
        if (!READER_ENTRY.matcher(readers).find()) {
            return new Phase(0, "Čekám na čtečku karet…",
                "Vytáhněte a znovu zapojte USB čtečku karet.");
        }

        // No ATR in the Readers section means no card in the reader
        // (phase 1). An ATR starting with the Czech ID card prefix needs
        // its token to show up before it counts as ready.
        Matcher atrM = ATR_PATTERN.matcher(readers);
        if (!atrM.find()) {
            return new Phase(1, "Čtečka rozpoznána.",
                "Zasuňte kartu do čtečky.");
        }
        String atrHex = atrM.group(1).toLowerCase();
        // Only this ATR hex prefix, compared in lower case, sends the card down the wait-for-token
        // path; any other ATR is ready at once.
        boolean isEobcanka = atrHex.startsWith("3b7e940000802");
        if (!isEobcanka) {
            // Any other card in the reader is accepted as ready.
            return new Phase(4, "✓ Karta je připravená.", " ");
        }

        // Czech ID card: ready once one of its token names appears under
        // Available SmartCards; otherwise the card is still loading.
        int tStart = spOut.indexOf("Available SmartCards (token)");
        if (tStart >= 0) {
            // The token search covers everything from the heading to the end of the output,
            // lower-cased to match the lower-case token names.
            String tokens = spOut.substring(tStart).toLowerCase();
            if (tokens.contains("eop2v1czetoken:") || tokens.contains("eopczetoken:")) {
                return new Phase(4, "✓ eObčanka je připravená.", " ");
            }
        }
        return new Phase(3,
            "Načítám kartu, ještě moment…",
            " ");
    }

    private static final Pattern READER_ENTRY =
        Pattern.compile("(?m)^\\s*#\\d+:");
    /** Matches `ATR:{length = N, bytes = 0xHEX}` lines emitted by system_profiler. */
    private static final Pattern ATR_PATTERN =
        Pattern.compile("ATR:\\{length = \\d+, bytes = 0x([0-9a-fA-F]+)");

    private static String runSystemProfiler() {
        try {
            ProcessBuilder pb = new ProcessBuilder(
                "system_profiler", "SPSmartCardsDataType");
            pb.redirectErrorStream(true);
            Process proc = pb.start();
            // The process is waited for before its output is read; output large enough to fill the
            // pipe buffer would stall it until the 4-second cutoff, which then counts as no
            // reader.
            if (!proc.waitFor(4, TimeUnit.SECONDS)) {
                proc.destroyForcibly();
                return null;
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            InputStream in = proc.getInputStream();
            int n;
            while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
            return new String(buf.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure, including a missing command, yields null and therefore phase 0.
            return null;
        }
    }
}
