/*
 * Pairs a rectangle with a tag object for hit testing.
 */
package unnamed;

final class HitArea {
	
	private final int left;
	private final int top;
	private final int right;
	private final int bottom;
	private final Object tag;
	
	public HitArea(final int left, final int top, final int right, final int bottom, final Object tag) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		this.tag = tag;
	}
	
	/**
	 * Edges are inclusive: with left 0 and right 10, both x = 0 and x = 10 hit, 11 columns in all.
	 */
	public final boolean contains(final int x, final int y) {
		if (this.left <= x && x <= this.right && this.top <= y && y <= this.bottom) {
			return true;
		} else {
			return false;
		}
	}
	
	public final Object getTag() {
		return this.tag;
	}
	
	/**
	 * Only the four bounds are compared, so two areas with different tags are equal.
	 */
	public final boolean equals(final Object object) {
		final HitArea area;
		
		if (object != null && (area = (HitArea) object).left == this.left && area.right == this.right && area.top == this.top && area.bottom == this.bottom) {
			return true;
		} else {
			return false;
		}
	}
}
