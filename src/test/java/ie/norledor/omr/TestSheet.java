package ie.norledor.omr;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import com.google.zxing.oned.Code39Writer;

/**
 * Draws A4 answer sheets at 150 dpi (1240 x 1754 px), white with black marks, in the layout the
 * engine reads.
 */
final class TestSheet {
	static final int WIDTH = 1240;
	static final int HEIGHT = 1754;

	/**
	 * @param barcode the Code 39 text, or null for none
	 * @param rows the row markers, 35 px apart, or 32 px apart above 30 rows
	 * @param columns the answer columns
	 * @param options the options of each answer column, one column marker each
	 * @param ticks pairs of question and option (0 for a) to tick; question = row + column x rows
	 */
	static BufferedImage draw(String barcode, int rows, int columns, int options, int... ticks) {
		BufferedImage image = blank(WIDTH, HEIGHT);
		Graphics2D g = image.createGraphics();
		g.setBackground(Color.WHITE);
		g.setColor(Color.BLACK);
		for (int[] corner : new int[][] {{60, 60}, {1110, 60}, {1110, 1634}, {60, 1634}}) {
			g.fillRect(corner[0], corner[1], 50, 50);
		}
		int pitch = rows > 30 ? 32 : 35;
		for (int r = 0; r < rows; r++) {
			g.fillRect(205, 400 + pitch * r, 23, 23);
		}
		for (int c = 0; c < columns * options; c++) {
			int x = 300 + 200 * (c / options) + 40 * (c % options);
			g.fillRect(x, 1552, 23, 23);
			for (int r = 0; r < rows; r++) {
				g.fillRect(x, 400 + pitch * r, 23, 23);
				g.clearRect(x + 2, 402 + pitch * r, 19, 19);
			}
		}
		for (int t = 0; t < ticks.length; t += 2) {
			g.fillRect(305 + 200 * (ticks[t] / rows) + 40 * ticks[t + 1], 405 + pitch * (ticks[t] % rows), 13, 13);
		}
		if (barcode != null) {
			boolean[] modules = new Code39Writer().encode(barcode);
			for (int m = 0; m < modules.length; m++) {
				if (modules[m]) {
					g.fillRect(630 + 3 * m, 125, 3, 80);
				}
			}
		}
		g.dispose();
		return image;
	}

	/**
	 * @return a white image of the given size
	 */
	static BufferedImage blank(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setBackground(Color.WHITE);
		g.clearRect(0, 0, width, height);
		g.dispose();
		return image;
	}

	/**
	 * @return the answer string the engine gives for these ticks, as "a:bc::d"
	 */
	static String answers(int questions, int... ticks) {
		StringBuilder[] fields = new StringBuilder[questions];
		for (int q = 0; q < questions; q++) {
			fields[q] = new StringBuilder();
		}
		for (int t = 0; t < ticks.length; t += 2) {
			fields[ticks[t]].append("abcd".charAt(ticks[t + 1]));
		}
		return String.join(":", fields);
	}
}
