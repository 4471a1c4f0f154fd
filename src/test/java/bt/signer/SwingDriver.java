package bt.signer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/** Answers the program's dialogs from a test, as a user would. */
final class SwingDriver {
	private SwingDriver() {
	}

	@SuppressWarnings("unchecked")
	static <T extends Component> List<T> find(Component root, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(root)) {
			found.add((T) root);
		}
		if (root instanceof Container) {
			for (Component child : ((Container) root).getComponents()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	static void click(Component root, String text) throws Exception {
		for (AbstractButton button : find(root, AbstractButton.class)) {
			if (text.equals(button.getText())) {
				// Clicks on the event thread and waits until the listeners have run. This must not
				// be called from the event thread itself.
				SwingUtilities.invokeAndWait(button::doClick);
				return;
			}
		}
		// Only a button whose text matches exactly counts.
		throw new AssertionError("No button " + text);
	}

	/**
	 * Starts a thread that hands each dialog that appears to answer (once per dialog) until
	 * stopped; answer returns false for a dialog it leaves alone.
	 */
	static Thread answer(Function<JDialog, Boolean> answer) {
		Thread thread = new Thread(() -> {
			List<Window> done = new ArrayList<>();
			while (!Thread.currentThread().isInterrupted()) {
				for (Window window : Window.getWindows()) {
					// A dialog is answered once. One that answer declined is offered again on the
					// next pass.
					if (window instanceof JDialog && window.isShowing() && !done.contains(window)) {
						try {
							// Waits 300 ms after a dialog shows before searching it for
							// components.
							Thread.sleep(300);
							// An exception thrown by answer ends this thread, and later dialogs
							// then go unanswered.
							if (answer.apply((JDialog) window)) {
								done.add(window);
							}
						} catch (InterruptedException e) {
							return;
						}
					}
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "dialog-answerer");
		// As a daemon thread it does not keep the JVM alive if a test never interrupts it.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
