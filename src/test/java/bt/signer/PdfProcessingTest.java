/*
 * Covers PDF/A-3b conversion and its checks, removal of image placeholders, and truncation of
 * over-long strings. Converted output goes through BTPdfADeclarationCheck for part and
 * conformance, and through BTPDFA3bNationalArchiveCZValidator, with the unconverted input as the
 * rejected case. The images helper builds one-page PDFs whose image XObjects are named Im1, Im2 in
 * drawing order. drawnImages reads those names back through PdfImageDumper, so removal results
 * compare as name lists.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationText;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** PDF/A-3b conversion and validation, placeholder removal and PDF/A string limits. */
class PdfProcessingTest {
	@TempDir
	Path dir;

	@Test
	void conversionDeclaresPdfA3bAndValidatesAsSuch() throws Exception {
		File original = TestFiles.pdf(dir.resolve("in.pdf").toFile(), 1, null);
		File converted = dir.resolve("pdfa.pdf").toFile();

		// The converter gets a scratch directory inside @TempDir.
		new BTPDFToPDFA3bConverter().convertToPDFA3b(dir.resolve("tmp"), original, converted);

		BTPdfADeclarationCheck.Result declared = BTPdfADeclarationCheck.check(converted);
		assertEquals(BTPdfADeclarationCheck.Declaration.PDFA3, declared.declaration);
		assertEquals("B", declared.conformance);
		assertTrue(BTPDFA3bNationalArchiveCZValidator.validatePDF(converted, "3b"));
		// The plain input has no PDF/A identification, so the validator must reject it.
		assertFalse(BTPDFA3bNationalArchiveCZValidator.validatePDF(original, "3b"));

		// A PDF/UA identification listed before the PDF/A one is not taken for the PDF/A part.
		try (PDDocument doc = PDDocument.load(original)) {
			// The PDF/UA part 1 comes first, so a check that took the first part value it met
			// would see 1 instead of 3.
			String xmp = "<rdf:Description xmlns:pdfuaid=\"http://www.aiim.org/pdfua/ns/id/\"><pdfuaid:part>1</pdfuaid:part></rdf:Description>"
					+ "<rdf:Description xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\" pdfaid:part=\"3\" pdfaid:conformance=\"B\"/>";
			// The metadata is replaced only in memory, and the check(PDDocument) overload reads it
			// without saving.
			doc.getDocumentCatalog().setMetadata(new PDMetadata(doc, new ByteArrayInputStream(xmp.getBytes(StandardCharsets.UTF_8))));
			assertEquals(BTPdfADeclarationCheck.Declaration.PDFA3, BTPdfADeclarationCheck.check(doc).declaration);
		}
	}

	/** A page drawing a QR image in each box {x, y, width, height}, named "Im1", "Im2"... in order. */
	private File images(String name, float[]... boxes) throws Exception {
		File file = dir.resolve(name).toFile();
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage(PDRectangle.A4);
			doc.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				for (float[] box : boxes) {
					// Each box gets its own image object, so names follow box order; the QR text
					// is just the file name.
					cs.drawImage(LosslessFactory.createFromImage(doc, TestFiles.qrImage(name)), box[0], box[1], box[2], box[3]);
				}
			}
			doc.save(file);
		}
		return file;
	}

	private static List<String> drawnImages(File file) throws Exception {
		try (PDDocument doc = PDDocument.load(file)) {
			// Only the first page is read, which is the only page images builds.
			return PdfImageDumper.findImageDraws(doc.getPage(0)).stream().map(draw -> draw.name)
					.collect(Collectors.toList());
		}
	}

	@Test
	void removesExactlyTheChosenImageByIdOrByRect() throws Exception {
		// Im1 spans x 50..150 and Im2 spans x 300..400, both over y 400..500.
		File input = images("two.pdf", new float[] {50, 400, 100, 100}, new float[] {300, 400, 100, 100});
		assertEquals(List.of("Im1", "Im2"), drawnImages(input));

		File byId = dir.resolve("by-id.pdf").toFile();
		// The zero-size rect leaves the id alone to pick Im1; page 1 here is the document's only
		// page.
		RemoveImagesFromPDF.removeImageById(input, byId, 1, "Im1", new Rectangle2D.Float(0, 0, 0, 0));
		assertEquals(List.of("Im2"), drawnImages(byId));

		File byRect = dir.resolve("by-rect.pdf").toFile();
		// With no id, the rect x 320..380, y 420..480 lies inside Im2's box, so only Im2 goes.
		RemoveImagesFromPDF.removeImageById(input, byRect, 1, "", new Rectangle2D.Float(320, 420, 60, 60));
		assertEquals(List.of("Im1"), drawnImages(byRect));

		File nothingThere = dir.resolve("none.pdf").toFile();
		// This rect covers y 10..90, below both images, which start at y 400, so nothing is
		// removed.
		RemoveImagesFromPDF.removeImageById(input, nothingThere, 1, "", new Rectangle2D.Float(10, 10, 200, 80));
		assertEquals(List.of("Im1", "Im2"), drawnImages(nothingThere));

		// A scanned page under a small rect is not the placeholder that rect marks.
		File scan = images("scan.pdf", new float[] {0, 100, 595, 595});
		File output = dir.resolve("scan-out.pdf").toFile();
		RemoveImagesFromPDF.removeImageById(scan, output, 1, "", new Rectangle2D.Float(100, 300, 150, 50));
		assertEquals(List.of("Im1"), drawnImages(output));
	}

	@Test
	void overLongStringsAreCutToThePdfALimit() throws Exception {
		// 40000 characters is above the 32767 limit that the assertions expect.
		String longText = "x".repeat(40000);
		try (PDDocument doc = PDDocument.load(TestFiles.pdf(dir.resolve("in.pdf").toFile(), 1, null))) {
			doc.getDocumentInformation().setTitle(longText);
			// A short entry is set alongside the long one to show that truncation touches only
			// strings over the limit.
			doc.getDocumentInformation().setAuthor("Jan Tester");
			PDAnnotationText note = new PDAnnotationText();
			note.setContents(longText);
			doc.getPage(0).getAnnotations().add(note);

			// Annotation contents and document information strings are truncated by separate
			// calls.
			BTPDFA3bLongStringHandler.checkAndTruncateAnnotations(doc);
			BTPDFA3bLongStringHandler.checkAndTruncateDocumentStrings(doc);

			assertEquals(32767, doc.getDocumentInformation().getTitle().length());
			assertEquals("Jan Tester", doc.getDocumentInformation().getAuthor());
			assertEquals(32767, doc.getPage(0).getAnnotations().get(0).getContents().length());
		}
	}
}
