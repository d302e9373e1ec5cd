/*
 * Wraps a DetailView so that one track can be shown as a list component. The constructor sets the
 * view's styles, paddings, labels and hint once. bindAlbum copies the fields of a LyricsInfo into
 * a new Track and hands it to the view. paint moves the view to this component's bounds before
 * drawing it. The component's height is whatever the view reports as its content height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TweetItem extends Component
{
  public TweetItem(TextMetrics selectionStyle,
                   TextMetrics titleStyle,
                   TextMetrics textStyle,
                   TextMetrics headerStyle,
                   Image defaultIcon,
                   int margin,
                   int reservedWidth)
  {
    this.defaultIcon = defaultIcon;

    detailView = new DetailView();
    detailView.setStyle(selectionStyle);
    detailView.setTitleStyle(titleStyle);
    detailView.setLabelStyle(textStyle);
    detailView.setScrollBarStyle(headerStyle);
    // The extra reservedWidth goes on whichever side Layout.reversed puts the trailing edge, so
    // text never runs into that strip.
    if (Layout.reversed) {
      detailView.setPadding(margin, margin,
                          margin, margin + reservedWidth);
    }
    else {
      detailView.setPadding(margin, margin,
                          margin + reservedWidth, margin);
    }
    detailView.setLabelGap(margin);
    detailView.setTextGap(margin);
    detailView.setLabels(AppConfig.getErrorText(4869),
                        AppConfig.getErrorText(4867),
                        AppConfig.getErrorText(4866),
                        AppConfig.getErrorText(4870));

    detailView.setHint(AppConfig.getErrorText(4871));
    // A width of 200 and a height of -1 give the view a provisional layout; paint replaces the
    // bounds once the real position is known.
    detailView.setBounds(0, 0, 200, -1);
    detailView.updateLayout();
  }

  public final void paint(Graphics g, boolean selected)
  {
    // Layout is recomputed only when the x, y or width has changed, so repeated paints at the same
    // place skip updateLayout.
    if (detailView.getX() != x ||
        detailView.getY() != y ||
        detailView.getWidth() != width) {
      detailView.setBounds(x, y, width, -1);
      detailView.updateLayout();
    }
    detailView.paint(g);
  }

  public final int getHeight()
  {
    return detailView.getContentHeight();
  }

  public final void bindAlbum(LyricsInfo item)
  {
    final Track track = new Track();
    // A decoded thumbnail wins over the default icon. If both are missing, the view keeps the icon
    // from any earlier binding. The icon size follows the image height.
    if (item.getThumbnail() != null) {
      Image icon = StringUtil.decodeImage(item.getThumbnail());
      detailView.setIcon(icon);
      detailView.setIconSize(icon.getHeight());
    }
    else if (defaultIcon != null) {
      detailView.setIcon(defaultIcon);
      detailView.setIconSize(defaultIcon.getHeight());
    }
    // Null text fields become empty strings, so the view never receives null for the title, label,
    // genre or artist.
    track.setTitle(item.getTitle() != null ? item.getTitle() : "");
    track.setLabelRef(0, item.getLabel() != null ? item.getLabel() : "");
    track.setParentGenreRef(0, item.getGenre() != null ? item.getGenre() : "");
    track.addArtist(0, item.getArtist() != null ? item.getArtist() : "",
                           null);
    track.setTimestamp(item.getReleaseDate());
    track.setLoaded(item.isLoaded());
    this.track = track;
    detailView.setItem(track);
    detailView.updateLayout();
  }

  private DetailView detailView;
  private Image defaultIcon;
  private Track track;
}
