package bt.signer;

import java.io.File;
import java.io.IOException;
import java.security.Security;

import org.apache.pdfbox.examples.signature.validation.AddValidationInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Adds the long-term validation data (DSS: certificates, CRLs and OCSP responses of the signer's
 * and the TSA's chains) to the last signature.
 */
public class BTAddValidationInformationLT {

	/**
	 * Reads input and writes output. The BC provider is registered at most once per process, and
	 * only when no provider of that name is present yet.
	 */
	public void validateSignature(File input, File output) throws IOException {
		Debug.println("Adding LT validation information: " + input.getAbsolutePath());
		// The validation code asks for provider "BC" by name.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		new AddValidationInformation().validateSignature(input, output);
		Debug.println("LT validation information written: " + output.getAbsolutePath());
	}
}
