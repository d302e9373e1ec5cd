package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text style read from a binary stream: a kind byte, the fill, border and text colours, a font
 * face, style and size, and four byte insets.
 */
public final class TextMetrics {
    private byte kind;

    private int fillColor;

    private int borderColor;

    private int textColor;

    private byte fontFace;

    private byte fontStyle;

    private byte fontSize;

    private byte left;

    private byte top;

    private byte right;

    private byte bottom;

    public TextMetrics(DataInputStream in) throws IOException {
        this.kind = in.readByte();
        this.fillColor = in.readInt();
        this.borderColor = in.readInt();
        this.textColor = in.readInt();

        // This int, and the one at the end, are read only to keep the stream aligned.
        in.readInt();

        this.fontFace = in.readByte();
        this.fontStyle = in.readByte();
        this.fontSize = in.readByte();
        this.left = in.readByte();
        this.top = in.readByte();
        this.right = in.readByte();
        this.bottom = in.readByte();

        in.readInt();
    }

    public final Byte getKind() {
        return new Byte(this.kind);
    }

    /**
     * Integer.MIN_VALUE marks an unset colour.
     */
    public final boolean hasTextColor() {
        return this.textColor != Integer.MIN_VALUE;
    }

    public final boolean hasFillColor() {
        return this.fillColor != Integer.MIN_VALUE;
    }

    public final int getFillColor() {
        return this.fillColor;
    }

    public final int getBorderColor() {
        return this.borderColor;
    }

    public final int getTextColor() {
        return this.textColor;
    }

    public final Font getFont() {
        return Font.getFont(this.fontFace, this.fontStyle, this.fontSize);
    }

    public final int getLeft() {
        return this.left;
    }

    public final int getTop() {
        return this.top;
    }

    public final int getRight() {
        return this.right;
    }

    public final int getBottom() {
        return this.bottom;
    }

    ///// Font metrics calculations /////

    /** The various text heights for either size and style. */
    private static int[][] lineHeights;

    /** The various text top offsets for all style and size. */
    private static int[][] topOffsets;

    /** The various bottom gaps for all style and size. */
    private static int[][] bottomGaps;

    /** The various baseline offsets for all styles and sizes. */
    private static int[][] baselineOffsets;


    /**
     * Maps the font size to a table row: large is 2, medium is 1, and anything else is 0.
     */
    private int getStyleIndex() {
        int sizeIndex;

        if (fontSize ==  Font.SIZE_LARGE) {
            sizeIndex = 2;
        } else if (fontSize == Font.SIZE_MEDIUM) {
            sizeIndex = 1;
        } else {
            sizeIndex = 0;
        }

        return sizeIndex;
    }

    /**
     * These tables are filled only by initMetrics. Calling this earlier throws a
     * NullPointerException.
     */
    public final int getLineMetric() {
        int sizeIndex = getStyleIndex();

        // Map the style to a column
        if (Strings.hasFlags(fontStyle, Font.STYLE_BOLD | Font.STYLE_UNDERLINED)) {
        	return lineHeights[ sizeIndex][3];
        } else if (Strings.hasFlags(fontStyle, Font.STYLE_BOLD)) {
            return lineHeights[sizeIndex][1];
        } else if (Strings.hasFlags(fontStyle, Font.STYLE_UNDERLINED)) {
            return lineHeights[sizeIndex][2];
        } 

        return lineHeights[sizeIndex][0];
    }

    public final int getBaseMetric() {
        int sizeIndex = getStyleIndex();

        // Map the style to a column
        if (Strings.hasFlags(fontStyle, Font.STYLE_BOLD | Font.STYLE_UNDERLINED)) {
            return topOffsets[ sizeIndex][3];
        } else if (Strings.hasFlags(fontStyle, Font.STYLE_BOLD)) {
            return topOffsets[sizeIndex][1];
        } else if (Strings.hasFlags(fontStyle, Font.STYLE_UNDERLINED)) {
            return topOffsets[sizeIndex][2];
        } 

        return topOffsets[sizeIndex][0];
    }

    /**
     * Calculates text metrics by rendering sample text into off-screen images.
     */
    public static void initMetrics() {
        // Calculate height for normal, bold, underlined and bold + underlined
        int[] sizes = new int[] {
                Font.SIZE_SMALL,
                Font.SIZE_MEDIUM,
                Font.SIZE_LARGE
            };

        lineHeights = new int[sizes.length][4];
        topOffsets = new int[sizes.length][4];
        bottomGaps = new int[sizes.length][4];
        baselineOffsets = new int[sizes.length][4];

        for (int j = 0; j < sizes.length; j++) {
            for (int i = 0; i < 4; i++) {
                // 0 = normal, 1 = bold, 2 = underlined, 3 = bold + underlined
                Font font = null;

                switch (i) {
                case 1:
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, sizes[j]);

                    break;

                case 2:
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_UNDERLINED, sizes[j]);

                    break;

                case 3:
                    font = Font.getFont(Font.FACE_SYSTEM,
                            Font.STYLE_UNDERLINED | Font.STYLE_BOLD, sizes[j]);

                    break;

                default:
                    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[j]);

                    break;
                }

                // Magic set of characters to compute metrics for
                String metricsString = "@\u20ac\u00a3\u00bf$%&*1i()#AaGgJjPpQqYy0?!;/\\_'";

                int width = font.stringWidth(metricsString);
                int height = font.getHeight();
                Image image = Image.createImage(width, height);
                Graphics graphics = image.getGraphics();

                graphics.setFont(font);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, width, height);
                graphics.setColor(0);
                graphics.drawString(metricsString, 0, 0, Graphics.LEFT | Graphics.TOP);

                int top = findTopRow(image);
                int bottom = findBottomRow(image);

                // Widen the measured area by one pixel on each side
                if (top > 0) {
                    top--;
                }

                if (bottom < (height - 1)) {
                    bottom++;
                }

                int lineHeight = (bottom - top) + 1;
                int bottomGap = (height - bottom) - 1;

                lineHeights[j][i] = lineHeight;
                topOffsets[j][i] = top;
                bottomGaps[j][i] = bottomGap;

                // Each pass allocates a full image, so memory is reclaimed between passes on
                // constrained devices.
                GcUtil.collect();

                // Measure the digits to derive the baseline offset
                String digitString = "0123456789";

                width = font.stringWidth(digitString);
                height = font.getHeight();
                image = Image.createImage(width, height);
                graphics = image.getGraphics();
                graphics.setFont(font);
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, width, height);
                graphics.setColor(0);
                graphics.drawString(digitString, 0, 0, Graphics.LEFT | Graphics.TOP);

                int digitTop = findTopRow(image);
                int digitBottom = findBottomRow(image);

                // Widen the measured area by one pixel on each side
                if (digitTop > 0) {
                    digitTop--;
                }

                if (digitBottom < (height - 1)) {
                    digitBottom++;
                }

                // Half the difference between the digits' top inset and bottom inset, relative to
                // the full sample.
                baselineOffsets[j][i] = (((digitTop - top) - (bottom - digitBottom)) / 2);

                GcUtil.collect();
            }
        }
    }

    /**
     * Returns the first row that would start text within the given image, or
     * 0 if no row contains a dark pixel.
     */
    private static int findTopRow(Image image) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int[] rgb = new int[imageWidth];
        boolean done = false;
        int row = 0;

        for (int y = 0; (y < imageHeight) && !done; y++) {
            image.getRGB(rgb, 0, imageWidth, 0, y, imageWidth, 1);

            for (int x = 0; x < imageWidth; x++) {
                // Check that we have at least one black pixel (or a
                // dark enough pixel, considering the window color
                // may not be 100% white)
                int lineRgb = rgb[x] & 0xffffff;
                // A pixel counts as ink when the mean of its RGB channels is below 128. This
                // tolerates a background that is not pure white.
                int lineGradient = ((lineRgb & 0xff) + ((lineRgb >> 8) & 0xff) +
                    ((lineRgb >> 16) & 0xff)) / 3;

                if (lineGradient < 128) {
                    row = y;
                    done = true;

                    break;
                }
            }
        }

        // Returns 0 on a blank image. findBottomRow returns the last row, so a blank image
        // measures as the full height.
        return row;
    }

    /**
     * Returns the last row that would stop text within the given image, or
     * the last image row if no row contains a dark pixel.
     */
    private static int findBottomRow(Image image) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        int[] rgb = new int[imageWidth];
        boolean done = false;
        int row = imageHeight - 1;

        for (int y = imageHeight - 1; (y >= 0) && !done; y--) {
            image.getRGB(rgb, 0, imageWidth, 0, y, imageWidth, 1);

            for (int x = 0; x < imageWidth; x++) {
                // Check that we have at least one black pixel (or a
                // dark enough pixel, considering the window color
                // may not be 100% white)
                int lineRgb = rgb[x] & 0xffffff;
                int lineGradient = ((lineRgb & 0xff) + ((lineRgb >> 8) & 0xff) +
                    ((lineRgb >> 16) & 0xff)) / 3;

                if (lineGradient < 128) {
                    row = y;
                    done = true;

                    break;
                }
            }
        }

        return row;
    }
}
