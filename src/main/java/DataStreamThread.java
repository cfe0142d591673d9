/*
 * Decodes a byte array whose usable length grows while the thread runs, as reported through
 * addAvailableLength, and streams the result to an Output as 32-bit words. The constructor starts
 * the thread. run starts a Loader given this instance and polls until availableLength is nonzero.
 * It then decodes 16 bytes at a time, sleeping whenever too few have arrived, and hands the last
 * word to writeTail. The static helpers read and write a given instance's private fields for other
 * classes, and finish runs after decoding ends or an IOException or InterruptedException stops it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class DataStreamThread extends Thread {

	private EggApplet applet;
	private Loader loader;
	private int totalLength;
	private int pendingCount;
	/**
	 * Bytes of data usable so far; run only polls it, and apart from the constructor's zeroing it
	 * changes only through addAvailableLength.
	 */
	private int availableLength;
	private int readOffset;
	private byte[] data = null;
	private String url;
	private Output output;

	// Masks XORed onto each rotated word of the received data:

	private int maskX = -306550694;
	private int maskY = -949268952;
	private int maskZ = -1268327786;
	private int maskW = -1879144036;

	private final void clearLoader() {
		
		loader = null;

	}


	/**
	 * Writes %20 for each space unless the applet's code base uses the file protocol, so with any
	 * other protocol "a b" becomes "a%20b".
	 */
	private final String encodeSpaces (String string) {
		
		String newString = "";
		for (int i = 0; i < string.length(); i++) {
			if (string.charAt(i) == ' ' && 
				!applet.getCodeBase().getProtocol().equals("file"))
				newString += "%20";
			else
				newString += string.charAt(i);
		}
		return newString;
		
	}


	public final void run() {

		try {

			// Start loader:

			loader = new Loader(this);
			loader.start();

			// Wait for the first data to arrive:

			while (availableLength == 0) {
				// data must be set before availableLength turns nonzero, because the stream built
				// next wraps the array data holds at that moment and never reads the field again.
				Thread.sleep(50);
			}

			DataInputStream dais = new DataInputStream(
				new ByteArrayInputStream(data));
			int x, y, z, w;

			// Each big-endian word is rotated left by 3, 15, 19 or 25 bits, by its place in the
			// group, and then XORed with that place's mask. Java evaluates the left operand first,
			// so w >>> n sees the word just read into w. The loop stops with 1 to 16 bytes left.
			while (readOffset < totalLength - 16) {

				// Wait for slow threaded downloads:

				while (availableLength - readOffset < 16)
					Thread.sleep(100);

				// Decode and send a quadword:

				x = (((w = dais.readInt()) << 3) | (w >>> 29)) ^ maskX;
				y = ((w = dais.readInt()) << 15 | (w >>> 17)) ^ maskY;
				z = ((w = dais.readInt()) << 19 | (w >>> 13)) ^ maskZ;
				w = ((w = dais.readInt()) << 25 | (w >>> 7)) ^ maskW;

				output.writeWord(x);
				output.writeWord(y);
				output.writeWord(z);
				output.writeWord(w);

				readOffset += 16;

			}
			
			// For totalLength 37 the loop decodes offsets 0 and 16 and remaining is 5; for 32 it
			// decodes offset 0 only and remaining is 16.
			int remaining = totalLength - readOffset;

			// Wait for slow threaded downloads:

			while (availableLength - readOffset < remaining)
				Thread.sleep(100);

			int i = 0, j = 0, k = 0, l = 0;

			// With remaining 16, three words go out plus writeTail(l, 4); with 5, one word plus
			// writeTail(j, 1). readInt always takes four bytes, so data must hold whole words up
			// to the next four-byte boundary, or the EOFException ends run.
			if (remaining > 12) {

				// Decode and send the last four words:

				i = (((l = dais.readInt()) << 3) | (l >>> 29)) ^ maskX;
				j = ((l = dais.readInt()) << 15 | (l >>> 17)) ^ maskY;
				k = ((l = dais.readInt()) << 19 | (l >>> 13)) ^ maskZ;
				l = ((l = dais.readInt()) << 25 | (l >>> 7)) ^ maskW;

				// remaining is now 1 to 4, the byte count of the last word.
				remaining -= 12;
				output.writeWord(i);
				output.writeWord(j);
				output.writeWord(k);
				output.writeTail(l, remaining);

			}
			else if (remaining > 8) {

				// Decode and send the last three words:

				i = (((l = dais.readInt()) << 3) | (l >>> 29)) ^ maskX;
				j = ((l = dais.readInt()) << 15 | (l >>> 17)) ^ maskY;
				k = ((l = dais.readInt()) << 19 | (l >>> 13)) ^ maskZ;

				remaining -= 8;
				output.writeWord(i);
				output.writeWord(j);
				output.writeTail(k, remaining);

			}
			else if (remaining > 4) {

				// Decode and send the last two words:

				i = (((l = dais.readInt()) << 3) | (l >>> 29)) ^ maskX;
				j = ((l = dais.readInt()) << 15 | (l >>> 17)) ^ maskY;

				remaining -= 4;
				output.writeWord(i);
				output.writeTail(j, remaining);

			}
			else {

				// Decode and send the last word:

				i = (((l = dais.readInt()) << 3) | (l >>> 29)) ^ maskX;

				output.writeTail(i, remaining);

			}

		}
		catch (IOException ioe) {
			System.out.println("IOException caught: " + ioe);
		}
		catch (InterruptedException ie) {
			System.out.println("InterruptedException caught: " + ie);
		}

		// Signal the end of the data:
	
		output.finish();

	}


	public DataStreamThread(Output output, EggApplet applet, String url) {
	
		this.applet = applet;
		this.output = output;
		this.url = url;
		readOffset = availableLength = pendingCount = 0;
		// start comes last, so run begins only after applet, output and url are assigned;
		// totalLength and data still come later through setTotalLength and setData.
		start();
		
	}


	public static final String encodeSpacesOf(DataStreamThread streamThread, 
											  String string) {
		return streamThread.encodeSpaces(string);
	}


	public static final void resetLoaderOf(DataStreamThread streamThread) {
		streamThread.clearLoader();
	}


	public static final int addAvailableLength(DataStreamThread streamThread,
											   int addend) {
		return streamThread.availableLength += addend;
	}


	public static final int getAvailableLength(DataStreamThread streamThread) {
		return streamThread.availableLength;
	}


	public static final byte[] setData(DataStreamThread streamThread, 
											 byte[] array) {
		return streamThread.data = array;
	}


	public static final byte[] getData(DataStreamThread streamThread) {
		return streamThread.data;
	}


	public static final String setUrl(DataStreamThread streamThread, 
									  String string) {
		return streamThread.url = string;
	}


	public static final String getUrl(DataStreamThread streamThread) {
		return streamThread.url;
	}


	public static final Output getOutput(DataStreamThread streamThread) {
		return streamThread.output;
	}


	public static final EggApplet getApplet(DataStreamThread streamThread) {
		return streamThread.applet;
	}


	public static final int setTotalLength(DataStreamThread streamThread, 
										   int value) {
		return streamThread.totalLength = value;
	}


	public static final int reduceTotalLength(DataStreamThread streamThread, 
											  int value) {
		return streamThread.totalLength -= value;
	}


	public static final int getTotalLength(DataStreamThread streamThread) {
		return streamThread.totalLength;
	}

					
	/**
	 * A new mask applies from the next word run decodes, because the masks are read for every
	 * word.
	 */
	public static final int setMaskW(DataStreamThread streamThread, int value) {
		streamThread.maskW = value;
		return value;
	}


	public static final int getMaskW(DataStreamThread streamThread) {
		return streamThread.maskW;
	}


	public static final int setMaskZ(DataStreamThread streamThread, int value) {
		streamThread.maskZ = value;
		return value;
	}


	public static final int getMaskZ(DataStreamThread streamThread) {
		return streamThread.maskZ;
	}


	public static final int setMaskY(DataStreamThread streamThread, int value) {
		streamThread.maskY = value;
		return value;
	}


	public static final int getMaskY(DataStreamThread streamThread) {
		return streamThread.maskY;
	}


	public static final int setMaskX(DataStreamThread streamThread, int value) {
		streamThread.maskX = value;
		return value;
	}


	public static final int getMaskX(DataStreamThread streamThread) {
		return streamThread.maskX;
	}


}
