/*
 * Decides from the document's output intents whether its colour world is CMYK, and gives a
 * signature image an embedded ICC-based colour space that matches the image's own number of colour
 * components. The first method only reads the output intent profiles. The second writes a new ICC
 * stream into the document and replaces the image's colour space.
 */
package bt.signer;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.color.PDICCBased;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/** Colour handling of the signature appearance for PDF/A-3b documents. */
public final class BTPDFA3bIntentHandler {
	/**
	 * Classpath resource used as the profile for four-component images. If it is absent,
	 * embedICCProfileForImage throws.
	 */
	private static final String CMYK_PROFILE = "/org/apache/pdfbox/resources/icc/ISOcoated_v2_300_bas.icc";

	private BTPDFA3bIntentHandler() {
	}

	/** "CMYK" when the document's output intent profile is CMYK, else "RGB". */
	public static String determinePrimaryColorSpaceAsRGB(PDDocument doc) {
		// The first intent whose profile parses as CMYK decides. Intents without a profile, or
		// with an unreadable one, are skipped, so no intents, or no readable CMYK profile, yields
		// "RGB".
		for (PDOutputIntent intent : doc.getDocumentCatalog().getOutputIntents()) {
			try {
				if (intent.getDestOutputIntent() == null) {
					continue;
				}
				try (InputStream in = intent.getDestOutputIntent().createInputStream()) {
					ICC_Profile profile = ICC_Profile.getInstance(in);
					if (profile.getColorSpaceType() == ColorSpace.TYPE_CMYK) {
						return "CMYK";
					}
				}
			} catch (Exception e) {
				Debug.warn("Output intent profile not readable: " + e.getMessage());
			}
		}
		return "RGB";
	}

	/** Gives the image an ICC-based colour space matching its pixels (sRGB, or CMYK). */
	public static void embedICCProfileForImage(PDDocument doc, PDImageXObject image, boolean isCMYK)
			throws IOException {
		int components = image.getColorSpace().getNumberOfComponents();
		if (components == 1) {
			return; // DeviceGray needs no profile next to an RGB or CMYK output intent
		}
		// Any component count other than 1 or 4 gets the sRGB profile. isCMYK is used only in the
		// log line: the profile follows the image's pixels, not the document.
		boolean cmykPixels = components == 4;
		byte[] profile;
		if (cmykPixels) {
			try (InputStream in = BTPDFA3bIntentHandler.class.getResourceAsStream(CMYK_PROFILE)) {
				if (in == null) {
					throw new IOException("CMYK ICC profile not found: " + CMYK_PROFILE);
				}
				profile = in.readAllBytes();
			}
		} else {
			profile = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();
		}
		PDStream stream = new PDStream(doc, new ByteArrayInputStream(profile), COSName.FLATE_DECODE);
		// /N must equal the component count of the profile's colour space for the ICCBased array
		// to describe the image correctly.
		stream.getCOSObject().setInt(COSName.N, components);
		COSArray array = new COSArray();
		array.add(COSName.ICCBASED);
		array.add(stream);
		image.setColorSpace(new PDICCBased(array));
		Debug.println("ICC profile embedded for signature image (" + (cmykPixels ? "CMYK" : "RGB")
				+ ", document " + (isCMYK ? "CMYK" : "RGB") + ")");
	}
}
