package ie.norledor.omr;

import java.awt.image.BufferedImage;

/**
 * Image helpers for the OMR engine.
 */
public class ImageUtils {

	/**
	 * Counts the pixels of the image at each weighted lightness, as OMR.getLightness computes it.
	 * 
	 * @param image the image to count
	 * @return 256 bins, one per lightness value from 0 (black) to 255 (white)
	 */
	public static int[] getHistogram(BufferedImage image) {
		int[] histogram = new int[256];
		for (int j = 0; j < image.getHeight(); j++) {
			for (int i = 0; i < image.getWidth(); i++) {
				histogram[OMR.getLightness(image.getRGB(i, j))]++;
			}
		}
		return histogram;
	}
}
