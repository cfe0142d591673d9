import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Fills the DataStreamThread's data array and publishes how much of it has arrived, so decoding
 * can start before the download ends.
 */
public class Loader extends Thread {

	private final DataStreamThread streamThread;

	public final void run() {

		int length = 0;

		try {

			// Open the file relative to the applet's code base:

			URLConnection connection = new URL(
				DataStreamThread.getApplet(streamThread).getCodeBase(),
				DataStreamThread.setUrl(streamThread, 
					DataStreamThread.encodeSpacesOf(streamThread, 
						DataStreamThread.getUrl(streamThread)))).openConnection();
			InputStream input = connection.getInputStream();

			// One padding count byte, then the words:

			length = connection.getContentLength() - 1;
			// getContentLength is -1 when no length is sent, which makes length -2 here. In that
			// case the whole body is buffered first to learn its size.
			if (length < 0) {

				// No length given: take the whole file first

				ByteArrayOutputStream file = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int count;
				while ((count = input.read(buffer)) > 0)
					file.write(buffer, 0, count);
				input = new ByteArrayInputStream(file.toByteArray());
				length = file.size() - 1;
			}
			byte[] data = new byte[length];
			DataStreamThread.setTotalLength(streamThread, length);
			// The padding count byte (0 to 3) is subtracted from the total and not stored in data.
			DataStreamThread.reduceTotalLength(streamThread, input.read());
			DataStreamThread.setData(streamThread, data);

			// Hand on the words as they arrive:

			int count;
			// Each read continues where the last one stopped. The loop ends at end of stream, or
			// when data is full and read returns 0.
			while ((count = input.read(data, 
					DataStreamThread.getAvailableLength(streamThread), 
					length - DataStreamThread.getAvailableLength(streamThread))) > 0)
				DataStreamThread.addAvailableLength(streamThread, count);
			input.close();

		}
		catch (Exception e) {
			System.out.println("Exception caught: " + e);
		}

		// Stop the decoder of a failed or short download:

		if (DataStreamThread.getAvailableLength(streamThread) == 0 ||
			DataStreamThread.getAvailableLength(streamThread) < length)
			streamThread.interrupt();
		// This runs on every path, including after an exception.
		DataStreamThread.resetLoaderOf(streamThread);

	}


	public Loader(DataStreamThread streamThread) {

		this.streamThread = streamThread;

	}

}
