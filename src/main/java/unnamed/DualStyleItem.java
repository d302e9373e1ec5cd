package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * represent ListItem
 * 
 */
public final class DualStyleItem extends IconTextRow {

	private LyricsInfo album;
	private TextMetrics [] p = new TextMetrics[2];
	private String [] texts;
	/**
	 * Construct a row having two different styles for the labels 
	 * and an icon.
	 * @param s1 style for the top label
	 * @param s2 style for the bottom label
	 * @param s3 style passed to the base row
	 * @param iconSize width and height of the icon in pixels
	 * @param defaultIcon icon passed to the base row
	 */
	public DualStyleItem(TextMetrics s1, TextMetrics s2, TextMetrics s3, int iconSize, Image defaultIcon) {
		super(s1, s3, iconSize, defaultIcon);
		p[0] = s1;
		p[1] = s2;
		texts = new String[2];

	}
	
	/**
	 * Draws the row.
	 * @param g graphics to draw with
	 * @param state row state passed to the background drawing
	 */
	public final void paint(Graphics g, boolean state) {
		this.drawBackground(g, state);
		// Artwork is decoded lazily on first paint and stored on the model, so later paints reuse
		// the image.
		// A row bound with setTrack shows that track instead (TextTrackModel).
		if(this.track != null){
			if(this.track.getCover() == null && this.track.getThumbnail() != null){
				this.track.setCover(StringUtil.decodeImage(this.track.getThumbnail()));
			}
		} else if(this.album.getCover() == null && this.album.getThumbnail() != null){
			this.album.setCover(StringUtil.decodeImage(this.album.getThumbnail()));
		}
		int[] clip = new int[] { 
				g.getClipX(), 
				g.getClipY(), 
				g.getClipWidth(), 
				g.getClipHeight() 
		};
		super.drawIcon(g, this.track != null ? this.track.getCover() : this.album.getCover());
		// Restores the clip after drawIcon so the labels are not limited to the icon area.
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
		this.texts[0] = this.track != null ? this.track.getDisplayName() : this.album.getTitle();
		this.texts[1] = this.track != null ? this.track.getArtistText() : this.album.getArtist();
		super.drawLabels(g, texts, p);
	}

	/**
	 * Must be called before paint, which reads the model without a null check.
	 */
	public final void setAlbum(LyricsInfo album) {
		this.album = album;	
	}
}
