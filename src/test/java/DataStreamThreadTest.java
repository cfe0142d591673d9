/*
 * Checks that DataStreamThread turns files written by EggAppletTest.writeFile back into their
 * bytes. Each test starts a download into a Received collector and waits for its finish call. The
 * cases cover local files of several lengths, a missing file, and an HTTP server that sends no
 * length.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class DataStreamThreadTest {

	// Collects what a DataStreamThread decodes

	private static class Received implements Output {
		/**
		 * Rebuilds the byte stream from words the same way EggApplet does.
		 */
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		/**
		 * Released by finish, which the loader path calls for complete and failed downloads alike.
		 */
		final CountDownLatch finished = new CountDownLatch(1);

		public void writeWord(int word) {
			writeTail(word, 4);
		}

		public void writeTail(int word, int count) {
			for (int i = 0; i < count; i++)
				bytes.write(word >>> 24 - 8 * i);
		}

		public void finish() {
			finished.countDown();
		}
	}

	private static Received load(String name) throws Exception {
		Received received = new Received();
		new DataStreamThread(received, EggAppletTest.newApplet(), name);
		// Fails the test if finish is not called within ten seconds.
		assertTrue(received.finished.await(10, TimeUnit.SECONDS));
		return received;
	}

	// Lengths whose last word holds 1, 2, 3 and 4 bytes, in each tail branch, and under 16 bytes

	@Test
	public void decodesWhatWasEncodedByteForByte() throws Exception {
		Random random = new Random(1);
		// Lengths modulo 4 are 1, 2, 3 and 0, so the last word carries 1, 2, 3 and 4 bytes.
		for (int length : new int[] {29, 26, 23, 20, 9}) {
			byte[] data = new byte[length];
			random.nextBytes(data);
			EggAppletTest.writeFile("data" + length, data);
			assertArrayEquals("length " + length, data, load("data" + length).bytes.toByteArray());
		}
	}

	@Test
	public void missingFileFinishesEmpty() throws Exception {
		// A failed download still finishes, with no bytes written.
		assertArrayEquals(new byte[0], load("no such file").bytes.toByteArray());
	}

	// A server that sends the file in chunks, without a length

	@Test
	public void decodesFileOfUnknownLength() throws Exception {
		byte[] data = new byte[29];
		new Random(2).nextBytes(data);
		EggAppletTest.writeFile("chunked", data);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			// A length of 0 makes the server use chunked encoding, so the content length is
			// unknown and the loader must read the whole body first.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(Files.readAllBytes(new File(EggAppletTest.DIR, "chunked").toPath()));
			}
		});
		server.start();
		try {
			assertArrayEquals(data, load("http://localhost:" + server.getAddress().getPort() + "/chunked").bytes.toByteArray());
		}
		finally {
			server.stop(0);
		}
	}
}
