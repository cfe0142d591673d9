/*
 * Shows a scrolling view of panorama pictures, loaded in turn from the applet's numbered
 * parameters. Each file is decoded by a DataStreamThread into this object, which collects the
 * words in a buffer and keeps the picture in the list when the toolkit can decode it. Mouse drags
 * and the toolbar button set pan and tilt speeds. A motion thread started by start applies those
 * speeds every 40 ms and re-renders through a PanoramaRenderer into a shared pixel array. The '+'
 * and '-' keys change the view distance. The first good picture is shown as soon as it arrives.
 */
import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

public class EggApplet extends Applet implements Output, Runnable {

	private int appletWidth;
	private int viewWidth;
	private int viewHeight;
	private int toolbarHeight;
	private Image buttonImage;
	private Image buttonDownImage;
	/**
	 * Holds the button's x and y within its panel; init sets x so the button sits centred over the
	 * view.
	 */
	private int[] buttonPosition = new int[2];
	private ImageList list;
	/**
	 * Holds the DataBlocks of every picture that decoded, in list order; imageIndex selects one of
	 * them.
	 */
	private Vector images = new Vector();
	private DataBlock pendingImage;
	private int fileNumber;
	/**
	 * Collects the decoded bytes of the pending file; loadNextFile empties it before each
	 * download.
	 */
	private ByteArrayOutputStream received = new ByteArrayOutputStream();
	private int imageIndex;
	private PanoramaRenderer renderer;
	private int[] viewPixels;
	private MemoryImageSource viewSource;
	private Image viewImage;
	private double azimuth; // degrees, 0 to under 360
	private double tilt; // degrees, downwards
	private int viewDistance; // in pixels
	private double panSpeed;
	private double tiltSpeed;
	/**
	 * Records whether the last render was blended, so run knows to render once more after motion
	 * stops.
	 */
	private boolean blended;
	private int dragX;
	private int dragY;
	/**
	 * Marks the current motion thread; run loops only while it is the thread in this field, so
	 * clearing it or starting another ends the old loop.
	 */
	private Thread motion;


	public final void init() {

		ArcsineTables.initTables();
		setLayout(null);
		appletWidth = getSize().width;

		// Load the toolbar button, as high as the toolbar:

		if (getParameter("button") != null) {
			buttonImage = getImage(getCodeBase(), getParameter("button"));
			waitFor(buttonImage);
			if (getParameter("buttondown") != null) {
				buttonDownImage = getImage(getCodeBase(), getParameter("buttondown"));
				waitFor(buttonDownImage);
			}
			toolbarHeight = buttonImage.getHeight(null);
		}

		// The view is rendered in 8x8 squares on a centred grid:

		viewWidth = (appletWidth - 150) / 16 * 16;
		// With a toolbar the height is cut first, e.g. 200 - 8 = 192 rows, already a multiple of
		// 8; a 470-wide applet gives (470 - 150) / 16 * 16 = 320 columns.
		viewHeight = (getSize().height - toolbarHeight) / 8 * 8;
		viewDistance = viewWidth / 2;
		viewPixels = new int[viewWidth * viewHeight];
		viewSource = new MemoryImageSource(viewWidth, viewHeight, viewPixels, 0, viewWidth);
		viewSource.setAnimated(true);
		viewImage = createImage(viewSource);

		// Initialize components:

		if (buttonImage != null) {
			buttonPosition[0] = (viewWidth - buttonImage.getWidth(null)) / 2;
			add(new ImagePanel(this));
		}
		list = new ImageList(this);
		add(list);
		list.setLocation(0, 0);
		list.setSize(list.getPreferredSize());

		loadNextFile();

	}


	// Wait for a picture to load; false when it can't be:

	private final boolean waitFor(Image image) {

		MediaTracker tracker = new MediaTracker(this);
		tracker.addImage(image, 0);
		try {
			tracker.waitForID(0);
		}
		catch (InterruptedException ie) {
			// An interrupted wait counts as a failed load.
			return false;
		}
		return !tracker.isErrorID(0);

	}


	// Start the download of the next panorama, if there is one:

	private final void loadNextFile() {

		// The pre-increment makes the first file image1; loading stops at the first number with no
		// parameter, which also drops the list's loading entry.
		String file = getParameter("image" + ++fileNumber);
		if (file == null) {
			pendingImage = null;
			list.removeLoadingItem();
			return;
		}
		pendingImage = new DataBlock();
		String label = getParameter("label" + fileNumber);
		pendingImage.setLabel(label == null ? file : label);
		String top = getParameter("top" + fileNumber);
		String bottom = getParameter("bottom" + fileNumber);
		// Bottom and top default to the block's own limits; a value that is not an integer throws
		// NumberFormatException out of here.
		pendingImage.setAngles(
			bottom == null ? pendingImage.getMinAngle() : Integer.parseInt(bottom),
			top == null ? pendingImage.getMaxAngle() : Integer.parseInt(top));
		received.reset();
		new DataStreamThread(this, this, file);

	}


	public final void writeWord(int word) {

		writeTail(word, 4);

	}


	/**
	 * Writes the top count bytes, high byte first: the shift is 24 - 8 * i, so for 0x11223344 and
	 * count 2 the buffer gains 0x11 and 0x22.
	 */
	public final void writeTail(int word, int count) {

		for (int i = 0; i < count; i++)
			received.write(word >>> 24 - 8 * i);

	}


	// The pending panorama is complete; list it and load the next:

	public final void finish() {

		DataBlock block = pendingImage;
		block.setBytes(received.toByteArray());
		// Decoding the bytes once here decides whether the file is listed at all; a failure only
		// shows a status and moves on.
		if (waitFor(getToolkit().createImage(block.getBytes()))) {
			images.addElement(block);
			list.addItem(block.getLabel());
			// Only the first good picture is shown at once, using imageIndex, which still holds 0.
			if (images.size() == 1) {
				list.select(0);
				showImage();
				updateView();
			}
		}
		else
			showStatus("Could not load " + getParameter("image" + fileNumber));
		// Files load one after another, each download starting when the previous one finishes.
		loadNextFile();

	}


	public final synchronized void showImage() {

		DataBlock block = (DataBlock) images.elementAt(imageIndex);
		Image image = getToolkit().createImage(block.getBytes());
		waitFor(image);
		renderer = new PanoramaRenderer(image, viewWidth, viewHeight, 
										block.getMaxAngle(), block.getMinAngle());

	}


	// Render the view, bilinear while it is still:

	public final synchronized void updateView() {

		// Set before the renderer check, so blending is tracked even before any picture exists.
		blended = panSpeed == 0 && tiltSpeed == 0;
		if (renderer == null)
			return;
		// Tilt is written back from render's result, so any change the renderer makes to it
		// carries into the next step.
		tilt = renderer.render(viewPixels, azimuth, tilt, viewDistance, blended);
		viewSource.newPixels();
		repaint();

	}


	public final void start() {

		motion = new Thread(this);
		motion.start();

	}


	public final void stop() {

		motion = null;

	}


	// Move the view while it has a speed, then render it once more, blended:

	public final void run() {

		while (motion == Thread.currentThread()) {
			if (panSpeed != 0 || tiltSpeed != 0) {
				// Adding 360 before the modulo keeps the angle non-negative for speeds above -360,
				// e.g. azimuth 1 at speed -2.5 becomes 358.5.
				azimuth = (azimuth + panSpeed + 360) % 360;
				tilt += tiltSpeed;
				updateView();
			}
			else if (!blended)
				updateView();
			try {
				Thread.sleep(40);
			}
			catch (InterruptedException ie) {
			}
		}

	}


	// Mouse down event response: the view takes the keys and marks the drag's start

	public final boolean mouseDown(Event e, int x, int y) {

		requestFocus();
		dragX = x;
		dragY = y;
		return true;

	}


	// Drag event response: turn towards the pointer (the tilt grows downwards)

	public final boolean mouseDrag(Event e, int x, int y) {

		// A 50-pixel drag gives 1 degree per 40 ms step; the speed follows the distance from the
		// press point, not the last move.
		panSpeed = (x - dragX) / 50.0;
		tiltSpeed = (y - dragY) / 50.0;
		return true;

	}


	public final boolean mouseUp(Event e, int x, int y) {

		panSpeed = tiltSpeed = 0;
		return true;

	}


	// Key event response: zoom in and out, no farther out than the renderer's floor
	// and no farther in than its fixed-point maths holds (about 1200 px on large views)

	public final boolean keyDown(Event e, int key) {

		if (key == '+')
			viewDistance = Math.min(viewDistance + 20, 1024);
		else if (key == '-')
			viewDistance = Math.max(viewDistance - 20, viewHeight / 2);
		else
			return false;
		updateView();
		return true;

	}


	public final void paint(Graphics g) {

		g.drawImage(viewImage, 0, toolbarHeight, this);

	}


	public final void update(Graphics g) {

		// Skips the default background clear, since the view image repaints its whole area.
		paint(g);

	}


	public static final int getAppletWidth(EggApplet applet) {
		return applet.appletWidth;
	}


	public static final int getViewHeight(EggApplet applet) {
		return applet.viewHeight;
	}


	public static final int getToolbarHeight(EggApplet applet) {
		return applet.toolbarHeight;
	}


	public static final DataBlock getPendingImage(EggApplet applet) {
		return applet.pendingImage;
	}


	public static final int getImageIndex(EggApplet applet) {
		return applet.imageIndex;
	}


	public static final int setImageIndex(EggApplet applet, int index) {
		return applet.imageIndex = index;
	}


	public static final Dimension getButtonSize(EggApplet applet) {
		// Needs a button image; without the button parameter this throws NullPointerException.
		return new Dimension(applet.buttonImage.getWidth(null), 
							 applet.buttonImage.getHeight(null));
	}


	public static final int[] getButtonPosition(EggApplet applet) {
		return applet.buttonPosition;
	}


	public static final Image getButtonImage(EggApplet applet) {
		return applet.buttonImage;
	}


	public static final Image getButtonDownImage(EggApplet applet) {
		return applet.buttonDownImage;
	}


	public static final void pressButton(EggApplet applet) {
		// Pans at 2 degrees per 40 ms step until some caller sets the speed back to zero.
		applet.panSpeed = 2;
	}


	public static final double setPanSpeed(EggApplet applet, double speed) {
		return applet.panSpeed = speed;
	}


	public static final double setTiltSpeed(EggApplet applet, double speed) {
		return applet.tiltSpeed = speed;
	}


}
