/**
 * Holds one board square, its number and a marked flag, which assign sets together.
 */
public final class Cell 
{
	public boolean marked = false;
	public int value;

	final void assign(int value, boolean marked) {
		this.value = value;
		this.marked = marked;
	}
}
