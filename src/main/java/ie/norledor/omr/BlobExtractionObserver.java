package ie.norledor.omr;

/**
 * Implement this interface to be notified of blob extraction
 */
public interface BlobExtractionObserver extends OMRObserver {

	/**
	 * Will be called on discovery of a blob
	 * 
	 * @param blob the discovered blob
	 */
	void onBlobExtraction(Feature blob);
}
