/*
 * Callbacks for the main stages of an image analysis, each given the current AnalysisStatistics;
 * the barcode callback also receives the decoded code and the marker callback the row and column
 * marker features.
 */
package ie.norledor.omr;

import java.util.List;

public interface OMRMajorEventObserver extends OMRObserver {
	public void onInitialChecks(AnalysisStatistics stats);

	public void onBlobExtractionComplete(AnalysisStatistics stats);

	public void onCornerRecognition(AnalysisStatistics stats);
	
	public void onRowColMarkerRecognitionComplete(
			AnalysisStatistics stats, List<Feature> rowMarkers, List<Feature> colMarkers);
	
	public void onBarcodeRecognition(AnalysisStatistics stats,String code);

	public void onAnswerRecognitionComplete(AnalysisStatistics stats);
	public void onOMRComplete(AnalysisStatistics stats);
}
