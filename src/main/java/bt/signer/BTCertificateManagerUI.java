/*
 * Shows a modal Swing table of the certificates gathered from the Windows-MY store through
 * SunMSCAPI and returns the one the user picks. Each row's SHA-1 thumbprint is kept in an array
 * indexed like the table model. The dialog writes the chosen thumbprint into a one-element array,
 * and after the dialog closes that thumbprint is handed to BTCertificateManager to look up the
 * certificate. The dialog runs on the event dispatch thread, and the method blocks until the
 * dialog is closed.
 */
package bt.signer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/** Lets the user choose the signing certificate from the Windows certificate store. */
public final class BTCertificateManagerUI {

	private BTCertificateManagerUI() {
	}

	/**
	 * A modal dialog listing the signing certificates of the Windows-MY store. OK returns the
	 * chosen certificate with its key; Cancel or closing the dialog returns null.
	 */
	public static BTSignatureCertificate selectCertificateFromUI() throws Exception {
		// Without a display no dialog can open, so null is returned, just as for a cancel.
		if (GraphicsEnvironment.isHeadless()) {
			Debug.error("Certificate selection needs a display; none is available.");
			return null;
		}
		List<X509Certificate> certificates = new ArrayList<>();
		BTCertificateManager.loadCertificatesFromProvider("Windows-MY", "SunMSCAPI", certificates, new HashSet<>());
		Debug.println("Certificates offered for selection: " + certificates.size());

		// thumbprints[i] matches model row i. The OK handler relies on this when it maps the
		// selected view row back through convertRowIndexToModel.
		String[] thumbprints = new String[certificates.size()];
		DefaultTableModel model = new DefaultTableModel(
				new Object[] { "Subjekt", "Vydavatel", "Platnost od", "Platnost do", "Otisk (SHA-1)" }, 0) {
			@Override
			public boolean isCellEditable(int row, int column) {
				return false;
			}
		};
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");
		for (int i = 0; i < certificates.size(); i++) {
			X509Certificate cert = certificates.get(i);
			thumbprints[i] = BTCertificateManager.getSha1Hash(cert.getEncoded());
			model.addRow(new Object[] { cert.getSubjectX500Principal().getName(),
					cert.getIssuerX500Principal().getName(), date.format(cert.getNotBefore()),
					date.format(cert.getNotAfter()), thumbprints[i] });
		}

		// A one-element array is used because the lambdas can only capture effectively final
		// locals. It stays null unless OK is pressed with a row selected.
		String[] chosen = new String[1];
		Runnable show = () -> {
			JDialog dialog = new JDialog((java.awt.Frame) null, "Výběr certifikátu", true);
			JTable table = new JTable(model);
			table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			// The first row is preselected so that Enter, through the default OK button, picks it.
			// With an empty list nothing is selected and OK leads to a null result.
			if (model.getRowCount() > 0) {
				table.setRowSelectionInterval(0, 0);
			}
			JButton ok = new JButton("OK");
			ok.addActionListener(e -> {
				int row = table.getSelectedRow();
				if (row >= 0) {
					chosen[0] = thumbprints[table.convertRowIndexToModel(row)];
				}
				dialog.dispose();
			});
			JButton cancel = new JButton("Zrušit");
			cancel.addActionListener(e -> dialog.dispose());
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(ok);
			buttons.add(cancel);
			dialog.getContentPane().setLayout(new BorderLayout());
			dialog.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
			dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
			dialog.getRootPane().setDefaultButton(ok);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setSize(900, 300);
			dialog.setLocationRelativeTo(null);
			dialog.setVisible(true);
		};
		// The modal setVisible blocks until the dialog is disposed, and invokeAndWait makes a
		// caller off the event thread wait too. Calling invokeAndWait on the event thread itself
		// would throw, so in that case the Runnable is run directly.
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
		} else {
			SwingUtilities.invokeAndWait(show);
		}

		if (chosen[0] == null) {
			Debug.println("Certificate selection cancelled.");
			return null;
		}
		Debug.println("Certificate chosen: " + chosen[0]);
		return BTCertificateManager.getCertificateByThumbprint(chosen[0]);
	}
}
