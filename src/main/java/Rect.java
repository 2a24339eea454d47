final class Rect
{
	int x, y, width, height;
	public Rect()
	{
		x = y = width = height = 0;
	}
	public Rect(int x, int y, int width, int height)
	{
		this.x      = x;
		this.y      = y;
		this.width  = width;
		this.height = height;
	}
	private int getRight()
	{
		return x + width;
	}
	public int getBottom()
	{
		return y + height;
	}
	/**
	 * a shared edge counts as overlap only when this rect starts exactly at rect's bottom or right
	 * edge, e.g. y == rect.y + rect.height.
	 */
	public boolean intersects(Rect rect)
	{
		if(getBottom() <= rect.y)   // this is above rect
		{
			return false;
		}
		if(y > rect.getBottom())   // this is below rect
		{
			return false;
		}
		if(getRight() <= rect.x)       // this is to the left of rect
		{
			return false;
		}
		if(x > rect.getRight())       // this is to the right of rect
		{
			return false;
		}
		return true;
	}
}
