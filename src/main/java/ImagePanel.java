/*
 * Draws the applet's button image at the applet's button x position and, while pressed, its
 * pressed image if one exists. Pressing calls pressButton and updates the view, and releasing
 * stops panning and tilting and redraws the normal image. The size comes from the button image at
 * construction.
 */
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Panel;
														  
public class ImagePanel extends Panel {

	private final EggApplet applet;
	private boolean pressed;

    public final Dimension getPreferredSize() {

		return EggApplet.getButtonSize(applet);
    	
    }


	// The position always comes from the applet:

	public final void setLocation(int x, int y) {

		super.setLocation(EggApplet.getButtonPosition(applet)[0], 0);

	}


	public final void paint(Graphics g) {

		// Re-applied on every paint, so a moved button position takes effect at the next repaint.
		setLocation(EggApplet.getButtonPosition(applet)[0], 0);
		if (pressed)
			g.drawImage(EggApplet.getButtonDownImage(applet), 0, 0, this);
		else
			g.drawImage(EggApplet.getButtonImage(applet), 0, 0, this);
	
	}


	// Mouse down event response:

	public final boolean mouseDown(Event e, int x, int y) {

		EggApplet.pressButton(applet);
		
		// Without a pressed image, pressed stays false, so paint keeps drawing the normal image.
		if (EggApplet.getButtonDownImage(applet) != null) {
			pressed = true;
			repaint();
		}
		
		applet.updateView();
		return true;
	
	}


	// Mouse up event response:
			
	public final boolean mouseUp(Event e, int x, int y) {

		// Any release stops both motions, wherever the pointer is.
		EggApplet.setPanSpeed(applet, 0);
		EggApplet.setTiltSpeed(applet, 0);
		pressed = false;
		repaint();
		return true;
		
	}


	public ImagePanel(EggApplet applet) {
	
		this.applet = applet;

		// Initialize components:

		pressed = false;
	
		setLocation(EggApplet.getButtonPosition(applet)[0], 0);
		setSize(EggApplet.getButtonImage(applet).getWidth(null), 
				EggApplet.getButtonImage(applet).getHeight(null));
		
	}

	
}
