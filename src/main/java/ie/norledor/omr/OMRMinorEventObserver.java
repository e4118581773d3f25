package ie.norledor.omr;

import java.awt.image.BufferedImage;

/**
 * TODO Should XXXXRecognition methods be called on success only?
 * TODO How to handle case where e.g. row marker IS found, passes/fails integrity check but no corresponding column marker (ie. square) found?
 *
 */
public interface OMRMinorEventObserver extends OMRObserver {
	/**
	 * 
	 * @param stats
	 * @param rowMarker The row marker found
	 */
	public void onRowMarkerRecognition(AnalysisStatistics stats,Feature rowMarker);
	/**
	 * Column-marker counterpart of onRowMarkerRecognition, called with the column marker found.
	 */
	public void onColumnMarkerRecognition(AnalysisStatistics stats,Feature colMarker);
	
	/**
	 * Per-answered-square status information.
	 * @param stats
	 * @param xCoord top/left X coordinate of the answer box
	 * @param yCoord top/left Y coordinate of the answer box
	 */
	public void onAnswerBoxRecognition(AnalysisStatistics stats,
			int xCoord,int yCoord);
	/**
	 * Whole-answer counterpart of onAnswerBoxRecognition, carrying the square coordinates, their
	 * tick states and the image.
	 */
	public void onAnswerRecognition(AnalysisStatistics stats,
			int questionNum,
			int[] xCoords,int[] yCoords,boolean[] answerSquares,BufferedImage image);
}
