package bt.signer;

import java.io.File;

/** Whether a file complies with the PDF/A norm that the Czech national archive asks for. */
public final class BTPDFA3bNationalArchiveCZValidator {

	private BTPDFA3bNationalArchiveCZValidator() {
	}

	/** @param norma part and conformance, such as "3b" */
	public static boolean validatePDF(File pdf, String norma) throws Exception {
		return BTPDFToPDFA3ConversionTester.validate(pdf, norma).isCompliant();
	}
}
