/*
 * Wraps a byte array; getData returns the same array given to the constructor.
 */
package unnamed;

public final class ByteBlock {
	
	private byte[] data;
	
	public ByteBlock(final String name, final String type, final byte[] data) {
		this.data = data;
	}
	
	public final byte[] getData() {
		return this.data;
	}
}
