package ie.norledor.omr;

import java.io.Serializable;

/**
 * A glyph (single letter or number or a portion of one), a continuous run of black pixels, a feature of the 
 * original image
 */
public class Feature implements Comparable<Feature>, Serializable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Minimum proportion of the bounding rectangle area that must be black for a filled rectangle
	 */
	private final static double FILLED_RECTANGLE_THRESHOLD = 0.79;
	
	/**
	 * A square needs a width/height ratio strictly between 0.85 and 1.15.
	 */
	private final static double SQUARE_BB_DEVIATION = 0.15;
	
	/**
	 * Zero relative
	 */
	private int x0;
	private int y0;
	private int width;
	private int height;
	
	private int pixelCount;
	
	/**
	 * The pixels of the feature. The first index is the row, i.e. y distance 
	 * below the top left of the bounding rectangle, and the second is the column, i.e. 
	 * x distance to the right of the top left of the bounding rectangle.
	 */
	private boolean[][] pixelsArray;
	
	/**
	 * Leaves all dimensions zero and pixelsArray null until the setters run.
	 */
	public Feature() {}

	public Feature(int x0, int y0) {
		this.x0 = x0;
		this.y0 = y0;
	}
	
	/**
	 * @return the top/left x coordinate
	 */
	public int getX0() {
		return x0;
	}
	
	public void setX0(int x0) {
		this.x0 = x0;
	}

	/**
	 * @return the top/left y coordinate
	 */
	public int getY0() {
		return y0;
	}
	
	public void setY0(int y0) {
		this.y0 = y0;
	}

	/**
	 * @return the x dimension
	 */
	public int getWidth() {
		return width;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * @return the y dimension
	 */
	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 * @return the count of black pixels
	 */
	public int getPixelCount() {
		return pixelCount;
	}
	
	public void setPixelCount(int pixelCount) {
		this.pixelCount = pixelCount;
	}
	
	/**
	 * @return the pixels of the feature relative to the top/left of its bounding rectangle
	 */
	public boolean[][] getPixelsArray() {
		// Returns the stored array itself, so changes made by the caller alter this feature.
		return pixelsArray;
	}

	public void setPixelsArray(boolean[][] pixelsArray) {
		this.pixelsArray = pixelsArray;
	}
	
	/**
	 * Determine if the feature meets the criteria of a rectangle that is almost filled in.
	 */
	boolean isFilledRectangle() {
		// A 10x10 box needs more than 79 black pixels to count as filled.
		double rectangleArea = width * height;
		double pixelCount = this.getPixelCount();
		
		if (pixelCount > rectangleArea * FILLED_RECTANGLE_THRESHOLD)
			return true;
		
		return false;
	}
	
	
	
	/**
	 * Determine if the feature meets the criteria of a rectangle that is almost square
	 * (the width to height ratio deviates from 1 by less than SQUARE_BB_DEVIATION)
	 */
	boolean isSquareBoundingBox() {
		double width = this.getWidth();
		double height = this.getHeight();
		
		// A zero height gives infinity or NaN, and both fail the range test, so the method returns
		// false.
		double shape = width / height;
		if (shape > 1.0 - SQUARE_BB_DEVIATION && shape < 1.0 + SQUARE_BB_DEVIATION)
			return true;

		return false;
	}
	
	/**
	 * This function lets Features be sorted by count of black pixels, largest first
	 */
    @Override
	public int compareTo(Feature o) {
		// Sorts in descending order of pixel count. Equal counts compare as 0, so a stable sort
		// keeps their original order.
		if (o.getPixelCount() == getPixelCount())
			return 0;

		return (o.getPixelCount() > getPixelCount() ? 1 : -1);
	}
    
    @Override
    public String toString() {
    	StringBuffer buf = new StringBuffer();
    	buf.append("Feature @ " + x0 + "," + y0);
    	buf.append(" dimensions=" + width + "x" + height);
    	buf.append(" pixelCount=" + pixelCount);
    	
    	buf.append((isFilledRectangle() ? " FR" : ""));
    	buf.append((isSquareBoundingBox() ? " SBB" : ""));

    	return buf.toString();
    }
}
