/*
 * Marks an existing PDF as PDF/A-3b by building fresh XMP metadata from its information
 * dictionary, adding an sRGB output intent when there is none, and saving the result. The document
 * is first saved to a temporary file in tempDir and only then moved onto the output, so a failed
 * save leaves the output untouched. The catalog's previous metadata stream is replaced, not
 * merged.
 */
package bt.signer;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentCatalog;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.xmpbox.XMPMetadata;
import org.apache.xmpbox.schema.AdobePDFSchema;
import org.apache.xmpbox.schema.DublinCoreSchema;
import org.apache.xmpbox.schema.PDFAIdentificationSchema;
import org.apache.xmpbox.schema.XMPBasicSchema;
import org.apache.xmpbox.xml.XmpSerializer;

/**
 * Declares a document as PDF/A-3b: XMP metadata with pdfaid part 3 and conformance B (keeping the
 * title, author and producer) and an sRGB output intent when the document has none. Fonts and
 * content are left as they are.
 */
public class BTPDFToPDFA3bConverter {

	public void convertToPDFA3b(Path tempDir, File input, File output) throws Exception {
		Debug.println("Converting to PDF/A-3b: " + input.getAbsolutePath());
		// The directory must exist before createTempFile can place a file in it.
		Files.createDirectories(tempDir);
		Path intermediate = Files.createTempFile(tempDir, "pdfa3b_", ".pdf");
		try {
			try (PDDocument doc = BTPdfLoader.loadPDF(input)) {
				PDDocumentCatalog catalog = doc.getDocumentCatalog();
				PDDocumentInformation info = doc.getDocumentInformation();

				// Only the title, the author (as the single creator), the producer and the two
				// dates are carried over; other information entries are left out of the XMP.
				XMPMetadata xmp = XMPMetadata.createXMPMetadata();
				DublinCoreSchema dc = xmp.createAndAddDublinCoreSchema();
				if (info.getTitle() != null) {
					dc.setTitle(info.getTitle());
				}
				if (info.getAuthor() != null) {
					dc.addCreator(info.getAuthor());
				}
				AdobePDFSchema pdf = xmp.createAndAddAdobePDFSchema();
				if (info.getProducer() != null) {
					pdf.setProducer(info.getProducer());
				}
				// The XMP dates repeat the information dictionary's, as PDF/A requires them to agree.
				if (info.getCreationDate() != null || info.getModificationDate() != null) {
					XMPBasicSchema basic = xmp.createAndAddXMPBasicSchema();
					if (info.getCreationDate() != null) {
						basic.setCreateDate(info.getCreationDate());
					}
					if (info.getModificationDate() != null) {
						basic.setModifyDate(info.getModificationDate());
					}
				}
				PDFAIdentificationSchema pdfaid = xmp.createAndAddPDFAIdentificationSchema();
				pdfaid.setPart(3);
				pdfaid.setConformance("B");

				ByteArrayOutputStream xmpBytes = new ByteArrayOutputStream();
				// The true argument wraps the serialized XMP in an xpacket header and trailer.
				new XmpSerializer().serialize(xmp, xmpBytes, true);
				PDMetadata metadata = new PDMetadata(doc);
				metadata.importXMPMetadata(xmpBytes.toByteArray());
				catalog.setMetadata(metadata);

				// An existing intent, RGB or CMYK, is kept as it is. Only a document with no
				// intent gets the sRGB profile, which carries the same name in all three
				// descriptive entries.
				if (catalog.getOutputIntents().isEmpty()) {
					byte[] srgb = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();
					PDOutputIntent intent = new PDOutputIntent(doc, new ByteArrayInputStream(srgb));
					intent.setInfo("sRGB IEC61966-2.1");
					intent.setOutputCondition("sRGB IEC61966-2.1");
					intent.setOutputConditionIdentifier("sRGB IEC61966-2.1");
					intent.setRegistryName("http://www.color.org");
					catalog.addOutputIntent(intent);
				}
				doc.save(intermediate.toFile());
			}
			// After a successful move the temporary path no longer exists, so deleteIfExists in
			// the finally block only cleans up after a failure.
			Files.move(intermediate, output.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} finally {
			Files.deleteIfExists(intermediate);
		}
		Debug.println("PDF/A-3b conversion written: " + output.getAbsolutePath());
	}
}
