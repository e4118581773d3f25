package ie.norledor.omr;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * <code>FeatureExtractor</code> is an object that visits image pixels and extracts features.
 *
 */
public class FeatureExtractor {
	boolean[][] imgbuf;
	/**
	 * The stack is an instance field, so one extractor must run only one extraction at a time.
	 */
	private Stack<int[]> stack = new Stack<int[]>();
	private int minimumFeaturePixelCount = 9;
	private List<BlobExtractionObserver> observers = new ArrayList<BlobExtractionObserver>();

	/**
	 * Extracts features (glyphs) from the given image
	 * 
	 * @param imgbuf the buffer, a binary array
	 * @param width image width
	 * @param height image height
	 * 
	 * @return a list of the identified candidate blobs
	 */
	public  List<Feature> featureExtract(boolean[][] imgbuf, int width, int height) {
		// Consumes imgbuf: every pixel of a found blob is set false, including blobs too small to
		// keep. Pass a copy if the caller still needs the image.
		int xmax, ymax, ymin, xmin, x, y, i, j;
		List<int[]> featurePixels;
		
		List<Feature> features = new ArrayList<Feature>();
		
		//Process each image row and column, skipping the border pixels
		for (i = 1; i < height-1; i++) {
			for (j = 1; j < width-1; j++) {
				
				//Have we detected a feature pixel ?
				if (imgbuf[i][j]) {
					stack.clear(); 					//clear the stack
					featurePixels = new ArrayList<int[]>(); //clear the pixel list 
					
					xmax = ymax = 0;//reset the extremity of the feature array
					// Assumes every coordinate is below 100000; larger images would leave xmin and
					// ymin wrong.
					xmin = ymin = 100000; 			//set it to some UBV 
					stack_add(i,j);
					imgbuf[i][j] = false; 			//mark the pixel as visited
					
					//While there are pixels on the stack, keep getting more pixels
					while (!stack.isEmpty()) {
						// Depth-first fill over the 8 neighbours. Each pixel is cleared when
						// pushed, so it is pushed and counted exactly once.
						int xy[] = stack.pop();
						// Entries are stored as {x, y}, although stack_add takes row first.
						x = xy[0];
						y = xy[1];
						
						if (y<ymin) ymin=y; //update the bounding extremities of the feature
						if (y>ymax) ymax=y;
						if (x<xmin) xmin=x;
						if (x>xmax) xmax=x;
						
						int[] featurePixel = new int[2];
						featurePixel[0] = x;
						featurePixel[1] = y;
						featurePixels.add(featurePixel);
						// A pixel on the outermost row or column joins the blob, but has no outside
						// neighbours to check.
						if (x == 0 || y == 0 || x == width-1 || y == height-1) continue;

						//Check the 8 surrounding pixels; pixels added to the stack are cleared so they are visited once
						if (imgbuf[y-1][x-1] == true) {	
							stack_add(y-1, x-1); 
							imgbuf[y-1][x-1] = false;
						}
						if (imgbuf[y-1  ][x  ] == true) {
							stack_add(y-1, x);
							imgbuf[y-1  ][x  ] = false;
						}
						if (imgbuf[y-1][x+1] == true) {  
							stack_add(y-1, x+1);
							imgbuf[y-1][x+1] = false; 
						}
						
						if (imgbuf[ y][x-1]   == true) { 
							stack_add(y, x-1); 
							imgbuf[y][x-1]   = false;
						}
						if (imgbuf[y][x+1]   == true) {  
							stack_add(y, x+1); 
							imgbuf[y][x+1]   = false; 
						}
						
						if (imgbuf[ y+1][x-1] == true) {
							stack_add(y+1, x-1);
							imgbuf[y+1][x-1] = false; 
						}
						if (imgbuf[ y+1][x] == true) {
							stack_add(y+1, x);
							imgbuf[y+1][x] = false;
						}
						if (imgbuf[ y+1][x+1] == true) {
							stack_add(y+1, x+1);
							imgbuf[y+1][x+1] = false;
						}
					}
					
					// Extremes are inclusive, so xmin 10 and xmax 19 give width 10.
					int w = xmax-xmin+1;
					int h = ymax-ymin+1;
					
					//Now we know the extremity of the blob found we make a smaller image blob of the same dimensions
					if (featurePixels.size() >= minimumFeaturePixelCount) {
						Feature f = new Feature();
						f.setX0(xmin);
						f.setY0(ymin);
						f.setWidth(w);
						f.setHeight(h);
						boolean[][] fPixels = new boolean[h][w];
						Iterator<int[]> it = featurePixels.iterator();
						while (it.hasNext()) {
							int[] xy = it.next(); 
							//Translate the feature pixels relative to the top/left of the bounding rectangle
							fPixels[xy[1]-ymin][xy[0]-xmin] = true;
						}
						f.setPixelsArray(fPixels);
						f.setPixelCount(featurePixels.size());
						
						features.add(f);

						//Fire feature extraction event
						for (BlobExtractionObserver observer : observers) {
							observer.onBlobExtraction(f);
						}
					}
				}
			}
		}
		
		return features;
	}

	public int getMinimumFeaturePixelCount() {
		return minimumFeaturePixelCount;
	}

	public void setMinimumFeaturePixelCount(int minimumFeaturePixelCount) {
		this.minimumFeaturePixelCount = minimumFeaturePixelCount;
	}
	
	public void addObserver(BlobExtractionObserver o) {
		observers.add(o);
	}

	public void removeObserver(BlobExtractionObserver o) {
		observers.remove(o);
	}

	/**
	 * Adds a pixels coordinates to the extraction stack
	 * 
	 * @param y row
	 * @param x column
	 */	
	private void stack_add(int y, int x) {
		// Stored as {x, y}, the reverse of the parameter order.
		int[] xy = new int[2];
		xy[0] = x;
		xy[1] = y;
		
		stack.add(xy);
	}
}
