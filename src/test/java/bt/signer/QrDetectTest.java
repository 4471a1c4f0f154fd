/*
 * Runs Main.runFromConfig with task qrdetect and checks the JSON array of hits it returns. The
 * detect helper wraps each file as a document entry and points tempdir into @TempDir. One test
 * checks a hit's page, image name, decoded text and symbol rectangle in page points. The other
 * checks that documents are scanned in order and that a PDF without images adds no hit.
 */
package bt.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The qrdetect task of Main. */
class QrDetectTest {
	@TempDir
	Path dir;

	private JSONArray detect(File... inputs) throws Exception {
		JSONArray documents = new JSONArray();
		for (File input : inputs) {
			documents.put(new JSONObject().put("input", input.getAbsolutePath()));
		}
		JSONObject config = new JSONObject().put("task", "qrdetect").put("tempdir", dir.resolve("tmp").toString())
				.put("documents", documents);
		return new Main().runFromConfig(config, false, false);
	}

	@Test
	void findsTheQrCodeWithPageImageAndRect() throws Exception {
		JSONArray hits = detect(TestFiles.pdf(dir.resolve("qr.pdf").toFile(), 2, "PODPIS-1"));

		assertEquals(1, hits.length(), hits.toString());
		JSONObject hit = hits.getJSONObject(0);
		// Pages are counted from 1, so the QR on the last of two pages reports 2.
		assertEquals(2, hit.getInt("page"));
		assertEquals("Im1", hit.getString("imageId"));
		assertEquals("PODPIS-1", hit.getString("text"));
		// The 200 px image holds a 126 px symbol 37 px in from each side; drawn at 300,200 as
		// 150 x 150 pt, the symbol spans 327.75 .. 422.25 in both directions.
		JSONObject rect = hit.getJSONObject("rect");
		// The delta of 2 points allows for small differences in where the detector places the
		// symbol's edges.
		assertEquals(327.75, rect.getDouble("x"), 2);
		// The inset is 37 px × 150/200 = 27.75 pt above the image's bottom edge at 200, giving
		// 227.75.
		assertEquals(227.75, rect.getDouble("y"), 2);
		// 126 px × 0.75 pt per px = 94.5.
		assertEquals(94.5, rect.getDouble("width"), 2);
		assertEquals(94.5, rect.getDouble("height"), 2);
	}

	@Test
	void everyDocumentIsExaminedAndOneWithoutImagesAddsNothing() throws Exception {
		File first = TestFiles.pdf(dir.resolve("a.pdf").toFile(), 1, "A");
		File plain = TestFiles.pdf(dir.resolve("plain.pdf").toFile(), 1, null);
		File last = TestFiles.pdf(dir.resolve("c.pdf").toFile(), 1, "C");

		// A document without images yields an empty array, not an error.
		assertEquals(0, detect(plain).length());
		JSONArray hits = detect(first, plain, last);
		assertEquals(2, hits.length(), hits.toString());
		// Hits follow input order and echo the input's absolute path; the second hit is C, so the
		// plain file in between added nothing.
		assertEquals(first.getAbsolutePath(), hits.getJSONObject(0).getString("input"));
		assertEquals("C", hits.getJSONObject(1).getString("text"));
	}
}
