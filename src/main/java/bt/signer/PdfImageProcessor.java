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
			Rectangle2D rect = null;
			double[][] corners = { { px.getMinX(), px.getMinY() }, { px.getMaxX(), px.getMinY() },
					{ px.getMinX(), px.getMaxY() }, { px.getMaxX(), px.getMaxY() } };
			for (double[] corner : corners) {
				Point2D.Float p = ctm.transformPoint((float) (corner[0] / image.getWidth()),
						(float) (1 - corner[1] / image.getHeight()));
				if (rect == null) {
					rect = new Rectangle2D.Double(p.x, p.y, 0, 0);
				} else {
					rect.add(p);
				}
			}
			dumps.add(new ImageDataDump(page, imageId, rect, code.text));
		}
		return dumps;
	}
}
