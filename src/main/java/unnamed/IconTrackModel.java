/*
 * A list model that draws every track row with one IconTextRow, sized from the configured screen
 * height. Each request rebinds that row to the Track at the index.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class IconTrackModel extends AbstractModel {

	private IconTextRow row;
	
	public IconTrackModel(TextMetrics primaryPalette, TextMetrics secondaryPalette, Image overlay, int iconWidth, Object[] data, int verticalMargin) {
		row = new IconTextRow(primaryPalette, secondaryPalette, AppConfig.getScreenHeight(), overlay);
		row.setHorizontalPadding(iconWidth);
		row.setVerticalMargin(verticalMargin);
		setRoot(row);
		setItems(data);
	}
	
	/**
	 * The same row object is returned for every index and recycle is ignored. Callers must finish
	 * with one row before asking for the next.
	 */
	public final Component replaceItem(int index, Component recycle) {
		row.setTrack((Track)getItemAt(index));
		return row;
	}
}
