package ie.norledor.omr;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * A debug image, on close writes the debug image in JPEG format, an image file to which audit information and statistics
 * have been written. Used in test and debugging
 */
public class DebugImage implements BlobExtractionObserver, OMRMajorEventObserver, OMRMinorEventObserver {
	
	/**
	 * debugImage and gc stay null until onInitialChecks runs. Every drawing callback uses gc, so
	 * that event must come first. If it never fires, writeImage writes nothing.
	 */
	private BufferedImage debugImage;
	private Graphics2D gc;
	private OMR omr;
	private File debugImageFile;
	private Font titleFont = new Font("Arial", Font.PLAIN, 32);
	private Font annotationFont = new Font("Arial", Font.PLAIN, 16);

	/**
	 * Registers for blob, major and minor events on omr; close detaches it again.
	 */
	public DebugImage(OMR omr, File debugImageFile) {
		this.debugImageFile = debugImageFile;
		this.omr = omr;

		omr.addBlobExtractionObserver(this);
		omr.addMajorEventObserver(this);
		omr.addMinorEventObserver(this);
	}
	
	/**
	 * Detaches before writing, so later analyses on omr no longer draw on this image.
	 */
	public void close() throws IOException {
		omr.removeObserver(this);
		writeImage();
	}
	
	/**
	 * Writes the debug image in JPEG format
	 *  
	 * @throws IOException 
	 */
	public void writeImage() throws IOException {
		if (debugImage == null)
			return;
		
		ImageIO.write(debugImage, "JPEG", debugImageFile);
	}
	
	/**
	 * An unclosed instance still gets written if the collector finalizes it; a closed one is
	 * detached and written a second time.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		
		close();
	}

	/**
	 * Creates the debug image as a copy of the analysed image and writes the title on it.
	 */
	public void onInitialChecks(AnalysisStatistics stats) {
		// Draws on a copy of the raster, so annotations never alter the analysed image itself.
		WritableRaster raster = stats.image.copyData(null);
		debugImage = new BufferedImage(stats.image.getColorModel(), raster, stats.image.isAlphaPremultiplied(), null);
		gc = debugImage.createGraphics();
		
		gc.setColor(Color.BLUE);
		gc.setFont(titleFont);
		gc.drawString("Diagnostics Image, OMR Engine version " + OMR.VERSION + " OR:" + stats.orientationRotation, 16, 64);
	}
	
	public void onAnswerBoxRecognition(AnalysisStatistics jobStats) {
	}
	
	public void onBarcodeRecognition(AnalysisStatistics jobStats, String barcode) {
		gc.setFont(titleFont);
		gc.drawString("Barcode: " + barcode, 16, 96);
	}
	
	public void onBlobExtraction(Feature blob) {
		gc.setColor(Color.ORANGE);
		gc.drawRect(blob.getX0(), blob.getY0(), blob.getWidth(), blob.getHeight());
	}

	public void onCornerRecognition(AnalysisStatistics stats) {
		gc.setPaint(Color.RED);
		// Boxes are fixed fractions of the mark area. With a mark area 1000 wide at x0 0, the red
		// box starts at x 60 and is 80 wide.
		gc.drawRect(
				(int) (OMR.ROW_MARKER_BB_X_OFFSET * stats.markAreaWidth) + stats.markAreaX0, 
				(int) (OMR.ROW_MARKER_BB_Y_OFFSET * stats.markAreaHeight) + stats.markAreaY0, 
				(int) (OMR.ROW_MARKER_BB_WIDTH * stats.markAreaWidth), 
				(int) (OMR.ROW_MARKER_BB_HEIGHT * stats.markAreaHeight));
		gc.setPaint(Color.GREEN);
		gc.drawRect(
				(int) (OMR.COL_MARKER_BB_X_OFFSET * stats.markAreaWidth) + stats.markAreaX0, 
				(int) (OMR.COL_MARKER_BB_Y_OFFSET * stats.markAreaHeight) + stats.markAreaY0, 
				(int) (OMR.COL_MARKER_BB_WIDTH * stats.markAreaWidth), 
				(int) (OMR.COL_MARKER_BB_HEIGHT * stats.markAreaHeight));

		gc.setPaint(Color.GREEN);
		gc.drawRect(
				(int) (OMR.BARCODE_BB_X_OFFSET * stats.markAreaWidth) + stats.markAreaX0, 
				(int) (OMR.BARCODE_BB_Y_OFFSET * stats.markAreaHeight) + stats.markAreaY0, 
				(int) (OMR.BARCODE_BB_WIDTH * stats.markAreaWidth), 
				(int) (OMR.BARCODE_BB_HEIGHT * stats.markAreaHeight));
		
		gc.setPaint(Color.GREEN);
		gc.setStroke(new BasicStroke(2));
		// Outlines the mark area sheared by rotationAngle. The far end of the top edge is raised
		// by tan(angle) * width; 0.01 rad over 1000 pixels gives 10.
		gc.drawLine(stats.markAreaX0, 
				stats.markAreaY0, 
				stats.markAreaX0 + stats.markAreaWidth, 
				stats.markAreaY0 - (int) (Math.tan(stats.rotationAngle) * stats.markAreaWidth));
		gc.drawLine(stats.markAreaX0, 
				stats.markAreaY0, 
				stats.markAreaX0 + (int) (Math.tan(stats.rotationAngle) * stats.markAreaHeight), 
				stats.markAreaY0 + stats.markAreaHeight);
		gc.drawLine(stats.markAreaX0 + (int) (Math.tan(stats.rotationAngle) * stats.markAreaHeight), 
				stats.markAreaY0 + stats.markAreaHeight, 
				stats.markAreaX0 + (int) (Math.tan(stats.rotationAngle) * stats.markAreaHeight) + stats.markAreaWidth, 
				stats.markAreaY0 + stats.markAreaHeight - (int) (Math.tan(stats.rotationAngle) * stats.markAreaWidth));
		gc.drawLine(stats.markAreaX0 + stats.markAreaWidth, 
				stats.markAreaY0 - (int) (Math.tan(stats.rotationAngle) * stats.markAreaWidth), 
				stats.markAreaX0 + (int) (Math.tan(stats.rotationAngle) * stats.markAreaHeight) + stats.markAreaWidth, 
				stats.markAreaY0 + stats.markAreaHeight - (int) (Math.tan(stats.rotationAngle) * stats.markAreaWidth));
		
		gc.setPaint(Color.BLUE);
		gc.setFont(titleFont);
		// Radians to hundredths of a degree, truncated, then divided by 100 to keep two decimals:
		// 0.01 rad gives 57.29, so 0.57°.
		double rotationAngleInHundredthsOfDegree = stats.rotationAngle * 18000.0 / Math.PI;
		gc.drawString("Rot: " + ((int)rotationAngleInHundredthsOfDegree)/100.0 + "\u00b0", debugImage.getWidth() * 7 / 10, 64);
	}
	
	public void onOMRComplete(AnalysisStatistics stats) {}

	/**
	 * Fill the column marker 
	 * 
	 * @param colMarker a discovered feature corresponding with a column marker
	 */
	public void onColumnMarkerRecognition(AnalysisStatistics jobStats, Feature colMarker) {
		// Fills with whatever paint was last set on gc, because this method sets none.
		gc.fill(new Rectangle(colMarker.getX0(), colMarker.getY0(), colMarker.getWidth(), colMarker.getHeight()));
	}

	/**
	 * Draw a line from each row marker to the mark area's rightmost border, following the rotation angle, and
	 * label each row marker.
	 * 
	 * @param stats job statistics, where they are kept
	 * @param rowMarkers the row markers, used to draw a baseline through an answer area
	 */
	public void onRowColMarkerRecognitionComplete(AnalysisStatistics stats, List<Feature> rowMarkers, List<Feature> columnMarkers) {
		// Right border of the mark area, where every row baseline ends.
		int xa1 = stats.markAreaX0 + stats.markAreaWidth;
		
		gc.setStroke(new BasicStroke(1));
	
		for (Feature rowMarker : rowMarkers) {
			// Uses the same slope as the sheared top edge, so baselines run parallel to it.
			int ay = rowMarker.getY0() - (int) (Math.tan(stats.rotationAngle) * (xa1 - rowMarker.getX0()));
			gc.drawLine(rowMarker.getX0(), rowMarker.getY0(), xa1, ay);
		}
		
		gc.setFont(annotationFont);
		int rm = 0;
		// Labels are numbered from 0 in list order, so the numbering follows the order the caller
		// passes.
		for (Feature rowMarker : rowMarkers) {
			gc.drawString("RM#" + rm++, rowMarker.getX0(), rowMarker.getY0()-2);
		}
	}

	/**
	 * Fill the row marker 
	 * 
	 * @param rowMarker a discovered feature corresponding to a row marker
	 */
	public void onRowMarkerRecognition(AnalysisStatistics jobStats, Feature rowMarker) {
		gc.fill(new Rectangle(rowMarker.getX0(), rowMarker.getY0(), rowMarker.getWidth(), rowMarker.getHeight()));
	}
	
	/**
	 * Draw a green dotted border around the answer box and a red dotted border around its inset area
	 * 
	 * @param stats job statistics
	 * @param answerBoxX0 top/left X coordinate
	 * @param answerBoxY0 top/left Y coordinate
	 */
	public void onAnswerBoxRecognition(AnalysisStatistics stats, int answerBoxX0, int answerBoxY0) {
		// The inset is 20% of the mean marker width. At width 30 it is 6, so the inner box is
		// offset 6 with a side of 18.
		double answerTickInset = stats.meanRowColMarkerWidth * OMR.TICK_BOX_PADDING;

		//Use dotted line style
		float[] dash = {2.0f};
		Stroke s = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash, 0);
		// The dashed stroke stays set on gc for any later drawing that sets none of its own.
		gc.setStroke(s);
		gc.setPaint(Color.GREEN);
		gc.drawRect(answerBoxX0, answerBoxY0, (int) (stats.meanRowColMarkerWidth + 0.5), (int) (stats.meanRowColMarkerWidth + 0.5));
		gc.setPaint(Color.RED);
		gc.drawRect(
				answerBoxX0 + (int) (answerTickInset + 0.5), 
				answerBoxY0 + (int) (answerTickInset + 0.5), 
				(int) (stats.meanRowColMarkerWidth - (2.0 * answerTickInset) + 0.5), 
				(int) (stats.meanRowColMarkerWidth - (2.0 * answerTickInset) + 0.5));
	}
	
	/**
	 * Draw a thick red border (solid line) around all ticked answers of a question
	 * 
	 * @param stats the statistics
	 * @param questionNum the question number
	 * @param answerBoxX0 the top/left X coordinates of each answer box in the question row
	 * @param answerBoxY0 the top/left Y coordinates of each answer box in the question row
	 * @param answerTicks a flag for each possible answer to indicate if the answer was ticked
	 * @param image the image
	 */
	public void onAnswerRecognition(AnalysisStatistics stats, int questionNum, int[] answerBoxX0, int[] answerBoxY0, 
			boolean[] answerTicks, BufferedImage image) {
		double answerTickInset = stats.meanRowColMarkerWidth * OMR.TICK_BOX_PADDING;
		gc.setPaint(Color.RED);
		
		// answerTicks, answerBoxX0 and answerBoxY0 must each hold at least numberOfAnswerOptions
		// entries.
		for (int k = 0; k < stats.numberOfAnswerOptions; k++) {
			if (answerTicks[k]) {
				Stroke s = new BasicStroke(3);
				gc.setStroke(s);
				
				// Grows the box by the inset on every side. At width 30 the box starts 6 pixels
				// out and has a side of 42.
				gc.drawRect(
						answerBoxX0[k] - (int) (answerTickInset + 0.5), 
						answerBoxY0[k] - (int) (answerTickInset + 0.5), 
						(int) stats.meanRowColMarkerWidth + (int) (2 * answerTickInset + 0.5),
						(int) stats.meanRowColMarkerWidth + (int) (2 * answerTickInset + 0.5));
			}
		}
	}

	public void onAnswerRecognitionComplete(AnalysisStatistics jobStats) {}

	public void onBlobExtractionComplete(AnalysisStatistics jobStats) {}

}
