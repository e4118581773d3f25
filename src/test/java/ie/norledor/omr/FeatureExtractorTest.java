/*
 * Checks that a blob touching the grid's bottom row and right column, indexed row first, is
 * extracted whole.
 */
package ie.norledor.omr;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

public class FeatureExtractorTest {
	@Test
	public void blobReachingTheLastRowAndColumnKeepsItsEdgePixels() {
		boolean[][] imgbuf = new boolean[5][6];
		for (int y = 1; y < 5; y++) {
			for (int x = 2; x < 6; x++) {
				imgbuf[y][x] = true;
			}
		}

		// Width 6, height 5; columns 2 to 5 and rows 1 to 4 yield 2,1 4x4 16.
		List<Feature> features = new FeatureExtractor().featureExtract(imgbuf, 6, 5);

		assertEquals(1, features.size());
		Feature f = features.get(0);
		assertEquals("2,1 4x4 16", f.getX0() + "," + f.getY0() + " " + f.getWidth() + "x" + f.getHeight() + " " + f.getPixelCount());
	}
}
