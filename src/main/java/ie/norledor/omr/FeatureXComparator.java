package ie.norledor.omr;

import java.util.Comparator;

/**
 * Compare two features based on left to right (along x axis)
 *
 */
public class FeatureXComparator implements Comparator<Feature>{
    
    @Override
    public int compare(Feature o1, Feature o2) {
    	// Orders by left edge ascending; features sharing x0 compare as equal.
    	if (o1.getX0() == o2.getX0())
    		return 0;
    	
        return o1.getX0() > o2.getX0() ? 1 : -1;
    }
}
