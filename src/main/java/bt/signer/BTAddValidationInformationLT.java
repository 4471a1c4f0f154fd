package bt.signer;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.examples.signature.validation.AddValidationInformation;

/**
 * Adds the long-term validation data (DSS: certificates, CRLs and OCSP responses of the signer's
 * and the TSA's chains) to the last signature.
 */
public class BTAddValidationInformationLT {

	public void validateSignature(File input, File output) throws IOException {
		Debug.println("Adding LT validation information: " + input.getAbsolutePath());
		new AddValidationInformation().validateSignature(input, output);
		Debug.println("LT validation information written: " + output.getAbsolutePath());
	}
}
