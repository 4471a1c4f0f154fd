/*
 * Shortens string values longer than PDF/A's 32767-byte limit in AcroForm fields, page annotations
 * and the document information dictionary. The three public passes each pick their own keys and
 * share one truncate step. That step leaves non-string values and strings within the limit
 * untouched, and logs each cut it makes.
 */
package bt.signer;

import java.io.IOException;
import java.util.Arrays;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.form.PDAcroForm;
import org.apache.pdfbox.pdmodel.interactive.form.PDField;

/** Cuts text strings that are longer than PDF/A's limit of 32767 bytes. */
public final class BTPDFA3bLongStringHandler {
	/**
	 * The limit is applied to the raw byte length of the COSString, not to a count of characters.
	 */
	static final int MAX_STRING_BYTES = 32767;

	private BTPDFA3bLongStringHandler() {
	}

	/** Field values, default values and names. */
	public static void checkAndTruncateFormFields(PDDocument doc) {
		PDAcroForm acroForm = doc.getDocumentCatalog().getAcroForm(null);
		if (acroForm == null) {
			return;
		}
		for (PDField field : acroForm.getFieldTree()) {
			COSDictionary dict = field.getCOSObject();
			String where = "field " + field.getFullyQualifiedName();
			truncate(dict, COSName.V, where);
			truncate(dict, COSName.DV, where);
			truncate(dict, COSName.T, where);
			truncate(dict, COSName.TU, where);
		}
	}

	/** Annotation contents and titles on every page. */
	public static void checkAndTruncateAnnotations(PDDocument doc) throws IOException {
		// Pages are counted from 1 so that the log names them as a reader would.
		int pageNo = 0;
		for (PDPage page : doc.getPages()) {
			pageNo++;
			for (PDAnnotation annotation : page.getAnnotations()) {
				COSDictionary dict = annotation.getCOSObject();
				String where = "annotation on page " + pageNo;
				truncate(dict, COSName.CONTENTS, where);
				truncate(dict, COSName.T, where);
			}
		}
	}

	/** Every string entry of the document information dictionary. */
	public static void checkAndTruncateDocumentStrings(PDDocument doc) {
		COSDictionary info = doc.getDocumentInformation().getCOSObject();
		// Every key is tried; truncate passes over any value that is not a COSString.
		for (COSName key : info.keySet()) {
			truncate(info, key, "document information");
		}
	}

	private static void truncate(COSDictionary dict, COSName key, String where) {
		COSBase value = dict.getDictionaryObject(key);
		if (!(value instanceof COSString)) {
			return;
		}
		byte[] bytes = ((COSString) value).getBytes();
		if (bytes.length <= MAX_STRING_BYTES) {
			return;
		}
		// A UTF-16BE string (byte order mark FE FF) is cut at a whole character.
		boolean utf16 = (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF;
		// Indexes 0 and 1 exist because the string is already longer than the limit. A UTF-16BE
		// string is FE FF plus two bytes per character, so its length is even; the odd limit 32767
		// would split the last character, hence 32766. Example: 40000 bytes starting FE FF become
		// 32766 bytes, the marker plus 16382 characters.
		int length = utf16 ? MAX_STRING_BYTES - 1 : MAX_STRING_BYTES;
		dict.setItem(key, new COSString(Arrays.copyOf(bytes, length)));
		Debug.warn("PDF/A: %s /%s cut from %d to %d bytes", where, key.getName(), bytes.length, length);
	}
}
