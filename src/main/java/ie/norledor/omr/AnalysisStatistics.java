package ie.norledor.omr;

import java.awt.image.BufferedImage;
import java.io.Serializable;

/**
 * The class <code>AnalysisStatistics</code> is used to keep information about the analysis of a form image. 
 * Clients can use this for audit or debugging.
 */
public class AnalysisStatistics implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Bin size of the blob size histogram
	 */
	public static final int BLOB_SIZE_HISTOGRAM_BIN_SIZE = 9;
	public int blobCount;
	/**
	 * Not allocated here, unlike tickSizeHistogram, so it stays null until assigned; bins are
	 * BLOB_SIZE_HISTOGRAM_BIN_SIZE pixels wide.
	 */
	public int[] blobSizeHistogram;
	
	/**
	 * Bin size of the tick size histogram
	 */
	public static final int TICK_SIZE_HISTOGRAM_BIN_SIZE = 9;
	
	/**
	 * Threshold to treat a pixel as black
	 */
	public int bwThreshold;
	
	/**
	 * Null until assigned; nothing in this class allocates it.
	 */
	public int histogram[];
	
	/**
	 * Histogram of tick blobs by pixel count, with 1024 bins of TICK_SIZE_HISTOGRAM_BIN_SIZE pixels each
	 */
	public int[] tickSizeHistogram = new int[1024];
	
	/**
	 * Count of the number of black pixels. Divide by (image width * image height) to get the percentage coverage
	 */
	public int blackPixelCount;
	
	/**
	 * The width and height of the image
	 */
	public int imageWidth;
	public int imageHeight;
	
	/**
	 * The features identified as corner markers
	 */
	public Feature[] cornerMarkers;

	/**
	 * The top/left x pixel coordinate of the identified marker area
	 */
	public int markAreaX0;

	/**
	 * The top/left y pixel coordinate of the identified marker area
	 */
	public int markAreaY0;

	/**
	 * The width and height of the identified marker area
	 */
	public int markAreaWidth;
	public int markAreaHeight;
	
	/**
	 * The rotation angle required to rotate or un-skew the image assuming the image is skewed 
	 */
	public double rotationAngle;

	
	/**
	 * Count of features identified as ticks
	 */
	public int tickCount;
	
	/**
	 * Some statistics about the ticks: mean pixel count and mean blank answer box pixel count
	 */
	public double meanTickPixelCount;
	public double meanBlankAnswerPixelCount;
	
	/**
	 * Statistics about the corner markers
	 */
	public double meanCornerMarkerPixelCount;
	public double meanCornerMarkerWidth;

	/**
	 * Statistics about the row/column markers
	 */
	public double meanRowColMarkerPixelCount;
	public double meanRowColMarkerWidth;

	/**
	 * The analysed image. It is transient, so a serialized copy keeps the numbers but comes back
	 * with a null image.
	 */
	public transient BufferedImage image;
	
	/**
	 * Indicates the image orientation and how much it has been rotated to correct
	 */
	public int orientationRotation;
	
	
	/***************************************************************************************************************/
	/* The next set of variables correspond with the results                                                       */
	/***************************************************************************************************************/
	/**
	 *  The number of answers
	 */
	public int numberOfAnswers;
	
	/**
	 *  The maximum number of answer options (columns) per question
	 */
	public int numberOfAnswerOptions;
	
	public int numberOfQuestionRows;
	
	/**
	 *  OMR detected answers
	 */
	public String answers;
	
	/**
	 *  An array that indicates ticked or selected answers. Subscripts are questionNum/answerNum i.e.
	 *  questionNum x answerNum
	 */
	public boolean answerTicks[][];
	
	/**
	 *  The bar code
	 */
	public String barcode;
	
	/**
	 * Increment by one the count of the histogram bin corresponding to the given size.
	 * 
	 * @param tickSize the pixel count of a selected or ticked answer
	 */
	public void updateTickSizeHistogram(int tickSize) {
		// Bins are 9 pixels wide, so a 40-pixel tick lands in bin 4. With 1024 bins, tickSize must
		// stay between 0 and 9215.
		int i = tickSize / TICK_SIZE_HISTOGRAM_BIN_SIZE;
		tickSizeHistogram[i]++;
	}
}
