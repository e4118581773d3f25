package ie.norledor.omr;

import java.util.Comparator;

/**
 * Compare two features based on top to bottom (along y axis)
 *
 */
public class FeatureYComparator implements Comparator<Feature>{
    @Override 
    public int compare(Feature o1, Feature o2) {
    	// Orders by top edge ascending; features sharing y0 compare as equal.
    	if (o1.getY0() == o2.getY0())
    		return 0;
    	
        return o1.getY0() > o2.getY0() ? 1 : -1;
    }
}
