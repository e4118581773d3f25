/*
 * Runs the command-line program end to end on PNG sheets drawn by TestSheet in a temporary folder,
 * one option per test. Each run prepends -o so results land in a file whose lines must match the
 * expected ones in order and number.
 */
package ie.norledor.omr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OMRCommandLineTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Pairs of question and option: with 30 rows, question 31 sits in answer column 1, row 1,
	 * ticked at b and d.
	 */
	private static final int[] TICKS = {0, 0, 1, 2, 29, 0, 31, 1, 31, 3};
	/**
	 * Barcode, answers of 120 questions, the option count per column, then a 0 that becomes 180
	 * for a turned sheet.
	 */
	private static final String LINE = "S001\t" + TestSheet.answers(120, TICKS) + "\t4\t0";

	@Test
	public void readsEveryImageOfADirectoryInPathOrderWithAnErrorLineForTheLast() throws Exception {
		// Expected order is by path: 0-notes.txt, 0-sub, a-sheet.png, b-square.png; the text file
		// and subdirectory each give a not-readable line, and the square page ends with E002.
		File dir = tmp.newFolder("sheets");
		save(TestSheet.blank(TestSheet.WIDTH, TestSheet.WIDTH), dir, "b-square.png");
		save(TestSheet.draw("S001", 30, 4, 4, TICKS), dir, "a-sheet.png");
		File notes = new File(dir, "0-notes.txt");
		Files.write(notes.toPath(), "not an image".getBytes(StandardCharsets.UTF_8));
		File subdirectory = new File(dir, "0-sub");
		subdirectory.mkdir();

		assertLines(run(dir.getPath()), "File " + notes.getPath() + " is not a readable image.",
				"File " + subdirectory.getPath() + " is not a readable image.", LINE,
				"ie.norledor.omr.OMRException: E002: Page aspect ratio is not A4 portrait.");
	}

	@Test
	public void rowCountOptionSetsTheExpectedRowMarkers() throws Exception {
		// Drawn 32 px apart; question 32 is column 0's last row, so 33 x 4 = 132 questions.
		File rows33 = save(TestSheet.draw("S033", 33, 4, 4, 32, 1), "a.png");
		File rows30 = sheet();

		assertLines(run("-q", "33", rows33.getPath(), rows30.getPath()),
				"S033\t" + TestSheet.answers(132, 32, 1) + "\t4\t0",
				"ie.norledor.omr.OMRException: E021: Expected 33 row markers. Found 30");
	}

	@Test
	public void columnCountOptionSetsTheExpectedColumnMarkers() throws Exception {
		// Four columns of three options give 12 column markers, and the third field becomes 3.
		File cols12 = save(TestSheet.draw("S012", 30, 4, 3, 3, 2), "a.png");
		File cols16 = sheet();

		assertLines(run("-a", "12", cols12.getPath(), cols16.getPath()),
				"S012\t" + TestSheet.answers(120, 3, 2) + "\t3\t0",
				"ie.norledor.omr.OMRException: E021: Expected 12 column markers. Found 16");
	}

	@Test
	public void feedbackModeWritesTheLabelsOfMarkedCheckboxes() throws Exception {
		File config = tmp.newFile("questionnaire.xml");
		// With 4 options a tick maps to column answerColumn x 4 + option + 1, row + 1: question 31
		// option b gives 6,2 (D), question 1 option c gives 3,2 (C); B at 2,1 stays unmarked.
		Files.write(config.toPath(), ("<questionnaire><numRows>30</numRows>"
				+ "<checkbox label=\"A\" coordinate=\"1,1\"/><checkbox label=\"B\" coordinate=\"2,1\"/>"
				+ "<checkbox label=\"C\" coordinate=\"3,2\"/><checkbox label=\"D\" coordinate=\"6,2\"/>"
				+ "<checkbox label=\"E\" coordinate=\"1,30\"/></questionnaire>").getBytes(StandardCharsets.UTF_8));

		assertLines(run("-f", config.getPath(), sheet().getPath()), "S001\t,A,C,D,E");
	}

	@Test
	public void embeddedModeReadsTheRowCountFromTheBarcode() throws Exception {
		File sheet = save(TestSheet.draw("ABCDE14", 20, 1, 4, 19, 2), "sheet.png");

		assertLines(run("-e", sheet.getPath()), "ABCDE14\t" + TestSheet.answers(20, 19, 2) + "\t4\t0");
	}

	@Test
	public void multiPageModeWritesRowZeroAsAnswerSheetMarkers() throws Exception {
		// Row zero, ticked in columns 0 and 1, is dropped from the answers, highest index first so
		// lower indices stay put; 13 is the extra field those ticks yield.
		File sheet = save(TestSheet.draw("S001", 30, 4, 4, 0, 0, 0, 2, 1, 1, 30, 3, 31, 0), "sheet.png");
		List<String> fields = new ArrayList<String>(Arrays.asList(TestSheet.answers(120, 1, 1, 31, 0).split(":", -1)));
		fields.remove(90);
		fields.remove(60);
		fields.remove(30);
		fields.remove(0);

		assertLines(run("-m", "-q", "30", sheet.getPath()), "S001\t" + String.join(":", fields) + "\t4\t0\t13");
	}

	@Test
	public void debugOptionWritesAJpegDiagnosticsImagePerAttempt() throws Exception {
		File debugDir = new File(tmp.getRoot(), "debug");

		// The debug directory is not made beforehand; the file keeps the input name with an r0-
		// prefix, yet must start with the JPEG marker FF D8.
		run("-d", debugDir.getPath(), sheet().getPath());
		byte[] image = Files.readAllBytes(new File(debugDir, "r0-sheet.png").toPath());
		assertEquals(0xFFD8, ((image[0] & 0xFF) << 8) | (image[1] & 0xFF));
	}

	@Test
	public void barcodeFailTokenReplacesAnUnreadableBarcode() throws Exception {
		// Without a barcode the engine fails with E030; -b substitutes the given token in the
		// barcode column.
		File sheet = save(TestSheet.draw(null, 30, 4, 4, TICKS), "sheet.png");

		assertLines(run("-b", "NOCODE", sheet.getPath()), LINE.replace("S001", "NOCODE"));
	}

	@Test
	public void rotationOptionReadsAnUpsideDownSheet() throws Exception {
		BufferedImage sheet = TestSheet.draw("S001", 30, 4, 4, TICKS);
		BufferedImage turned = TestSheet.blank(TestSheet.WIDTH, TestSheet.HEIGHT);
		// Copies each pixel to its point mirrored through the centre, a 180-degree turn.
		for (int y = 0; y < TestSheet.HEIGHT; y++) {
			for (int x = 0; x < TestSheet.WIDTH; x++) {
				turned.setRGB(TestSheet.WIDTH - 1 - x, TestSheet.HEIGHT - 1 - y, sheet.getRGB(x, y));
			}
		}

		assertLines(run("-r", save(turned, "turned.png").getPath()), LINE.replaceFirst("0$", "180"));
	}

	private File sheet() throws IOException {
		return save(TestSheet.draw("S001", 30, 4, 4, TICKS), "sheet.png");
	}

	private File save(BufferedImage image, String name) throws IOException {
		return save(image, tmp.getRoot(), name);
	}

	private static File save(BufferedImage image, File dir, String name) throws IOException {
		File file = new File(dir, name);
		ImageIO.write(image, "png", file);
		return file;
	}

	/**
	 * Runs the program with its results sent to a file, and returns the lines of that file.
	 */
	private List<String> run(String... args) throws Exception {
		File results = new File(tmp.getRoot(), "results.txt");
		List<String> all = new ArrayList<String>(Arrays.asList("-o", results.getPath()));
		all.addAll(Arrays.asList(args));
		new OMRCommandLine().doIt(all.toArray(new String[0]));
		return Files.readAllLines(results.toPath(), StandardCharsets.UTF_8);
	}

	private static void assertLines(List<String> actual, String... expected) {
		assertArrayEquals(expected, actual.toArray());
	}
}
