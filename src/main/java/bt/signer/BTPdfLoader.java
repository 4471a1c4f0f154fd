package bt.signer;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Opens a PDF for the signer. Large documents are buffered in temporary files instead of the
 * heap.
 */
public final class BTPdfLoader {

	private BTPdfLoader() {
	}

	public static PDDocument loadPDF(File file) throws IOException {
		Debug.debug("BTPdfLoader: loading %s", file.getAbsolutePath());
		// Up to 64 MiB (67,108,864 bytes) stay in main memory and the rest goes to temporary
		// files. The caller must close the returned document.
		return PDDocument.load(file, MemoryUsageSetting.setupMixed(64L * 1024 * 1024));
	}
}
