package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This shows a single item by adapting it into a Track that a DetailView lays out and paints.
 */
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

    signal = new DetailView();
    signal.setStyle(selectionStyle);
    signal.setTitleStyle(titleStyle);
    signal.setLabelStyle(textStyle);
    signal.setScrollBarStyle(headerStyle);
    // In the reversed layout the reserved width moves from the third padding side to the fourth.
    if (Layout.reversed) {
      signal.setPadding(margin, margin,
                          margin, margin + reservedWidth);
    }
    else {
      signal.setPadding(margin, margin,
                          margin + reservedWidth, margin);
    }
    signal.setLabelGap(margin);
    signal.setTextGap(margin);
    signal.setLabels(AppConfig.getErrorText(4869),
                        AppConfig.getErrorText(4867),
                        AppConfig.getErrorText(4866),
                        AppConfig.getErrorText(4870));

    signal.setHint(AppConfig.getErrorText(4871));
    // Height -1 is passed here as in paint; the real position and width are given on the first
    // paint.
    signal.setBounds(0, 0, 200, -1);
    signal.updateLayout();
  }

  public final void paint(Graphics g, boolean selected)
  {
    // Layout is redone only when the position or width has changed since the last paint.
    if (signal.getX() != x ||
        signal.getY() != y ||
        signal.getWidth() != width) {
      signal.setBounds(x, y, width, -1);
      signal.updateLayout();
    }
    signal.paint(g);
  }

  public final int getHeight()
  {
    return signal.getContentHeight();
  }

  public final void bindTweet(LyricsInfo item)
  {
    // A new Track is built on every bind, and null text fields become "" before they are handed
    // on.
    final Track tweet = new Track();
    if (item.getThumbnail() != null) {
      Image icon = StringUtil.decodeImage(item.getThumbnail());
      signal.setIcon(icon);
      // The icon size follows the image height, so the icon is laid out square.
      signal.setIconSize(icon.getHeight());
    }
    else if (defaultIcon != null) {
      signal.setIcon(defaultIcon);
      signal.setIconSize(defaultIcon.getHeight());
    }
    tweet.setTitle(item.getTitle() != null ? item.getTitle() : "");
    tweet.setLabelRef(0, item.getLabel() != null ? item.getLabel() : "");
    tweet.setParentGenreRef(0, item.getGenre() != null ? item.getGenre() : "");
    tweet.addArtist(0, item.getArtist() != null ? item.getArtist() : "",
                           null);
    tweet.setTimestamp(item.getReleaseDate());
    tweet.setLoaded(item.isLoaded());
    this.tweet = tweet;
    signal.setItem(tweet);
    signal.updateLayout();
  }

  private DetailView signal;
  private Image defaultIcon;
  private Track tweet;
}
