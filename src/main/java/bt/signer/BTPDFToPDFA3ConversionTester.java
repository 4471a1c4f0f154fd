package bt.signer;

import java.io.File;
import java.util.Map;

import org.verapdf.gf.foundry.VeraGreenfieldFoundryProvider;
import org.verapdf.pdfa.Foundries;
import org.verapdf.pdfa.PDFAParser;
import org.verapdf.pdfa.PDFAValidator;
import org.verapdf.pdfa.flavours.PDFAFlavour;
import org.verapdf.pdfa.results.ValidationResult;
import org.verapdf.pdfa.validation.profiles.RuleId;

/** veraPDF validation of the conversion: logs whether the files comply and the failed rules. */
public final class BTPDFToPDFA3ConversionTester {
	/**
	 * Set after the foundry is initialised, so later calls skip initialisation.
	 */
	private static volatile boolean initialised;

	private BTPDFToPDFA3ConversionTester() {
	}

	/** Validates the source and, when it is another file, the converted file against PDF/A-3B. */
	public static void validatePDFWithVeraPDF(File source, File converted) throws Exception {
		// File.equals compares paths, so the same file named by two different paths is validated
		// twice. The source result is only logged.
		if (!source.equals(converted)) {
			validate(source, "3b");
		}
		validate(converted, "3b");
	}

	/** Validates against the flavour named like "3b" (part and conformance), logging the result. */
	static ValidationResult validate(File pdf, String flavourName) throws Exception {
		if (!initialised) {
			VeraGreenfieldFoundryProvider.initialise();
			initialised = true;
		}
		PDFAFlavour flavour = PDFAFlavour.fromString(flavourName);
		try (PDFAParser parser = Foundries.defaultInstance().createParser(pdf, flavour)) {
			// false: passed checks are not recorded, only failures.
			PDFAValidator validator = Foundries.defaultInstance().createValidator(flavour, false);
			ValidationResult result = validator.validate(parser);
			Debug.println("veraPDF " + flavour.getId() + " " + pdf.getName() + ": "
					+ (result.isCompliant() ? "compliant" : "NOT compliant"));
			// Each failed rule is logged once, with the number of times it failed.
			for (Map.Entry<RuleId, Integer> failed : result.getFailedChecks().entrySet()) {
				RuleId rule = failed.getKey();
				Debug.println("  failed rule " + rule.getClause() + "-" + rule.getTestNumber() + " ("
						+ failed.getValue() + "x)");
			}
			return result;
		}
	}
}
