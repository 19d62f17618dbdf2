/**
 * A grain falling from the bucket in the feeding game; the canvas moves it and draws it.
 */
public final class FallingFood {

	/**
	 * Fields are public so that the canvas and the tests move and read the grain directly.
	 */
	public int x, y;
	public int speed; // px per tick

	public FallingFood(FeedGameCanvas canvas, int x, int y, int speed) {
		this.x = x;
		this.y = y;
		this.speed = speed;
	}
}
