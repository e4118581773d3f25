package ie.norledor.omr;

/**
 * Marker interface for OMR event observers.
 */
public interface OMRObserver {
}
