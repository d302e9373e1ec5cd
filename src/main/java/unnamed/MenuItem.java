/*
 * A menu entry that draws a rounded background, optional icons and one line of text in either a
 * primary or a secondary style. Setters change its state and mark it dirty. paint() runs
 * computeLayout() first whenever it is dirty, which sets the fonts, the size when unset, the
 * centre point and the text tops. Text is either centred or right-aligned against an icon, or
 * left-aligned when reversed.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem extends Layout {

	/**
	 * A value of -1 means no limit. Otherwise computeLayout caps an automatic width at this value
	 * and truncates the text to fit.
	 */
	private int maxWidth = -1;
    private int maxHeight = -1;
	private Image leftIcon;
	private Image rightIcon;
	private String text = "";
	private boolean useSecondary;
	private boolean centered;
	private int border;
    private TextMetrics secondaryStyle;
    private Font primaryFont;
    private Font secondaryFont;
    /**
     * topTextY and bottomTextY are the y positions where primary and secondary text start, each
     * vertically centred in the item's height.
     */
    private int topTextY;
    private int bottomTextY;
    private int centerX;
    private int centerY;
    /**
     * The horizontal space left between an icon and the text.
     */
    private int iconGap;
    /**
     * This is added only to the height of items that are not centred.
     */
    private int extraHeight;
	
	public final void setIcons(Image left, Image right) {
		leftIcon = left;
		rightIcon = right;
		dirty = true;
	}
	
	public final void setLeftIcon(Image image) {
		leftIcon = image;
		dirty = true;
	}
	
	public final void setRightIcon(Image image) {
		rightIcon = image;
		dirty = true;
	}
	
	public final void setText(String text) {
		this.text = text;
        dirty = true;
	}
	
	/**
	 * useSecondary is read only by paint(), not by computeLayout(), so changing it does not mark
	 * the item dirty.
	 */
	public final void setUseSecondary(boolean useSecondary) {
		this.useSecondary = useSecondary;
	}
	
	public final void setCentered(boolean centered) {
		this.centered = centered;
        dirty = true;
	}
	
	/**
	 * The border is used only when painting, so layout is left untouched.
	 */
	public final void setBorder(int border) {
		this.border = border;
	}
	
	public final void setSecondaryStyle(TextMetrics secondaryStyle) {
		this.secondaryStyle = secondaryStyle;
        dirty = true;
	}
    
    public final void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        dirty = true;
    }
    
    public final void setIconGap(int iconGap) {
        this.iconGap = iconGap;
        dirty = true;
    }   
    
    public final void setExtraHeight(int extraHeight) {
        this.extraHeight = extraHeight;
        dirty = true;
    }    
	
	public final void paint(Graphics g) {
        
        // Check layout
        if(dirty) {
            computeLayout();
        }
		
		// Save state
		int originalColor = g.getColor();
		Font originalFont = g.getFont();
		
		// Border and rounds
		if(background != null) {
			// A background image replaces the styled fills completely and is centred on the item's
			// midpoint.
			g.drawImage(background, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
		} else if(style != null) {
            // When centred, the whole rectangle is first filled in the border colour. The inset
            // fills below then leave a frame that is border pixels wide.
            if(centered) {
                g.setColor(style.getBorderColor());
                g.fillRoundRect(x, y, width, height, style.getRight(), style.getBottom());
            }
            // When centred, the inner fill is drawn inset by the border over the outer fill,
            // leaving a border-width frame in the style's border colour.
            if(centered && useSecondary) {
                if(secondaryStyle != null) {
                    g.setColor(secondaryStyle.getFillColor());
                }
                g.fillRoundRect(x + border, y + border, width - 2 * border, height - 2 * border, secondaryStyle.getRight(), secondaryStyle.getBottom());
			} else {
                g.setColor(style.getFillColor());
                g.fillRoundRect(x + border, y + border, width - 2 * border, height - 2 * border, style.getRight(), style.getBottom());
			}
		}
		
		// Text and icons
		if(centered) {
			if(style != null) {
				g.setColor(style.getTextColor());
			}
			if(useSecondary) {
				if(secondaryStyle != null) {
					g.setColor(secondaryStyle.getTextColor());
				}
				g.setFont(secondaryFont);
				// Subtracting half the string width centres the text on centerX. For example,
				// centerX 60 and a width 40 string start at x 50.
				int textX = centerX - (secondaryFont.stringWidth(text) / 2);
				g.drawString(text, textX, bottomTextY, Graphics.LEFT | Graphics.TOP);
			} else {
				g.setFont(primaryFont);
				int textX = centerX - (primaryFont.stringWidth(text) / 2);
				g.drawString(text, textX, topTextY, Graphics.LEFT | Graphics.TOP);
			}
		} else {
            int startX;
            // startX is the inner edge on the anchor side. It is the right edge minus padRight
            // normally, or the left edge plus padLeft when reversed.
            if(reversed) {
                startX = x + padLeft;
            } else {
                startX = x + width - padRight;
            }			
			if(useSecondary) {
				if(rightIcon != null) {
                    if(reversed) {
                        g.drawImage(rightIcon, startX, centerY, Graphics.LEFT | Graphics.VCENTER);
                        // After placing the icon, startX moves past it plus iconGap, so the text
                        // sits beside it rather than over it.
                        startX += (rightIcon.getWidth() + iconGap);
                    } else {
                        g.drawImage(rightIcon, startX, centerY, Graphics.RIGHT | Graphics.VCENTER);
                        startX -= (rightIcon.getWidth() + iconGap);
                    }
				}
				if(secondaryStyle != null) {
					g.setColor(secondaryStyle.getTextColor());
				}
				g.setFont(secondaryFont);
                if(reversed) {
                    g.drawString(text, startX, bottomTextY, Graphics.LEFT | Graphics.TOP);
                } else {
				    // A RIGHT anchor makes the text end at startX, which keeps it just left of the
				    // right-hand icon.
				    g.drawString(text, startX, bottomTextY, Graphics.RIGHT | Graphics.TOP);
                }
			} else {
                // Primary mode places the left icon at the same anchor position that secondary
                // mode gives the right icon.
                if(leftIcon != null) {
                    if(reversed) {
                        g.drawImage(leftIcon, startX, centerY, Graphics.LEFT | Graphics.VCENTER);
                        startX += (leftIcon.getWidth() + iconGap);
                    } else {
                        g.drawImage(leftIcon, startX, centerY, Graphics.RIGHT | Graphics.VCENTER);
                        startX -= (leftIcon.getWidth() + iconGap);
                    }
				}
				if(style != null) {
					g.setColor(style.getTextColor());
				}				
				g.setFont(primaryFont);
                if(reversed) {
                    g.drawString(text, startX, topTextY, Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawString(text, startX, topTextY, Graphics.RIGHT | Graphics.TOP);
                }
			}
		}
		
		// Restore state
		g.setColor(originalColor);
		g.setFont(originalFont);
	}
    
    /**
     * This recalculates the fonts, the size when it is -1, the centre point and the text
     * positions, and then clears dirty.
     */
    public final void computeLayout() {
        if(style != null) {
            primaryFont = style.getFont();
        } else {
            primaryFont = Font.getDefaultFont();
        }
        if(secondaryStyle != null) {
            secondaryFont = secondaryStyle.getFont();
        } else {
            // With no secondary style set, the primary style is copied into secondaryStyle. It
            // stays there, so later layouts see it as set.
            secondaryStyle = style;
            secondaryFont = primaryFont;
        }
        // The width is derived only while it is -1. Once set, later calls keep it even after the
        // text changes.
        if(this.width == -1) {
            int primaryWidth = primaryFont.stringWidth(text);
            int secondaryWidth = secondaryFont.stringWidth(text);
            // The wider of the two fonts sets the width, so the item does not resize when it
            // switches style.
            int textWidth = primaryWidth > secondaryWidth ? primaryWidth : secondaryWidth;
            int newWidth;
            if(centered) {
                newWidth = padLeft + textWidth + padRight;
            } else {
                // For example, padLeft 4, a 16 px right icon, iconGap 2, 50 px of text and
                // padRight 4 give a width of 76.
                newWidth = padLeft + (rightIcon != null ? rightIcon.getWidth() + iconGap : 0) + textWidth + padRight;
            }
            if(maxWidth > -1 && newWidth > maxWidth) {
                this.width = maxWidth;
                int buffers = padLeft + (rightIcon != null ? rightIcon.getWidth() + iconGap : 0) + + padRight;
                // With maxWidth 60 and the padding above, the text is cut to fit 60 - 26 = 34 px
                // in the secondary font. The stored text itself is replaced.
                text = StringUtil.truncate(text, secondaryFont, maxWidth - buffers);
            } else {
                this.width = newWidth;
            }     
        }
        if(height == -1) {
            int newHeight;
            if(centered) {
                newHeight = padTop + secondaryFont.getHeight() + padBottom;
            } else {
                int fontHeight = secondaryFont.getHeight();
                int iconHeight = rightIcon != null ? rightIcon.getHeight() : 0;
                // Non-centred items take the taller of the secondary font and the right icon, then
                // add extraHeight.
                newHeight = padTop + (fontHeight > iconHeight ? fontHeight : iconHeight) + padBottom + extraHeight;
            }
            if(maxHeight > -1 && newHeight > maxHeight) {
                this.height = maxHeight;
            } else {
                this.height = newHeight;
            }     
        }
        centerX = x + (width / 2);
        centerY = y + (height / 2);
        if(style != null) {
            // This centres the text box using the style's line and base metrics. With height 30
            // and metrics summing to 14, topTextY is y + 8.
            topTextY =  y + ((height - (style.getLineMetric() + style.getBaseMetric())) / 2);
        } else {
            topTextY =  y + ((height - (primaryFont.getHeight())) / 2);
        }
        if(secondaryStyle != null) {
            bottomTextY = y + ((height - (secondaryStyle.getLineMetric() + secondaryStyle.getBaseMetric())) / 2);
        } else {
            bottomTextY = topTextY;
        }
        dirty = false;
    }
}
