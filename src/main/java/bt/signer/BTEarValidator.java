package bt.signer;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/**
 * Whether a certificate is an "Elektronické autorizační razítko" (EAR) of the Czech chambers of
 * architects and engineers: the EAR organisational unit, a qualified-certificate statement and the
 * nonRepudiation key usage.
 */
public final class BTEarValidator {
	/**
	 * This is the qcStatements extension OID. Only its presence is checked, not its content.
	 */
	private static final String QC_STATEMENTS_OID = "1.3.6.1.5.5.7.1.3";

	public static final class Result {
		/** In Czech, what the certificate lacks to be an EAR; empty when nothing is missing. */
		public final String summary;

		Result(String summary) {
			this.summary = summary;
		}
	}

	private BTEarValidator() {
	}

	/**
	 * Every missing property is collected instead of stopping at the first one, so the summary
	 * lists all of them. An empty summary means the certificate passes.
	 */
	public static Result validate(X509Certificate cert) {
		List<String> missing = new ArrayList<>();
		if (!hasEarOrganisationalUnit(cert)) {
			missing.add("organizační jednotka (OU) „Elektronické autorizační razítko“");
		}
		if (cert.getExtensionValue(QC_STATEMENTS_OID) == null) {
			missing.add("prohlášení kvalifikovaného certifikátu (QCStatements " + QC_STATEMENTS_OID + ")");
		}
		// Bit 1 of the key usage is nonRepudiation. A null array means the extension is absent.
		boolean[] keyUsage = cert.getKeyUsage();
		if (keyUsage == null || keyUsage.length < 2 || !keyUsage[1]) {
			missing.add("použití klíče nonRepudiation");
		}
		return new Result(missing.isEmpty() ? "" : "Chybí: " + String.join("; ", missing) + ".");
	}

	/** The same OU test as MacTokenManager: the text with or without diacritics, in any case. */
	private static boolean hasEarOrganisationalUnit(X509Certificate cert) {
		X500Name subject = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
		// Any one of several OUs may carry the text. Only the first value of a multi-valued RDN is
		// looked at.
		for (RDN ou : subject.getRDNs(BCStyle.OU)) {
			String value = IETFUtils.valueToString(ou.getFirst().getValue()).toLowerCase();
			if (value.contains("elektronick") && value.contains("autoriz") && value.contains("raz")) {
				return true;
			}
		}
		return false;
	}
}
