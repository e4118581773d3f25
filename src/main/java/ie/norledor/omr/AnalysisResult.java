package ie.norledor.omr;

import java.io.Serializable;

/**
 * The class <code>AnalysisResult</code> is used to return the results of the analysis of a form image.
 */
public class AnalysisResult implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Starts as an empty string, unlike answers and barcode, which stay null until something
	 * assigns them.
	 */
	public String answerSheetMarkers = "";

	public int numberOfAnswers;
	
	public int numberOfAnswerOptions;
	
	public String answers;
	
	public boolean answerTicks[][];
	
	/**
	 *  The bar code
	 */
	public String barcode;
	
	/**
	 * A reference to an AnalysisStatistics object that collected information about this analysis, would typically
	 * be used for audit or debugging
	 */
	public AnalysisStatistics analysisStatistics;
	
}
