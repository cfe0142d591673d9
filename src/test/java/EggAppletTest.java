/*
 * Drives EggApplet as a browser would, through proxied stub and context objects that serve
 * parameters and a file code base. Panorama files are built from PNG pictures with writeFile.
 * Tests then read the painted view pixels after loading, dragging, zooming, picking an entry and
 * pressing the button.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.List;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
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
		// Each word uses the mask and rotation at its index modulo 4.
		int[] masks = {-306550694, -949268952, -1268327786, -1879144036};
		int[] rotations = {3, 15, 19, 25};
		// Pads to a whole word: 29 bytes gives (4 - 1) % 4 = 3, and 20 bytes gives 0.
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
		// Parameters are looked up by name in the pairs; an unmatched name falls through the
		// switch to null, as do all other stub calls.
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

	private List start(String... button) throws Exception {
		writeFile("gradient.egg", picture(null));
		writeFile("plain yellow.egg", picture(Color.YELLOW));
		ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB), "png", new File(DIR, "button.png"));
		applet = newApplet("image1", "gradient.egg", "label1", "Gradient", "image2", "missing.egg",
			"image3", "plain yellow.egg", button.length > 0 ? "button" : "", "button.png");
		// A 470 by 200 applet gives a 320 by 200 view, or 192 rows under an 8-row toolbar.
		applet.setSize(470, 200);
		applet.init();
		applet.start();
		// Waits up to ten seconds until every numbered file has been tried.
		for (int i = 0; i < 200 && EggApplet.getPendingImage(applet) != null; i++)
			Thread.sleep(50);
		// The list is added after any button panel, so it is the last component.
		return (List) applet.getComponent(applet.getComponentCount() - 1);
	}

	// A drag from the middle of the view, held for a time, then released and left to settle

	private void drag(int dx, int dy, int time) throws Exception {
		// Pressing at the view's centre and dragging 50 pixels sets a pan speed of 1 degree per
		// step.
		applet.mouseDown(null, 160, 100);
		applet.mouseDrag(null, 160 + dx, 100 + dy);
		Thread.sleep(time);
		applet.mouseUp(null, 160 + dx, 100 + dy);
		// Leaves time for the final blended render after release.
		Thread.sleep(200);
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
		// The missing file is left out, and the third entry falls back to its file name as the
		// label.
		assertArrayEquals(new String[] {"Gradient", "plain yellow.egg"}, list.getItems());
		int right = view()[100 * 320 + 200];
		assertEquals(0, right & 0xffff);
		// The right of centre shows strong red with no green or blue, so the gradient loaded
		// first.
		assertTrue((right >> 16 & 0xff) > 200);
	}

	@Test
	public void dragTurnsTheViewAndReleaseLeavesItStill() throws Exception {
		start();
		int[] before = view();
		drag(50, 0, 300);
		int[] after = view();
		assertFalse(Arrays.equals(before, after));
		Thread.sleep(200);
		// Once settled, no further renders change the view.
		assertArrayEquals(after, view());
	}

	@Test
	public void farDragsStopAtTheTopAndBottomOfThePicture() throws Exception {
		start();
		// A 1000-pixel drag sets tilt speed 20 per step; the view must still stop on the picture's
		// green top and blue bottom bands.
		drag(0, -1000, 500);
		assertEquals(0xff00ff00, view()[2 * 320 + 200]);
		drag(0, 1000, 500);
		assertEquals(0xff0000ff, view()[197 * 320 + 200]);
	}

	@Test
	public void plusAndMinusZoomBetweenTheCeilingAndTheFloor() throws Exception {
		start();
		int[] first = view();
		applet.keyDown(null, '+');
		assertFalse(Arrays.equals(first, view()));
		applet.keyDown(null, '-');
		// One step in and one out return the distance to 160, so the frames match.
		assertArrayEquals(first, view());
		for (int i = 0; i < 10; i++)
			applet.keyDown(null, '-');
		int[] floor = view();
		applet.keyDown(null, '+');
		assertFalse(Arrays.equals(floor, view()));
		for (int i = 0; i < 100; i++)
			applet.keyDown(null, '+');
		int[] ceiling = view();
		applet.keyDown(null, '+');
		assertArrayEquals(ceiling, view());
	}

	@Test
	public void pickingTheSecondEntryShowsIt() throws Exception {
		List list = start();
		list.select(1);
		// select alone fires no item event, so one is dispatched as a user click would.
		list.dispatchEvent(new ItemEvent(list, ItemEvent.ITEM_STATE_CHANGED, 1, ItemEvent.SELECTED));
		assertEquals(Color.YELLOW.getRGB(), view()[100 * 320 + 200]);
	}

	@Test
	public void buttonPansWhileHeld() throws Exception {
		start("button");
		// The button panel was added first, so it is component 0.
		ImagePanel button = (ImagePanel) applet.getComponent(0);
		int[] before = view();
		button.mouseDown(null, 0, 0);
		Thread.sleep(300);
		assertFalse(Arrays.equals(before, view()));
		button.mouseUp(null, 0, 0);
		Thread.sleep(200);
		int[] after = view();
		Thread.sleep(200);
		assertArrayEquals(after, view());
	}
}
