package bt.signer;

import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDStream;

/** Removes the placeholder image (such as a QR code) that the signature will replace. */
public final class RemoveImagesFromPDF {

	private RemoveImagesFromPDF() {
	}

	/**
	 * Writes output without the image that the page draws as imageId or, when imageId is empty,
	 * the image that rect marks: its drawn bounds hold the centre of rect and its own centre lies
	 * in rect (the smallest such image). A larger image under rect, such as a scanned page, is
	 * kept; with no such image the output is an unchanged copy.
	 *
	 * @param page 1-based page number
	 */
	public static void removeImageById(File input, File output, int page, String imageId, Rectangle2D.Float rect)
			throws IOException {
		try (PDDocument doc = BTPdfLoader.loadPDF(input)) {
			// page is 1-based. PDFBox counts from 0.
			PDPage pdPage = doc.getPage(page - 1);
			String name = imageId;
			if (name == null || name.isEmpty()) {
				name = findImageAt(pdPage, rect);
				if (name == null) {
					// A rectangle with no placeholder under it is only where the signature goes.
					Debug.println("No image at " + rect + " on page " + page + "; nothing removed");
					doc.save(output);
					return;
				}
			}

			// Only the page's own content stream is rewritten, so an image drawn inside a form
			// cannot be removed. That is why findImageAt considers only onPage draws.
			PDFStreamParser parser = new PDFStreamParser(pdPage);
			parser.parse();
			List<Object> tokens = parser.getTokens();
			List<Object> kept = new ArrayList<>(tokens.size());
			int removed = 0;
			for (Object token : tokens) {
				// A Do is dropped together with the name operand before it. Every draw of that
				// name on the page goes, not only the one under rect.
				if (token instanceof Operator && "Do".equals(((Operator) token).getName()) && !kept.isEmpty()
						&& kept.get(kept.size() - 1) instanceof COSName
						&& name.equals(((COSName) kept.get(kept.size() - 1)).getName())) {
					kept.remove(kept.size() - 1);
					removed++;
					continue;
				}
				kept.add(token);
			}
			if (removed == 0) {
				// A named image that the page never draws is an error, and no output is written.
				throw new IOException("Image " + name + " is not drawn on page " + page);
			}

			// All the page's content streams are replaced by one Flate-compressed stream. The
			// resources are not changed, so the XObject stays in the file, only undrawn.
			PDStream contents = new PDStream(doc);
			try (OutputStream out = contents.createOutputStream(COSName.FLATE_DECODE)) {
				new ContentStreamWriter(out).writeTokens(kept);
			}
			pdPage.setContents(contents);
			doc.save(output);
			Debug.println("Removed image " + name + " from page " + page + " (" + removed + " draw(s))");
		}
	}

	private static String findImageAt(PDPage page, Rectangle2D rect) throws IOException {
		String best = null;
		double bestArea = Double.MAX_VALUE;
		for (PdfImageDumper.ImageDraw draw : PdfImageDumper.findImageDraws(page)) {
			Rectangle2D bounds = draw.bounds();
			double area = bounds.getWidth() * bounds.getHeight();
			// A full-page scan holds the centre of a small rect, but its own centre usually lies
			// outside the rect, so it is kept. Among matches the smallest area wins, and a tie
			// keeps the first.
			if (draw.onPage && bounds.contains(rect.getCenterX(), rect.getCenterY())
					&& rect.contains(bounds.getCenterX(), bounds.getCenterY()) && area < bestArea) {
				best = draw.name;
				bestArea = area;
			}
		}
		return best;
	}
}
