import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.List;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;

public class EggAppletTest {

	static final File DIR = new File("target/panoramas");

	static {
		DIR.mkdirs();
	}

	private EggApplet applet;

	// Writes data as a panorama file: XOR with the mask, rotate right, last word padded

	static void writeFile(String name, byte[] data) throws Exception {
		int[] masks = {-306550694, -949268952, -1268327786, -1879144036};
		int[] rotations = {3, 15, 19, 25};
		int padding = (4 - data.length % 4) % 4;
		byte[] padded = Arrays.copyOf(data, data.length + padding);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(DIR, name)))) {
			out.write(padding);
			for (int k = 0; k < padded.length / 4; k++) {
				int word = ((padded[4 * k] & 0xff) << 24 | (padded[4 * k + 1] & 0xff) << 16
					| (padded[4 * k + 2] & 0xff) << 8 | (padded[4 * k + 3] & 0xff)) ^ masks[k % 4];
				out.writeInt(Integer.rotateRight(word, rotations[k % 4]));
			}
		}
	}

	// An applet as its host hands it its code base and parameters (name, value, ...)

	static EggApplet newApplet(String... parameters) throws Exception {
		EggApplet applet = new EggApplet();
		URL codeBase = DIR.toURI().toURL();
		AppletContext context = (AppletContext) Proxy.newProxyInstance(null, new Class[] {AppletContext.class},
			(proxy, method, args) -> method.getName().equals("getImage") ? Toolkit.getDefaultToolkit().getImage((URL) args[0]) : null);
		applet.setStub((AppletStub) Proxy.newProxyInstance(null, new Class[] {AppletStub.class}, (proxy, method, args) -> {
			switch (method.getName()) {
			case "getCodeBase": return codeBase;
			case "getAppletContext": return context;
			case "isActive": return true;
			case "getParameter":
				for (int i = 0; i < parameters.length; i += 2)
					if (parameters[i].equals(args[0]))
						return parameters[i + 1];
			}
			return null;
		}));
		return applet;
	}

	// A 4:1 PNG picture: red falling left to right, a green band at the top and a blue one at the bottom

	static byte[] picture(Color plain) throws Exception {
		BufferedImage image = new BufferedImage(512, 128, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 128; y++)
			for (int x = 0; x < 512; x++)
				image.setRGB(x, y, plain != null ? plain.getRGB() : y < 16 ? 0x00ff00 : y >= 112 ? 0x0000ff : 255 - x / 2 << 16);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// The applet of two pictures and a missing file between them, loaded and started

	private List start() throws Exception {
		writeFile("gradient.egg", picture(null));
		writeFile("plain yellow.egg", picture(Color.YELLOW));
		applet = newApplet("image1", "gradient.egg", "label1", "Gradient", "image2", "missing.egg",
			"image3", "plain yellow.egg");
		applet.setSize(470, 200);
		applet.init();
		applet.start();
		for (int i = 0; i < 200 && EggApplet.getPendingImage(applet) != null; i++)
			Thread.sleep(50);
		return (List) applet.getComponent(0);
	}

	// The view as it is painted: the pixels under the toolbar

	private int[] view() {
		BufferedImage shot = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
		Graphics g = shot.getGraphics();
		applet.paint(g);
		g.dispose();
		return shot.getRGB(0, 0, 320, 200, null, 0, 320);
	}

	@After
	public void stop() {
		if (applet != null)
			applet.stop();
	}

	@Test
	public void loadsEachPictureInOrderAndShowsTheFirst() throws Exception {
		List list = start();
		assertNull(EggApplet.getPendingImage(applet));
		assertArrayEquals(new String[] {"Gradient", "plain yellow.egg"}, list.getItems());
		int right = view()[100 * 320 + 200];
		assertEquals(0, right & 0xffff);
		assertTrue((right >> 16 & 0xff) > 200);
	}
}
