/*
 * Drives OMR.analyzeImage directly on sheets drawn by TestSheet. One test checks the decoded
 * barcode, answer string and option count, one checks which error code each unusable image
 * produces, judged only by the message prefix, and one records every observer callback as a string
 * to count the events of a full analysis and confirm that removal silences all three observer
 * kinds.
 */
package ie.norledor.omr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class OMRTest {

	@Test
	public void readsBarcodeAndTicksOfASheet() throws Exception {
		// Ticks cover the first and last row of column 0, the first row of column 1 and question
		// 119, the last box of the sheet, plus a double tick on question 1.
		int[] ticks = {0, 0, 1, 1, 1, 2, 29, 3, 30, 0, 119, 3};
		AnalysisResult result = new OMR().analyzeImage(TestSheet.draw("OMR123", 30, 4, 4, ticks));

		assertEquals("OMR123", result.barcode);
		assertEquals(TestSheet.answers(120, ticks), result.answers);
		assertEquals(4, result.numberOfAnswerOptions);
	}

	@Test
	public void rejectsImagesThatAreNoReadableSheet() throws Exception {
		// Expected codes by cause: landscape page E001, square page E002, an A4 portrait page at
		// half size E003, a blank full-size page E004, 31 rows where 30 are expected E020, no
		// barcode E030.
		assertRejected(TestSheet.blank(TestSheet.HEIGHT, TestSheet.WIDTH), "E001");
		assertRejected(TestSheet.blank(TestSheet.WIDTH, TestSheet.WIDTH), "E002");
		assertRejected(TestSheet.blank(620, 877), "E003");
		assertRejected(TestSheet.blank(TestSheet.WIDTH, TestSheet.HEIGHT), "E004");
		assertRejected(TestSheet.draw("OMR123", 31, 4, 4), "E020");
		assertRejected(TestSheet.draw(null, 30, 4, 4), "E030");
	}

	private static void assertRejected(BufferedImage image, String code) throws Exception {
		try {
			new OMR().analyzeImage(image);
			fail("expected " + code);
		} catch (OMRException e) {
			// The message is passed as the assertion text so a wrong code shows in the failure.
			assertTrue(e.getMessage(), e.getMessage().startsWith(code + ":"));
		}
	}

	@Test
	public void observersGetTheirEventsUntilRemoved() throws Exception {
		OMR omr = new OMR();
		Recorder recorder = new Recorder();
		omr.addMajorEventObserver(recorder);
		omr.addMinorEventObserver(recorder);
		omr.addBlobExtractionObserver(recorder);
		BufferedImage sheet = TestSheet.draw("OMR123", 30, 4, 4, 0, 0);

		omr.analyzeImage(sheet);
		// 30 rows of 4 columns with 4 options give 30 row markers, 16 column markers, 30 x 16 =
		// 480 boxes and 30 x 4 = 120 answers; the other callbacks are recorded but not counted.
		assertEquals(1, Collections.frequency(recorder.events, "initialChecks"));
		assertTrue(recorder.events.contains("blob"));
		assertEquals(1, Collections.frequency(recorder.events, "barcode OMR123"));
		assertEquals(30, Collections.frequency(recorder.events, "rowMarker"));
		assertEquals(16, Collections.frequency(recorder.events, "columnMarker"));
		assertEquals(480, Collections.frequency(recorder.events, "answerBox"));
		assertEquals(120, Collections.frequency(recorder.events, "answer"));
		assertEquals("complete", recorder.events.get(recorder.events.size() - 1));

		// An observer of all three kinds is removed from all three.
		omr.removeObserver(recorder);
		recorder.events.clear();
		omr.analyzeImage(sheet);
		// No event at all may reach the recorder once removed.
		assertEquals(Collections.emptyList(), recorder.events);
	}

	private static class Recorder implements OMRMajorEventObserver, OMRMinorEventObserver, BlobExtractionObserver {
		final List<String> events = new ArrayList<String>();

		public void onBlobExtraction(Feature blob) {
			events.add("blob");
		}

		public void onInitialChecks(AnalysisStatistics stats) {
			events.add("initialChecks");
		}

		public void onBlobExtractionComplete(AnalysisStatistics stats) {
			events.add("blobsComplete");
		}

		public void onCornerRecognition(AnalysisStatistics stats) {
			events.add("corners");
		}

		public void onRowColMarkerRecognitionComplete(AnalysisStatistics stats, List<Feature> rowMarkers, List<Feature> colMarkers) {
			events.add("markers");
		}

		public void onBarcodeRecognition(AnalysisStatistics stats, String code) {
			events.add("barcode " + code);
		}

		public void onAnswerRecognitionComplete(AnalysisStatistics stats) {
			events.add("answers");
		}

		public void onOMRComplete(AnalysisStatistics stats) {
			events.add("complete");
		}

		public void onRowMarkerRecognition(AnalysisStatistics stats, Feature rowMarker) {
			events.add("rowMarker");
		}

		public void onColumnMarkerRecognition(AnalysisStatistics stats, Feature colMarker) {
			events.add("columnMarker");
		}

		public void onAnswerBoxRecognition(AnalysisStatistics stats, int xCoord, int yCoord) {
			events.add("answerBox");
		}

		public void onAnswerRecognition(AnalysisStatistics stats, int questionNum, int[] xCoords, int[] yCoords,
				boolean[] answerSquares, BufferedImage image) {
			events.add("answer");
		}
	}
}
