/**
 * Holds a byte array with a lower and upper angle bound and a text label, each readable and
 * replaceable through accessors; the no-argument constructor uses null bytes, bounds of -64 and
 * 26, and an empty label.
 */
public class DataBlock {

	private byte[] bytes;
	private int maxAngle;
	private int minAngle;
	private String label;

	public final byte[] getBytes() {

		return bytes;

	}

	public final void setBytes(byte[] bytes) {

		this.bytes = bytes;

	}

	public final int getMaxAngle() {

		return maxAngle;

	}

	public final int getMinAngle() {

		return minAngle;

	}

	/**
	 * Takes the minimum first, the reverse of the constructor's maxAngle-then-minAngle order.
	 */
	public final void setAngles(int minAngle, int maxAngle) {

		this.maxAngle = maxAngle;
		this.minAngle = minAngle;
	
	}

	public final void setLabel(String label) {

		this.label = label;

	}
	
	public final String getLabel() {

		return label;

	}

	public DataBlock(byte[] bytes, int maxAngle, int minAngle, String label) {
	
		this.bytes = bytes;
		this.maxAngle = maxAngle;
		this.minAngle = minAngle;
		this.label = label;
		
	}

	public DataBlock() {
	
		this(null, 26, -64, "");
		
	}
	
}
