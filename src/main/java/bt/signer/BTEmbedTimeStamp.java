/*
 * Adds an RFC 3161 timestamp to the last signature of a signed PDF. It reads that signature's CMS
 * bytes, passes them to BTValidationTimeStampCredentials, and writes the enlarged CMS back as hex
 * into the same /Contents slot of the raw file bytes. Only the bytes inside the hex placeholder
 * change, so the byte range and the signed digest stay valid. Without a TSA URL the input is
 * copied unchanged.
 */
package bt.signer;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.PDSignature;
import org.apache.pdfbox.util.Hex;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TSPException;

/**
 * Puts a TSA signature timestamp into the document's last signature. The signature's /Contents
 * is rewritten in place, so the signed byte range stays as it is.
 */
public class BTEmbedTimeStamp {
	private final String tsaUrl;
	private final BTValidationTimeStampCredentials validation;

	public BTEmbedTimeStamp(String tsaUrl, String username, String password) {
		this.tsaUrl = tsaUrl;
		this.validation = new BTValidationTimeStampCredentials(tsaUrl, username, password);
	}

	public void embedTimeStamp(File input, File output) throws IOException, URISyntaxException {
		if (tsaUrl == null || tsaUrl.trim().isEmpty()) {
			Debug.println("No TSA URL: the signed file is copied without a timestamp.");
			Files.copy(input.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return;
		}
		byte[] pdf = Files.readAllBytes(input.toPath());
		int[] byteRange;
		byte[] contents;
		try (PDDocument doc = BTPdfLoader.loadPDF(input)) {
			PDSignature signature = doc.getLastSignatureDictionary();
			if (signature == null) {
				throw new IOException("The document has no signature to timestamp: " + input);
			}
			byteRange = signature.getByteRange();
			// getContents is given the raw file bytes so that it reads /Contents out of the gap
			// between the two signed ranges.
			contents = signature.getContents(pdf);
		}
		byte[] timestamped;
		try {
			timestamped = validation.addSignedTimeStamp(new CMSSignedData(contents)).getEncoded();
		} catch (CMSException | TSPException e) {
			throw new IOException("Timestamping the signature failed: " + e.getMessage(), e);
		}

		// The hex string sits between '<' at byteRange[1] and '>' at byteRange[2] - 1.
		int start = byteRange[1] + 1;
		// Example: with byteRange {0, 1000, 21002, ...}, '<' is at 1000, start is 1001 and '>' is
		// at 21001. That gives room = 21001 - 1001 = 20000 hex digits, which holds up to 10000
		// bytes of CMS.
		int room = byteRange[2] - 1 - start;
		byte[] hex = Hex.getString(timestamped).getBytes(StandardCharsets.US_ASCII);
		if (hex.length > room) {
			throw new IOException("The timestamped signature (" + hex.length + " hex digits) does not fit into "
					+ "the reserved space of " + room);
		}
		System.arraycopy(hex, 0, pdf, start, hex.length);
		// The rest of the placeholder is padded with '0', so the file length and all offsets stay
		// the same.
		for (int i = start + hex.length; i < start + room; i++) {
			pdf[i] = '0';
		}
		Files.write(output.toPath(), pdf);
		Debug.println("Timestamp embedded: " + output.getAbsolutePath());
	}
}
