package ie.norledor.omr;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.oned.Code39Reader;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Finds the four corner markers, derives the mark area from them, reads a Code 39 barcode, locates
 * row and column markers, and samples each tick box at their crossings. An instance keeps state
 * between calls: bwThreshold under autoThreshold and numRows under embeddedMode.
 */
public final class OMR {
    
    public static final String VERSION = "1.0.alpha2";

    private static final boolean DEBUG=false;

    /**
     * 35 rows times 4 answer columns (16 column markers at 4 options) = 140.
     */
    private static final int MAXQ = 140;

    private static final double A4_ASPECT_RATIO = 0.7070707070707071; // width / height

    private static final int DEFAULT_BLACK_THRESHOLD = 220;
    
    public static final double TICK_BOX_PADDING = 0.2;
    
    // Number of top ranking blobs considered as corner marker candidates
    private static final int MAX_CORNER_MARKER_RANK = 8;
    private static final double MAX_CORNER_MARKER_SIZE_DEVIATION = 0.16; // 16%

    // Relative (x0,y0,w,h) coordinates of bounding box within which we 
    // look for row markers. (The aim is exclude "noise" pixels in other
    // parts of the information sheet).
    static final double ROW_MARKER_BB_X_OFFSET = 0.06;
    static final double ROW_MARKER_BB_Y_OFFSET = 0.18;
    static final double ROW_MARKER_BB_WIDTH = 0.08;
    static final double ROW_MARKER_BB_HEIGHT = 0.80;
    
    // Relative (x0,y0,w,h) coordinates of bounding box within which we
    // look for column markers along the bottom of the answer table.
    static final double COL_MARKER_BB_X_OFFSET = 0.17;
    static final double COL_MARKER_BB_Y_OFFSET = 0.930;
    static final double COL_MARKER_BB_WIDTH = 0.80;
    static final double COL_MARKER_BB_HEIGHT = 0.045;

    // Relative (x0,y0,w,h) coordinates of bounding box within which we
    // look for a Code 39 barcode.
    static final double BARCODE_BB_X_OFFSET = 0.5;
    static final double BARCODE_BB_Y_OFFSET = 0.005;
    static final double BARCODE_BB_WIDTH = 0.59;
    static final double BARCODE_BB_HEIGHT = 0.07;
    
    // Expected ratio of the pixel count of a row/column marker to the
    // mean pixel count of a corner marker.
    private static double ROWCOL_TO_CORNER_MARKER_RATIO = 0.2138;

    // Allowed range for number of (normal) row markers.
    private static int N_ROW_MARKERS_MIN = 30;
    private static int N_ROW_MARKERS_MAX = 35;
    /**
     * Zero means no fixed count: 30 or 35 markers are accepted instead.
     */
    private int numRows = 0;  // The actual number of normal row markers (= num. of questions)
    
    // Allowed range for number of column markers.
    private static int N_COL_MARKERS_MIN = 12;
    private static int N_COL_MARKERS_MAX = 16;
    /**
     * Zero means 12 or 16 column markers are accepted.
     */
    private int numCols = 0; // Ditto for column markers.

    /**
     * If true, then runs in a different processing mode ("embeddedMode"),
     * where the number of rows is read from the barcode.
     */
    private boolean embeddedMode = false;
    
    /**
     * If true, runs with a multi-page sheet, but with a
     * single mc_1 table.
     */
    private boolean multiPageMode = false;

    // ******************************************************
    private static final int ROTATE_90 = 1;     // cycle 0 -> 1, 1 -> 2, etc.
    private static final int ROTATE_180 = 2;
    private static final int ROTATE_270 = 3;
    // ******************************************************
    
    private FeatureExtractor featureExtractor;

    public OMR() {
        this.featureExtractor = new FeatureExtractor();
    }
    
    private List<OMRMajorEventObserver> majorEventObservers = new ArrayList<OMRMajorEventObserver>();
    private List<OMRMinorEventObserver> minorEventObservers = new ArrayList<OMRMinorEventObserver>();

    /**
     * Black vs. white threshold (0 = absolute black, 255 = absolute white).
     * A pixel is considered to be "black" if it is less than this threshold.
     */
    private int bwThreshold = DEFAULT_BLACK_THRESHOLD;
    
    /**
     * Signal the automatic calculation of the black/white threshold.
     * Default is <code>false</code>.
     */
    private boolean autoThreshold = false;
    
    private static final String DEFAULT_BARCODE_FAIL_TOKEN = "BARCODE-FAIL";
    
    /**
     * This value is returned to the barcode field in the {@link AnalysisResult}
     * object if the barcode could not be recognised, as long as the flag
     * {@link OMR#suppressBarcodeFailError} is set to <code>true</code>.
     */
    private String barcodeFailToken = DEFAULT_BARCODE_FAIL_TOKEN;
    
    /**
     * If set to <code>true</code>, then the OMR engine will not 
     * generate an {@link OMRException} if the barcode field 
     * cannot be recognised. Instead, the token {@link OMR#barcodeFailToken}
     * will be put into the barcode field of the {@link AnalysisResult}
     * object. The developer can then handle the missing barcode in the
     * most appropriate way.
     */
    private boolean suppressBarcodeFailError = false;
    
    public AnalysisResult analyzeImage(BufferedImage image) throws OMRException, IOException {
        return analyzeImage(image, 0);
    }

    /**
     * The rotation is in quarter turns clockwise and is applied before any check. Every rejection
     * is an OMRException whose message starts with an error code.
     */
    public AnalysisResult analyzeImage(BufferedImage imageIn, int orientationRotation) throws OMRException, IOException {
        
        AnalysisStatistics stats = new AnalysisStatistics();
        AnalysisResult omrResult = new AnalysisResult();
        omrResult.analysisStatistics = stats;
        
        BufferedImage image = rotateBufferedImage(imageIn, orientationRotation);

        stats.image = image;
        stats.orientationRotation = orientationRotation;
        
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        
        
        // Basic check to ensure we were handed an A4 portrait aspect image
        double pageDimensionRatio = (double)imageWidth / (double)imageHeight;
        // The width/height ratio must lie in 0.607..0.807, portrait A4 plus or minus 0.1. A ratio
        // near 1.414 is reported as landscape.
        if (! isApproxEqual(pageDimensionRatio, A4_ASPECT_RATIO, 0.1)) {
            if (isApproxEqual(pageDimensionRatio, 1/A4_ASPECT_RATIO, 0.1)) {
                throw new OMRException("E001: Page aspect ratio is A4 landscape. Require portrait orientation.");
            } else {
                throw new OMRException("E002: Page aspect ratio is not A4 portrait.");
            }
        } 
        if (imageWidth < 1024) {
            throw new OMRException("E003: Insufficient resolution. > 1024 pixel width required, got " + imageWidth);
        }

        
        for (OMRMajorEventObserver observer : this.majorEventObservers) {
            observer.onInitialChecks(stats);
        }

        stats.imageWidth = imageWidth;
        stats.imageHeight = imageHeight;

        stats.histogram = ImageUtils.getHistogram(image);

        // Both buffers are indexed [row][column], and their outermost row and column are never
        // set.
        boolean[][] imgbuf = new boolean[imageHeight][imageWidth];
        boolean[][] imgbuf2 = new boolean[imageHeight][imageWidth];


        //************************************************************
        stats.histogram = new int[256];
        //************************************************************
        long meanBlackPixelLightness = 0;
        long meanWhitePixelLightness = 0;
        int blackPixelCount = 0;

        if (this.autoThreshold) {
            System.err.println("Starting threshold=" + this.bwThreshold);
            
            // The threshold moves to the midpoint of the mean black and mean white lightness, for
            // example 60 and 240 give 150. It runs at most three times and stops once the change
            // is under 5. The result is kept in bwThreshold, so the next call starts from it.
            for (int ii = 0; ii < 3; ii++) {
                 int newThreshold = calcThreshold(image, this.bwThreshold);
                 int diff = newThreshold - this.bwThreshold;
                 this.bwThreshold = newThreshold;
                 diff = (diff < 0 ? -diff : diff);
                 System.err.println("Iteration " + ii + " diff=" + diff);
                 if (diff < 5) break;
            }
            System.err.println("New threshold=" + this.bwThreshold);
        }
        
        // The one-pixel border is skipped, so border pixels are never black.
        for (int j = 1; j < imageHeight-1; j++) {
            for (int i = 1; i < imageWidth-1; i++) {
                int lightness = getLightness(image.getRGB(i, j));
                if (lightness < this.bwThreshold) {
                    imgbuf[j][i] = true;
                    imgbuf2[j][i] = true;
                    meanBlackPixelLightness += lightness;
                    blackPixelCount++;
                } else {
                    meanWhitePixelLightness += lightness;
                }
                stats.histogram[getLightness(image.getRGB(i, j))]++;
            }
        }
        
        stats.bwThreshold = this.bwThreshold;
        
        if (blackPixelCount == 0) {
            throw new OMRException("E004: Blank sheet. No black pixels found.");
        }
        meanBlackPixelLightness /= blackPixelCount;
        meanWhitePixelLightness /= imageWidth*imageHeight - blackPixelCount;

        stats.blackPixelCount = blackPixelCount;
        
        List<Feature> blobs = featureExtractor.featureExtract(imgbuf, imageWidth, imageHeight);

        Collections.sort(blobs);
        
        stats.blobCount = blobs.size();
        // Only blob sizes up to 1022 px are counted; larger blobs are left out of this histogram.
        stats.blobSizeHistogram = new int[1024]; // Pervasive assumption < 1024 pixels
        for (Feature b: blobs) {
            if (b.getPixelCount() < (stats.blobSizeHistogram.length-1)) {
                stats.blobSizeHistogram[b.getPixelCount()]++;
            }
        }
        
        for (OMRMajorEventObserver observer: this.majorEventObservers) {
            observer.onBlobExtractionComplete(stats);
        }
        
        // This may be caused by too high or low bwThreshold
        if (blobs.size() < MAX_CORNER_MARKER_RANK) {
            throw new OMRException("E005: Insufficient blobs found. Require at least " + MAX_CORNER_MARKER_RANK);
        }
        
        // Identify very likely candidates for corner markers based on shape only.
        List<Feature> cornerFiducialCandidates = new ArrayList<Feature>(MAX_CORNER_MARKER_RANK);
        // The first eight filled square blobs in sorted order become candidates; other shapes are
        // passed over.
        for (int i = 0; i < blobs.size(); i++) {
            Feature blob = blobs.get(i);
            if (blob.isFilledRectangle() && blob.isSquareBoundingBox()) {
                cornerFiducialCandidates.add(blob);
            }
            if (cornerFiducialCandidates.size() == MAX_CORNER_MARKER_RANK) {
                break;
            }
        }
        
        // Now, we have (at most) the 8 highest ranking candidates for corner
        // marker as long as these all consist of filled squares.
        //
        // The corner markers should be roughly equal in size.
        // Each new corner candidate should differ in size from the previous by no
        // more than MAX_CORNER_MARKER_SIZE_DEVIATION, and if it passes this
        // test then it is a candidate for a corner marker.
        // When we get four candidates we are done.
        
        // Collect the four biggest corner marker candidates.
        List<Feature> cornerMarkers = new ArrayList<Feature>();
        int lastBlobSize = 0;
        for (int i = 0; i < cornerFiducialCandidates.size(); i++) {
            Feature blob = cornerFiducialCandidates.get(i);
            // The difference is taken relative to the current blob and compared with the previous
            // one, not the first. For example, 1000 then 900 gives -0.11 and is kept, while 1000
            // then 800 gives -0.25, which drops the run and starts a new one from this blob. Only
            // four consecutive compatible candidates end the loop.
            double diff = ((double)(blob.getPixelCount() - lastBlobSize) / blob.getPixelCount());
            if (lastBlobSize > 0 && (diff < -MAX_CORNER_MARKER_SIZE_DEVIATION || diff > MAX_CORNER_MARKER_SIZE_DEVIATION)) {
                // Reject !
                cornerMarkers.clear();
                cornerMarkers.add(blob);
                lastBlobSize = blob.getPixelCount();
            } else {
                lastBlobSize = blob.getPixelCount();
                cornerMarkers.add(blob);
                if (cornerMarkers.size() == 4) {
                    break;
                }
            }
        }
        
        if (cornerMarkers.size() != 4) {
            throw new OMRException("E010: Expected 4 corner markers. Found " + cornerMarkers.size());
        }

        // Identify each of the four corner markers
        Feature[] corner = new Feature[4];
        for (Feature cornerMarker : cornerMarkers) {
            // Quadrants are decided by each marker's top-left point: 0 is top-left, 1 top-right, 2
            // bottom-right, 3 bottom-left. Two markers in one quadrant overwrite each other and
            // leave a null, which E011 reports.
            if (cornerMarker.getY0() < imageHeight/2) {
                if (cornerMarker.getX0() < imageWidth/2) {
                    corner[0] = cornerMarker;
                } else {
                    corner[1] = cornerMarker;
                }
            } else {
                if (cornerMarker.getX0() < imageWidth/2) {
                    corner[3] = cornerMarker;
                } else {
                    corner[2] = cornerMarker;
                }
            }
        }
        
        // Calculate mean corner marker size
        double meanCornerMarkerPixelCount = 0.0d;
        for (int i = 0; i < 4; i++) {
            if (corner[i] == null) {
                throw new OMRException("E011: Corner marker not found for position " + i);
            }
            meanCornerMarkerPixelCount += corner[i].getPixelCount();
        }
        meanCornerMarkerPixelCount /= 4;
        
        // The marker is assumed square, so 2500 px gives a 50-px width.
        double meanCornerMarkerWidth = Math.sqrt(meanCornerMarkerPixelCount);

        stats.meanCornerMarkerPixelCount = meanCornerMarkerPixelCount;
        stats.meanCornerMarkerWidth = meanCornerMarkerWidth;
        stats.cornerMarkers = corner;
        
        // Calculate actual rotation angle of image using the two lines (pairs of corner markers)
        int dx = corner[3].getX0() - corner[0].getX0();
        int dy = corner[3].getY0() - corner[0].getY0();
        // An upright left edge has dx 0 and atan2 of pi/2, so the angle is 0. The angle is
        // positive when the lower marker lies to the right of the upper one.
        double rotationAngleLeft = Math.PI/2 - Math.atan2(dy, dx);
        
        dx = corner[2].getX0() - corner[1].getX0();
        dy = corner[2].getY0() - corner[1].getY0();
        double rotationAngleRight = Math.PI/2 - Math.atan2(dy, dx);
        if (! isApproxEqual(rotationAngleLeft, rotationAngleRight, 0.05) ) {
            System.err.println("WARNING: inconsistent rotation angle: " + rotationAngleLeft + " for left markers, " + rotationAngleRight + " for right markers");
        }
        double rotationAngle = (rotationAngleLeft + rotationAngleRight) / 2;
        
        stats.rotationAngle = rotationAngle;
        
        // Calculate mark area width, height and origin
        int markAreaWidth = corner[1].getX0() - corner[0].getX0() - (int) meanCornerMarkerWidth;
        int markAreaHeight = corner[2].getY0() - corner[1].getY0() - (int) meanCornerMarkerWidth;
        int markAreaX0 = corner[0].getX0() + (int) meanCornerMarkerWidth;
        int markAreaY0 = corner[0].getY0() + (int) meanCornerMarkerWidth;

        stats.markAreaX0 = markAreaX0;
        stats.markAreaY0 = markAreaY0;
        stats.markAreaWidth = markAreaWidth;
        stats.markAreaHeight = markAreaHeight;
        
        // Calculate aspect ratio of the answer mark area.
        double markAreaAspectRatio = (double) markAreaWidth / markAreaHeight;
        
        // The area between markers must have a width/height ratio of 0.656, plus or minus 0.05.
        if (! isApproxEqual(markAreaAspectRatio, 0.656, 0.05)) {
            throw new OMRException("E012: Mark area aspect ratio outside of expected range. Expecting 0.656, got " + markAreaAspectRatio);
        }
        
        for (OMRMajorEventObserver observer: this.majorEventObservers) {
            observer.onCornerRecognition(stats);
        }
        
        // Recognise barcode
        
        Code39Reader code39reader = new Code39Reader();
        BinaryBitmap bms;
        // The last two arguments are the width and height of the box, taken as its right and
        // bottom coordinates less its left and top. The box is inset by 2 px at the near edges and
        // 4 px at the far edges. Its right edge lies at 0.5 + 0.59 = 1.09 of the mark-area width.
        int barcodeX0 = markAreaX0 + (int)(BARCODE_BB_X_OFFSET * markAreaWidth + 2.0);
        int barcodeY0 = markAreaY0 + (int)(BARCODE_BB_Y_OFFSET * markAreaHeight + 2.0);
        bms = new BinaryBitmap(new GlobalHistogramBinarizer(new BufferedImageLuminanceSource(image
                , barcodeX0
                , barcodeY0
                , markAreaX0 + (int)((BARCODE_BB_X_OFFSET+BARCODE_BB_WIDTH) * markAreaWidth - 4.0) - barcodeX0
                , markAreaY0 + (int)((BARCODE_BB_Y_OFFSET+BARCODE_BB_HEIGHT) * markAreaHeight - 4.0) - barcodeY0
                )));
        try {
            Result result = code39reader.decode(bms);
            omrResult.barcode = result.toString();
            // If embedded mode, then the barcode holds the exact number of questions in hex from the sixth char on.
            if (this.embeddedMode) {
                // In embedded mode the barcode text from index 5 onward is read as hex, so a tail
                // of "1E" means 30 rows. The value stays in numRows for later calls on this
                // instance. A shorter or non-hex barcode raises an unchecked exception that is not
                // caught here.
                this.numRows = Integer.parseInt(omrResult.barcode.substring(5), 16);
            }
        } catch (ReaderException e) {
            if (!this.suppressBarcodeFailError ) {
                // This exception is a significant failure - the entire process has run successfully up to
                // this point so we should signal the reason for OMR failure.
                throw new OMRException("E030: Barcode not found");
            } else {
                // Barcode failure suppressed, so return the fail token.
                omrResult.barcode = this.barcodeFailToken;
            }
        }
        
        
        for (OMRMajorEventObserver observer: this.majorEventObservers) {
            observer.onBarcodeRecognition(stats, omrResult.barcode);
        }
        
        //************************************************************
        // Recognise row markers.
        //
        // Row markers are filled squares of a fixed size relative to the
        // corner markers, lying within the row marker bounding box.
        // Features outside of this box (e.g. at the top of the page)
        // are disregarded.
        //
        List<Feature> rowMarkers = new ArrayList<Feature>();
        for (Feature feature : blobs) {
            double xpos = (double) (feature.getX0() - markAreaX0) / markAreaWidth;
            if (xpos < ROW_MARKER_BB_X_OFFSET
                    || xpos > ROW_MARKER_BB_X_OFFSET + ROW_MARKER_BB_WIDTH) {
                    continue;
            }
            double ypos = (double) (feature.getY0() - markAreaY0) / markAreaHeight;
            if (ypos < ROW_MARKER_BB_Y_OFFSET
                    || ypos > (ROW_MARKER_BB_Y_OFFSET + ROW_MARKER_BB_HEIGHT)) {
                continue;
            }

            // Expected size relative to the corner markers
            double areaRatio = feature.getPixelCount() / meanCornerMarkerPixelCount;
            // A row marker is expected at 0.2138 of a corner marker's pixel count, plus or minus
            // 0.05. With 2500-px corners, blobs of about 410 to 659 px are accepted.
            if (isApproxEqual(areaRatio, ROWCOL_TO_CORNER_MARKER_RATIO, 0.05)
                    && feature.isFilledRectangle()
                    && feature.isSquareBoundingBox()) {
                rowMarkers.add(feature);
                stats.meanRowColMarkerPixelCount += feature.getPixelCount();
                for (OMRMinorEventObserver observer : this.minorEventObservers) {
                    observer.onRowMarkerRecognition(stats, feature);
                }
            }
        }
        
        if (this.numRows == 0) { 
            // With no configured row count, only exactly 30 or exactly 35 markers are accepted,
            // not counts in between.
            if (rowMarkers.size() != N_ROW_MARKERS_MIN && rowMarkers.size() != N_ROW_MARKERS_MAX) {
                throw new OMRException("E020: Expected " + N_ROW_MARKERS_MIN + " (AP v1.0,v1.1) or " + N_ROW_MARKERS_MAX + " (AP v1.2) row markers. Found " + rowMarkers.size());
            }
        } else {
            if (rowMarkers.size() != this.numRows) {
                throw new OMRException("E021: Expected " + this.numRows + " row markers. Found " + rowMarkers.size());
            }
        }
        stats.numberOfQuestionRows = rowMarkers.size();

        // Sort row markers in y-order
        Collections.sort(rowMarkers, new FeatureYComparator());

        //************************************************************
        // Recognise column markers for the question columns.
        List<Feature> colMarkers = new ArrayList<Feature>();
        for (Feature feature : blobs) {
            double xpos = (double) (feature.getX0() - markAreaX0) / markAreaWidth;
            double ypos = (double) (feature.getY0() - markAreaY0) / markAreaHeight;
            
            if (xpos < COL_MARKER_BB_X_OFFSET
                || xpos > COL_MARKER_BB_X_OFFSET + COL_MARKER_BB_WIDTH
                || ypos < COL_MARKER_BB_Y_OFFSET
                || ypos > COL_MARKER_BB_Y_OFFSET + COL_MARKER_BB_HEIGHT) {
                // If the feature is outside of the (xpos,ypos) range then 
                // we should not treat it as a possible column marker.
                continue;
            }

            // The column markers have the same size as the row markers.
            double areaRatio = feature.getPixelCount() / meanCornerMarkerPixelCount;
            if (isApproxEqual(areaRatio, ROWCOL_TO_CORNER_MARKER_RATIO, 0.05)
                    && feature.isFilledRectangle()
                    && feature.isSquareBoundingBox()) {
                colMarkers.add(feature);
            } else {
                continue;
            }

            for (OMRMinorEventObserver observer : this.minorEventObservers) {
                observer.onColumnMarkerRecognition(stats, feature);
            }
            stats.meanRowColMarkerPixelCount += feature.getPixelCount();
        }

        if (this.numCols == 0) {
            if (colMarkers.size() != N_COL_MARKERS_MIN && colMarkers.size() != N_COL_MARKERS_MAX) {
                throw new OMRException("E021: Expected " + N_COL_MARKERS_MIN + " or " + N_COL_MARKERS_MAX + " column markers. Found " + colMarkers.size());
            }
        } else {
            if (colMarkers.size() != this.numCols) {
                throw new OMRException("E021: Expected " + this.numCols + " column markers. Found " + colMarkers.size());
            }
        }

        // Both lists are non-empty after the count checks above, so the divisor is at least 1.
        stats.meanRowColMarkerPixelCount /= rowMarkers.size() + colMarkers.size();
        stats.meanRowColMarkerWidth = Math.sqrt(stats.meanRowColMarkerPixelCount);
        
        // Sort column markers in x-order
        Collections.sort(colMarkers, new FeatureXComparator());

        for (OMRMajorEventObserver observer: this.majorEventObservers) {
            observer.onRowColMarkerRecognitionComplete(stats, rowMarkers, colMarkers);
        }

        // Recognise four answer options (a)-(d) or three answer options (a)-(c)
        // per answer column.
        int tickCount = 0;
        int tickPixelCount = 0;
        int blankAnswerCount = 0;
        int blankAnswerPixelCount = 0;
        int questionIndex = 0;
        int nAnswerOptions;
        // The option count comes from the column marker count: 12 markers give 3 options in 4
        // answer columns, and 16 give 4. In multi-page mode 9 markers give 3 options, but that
        // count only passes the check above when setNumCols(9) is used.
        if (this.multiPageMode) {
            // A single mc_1 table.
            if (colMarkers.size() == 9) {
                nAnswerOptions = 3;
            } else {
                nAnswerOptions = 4;
            }
        } else {
            // The standard dual mc_1 tables.
            if (colMarkers.size() == 12) {
                nAnswerOptions = 3;
            } else {
                nAnswerOptions = 4;
            }
        }
        stats.numberOfAnswerOptions = nAnswerOptions;
        omrResult.numberOfAnswerOptions = nAnswerOptions;
        
        int numQuestions = MAXQ;
        
        // answer[q][k] is true if option k of question q is ticked.
        boolean[][] answer = new boolean[numQuestions][nAnswerOptions];
        boolean[][] isBoxHere = new boolean[numQuestions][nAnswerOptions];
        int[][] answerBoxX0 = new int[numQuestions][nAnswerOptions];
        int[][] answerBoxY0 = new int[numQuestions][nAnswerOptions];
        
        int row = 0;
        int col = 0;
        for (Feature rowMarker: rowMarkers) {
            col = 0;
            for (Feature colMarker: colMarkers) {
                int answerColumn = col / nAnswerOptions;
                int abcColumn = col % nAnswerOptions;
                // Questions are numbered down each answer column before moving right: with 30 rows
                // and 4 options, column marker 5 gives answer column 1 and option b, so row 2
                // there is question 32. The index stays below MAXQ only while rows times answer
                // columns is at most 140.
                questionIndex = row + (answerColumn * (rowMarkers.size()));
                
                int x0 = colMarker.getX0();
                int y0 = rowMarker.getY0();

                // Factor in affine transformation angle matrix (rotation effect of affine transformation)
                x0 -= (int)(Math.tan(rotationAngle) * (colMarker.getY0() - rowMarker.getY0()));
                y0 += (int)(Math.tan(rotationAngle) * (rowMarker.getX0() - colMarker.getX0()) + 0.5);

                answerBoxX0[questionIndex][abcColumn] = x0;
                answerBoxY0[questionIndex][abcColumn] = y0;

                
                // Padding is 20% of the marker width. For a 23-px width that is 4.6, so the window
                // starts 5 px up and left and is 32 px square.
                double padding = stats.meanRowColMarkerWidth * TICK_BOX_PADDING;
                int paddingPx = (int) (stats.meanRowColMarkerWidth * TICK_BOX_PADDING + 0.5);
                double meanBoxAreaLightness = getMeanLightness(image, 
                        x0 - ((int)(padding + 0.5)), 
                        y0 - ((int)(padding + 0.5)), 
                        (int) (stats.meanRowColMarkerWidth + (padding * 2) + 0.5),
                        (int) (stats.meanRowColMarkerWidth + (padding * 2) + 0.5));
                
                // Mean lightness is scaled to 0..255/256, so 0.9375 corresponds to a raw mean of
                // 240. Any window darker than that is taken as a printed box being present, ticked
                // or not.
                if (meanBoxAreaLightness > 0.9375) {
                    isBoxHere[questionIndex][abcColumn] = false;
                } else {
                    isBoxHere[questionIndex][abcColumn] = true;
                    for (OMRMinorEventObserver observer : this.minorEventObservers) {
                        observer.onAnswerBoxRecognition(stats, x0, y0);
                    }

                    x0 += paddingPx;
                    y0 += paddingPx;
        
                    // Padding may be less than rotation error !
                    
                    int wh = (int) (stats.meanRowColMarkerWidth * 0.6);
                    // imgbuf2 is a separate thresholded copy indexed [y][x], so the tick count
                    // does not depend on what the feature extractor does with imgbuf. The sampled
                    // square is 60% of the marker width: a 23-px width gives 13 x 13 = 169 px.
                    int blackPixels = getBlackPixelCount(imgbuf2, x0, y0, x0 + wh, y0 + wh);

                    // A box counts as ticked when dark pixels exceed 5% of the mean marker area.
                    // For a 529-px marker that means 27 or more.
                    if (blackPixels > stats.meanRowColMarkerPixelCount * 0.05) {
                        tickCount++;
                        tickPixelCount += blackPixels;
                        answer[questionIndex][abcColumn] = true;
                        stats.updateTickSizeHistogram(blackPixels);
                    } else {
                        blankAnswerCount++;
                        blankAnswerPixelCount += blackPixels;
                        answer[questionIndex][abcColumn] = false;
                    }
                } 
                
                // All options of one question come from consecutive columns in the same row, so
                // after the last option the arrays for that question are complete.
                if (abcColumn == nAnswerOptions - 1) {
                    for (OMRMinorEventObserver observer : this.minorEventObservers) {
                        observer.onAnswerRecognition(stats, 
                                questionIndex,
                                answerBoxX0[questionIndex],
                                answerBoxY0[questionIndex],
                                answer[questionIndex],
                                image);
                    }
                }
                col++;
            }
            row++;
        }
        stats.tickCount = tickCount;
        // Means are set only when there is at least one sample, to avoid dividing by zero.
        if (tickCount > 0) stats.meanTickPixelCount = (double) tickPixelCount / tickCount;
        if (blankAnswerCount > 0) stats.meanBlankAnswerPixelCount = (double) blankAnswerPixelCount / blankAnswerCount;
        
        StringBuffer answers = new StringBuffer();
        
        
        //******************************************************************************************
        
        if (this.multiPageMode) {
            int qIndex;
            for (qIndex = 0; qIndex < numQuestions; qIndex++) {
                int nAnswerBoxes = 0;
                for (int abcIndex = 0; abcIndex < nAnswerOptions; abcIndex++) {
                    if (isBoxHere[qIndex][abcIndex]) nAnswerBoxes++;
                }
                // The first row of each later answer column (indices numRows, 2*numRows,
                // 3*numRows) is exempt from ending the count. Otherwise counting stops at the
                // first question with no boxes found.
                if (nAnswerBoxes == 0 && qIndex != numRows && qIndex != 2*numRows && qIndex != 3*numRows) {
                    break;
                }
            }

            omrResult.numberOfAnswers = qIndex;
            
            for (OMRMajorEventObserver observer: this.majorEventObservers) {
                observer.onAnswerRecognitionComplete(stats);
            }

            omrResult.answerTicks = answer;
            
            // Index 0 and the first row of each later answer column are left out of the answer
            // string. Row 0 is read separately below as answerSheetMarkers.
            for (int i = 1; i < omrResult.numberOfAnswers; i++) {
                if (i != this.numRows && i != 2*this.numRows && i != 3*this.numRows) {
                    for (int j = 0; j < nAnswerOptions; j++) {
                        if (answer[i][j]) {
                            switch (j) {
                                case 0:
                                    answers.append("a");
                                    break;
                                case 1:
                                    answers.append("b");
                                    break;
                                case 2:
                                    answers.append("c");
                                    break;
                                case 3:
                                    answers.append("d");
                                    break;
                                default:
                                    answers.append("(" + j + ")");
                            }
                        }
                    }
                    answers.append(":");
                }
            }
            // Examine the first row.  If r1 ticked, then append 1.  If r2 ticked then append 2, etc.
            for (int i = 0; i < nAnswerOptions; i++) {
                // Each ticked option in row 0 appends its 1-based position, so a and c ticked give
                // "13".
                if (answer[0][i]) {
                    switch (i) {
                        case 0:
                            omrResult.answerSheetMarkers += 1;
                            break;
                        case 1:
                            omrResult.answerSheetMarkers += 2;
                            break;
                        case 2:
                            omrResult.answerSheetMarkers += 3;
                            break;
                        case 3:
                            omrResult.answerSheetMarkers += 4;
                            break;
                    }
                }
            }

        } else {
            //******************************************************************************************
            int qIndex;
            for (qIndex = 0; qIndex < numQuestions; qIndex++) {
                int nAnswerBoxes = 0;
                for (int abcIndex = 0; abcIndex < nAnswerOptions; abcIndex++) {
                    if (isBoxHere[qIndex][abcIndex]) nAnswerBoxes++;
                }
                // Counting stops at the first question with no boxes. A partial box count only
                // warns.
                if (nAnswerBoxes == 0) {
                    break;
                } else {
                    if (! this.embeddedMode) {
                        if (nAnswerBoxes != nAnswerOptions) {
                            System.err.println("WARNING: anomalous condition counting number of answer boxes: qIndex="
                                    + qIndex + " expect 0 or " + nAnswerOptions + " boxes, got " + nAnswerBoxes);
                        }
                    }
                }
            }

            omrResult.numberOfAnswers = qIndex;
            
            for (OMRMajorEventObserver observer: this.majorEventObservers) {
                observer.onAnswerRecognitionComplete(stats);
            }

            omrResult.answerTicks = answer;
            
            for (int i = 0; i < omrResult.numberOfAnswers; i++) {
                for (int j = 0; j < nAnswerOptions; j++) {
                    if (answer[i][j]) {
                        switch (j) {
                            case 0:
                                answers.append("a");
                                break;
                            case 1:
                                answers.append("b");
                                break;
                            case 2:
                                answers.append("c");
                                break;
                            case 3:
                                answers.append("d");
                                break;
                            default:
                                answers.append("(" + j + ")");
                        }
                    }
                }
                answers.append(":");
            }
        }
        
        // Each question adds its ticked letters followed by ':', as in "a:bc::d". This removes the
        // last separator; with no question the answers stay empty.
        if (answers.length() > 0) answers.deleteCharAt(answers.length() - 1);
        omrResult.answers = answers.toString();
 
        for (OMRMajorEventObserver observer: this.majorEventObservers) {
            observer.onOMRComplete(stats);
        }
        
        return omrResult;
    }

    public void addMajorEventObserver(OMRMajorEventObserver observer) {
        this.majorEventObservers.add(observer);
    }
    
    public void addMinorEventObserver(OMRMinorEventObserver observer) {
        this.minorEventObservers.add(observer);
    }
    
    public void addBlobExtractionObserver(BlobExtractionObserver observer) {
        this.featureExtractor.addObserver(observer);
    }
    
    /**
     * An object implementing more than one observer interface is registered only under the first
     * match, checked major, then minor, then blob.
     */
    public void addObserver(OMRObserver observer) {
        if (observer instanceof OMRMajorEventObserver) {
            this.majorEventObservers.add((OMRMajorEventObserver)observer);
        } else if (observer instanceof OMRMinorEventObserver) {
            this.minorEventObservers.add((OMRMinorEventObserver)observer);
        } else if (observer instanceof BlobExtractionObserver) {
        this.featureExtractor.addObserver((BlobExtractionObserver)observer);
        }
    }
    
    public void removeObserver(OMRObserver observer) {
        if (observer instanceof OMRMinorEventObserver) {
            this.minorEventObservers.remove(observer);
        }
        if (observer instanceof OMRMajorEventObserver) {
            this.majorEventObservers.remove(observer);
        }
        if (observer instanceof BlobExtractionObserver) {
            this.featureExtractor.removeObserver((BlobExtractionObserver)observer);
        }
    }

    /**
     * Calculate a weighted lightness value (green counted twice) of the
     * specified RGB color value.
     * @param v RGB color value.
     * @return the integer lightness value ranging from 0 to 255.
     */
    static final int getLightness(int v) {
        int b =  v & 0xFF;
        int g = (v >> 8) & 0xFF;
        int r = (v >> 16) & 0xFF;
        // Green is weighted twice, so pure white gives (255+510+255)/4 = 255.
        return (r + g + g + b) / 4;
    }

    /**
     * Absolute difference, with the tolerance inclusive at both ends.
     */
    private static final boolean isApproxEqual(double d0, double d1, double tolerance) {
        double delta = d1 - d0;
        delta = (delta < 0.0 ? -delta : delta);
        return (delta <= tolerance);
    }

    /**
     * Rotations 1..3 turn the image clockwise by that many quarter turns, swapping width and
     * height for 1 and 3. Any other non-zero value returns a new TYPE_INT_RGB image of the same
     * size with no pixels copied.
     */
    private static BufferedImage rotateBufferedImage(BufferedImage imageIn, int rotation) {
        if (rotation == 0) {
            return imageIn;
        }
        int inW = imageIn.getWidth();
        int inH = imageIn.getHeight();
        BufferedImage imageOut;
        if (rotation == OMR.ROTATE_90 || rotation == OMR.ROTATE_270) {
            imageOut = new BufferedImage(imageIn.getHeight(), imageIn.getWidth(), BufferedImage.TYPE_INT_RGB);
        } else {
            imageOut = new BufferedImage(imageIn.getWidth(), imageIn.getHeight(), BufferedImage.TYPE_INT_RGB);
        }
        switch(rotation) {
            case OMR.ROTATE_90:
                for (int j = 0; j < inH; j++) {
                    for (int i = 0; i < inW; i++) {
                        // A clockwise quarter turn moves input (i, j) to (inH-1-j, i), so the
                        // top-left pixel goes to the top-right.
                        imageOut.setRGB(inH - j - 1, i, imageIn.getRGB(i, j));
                    }
                }
                break;
            case OMR.ROTATE_180:
                for (int j = 0; j < inH; j++) {
                    for (int i = 0; i < inW; i++) {
                        imageOut.setRGB(inW - i - 1, inH - j - 1, imageIn.getRGB(i, j));
                    }
                }
                break;
            case OMR.ROTATE_270:
                for (int j = 0; j < inH; j++) {
                    for (int i = 0; i < inW; i++) {
                        imageOut.setRGB(j, inW - i - 1, imageIn.getRGB(i, j));
                    }
                }
                break;
        }
        return imageOut;
    }

    private static String decodeBarcode(BufferedImage image, int x0, int y0, int w, int h) {
        Code39Reader code39reader;
        BinaryBitmap bms;
        System.err.println("x=" + x0 + " y=" + y0 + " w=" + w + " h=" + h);
        System.err.println("image.width=" + image.getWidth() + " image.height=" + image.getHeight());
        BufferedImage bcImage = image.getSubimage(x0, y0, w, h);
        int bcThreshold = calcThreshold(bcImage, 128);
        bcThreshold = 20;
        System.err.println("bcThreshold=" + bcThreshold);

        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                int v = getLightness(image.getRGB(i, j));
                if (v < bcThreshold) {
                    image.setRGB(i, j, Color.black.getRGB());
                } else {
                    image.setRGB(i, j, Color.white.getRGB());
                }
            }
        }
        
        code39reader = new Code39Reader();
        bms = new BinaryBitmap(new GlobalHistogramBinarizer(new BufferedImageLuminanceSource(image, 0, 0, image.getWidth(), image.getHeight())));
        try {
            Result result = code39reader.decode(bms);
            System.err.println("result=" + result);
            return result.getText();
        } catch (ReaderException e) {
            e.printStackTrace();
        }
        return null;
    }

    
    /**
     * Returns the midpoint between the mean lightness of pixels below the threshold and of the
     * rest. With no pixel below the threshold it is returned unchanged.
     */
    private static int calcThreshold(BufferedImage image, int threshold) {
        long meanBlackPixelLightness = 0;
        long meanWhitePixelLightness = 0;
        int blackPixelCount = 0;
        int imageWidth = image.getWidth();
        int imageHeight  = image.getHeight();
        for (int j = 1; j < imageHeight-1; j++) {
            for (int i = 1; i < imageWidth-1; i++) {
                int lightness = getLightness(image.getRGB(i, j));
                if (lightness < threshold) {
                    meanBlackPixelLightness += lightness;
                    blackPixelCount++;
                } else {
                    meanWhitePixelLightness += lightness;
                }
            }
        }
        if (blackPixelCount == 0) return threshold;
        meanBlackPixelLightness /= blackPixelCount;
        meanWhitePixelLightness /= imageWidth*imageHeight - blackPixelCount;
        return (int)(meanBlackPixelLightness + (meanWhitePixelLightness - meanBlackPixelLightness)/2);
    }

    /**
     * Returns the window's mean lightness divided by 256. The window must lie inside the image.
     */
    private static double getMeanLightness(BufferedImage image, int x0, int y0, int w, int h) {
        long meanBoxLightness = 0;
        for (int jj = y0; jj < y0 + h; jj++) {
            for (int ii = x0; ii < x0 + w; ii++) {
                meanBoxLightness += getLightness(image.getRGB(ii, jj));
            }
        }
        return meanBoxLightness / (w * h * 256.0);
    }
    
    /**
     * Counts over the half-open box [x0,x1) by [y0,y1) of a [row][column] buffer.
     */
    private static int getBlackPixelCount(boolean[][] imgbuf, int x0, int y0, int x1, int y1) {
        int blackPixels = 0;
        for (int jj = y0; jj < y1; jj++) {
            for (int ii = x0; ii < x1; ii++) {
                if (imgbuf[jj][ii]) {
                    blackPixels++;
                }
            }            
        }
        return blackPixels;
    }

    public String getBarcodeFailToken() {
        return barcodeFailToken;
    }

    public void setBarcodeFailToken(String barcodeFailToken) {
        this.barcodeFailToken = barcodeFailToken;
    }

    public boolean isSuppressBarcodeFailError() {
        return suppressBarcodeFailError;
    }

    public void setSuppressBarcodeFailError(boolean suppressBarcodeFailError) {
        this.suppressBarcodeFailError = suppressBarcodeFailError;
    }

    public void setEmbeddedMode(boolean mode) {
        this.embeddedMode = mode;
    }
    
    /**
     * If a non-zero value is assigned to <code>numRows</code>,
     * then the OMR engine expects to find always this many rows.
     * This can ameliorate errors when the image quality is low
     * or the answer boxes are filled in imperfectly.
     * @param numRows Number of rows *or* questions in the grid.
     */
    public void setNumRows(int numRows) {
        this.numRows = numRows;
    }

    /**
     * If a non-zero value is assigned to <code>numCols</code>,
     * then the OMR engine expects to find always this many column markers.
     * @param numCols Number of column markers in the grid.
     */
    public void setNumCols(int numCols) {
        this.numCols = numCols;
    }
    
    /**
     * Set multi-page mode. In this mode, the OMR engine runs with a 
     * multi-page sheet, but with a single mc_1 table.
     * 
     * @param multiPageMode If true, then runs in multi-page mode.
     */
    public void setMultiPageMode(boolean multiPageMode) {
        this.multiPageMode = multiPageMode;
    }
}
