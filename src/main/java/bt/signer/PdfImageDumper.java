package bt.signer;

import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.contentstream.PDFStreamEngine;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.contentstream.operator.DrawObject;
import org.apache.pdfbox.contentstream.operator.state.Concatenate;
import org.apache.pdfbox.contentstream.operator.state.Restore;
import org.apache.pdfbox.contentstream.operator.state.Save;
import org.apache.pdfbox.contentstream.operator.state.SetGraphicsStateParameters;
import org.apache.pdfbox.contentstream.operator.state.SetMatrix;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.util.Matrix;
import org.json.JSONArray;
import org.json.JSONObject;

/** Walks the pages of a PDF and collects the QR codes found in the images they draw. */
public class PdfImageDumper {
	private final PdfImageProcessor processor;

	/** One image XObject drawn on a page, with the matrix it was drawn with. */
	static class ImageDraw {
		final String name;
		final PDImageXObject image;
		/**
		 * This is a clone, so later changes to the graphics state while the stream runs do not
		 * alter it.
		 */
		final Matrix ctm;
		/** True when the page's own content stream draws it (not a form XObject). */
		final boolean onPage;

		ImageDraw(String name, PDImageXObject image, Matrix ctm, boolean onPage) {
			this.name = name;
			this.image = image;
			this.ctm = ctm;
			this.onPage = onPage;
		}

		/** The unit square mapped through the matrix: where the image lands on the page. */
		Rectangle2D bounds() {
			return PdfImageProcessor.onPage(ctm, 0, 0, 1, 1);
		}
	}

	/** Tracks the transformation matrix through the page and its forms, noting each image drawn. */
	private static class ImageLocator extends PDFStreamEngine {
		private final List<ImageDraw> draws = new ArrayList<>();
		/**
		 * 0 while the page's own content stream runs, and above 0 inside a form XObject.
		 */
		private int formDepth;

		ImageLocator() {
			// Only operators that change the matrix or the graphics state, plus Do, are
			// registered. Text and path operators are not processed, since only image placement
			// matters here.
			addOperator(new Concatenate());
			addOperator(new DrawObject());
			addOperator(new SetGraphicsStateParameters());
			addOperator(new Save());
			addOperator(new Restore());
			addOperator(new SetMatrix());
		}

		@Override
		protected void processOperator(Operator operator, List<COSBase> operands) throws IOException {
			// An image is recorded and not drawn. Anything else named by Do goes to DrawObject,
			// which runs a form's stream with formDepth raised, so images inside it are marked not
			// onPage.
			if ("Do".equals(operator.getName()) && !operands.isEmpty() && operands.get(0) instanceof COSName) {
				COSName name = (COSName) operands.get(0);
				PDXObject xobject = getResources().getXObject(name);
				if (xobject instanceof PDImageXObject) {
					draws.add(new ImageDraw(name.getName(), (PDImageXObject) xobject,
							getGraphicsState().getCurrentTransformationMatrix().clone(), formDepth == 0));
					return;
				}
				formDepth++;
				try {
					super.processOperator(operator, operands);
				} finally {
					// finally keeps the depth balanced when a form's stream throws.
					formDepth--;
				}
				return;
			}
			super.processOperator(operator, operands);
		}
	}

	public PdfImageDumper(PdfImageProcessor processor) {
		this.processor = processor;
	}

	/**
	 * The draws come in drawing order. An image drawn twice appears twice, each time with its own
	 * matrix.
	 */
	static List<ImageDraw> findImageDraws(PDPage page) throws IOException {
		ImageLocator locator = new ImageLocator();
		locator.processPage(page);
		return locator.draws;
	}

	/**
	 * The QR codes in the images of every page. Images are decoded in memory, so tempDir receives
	 * no files.
	 */
	public List<PdfImageProcessor.ImageDataDump> getImages(String pdfPath, Path tempDir) throws IOException {
		List<PdfImageProcessor.ImageDataDump> dumps = new ArrayList<>();
		try (PDDocument doc = BTPdfLoader.loadPDF(new File(pdfPath))) {
			int pageNumber = 0;
			for (PDPage page : doc.getPages()) {
				// Page numbers are 1-based, matching removeImageById.
				pageNumber++;
				for (ImageDraw draw : findImageDraws(page)) {
					BufferedImage image;
					try {
						image = draw.image.getImage();
					} catch (IOException e) {
						Debug.warn("Image %s on page %d not readable: %s", draw.name, pageNumber, e.getMessage());
						continue;
					}
					// draw.ctm maps the image's unit square onto the page, which is how the
					// processor places each code.
					dumps.addAll(processor.process(pageNumber, draw.name, image, draw.ctm));
				}
			}
		}
		Debug.println("QR codes found in " + pdfPath + ": " + dumps.size());
		return dumps;
	}

	/** One object per QR code, with the keys that a sign document entry takes. */
	public JSONArray getImagesAsArray(List<PdfImageProcessor.ImageDataDump> dumps, String pdfPath) {
		// No QR codes give an empty array. The rect values are in PDF user space, origin lower
		// left.
		JSONArray array = new JSONArray();
		for (PdfImageProcessor.ImageDataDump dump : dumps) {
			JSONObject rect = new JSONObject();
			rect.put("x", dump.rect.getX());
			rect.put("y", dump.rect.getY());
			rect.put("width", dump.rect.getWidth());
			rect.put("height", dump.rect.getHeight());
			JSONObject entry = new JSONObject();
			entry.put("input", pdfPath);
			entry.put("page", dump.page);
			entry.put("imageId", dump.imageId);
			entry.put("rect", rect);
			entry.put("text", dump.text);
			array.put(entry);
		}
		return array;
	}
}
