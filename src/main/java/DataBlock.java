public class DataBlock {

	private byte[] bytes;
	private int length;
	private int offset;
	private String label;

	public final byte[] getBytes() {

		return bytes;

	}

	public final void setBytes(byte[] bytes) {

		this.bytes = bytes;

	}

	public final int getLength() {

		return length;

	}

	public final int getOffset() {

		return offset;

	}

	public final void setRegion(int offset, int length) {

		this.length = length;
		this.offset = offset;
	
	}

	public final void setLabel(String label) {

		this.label = label;

	}
	
	public final String getLabel() {

		return label;

	}

	public DataBlock(byte[] bytes, int length, int offset, String label) {
	
		this.bytes = bytes;
		this.length = length;
		this.offset = offset;
		this.label = label;
		
	}

	public DataBlock() {
	
		this(null, 26, -64, "");
		
	}
	
}
