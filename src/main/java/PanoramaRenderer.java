/*
 * Draws a tilted, panned view of a panoramic image into an int pixel buffer. render clamps the
 * tilt and rebuilds a grid of texture coordinates, one point every 8 screen pixels, only when the
 * integer sine or the view distance changes. Panning only changes scrollOffset, which is added to
 * each grid x at draw time. renderPlain or renderBlended then fills each 8x8 screen square by
 * interpolating its corner coordinates and wraps columns across the image's edges. The constructor
 * copies the pixels and sizes the grid, so the output size is fixed per instance.
 */
import java.awt.Image;
import java.awt.image.PixelGrabber;

public class PanoramaRenderer {

	private int[] pixels;
	private int imageWidth;
	private int imageHeight;
	private int outputWidth;
	private int outputHeight;
	/**
	 * Tilt limits in degrees; render keeps the view between them and offsets texture rows by
	 * maxAngle.
	 */
	private int maxAngle = 26; // degrees
	private int minAngle = -64; // degrees
	/**
	 * Horizontal pan with 12 fractional bits, set on every render; 360 degrees of azimuth give
	 * imageWidth << 12, one full image width.
	 */
	private int scrollOffset = Integer.MIN_VALUE;
	/**
	 * Grid cache keys; MIN_VALUE makes the first render build the grid.
	 */
	private int lastSin = Integer.MIN_VALUE;
	private int lastViewDistance = Integer.MIN_VALUE;
	/**
	 * One grid point every 8 output pixels plus a closing point; gridX and gridY hold them row by
	 * row with 12 fractional bits.
	 */
	private int gridWidth;
	private int gridHeight;
	private int[] gridX;
	private int[] gridY;
	/**
	 * Indexed by (yFraction << 4) | xFraction in sixteenths of a pixel; the four tables' entries
	 * at any index sum to 256. They are static, so every instance rewrites the same values.
	 */
	private static int[] weightTopLeft = new int[256];
	private static int[] weightTopRight = new int[256];
	private static int[] weightBottomLeft = new int[256];
	private static int[] weightBottomRight = new int[256];


	/**
	 * A 320x200 output gives 41 by 26 grid points. At x 4 and y 8 sixteenths the weights are 96,
	 * 32, 96 and 32.
	 */
	private final void initWeights() {

		// Allocate coordinate grids and build blend tables:
		
		gridWidth = (outputWidth >> 3) + 1;
		gridHeight = (outputHeight >> 3) + 1;
		gridX = new int[gridWidth * gridHeight];
		gridY = new int[gridWidth * gridHeight];
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				weightTopLeft[(y << 4) | x] = (16 - x) * (16 - y);
				weightTopRight[(y << 4) | x] = x * (16 - y);
				weightBottomLeft[(y << 4) | x] = (16 - x) * y;
				weightBottomRight[(y << 4) | x] = x * y;
			}
		}

	}
	

	/**
	 * Coordinates carry 18 fractional bits: >> 18 gives the pixel, and bits 14 to 17 give the
	 * sixteenths that pick the weights, taken from x0 alone since x1 is one pixel further. Rows y
	 * and y + 1 are read, so y must stay below imageHeight - 1. Red and blue are weighted together
	 * under 0xff00ff and green alone; each channel reaches at most 255 * 256 = 65280, so none
	 * carries into the next, and the upper byte of each result is shifted down 8. Alpha is forced
	 * to 0xff.
	 */
	private final int sampleBilinear(int x0, int x1, int y) {

		// Sample weighted pixel with bilinear filtering:

		return ((((pixels[((y >> 18) * imageWidth) + 
			 	(x0 >> 18)] & 0xff00ff) * 
			 	weightTopLeft[((y & 0x3c000) >> 10) | ((x0 & 0x3c000) >> 14)]) +
			((pixels[((y >> 18) * imageWidth) + 
			  	(x1 >> 18)] & 0xff00ff) * 
			  	weightTopRight[((y & 0x3c000) >> 10) | ((x0 & 0x3c000) >> 14)]) +
			((pixels[((y >> 18) * imageWidth) + 
			  	imageWidth + (x0 >> 18)] & 0xff00ff) * 
			  	weightBottomLeft[((y & 0x3c000) >> 10) | ((x0 & 0x3c000) >> 14)]) +
			((pixels[((y >> 18) * imageWidth) + 
			  	imageWidth + (x1 >> 18)] & 0xff00ff) * 
			  	weightBottomRight[((y & 0x3c000) >> 10) | ((x0 & 0x3c000) >> 14)]) & 
			 	0xff00ff00) |
			(((pixels[((y >> 18) * imageWidth) + 
			  	(x0 >> 18)] & 0x00ff00) * 
			 	weightTopLeft[((y & 0x3c000) >> 10) | ((x0 & 0x3c000) >> 14)]) + 
			((pixels[((y >> 18) * imageWidth) + 
			  	(x1 >> 18)] & 0x00ff00) * 
			 	weightTopRight[((y & 0x3c000) >> 10) | ((x0 & 0x3c000) >> 14)]) + 
			((pixels[((y >> 18) * imageWidth) + 
			  	imageWidth + (x0 >> 18)] & 0x00ff00) * 
			 	weightBottomLeft[((y & 0x3c000) >> 10) | ((x0 & 0x3c000) >> 14)]) + 
			((pixels[((y >> 18) * imageWidth) + 
			  	imageWidth + (x1 >> 18)] & 0x00ff00) * 
			 	weightBottomRight[((y & 0x3c000) >> 10) | ((x0 & 0x3c000) >> 14)]) & 
			 	0x00ff0000)) >>> 8 | 0xff000000;

	}


	/**
	 * Nearest-pixel fill, one 8x8 square per inner pass. It writes 8 * (outputWidth >> 3) columns
	 * of 8 * (outputHeight >> 3) rows, so an outputWidth * outputHeight buffer suffices and
	 * leftover edge pixels are not written.
	 */
	private final void renderPlain(int[] outputPixels) {

		int xA, x, xB, xC;
		int yA, y, yB, yC;
		int rowX, rowY;
		int deltaX;
		int deltaY;
		int deltaX2;
		int deltaY2;
		int deltaDeltaX;
		int deltaDeltaY;
		int u, v;
		int linePointer;
		int pixelPointer;
		int j, k;

		// Pre-fetch blit parameters:

		int imageWidth = this.imageWidth;
		// One image width at the grid's 12-bit scale.
		int widthShift = imageWidth << 12;
		int[] pixels = this.pixels;
		int[] gridX = this.gridX;
		int[] gridY = this.gridY;
		int scrollOffset = this.scrollOffset;
		int coordinatePointer1 = 0;
		int coordinatePointer2 = gridWidth;
		int squaresPerRow = gridWidth - 1;
		int outputWidth = this.outputWidth;
		
		// lineCounter is incremented first, so it runs from 1 to gridHeight - 1 and names the
		// lower row of the pair; coordinatePointer1 indexes the upper row.
		for (int lineCounter = 0; ++lineCounter < gridHeight; ) {

			for (int squareCounter = 0; squareCounter < squaresPerRow; ) {

			// A and C are the square's upper-left and upper-right points, B and the plain x, y its
			// lower-left and lower-right.
			xA = gridX[coordinatePointer1 + squareCounter] + scrollOffset;
			xB = gridX[coordinatePointer2 + squareCounter] + scrollOffset;
			yA = gridY[coordinatePointer1 + squareCounter];
			yB = gridY[coordinatePointer2 + squareCounter++];
			xC = gridX[coordinatePointer1 + squareCounter] + scrollOffset;
			x = gridX[coordinatePointer2 + squareCounter] + scrollOffset;
			yC = gridY[coordinatePointer1 + squareCounter];
			y = gridY[coordinatePointer2 + squareCounter];

			// Render 8x8 texture quad:

			j = 0;

			// Shift coordinates left of zero by one image width:

			if ((xA | xB | xC | x) < 0) {
				// The OR is negative when any corner is left of zero, the AND only when all are. j
				// marks a square straddling zero, whose corners pass the right edge after the
				// shift and need columns taken modulo imageWidth.
				j = ((xA & xB & xC & x) >= 0) ? 1 : 0;
				xA += widthShift;
				xB += widthShift;
				xC += widthShift;
				x += widthShift;
			}

			// << 6 raises 12 fractional bits to 18, and a difference spread over 8 pixels is (diff
			// << 6) / 8, which is diff << 3.
			rowX = x << 6;
			rowY = y << 6;
			deltaX = (xC - x) << 3;
			deltaY = (yC - y) << 3;
			deltaX2 = (xB - x) << 3;
			deltaY2 = (yB - y) << 3;
			// The row step must go from the bottom edge's slope to the top edge's over 8 rows,
			// which reduces to xA - xC - xB + x per row.
			deltaDeltaX = xA - xC - xB + x;
			deltaDeltaY = yA - yC - yB + y;
			// Points just past the square's lower-right pixel; for a 320-wide output, lineCounter
			// 1 and squareCounter 1 give 2568, and the first pixel written is 2247, row 7 column
			// 7.
			linePointer = (lineCounter * outputWidth + squareCounter) << 3;

			if (j != 0) {

				// Plot 8x8 texture across the wrap seam:

				for (k = 8; --k >= 0; ) {
					pixelPointer = linePointer -= outputWidth;
					rowX += deltaX;
					rowY += deltaY;
					deltaX2 += deltaDeltaX;
					deltaY2 += deltaDeltaY;
					// Filling runs upward from the bottom row and leftward within each row.
					outputPixels[--pixelPointer] = 
						pixels[((u = rowX + deltaX2) >> 18) % imageWidth + 
							   ((v = rowY + deltaY2) >> 18) * imageWidth];
					outputPixels[--pixelPointer] = 
						pixels[((u += deltaX2) >> 18) % imageWidth + 
							   ((v += deltaY2) >> 18) * imageWidth];
					outputPixels[--pixelPointer] = 
						pixels[((u += deltaX2) >> 18) % imageWidth + 
							   ((v += deltaY2) >> 18) * imageWidth];
					outputPixels[--pixelPointer] = 
						pixels[((u += deltaX2) >> 18) % imageWidth + 
							   ((v += deltaY2) >> 18) * imageWidth];
					outputPixels[--pixelPointer] = 
						pixels[((u += deltaX2) >> 18) % imageWidth + 
							   ((v += deltaY2) >> 18) * imageWidth];
					outputPixels[--pixelPointer] = 
						pixels[((u += deltaX2) >> 18) % imageWidth + 
							   ((v += deltaY2) >> 18) * imageWidth];
					outputPixels[--pixelPointer] = 
						pixels[((u += deltaX2) >> 18) % imageWidth + 
							   ((v += deltaY2) >> 18) * imageWidth];
					outputPixels[--pixelPointer] = 
						pixels[((u += deltaX2) >> 18) % imageWidth + 
							   ((v += deltaY2) >> 18) * imageWidth];
				}

			}
			else {

				// Plot 8x8 texture:

				for (k = 8; --k >= 0; ) {
					pixelPointer = linePointer -= outputWidth;
					rowX += deltaX;
					rowY += deltaY;
					deltaX2 += deltaDeltaX;
					deltaY2 += deltaDeltaY;
					outputPixels[--pixelPointer] = 
						pixels[((u = rowX + deltaX2) >> 18) + 
							   ((v = rowY + deltaY2) >> 18) * imageWidth];
					outputPixels[--pixelPointer] = 
						pixels[((u += deltaX2) >> 18) + 
							   ((v += deltaY2) >> 18) * imageWidth];
					outputPixels[--pixelPointer] = 
						pixels[((u += deltaX2) >> 18) + 
							   ((v += deltaY2) >> 18) * imageWidth];
					outputPixels[--pixelPointer] = 
						pixels[((u += deltaX2) >> 18) + 
							   ((v += deltaY2) >> 18) * imageWidth];
					outputPixels[--pixelPointer] = 
						pixels[((u += deltaX2) >> 18) + 
							   ((v += deltaY2) >> 18) * imageWidth];
					outputPixels[--pixelPointer] = 
						pixels[((u += deltaX2) >> 18) + 
							   ((v += deltaY2) >> 18) * imageWidth];
					outputPixels[--pixelPointer] = 
						pixels[((u += deltaX2) >> 18) + 
							   ((v += deltaY2) >> 18) * imageWidth];
					outputPixels[--pixelPointer] = 
						pixels[((u += deltaX2) >> 18) + 
							   ((v += deltaY2) >> 18) * imageWidth];
				}

			}

			}

			coordinatePointer1 = coordinatePointer2;
			coordinatePointer2 += gridWidth;

		}
		
	}


	/**
	 * Same walk and wrap test as renderPlain, but each pixel blends the sample with the one to its
	 * right; 262144 is 1 << 18, one pixel.
	 */
	private final void renderBlended(int[] outputPixels) {

		int x, xA, xB, xC;
		int y, yA, yB, yC;
		int rowX, rowY;
		int deltaX;
		int deltaY;
		int deltaX2;
		int deltaY2;
		int deltaDeltaX;
		int deltaDeltaY;
		int u, v;
		int linePointer;
		int pixelPointer;
		int j, k;
		
		// Pre-fetch blit parameters:

		int widthShift = imageWidth << 12;
		// wrapWidth is one image width at 18 fractional bits; xLimit is the last column at the
		// grid's 12-bit scale.
		int wrapWidth = imageWidth << 18;
		int xLimit = (imageWidth - 1) << 12;
		int[] gridX = this.gridX;
		int[] gridY = this.gridY;
		int scrollOffset = this.scrollOffset;
		int coordinatePointer1 = 0;
		int coordinatePointer2 = gridWidth;
		int squaresPerRow = gridWidth - 1;
		int outputWidth = this.outputWidth;
		
		for (int lineCounter = 0; ++lineCounter < gridHeight; ) {

			for (int squareCounter = 0; squareCounter < squaresPerRow ; ) {

			xA = gridX[coordinatePointer1 + squareCounter] + scrollOffset;
			xB = gridX[coordinatePointer2 + squareCounter] + scrollOffset;
			yA = gridY[coordinatePointer1 + squareCounter];
			yB = gridY[coordinatePointer2 + squareCounter++];
			xC = gridX[coordinatePointer1 + squareCounter] + scrollOffset;
			x = gridX[coordinatePointer2 + squareCounter] + scrollOffset;
			yC = gridY[coordinatePointer1 + squareCounter];
			y = gridY[coordinatePointer2 + squareCounter];

			// Render 8x8 texture quad:

			j = 0;

			// Shift coordinates left of zero by one image width:

			if ((xA | xB | xC | x) < 0) {
				j = ((xA & xB & xC & x) >= 0) ? 1 : 0;
				xA += widthShift;
				xB += widthShift;
				xC += widthShift;
				x += widthShift;
			}

			// Wrapping is also needed near the right edge of the image:

			if (j == 0)
				j = (((xA - xLimit) & (xB - xLimit) & (xC - xLimit) & (x - xLimit)) >= 0) ? 1 : 0;
			rowX = x << 6;
			rowY = y << 6;
			deltaX = ((xC - x) << 3);
			deltaY = ((yC - y) << 3);
			deltaX2 = ((xB - x) << 3);
			deltaY2 = ((yB - y) << 3);
			deltaDeltaX = xA - xC - xB + x;
			deltaDeltaY = yA - yC - yB + y;
			linePointer = ((lineCounter * outputWidth + squareCounter) << 3);

			if (j != 0) {

				// Blend 8x8 bilinear texture with horizontal wrapping:

				for (k = 8; --k >= 0; ) {
					pixelPointer = linePointer -= outputWidth;
					rowX += deltaX;
					rowY += deltaY;
					deltaX2 += deltaDeltaX;
					deltaY2 += deltaDeltaY;
					outputPixels[--pixelPointer] = 
						sampleBilinear(((u = rowX + deltaX2) % wrapWidth),
									   ((u + 262144) % wrapWidth),
									   (v = rowY + deltaY2));
					outputPixels[--pixelPointer] = 
						sampleBilinear(((u += deltaX2) % wrapWidth),
									   ((u + 262144) % wrapWidth),
									   (v += deltaY2));
					outputPixels[--pixelPointer] = 
						sampleBilinear(((u += deltaX2) % wrapWidth),
									   ((u + 262144) % wrapWidth),
									   (v += deltaY2));
					outputPixels[--pixelPointer] = 
						sampleBilinear(((u += deltaX2) % wrapWidth),
									   ((u + 262144) % wrapWidth),
									   (v += deltaY2));
					outputPixels[--pixelPointer] = 
						sampleBilinear(((u += deltaX2) % wrapWidth),
									   ((u + 262144) % wrapWidth),
									   (v += deltaY2));
					outputPixels[--pixelPointer] = 
						sampleBilinear(((u += deltaX2) % wrapWidth),
									   ((u + 262144) % wrapWidth),
									   (v += deltaY2));
					outputPixels[--pixelPointer] = 
						sampleBilinear(((u += deltaX2) % wrapWidth),
									   ((u + 262144) % wrapWidth),
									   (v += deltaY2));
					outputPixels[--pixelPointer] = 
						sampleBilinear(((u += deltaX2) % wrapWidth),
									   ((u + 262144) % wrapWidth),
									   (v += deltaY2));
				}

			}
			else {

				// Blend 8x8 bilinear texture without wrapping:

				for (k = 8; --k >= 0; ) {
					pixelPointer = linePointer -= outputWidth;
					rowX += deltaX;
					rowY += deltaY;
					deltaX2 += deltaDeltaX;
					deltaY2 += deltaDeltaY;
					outputPixels[--pixelPointer] = 
						sampleBilinear((u = rowX + deltaX2),
									   (u + 262144),
									   (v = rowY + deltaY2));
					outputPixels[--pixelPointer] = 
						sampleBilinear((u += deltaX2),
									   (u + 262144),
									   (v += deltaY2));
					outputPixels[--pixelPointer] = 
						sampleBilinear((u += deltaX2),
									   (u + 262144),
									   (v += deltaY2));
					outputPixels[--pixelPointer] = 
						sampleBilinear((u += deltaX2),
									   (u + 262144),
									   (v += deltaY2));
					outputPixels[--pixelPointer] = 
						sampleBilinear((u += deltaX2),
									   (u + 262144),
									   (v += deltaY2));
					outputPixels[--pixelPointer] = 
						sampleBilinear((u += deltaX2),
									   (u + 262144),
									   (v += deltaY2));
					outputPixels[--pixelPointer] = 
						sampleBilinear((u += deltaX2),
									   (u + 262144),
									   (v += deltaY2));
					outputPixels[--pixelPointer] = 
						sampleBilinear((u += deltaX2),
									   (u + 262144),
									   (v += deltaY2));
				}

			}

			}

			coordinatePointer1 = coordinatePointer2;
			coordinatePointer2 += gridWidth;

		}

	}
	

	// Render panoramic image:

	public final double render(int[] outputPixels, 
							   double azimuth, 
							   double scroll, 
							   int viewDistance, 
							   boolean blend) {

		// Compute screen extents:

		int left = -(outputWidth >> 1);
		// Screen coordinates run from minus half to plus half the size. halfGridWidth is (left +
		// outputWidth) >> 3, the center column, 20 for a 320-wide output.
		int top = -(outputHeight >> 1);
		int bottom = top + outputHeight;
		int halfGridWidth = left + outputWidth >> 3;
		int imageWidth = this.imageWidth;
		int imageHeight = this.imageHeight;
		int yLimit = (imageHeight - 1) << 12;
		int cosine;
		int sine;
		double angle;
		
		// Cap vertical tilt scroll:

		if (viewDistance < -top)
			viewDistance = -top;
		// angle is that half-angle in degrees. scroll - angle is kept at or above -maxAngle and
		// scroll + angle at or below -minAngle. With a 200-high output, viewDistance 173 and
		// limits 26 and -64, angle is about 30 and scroll stays within about 4 to 34.
		if ((scroll - (angle = (
			Math.atan2(-top, viewDistance) * 180 / Math.PI))) <= -maxAngle)
			scroll = angle - maxAngle;
		else if ((scroll + angle) >= -minAngle)
			scroll = -minAngle - angle;

		// Compute trig functions:

		cosine = (int)(Math.cos((scroll * Math.PI) / 180) * 4096);
		// 4096 stands for 1.0, truncated toward zero; scroll 0 gives cosine 4096 and sine 0.
		sine = (int)(Math.sin((scroll * Math.PI) / 180) * 4096);

		// Compute horizontal scroll offset:

		scrollOffset =
			(int)((azimuth * 1024 / 90) * imageWidth);

		// Rebuild the grid on tilt change or view distance change:

		if (sine != lastSin || viewDistance != lastViewDistance) {
			// Keyed on the integer sine rather than scroll, so pans, and tilt steps too small to
			// change sine, reuse the grid.
			lastSin = sine;
			lastViewDistance = viewDistance;
			// Row 0 is screen y = top and each row starts at its center column.
			int gridPointer = halfGridWidth;
			for (int y = top; y <= bottom; y += 8) {

				// Rotate the screen row by the tilt:

				int depth = viewDistance * cosine - y * sine >> 12;
				int height = viewDistance * sine + y * cosine >> 7;
				// depth and height are this row's ray rotated by the tilt; height is shifted only
				// by 7, leaving it 32 times larger. distance is the squared ray length, which the
				// rotation keeps.
				int distance = y * y + viewDistance * viewDistance;
				boolean above = height > 0;
				int depthSquared = depth * depth;
				int heightSquared = height * height;

				// Fill the row symmetrically around its center:

				for (int column = 0; column <= halfGridWidth; column++) {
					// columnSquared is (8 * column) squared, 576 for column 3. horizontal and
					// total are the squared lengths without and with the vertical part, divided by
					// 4.
					int columnSquared = column * column << 6;
					int horizontal = depthSquared + columnSquared >> 2;
					int total = distance + columnSquared >> 2;
					// columnSquared / horizontal is 4 times the squared azimuth sine, so the
					// coarse index scales it by 4096. Below 1/256 the fine index scales it by 1 <<
					// 20 and stays under 4096.
					int azimuthAngle = columnSquared << 6 < horizontal ?
						ArcsineTables.asinTable1M[(columnSquared << 18) / horizontal] :
						ArcsineTables.asinTable4096[(columnSquared << 10) / horizontal];
					// Same scales: heightSquared / total is 4096 times the squared elevation sine,
					// and the fine table is used below 1/256.
					int elevationAngle = heightSquared < total << 4 ?
						ArcsineTables.asinTable1M[(heightSquared << 8) / total] :
						ArcsineTables.asinTable4096[heightSquared / total];
					// The left half mirrors the right with negated x, so at scrollOffset 0 its
					// columns are negative until the renderers shift them.
					gridX[gridPointer + column] = azimuthAngle * imageWidth >> 2;
					gridX[gridPointer - column] = -(azimuthAngle * imageWidth >> 2);
					// Below the horizon 0 becomes -1 rather than 0 again. maxAngle is added at
					// 4096 per 90 degrees before multiplying by imageHeight.
					int textureY = ((above ? elevationAngle : -elevationAngle - 1) + 
						maxAngle * 4096 / 90) * imageHeight;
					if (textureY < 0)
						textureY = 0;
					// Clamps rows to at most (imageHeight - 2) << 12, so sampleBilinear's next-row
					// read stays inside the image.
					if (textureY >= yLimit)
						textureY = yLimit - 4096;
					gridY[gridPointer + column] = textureY;
					gridY[gridPointer - column] = textureY;
				}

				gridPointer += gridWidth;

			}
		}

		// Render image:

		if (blend)
			renderBlended(outputPixels);
		else
			renderPlain(outputPixels);

		// Returns the clamped tilt, the value actually drawn.
		return scroll;
	
	}


	/**
	 * The image's size is read once, with no observer, and fixes the pixel array size.
	 */
	public PanoramaRenderer(Image image, 
							int outputWidth, 
							int outputHeight, 
							int maxAngle, 
							int minAngle) {

		// Get image parameters:

		imageHeight = image.getHeight(null);
		imageWidth = image.getWidth(null);
		this.outputWidth = outputWidth;
		this.outputHeight = outputHeight;
		pixels = new int[imageWidth * imageHeight];
		this.maxAngle = maxAngle;
		this.minAngle = minAngle;

		// Allocate grids and build blend tables:
		
		initWeights();
		
		// Get pixels from image:
		
		PixelGrabber pixelGrabber = 
			new PixelGrabber(image, 
							 0, 
							 0, 
							 imageWidth, 
							 imageHeight, 
							 pixels, 
							 0, 
							 imageWidth);

		try {
			// Blocks until the pixels are copied in the default ARGB form; on an exception the
			// trace is printed and construction still completes.
			pixelGrabber.grabPixels();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	
}
