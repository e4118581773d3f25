package ie.norledor.omr;

/**
 * A labelled checkbox of a questionnaire, at a 1-based answer grid coordinate, and whether it was
 * found marked.
 */
public class Checkbox {
	private int x;
	private int y;
	private String label;
	private boolean marked = false;

	public Checkbox(int x, int y, String label) {
		this.x = x;
		this.y = y;
		this.label = label;
	}

	/**
	 * @return the grid column
	 */
	public int getX() {
		return x;
	}

	/**
	 * @return the grid row
	 */
	public int getY() {
		return y;
	}

	public String getLabel() {
		return label;
	}

	public boolean isMarked() {
		return marked;
	}

	public void setMarked(boolean marked) {
		this.marked = marked;
	}
}
