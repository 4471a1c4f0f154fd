package bt.signer;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.util.Matrix;

/** Looks for QR codes in one image drawn on a page and places them in PDF user space. */
public class PdfImageProcessor {
	private final QRCodeProcessor qrCodeProcessor;

	/** One QR code found in an image drawn on a page. */
	public static class ImageDataDump {
		/** 1-based page number. */
		public final int page;
		/** The image XObject's resource name. */
		public final String imageId;
		/** The QR code in PDF user space: x, y from the lower-left corner, width, height. */
		public final Rectangle2D rect;
		public final String text;

		public ImageDataDump(int page, String imageId, Rectangle2D rect, String text) {
			this.page = page;
			this.imageId = imageId;
			this.rect = rect;
			this.text = text;
		}
	}

	public PdfImageProcessor(QRCodeProcessor qrCodeProcessor) {
		this.qrCodeProcessor = qrCodeProcessor;
	}

	/**
	 * The image is drawn into the unit square that the current transformation matrix maps onto the
	 * page; pixel rows run from the top of that square down.
	 */
	public List<ImageDataDump> process(int page, String imageId, BufferedImage image, Matrix ctm) {
		List<ImageDataDump> dumps = new ArrayList<>();
		for (QRCodeProcessor.QRCode code : qrCodeProcessor.decode(image)) {
			Rectangle2D px = code.bounds;
			double w = image.getWidth();
			double h = image.getHeight();
			// Pixel y runs down but unit-square y runs up, so y is flipped. For example, in a
			// 100x100 image a code at pixels x 10–40, y 10–40 becomes unit x 0.1–0.4, y 0.6–0.9.
			Rectangle2D rect = onPage(ctm, px.getMinX() / w, 1 - px.getMaxY() / h, px.getMaxX() / w, 1 - px.getMinY() / h);
			dumps.add(new ImageDataDump(page, imageId, rect, code.text));
		}
		return dumps;
	}

	/** The box (x0, y0)-(x1, y1) of the unit square, mapped through the matrix onto the page. */
	static Rectangle2D onPage(Matrix ctm, double x0, double y0, double x1, double y1) {
		// All four corners are mapped and enclosed, so the box stays correct when the matrix flips
		// or rotates the image. Under a 90° rotation, width and height swap.
		Rectangle2D rect = null;
		for (double[] corner : new double[][] { { x0, y0 }, { x1, y0 }, { x0, y1 }, { x1, y1 } }) {
			Point2D.Float p = ctm.transformPoint((float) corner[0], (float) corner[1]);
			if (rect == null) {
				rect = new Rectangle2D.Double(p.x, p.y, 0, 0);
			} else {
				rect.add(p);
			}
		}
		return rect;
	}
}
