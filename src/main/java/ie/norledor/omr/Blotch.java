package ie.norledor.omr;

/**
 * One answer box of an analysed sheet at a 1-based answer grid coordinate, and whether it is
 * ticked.
 */
public class Blotch {
	private int x;
	private int y;
	private boolean marked;

	public Blotch(int x, int y, boolean marked) {
		this.x = x;
		this.y = y;
		this.marked = marked;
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

	public boolean isMarked() {
		return marked;
	}
}
