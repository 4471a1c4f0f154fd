package bt.signer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.detector.FinderPattern;

/** Finds and decodes QR codes in an image with ZXing. */
public class QRCodeProcessor {
	/** Images smaller than this (in pixels, shorter side) are scaled up before decoding. */
	private static final int MIN_DECODE_SIZE = 400;

	/** One decoded QR code: its text and its bounds in the image's pixels (origin top left). */
	public static class QRCode {
		public final String text;
		public final Rectangle2D bounds;

		QRCode(String text, Rectangle2D bounds) {
			this.text = text;
			this.bounds = bounds;
		}
	}

	public List<QRCode> decode(BufferedImage image) {
		List<QRCode> codes = new ArrayList<>();
		// The image is drawn on a white canvas with a margin (a QR code needs its quiet zone and
		// transparent pixels must read as white), scaled up when it is small.
		double scale = Math.max(1.0, (double) MIN_DECODE_SIZE / Math.min(image.getWidth(), image.getHeight()));
		int margin = (int) Math.ceil(Math.max(image.getWidth(), image.getHeight()) * scale * 0.1);
		int width = (int) Math.round(image.getWidth() * scale) + 2 * margin;
		int height = (int) Math.round(image.getHeight() * scale) + 2 * margin;
		BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = canvas.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		// The image is stretched to fill the canvas inside the margins, so pixel positions scale
		// by the same factor on both axes apart from rounding.
		g.drawImage(image, margin, margin, width - 2 * margin, height - 2 * margin, null);
		g.dispose();

		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
		// Only QR codes are looked for. TRY_HARDER spends more time to find codes that a plain
		// pass misses.
		hints.put(DecodeHintType.POSSIBLE_FORMATS, List.of(BarcodeFormat.QR_CODE));
		Result[] results;
		try {
			results = new QRCodeMultiReader().decodeMultiple(
					new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(canvas))), hints);
		} catch (NotFoundException e) {
			return codes;
		}
		for (Result result : results) {
			Rectangle2D bounds = symbolBounds(result.getResultPoints());
			// Results with fewer than three points cannot be placed and are dropped.
			if (bounds == null) {
				continue;
			}
			// The margin is removed first, then the scale. For example, canvas x 120 with margin
			// 80 and scale 4 gives image x 10.
			codes.add(new QRCode(result.getText(), new Rectangle2D.Double((bounds.getX() - margin) / scale,
					(bounds.getY() - margin) / scale, bounds.getWidth() / scale, bounds.getHeight() / scale)));
		}
		return codes;
	}

	/**
	 * The three finder pattern centres lie 3.5 modules inside the symbol's corners, so the symbol
	 * spans from them outwards by 3.5 module sizes.
	 */
	private static Rectangle2D symbolBounds(ResultPoint[] points) {
		if (points == null || points.length < 3) {
			return null;
		}
		// -Double.MAX_VALUE, not Double.MIN_VALUE, because MIN_VALUE is the smallest positive
		// double.
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		double moduleSize = 0;
		// Only the first three points, the finder pattern centres, are used. A fourth point, the
		// alignment pattern, is ignored.
		for (int i = 0; i < 3; i++) {
			ResultPoint p = points[i];
			minX = Math.min(minX, p.getX());
			minY = Math.min(minY, p.getY());
			maxX = Math.max(maxX, p.getX());
			maxY = Math.max(maxY, p.getY());
			if (p instanceof FinderPattern) {
				// The three estimates are averaged. For example, sizes of 4 px give pad 3.5·4 = 14
				// px. Points that are not FinderPattern add nothing, which shrinks the pad.
				moduleSize += ((FinderPattern) p).getEstimatedModuleSize() / 3;
			}
		}
		double pad = 3.5 * moduleSize;
		return new Rectangle2D.Double(minX - pad, minY - pad, maxX - minX + 2 * pad, maxY - minY + 2 * pad);
	}
}
