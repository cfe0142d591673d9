/*
 * Keeps a 150-pixel-wide list at the applet's right edge, as tall as the view plus the toolbar.
 * Its last entry starts as a loading placeholder that new names are inserted before while an image
 * is pending. Choosing an entry sets the applet's image index and redraws, and choosing the
 * placeholder reselects the current image.
 */
import java.awt.Dimension;
import java.awt.List;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class ImageList extends List implements ItemListener {

	private final EggApplet applet;

	public final void setLocation(int x, int y) {

		// The arguments are ignored; x is always the applet width minus the 150-pixel list width.
		super.setLocation(EggApplet.getAppletWidth(applet) - 150, 0);

	}

    public final Dimension getPreferredSize() {

		return new Dimension(150, EggApplet.getViewHeight(applet) + EggApplet.getToolbarHeight(applet));
    	
    }


	// The trailing loading entry cannot be selected while an image is pending:

	public final void itemStateChanged(ItemEvent e) {

		// With no pending image, any index passes, including the last entry.
		if (EggApplet.getPendingImage(applet) == null || getSelectedIndex() != getItemCount() - 1) {
			EggApplet.setImageIndex(applet, getSelectedIndex());
			applet.showImage();
			applet.updateView();
		}
		else select(EggApplet.getImageIndex(applet));

	}


	public final void addItem(String item) {
	
		// Inserting at countItems() - 1 keeps the placeholder last.
		if (EggApplet.getPendingImage(applet) == null)
			super.addItem(item);
		else
			super.addItem(item, countItems() - 1);
		
	}


	public final void removeLoadingItem() {
	
		// Removes whatever entry is last, so it relies on the placeholder still being there.
		remove(countItems() - 1);
		
	}


	public ImageList(EggApplet applet) {
	
		this.applet = applet;
		setMultipleSelections(false);
		addItemListener(this);

		super.addItem("Loading next image...");
		
	}

}
