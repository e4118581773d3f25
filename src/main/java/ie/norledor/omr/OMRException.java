/*
 * Checked exception carrying only a reason message; the command line catches it separately for
 * each analysis attempt.
 */
package ie.norledor.omr;

public class OMRException extends Exception {
	private static final long serialVersionUID = 1L;
	
	public OMRException(String reason) {
		super(reason);
	}

}
