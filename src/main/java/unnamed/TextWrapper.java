/*
 * Breaks a string into lines that fit a pixel width for a given Font and returns them as a Vector
 * of Strings. wrap resets the shared static state and calls wrapSegment, which walks the text word
 * by word and fills a StringBuffer until the next word would overflow, then stores the line and
 * starts a new one. The first line is limited to width, and once a line has been stored, later
 * lines are limited to height instead. A word wider than the limit is split character by
 * character, and a character that cannot fit at all makes wrap return null.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public abstract class TextWrapper {

    private static boolean enabled;
    private static boolean leftToRight;
    private static char separator;
    /**
     * All state is static and reset at the start of each wrap, and it carries one wrap's progress
     * between the methods. remainingWidth is the space left on the current line and maxWidth is
     * that line's full width.
     */
    private static int maxWidth;
    private static int remainingWidth;
    private static int spaceWidth;
    /**
     * Stays true until the first line is stored; while it is true, maxWidth is still the
     * first-line width, and a word that is too wide can trigger the switch to the height limit.
     */
    private static boolean breakWords;

    public static Vector wrap(String text, Font font, int width, int height) {
        enabled = false;
        leftToRight = true;
        separator = ' ';
        spaceWidth = font.charWidth(separator);
        Vector lines = new Vector();
        // The buffer holds the line being built and is reused for every line through setLength(0).
        StringBuffer line = new StringBuffer(height / 2);
        breakWords = true;
        maxWidth = width;
        remainingWidth = width;

        // Any failure, including the exception thrown when a single character is wider than the
        // limit, is printed and turned into a null result, so callers must check for null.
        try {
            wrapSegment(text, 0, text.length(), font, lines, line, height);
        } catch (Exception ex) {
            ex.printStackTrace();

            return null;
        }

        return lines;
    }

    private static void wrapSegment(String text, int start, int end, Font font, Vector lines, StringBuffer line, int height) throws Exception {
        int length;
        
        // Empty text adds no lines, so wrap returns an empty Vector.
        if ((length = text.length()) == 0) {
            return;
        }
        
        int cursor;
        int currentIdx;
        
        if (leftToRight) {
            cursor = 0;
            currentIdx = 0;
            
            if (text.charAt(0) == separator) {
                cursor++;
            }
        } else {
            cursor = end;
            currentIdx = end - 1;
            
            if (text.charAt(length - 1) == separator) {
                currentIdx--;
            }
        }
        
        while ((leftToRight && cursor < length) || (!leftToRight && currentIdx >= 0)) {
            if (leftToRight) {
                // The word runs from currentIdx to the next separator, or to the end of the text
                // for the last word.
                if ((cursor = text.indexOf(separator, cursor)) == -1) {
                    cursor = length;
                }
            } else {
                while (currentIdx >= 0 && text.charAt(currentIdx) != separator) {
                    currentIdx--;
                }
                
                if (++currentIdx < 0) {
                    currentIdx = 0;
                }
            }

            String word = text.substring(currentIdx, cursor);
            int wordWidth;
            int charWidth;

            // A word wider than the current limit either triggers the switch to the height limit,
            // when that switch is still pending and the word is narrower than height, or is split
            // character by character.
            if ((wordWidth = font.stringWidth(word)) > maxWidth) {

                if (!breakWords || wordWidth >= height) {
                    // char by char
                    String ch;
                    int idx;

                    // Before splitting, a line that already has content gets a separating space if
                    // one fits; otherwise the line is stored so that the split starts on a fresh
                    // line.
                    if (remainingWidth < maxWidth) {
                        if (spaceWidth < remainingWidth) {
                            
                            if (leftToRight) {
                                line.append(separator);
                            } else {
                                line.insert(0, separator);
                            }

                            remainingWidth -= spaceWidth;
                        } else {
                            lines.addElement(line.toString());
                            line.setLength(0);
                            
                            if (breakWords) {
                                maxWidth = height;
                            }
                            
                            remainingWidth = maxWidth;
                        }
                    }

                    int offset;
                    
                    if (leftToRight) {
                        idx = currentIdx;
                        offset = currentIdx;
                    } else {
                        idx = cursor - 1;
                        offset = currentIdx;
                    }

                    while ((leftToRight && idx < cursor) || (!leftToRight && idx >= offset)) {
                        char c = text.charAt(idx);

                        // A character wider than the limit is tolerated only by switching to the
                        // height limit while that switch is still pending; otherwise wrapping
                        // fails. If the line is empty at that point, a null entry is stored, so
                        // the Vector can hold null lines.
                        if ((charWidth = font.stringWidth(String.valueOf(c))) > maxWidth) {
                            if (!breakWords || charWidth >= height) {
                                throw new Exception("[splitCharByChar] Width " + maxWidth + " is too small");
                            }

                            breakWords = false;

                            if (line.length() > 0) {
                                lines.addElement(line.toString());
                                line.setLength(0);
                            } else {
                                lines.addElement(null);
                            }

                            maxWidth = height;
                            remainingWidth = height;
                        }

                        // A character that overflows the line starts a new one, but a separator at
                        // that point is dropped instead of opening the new line.
                        if (charWidth > remainingWidth) {
                            lines.addElement(line.toString());
                            line.setLength(0);
                            
                            if (breakWords) {
                                breakWords = false;
                                maxWidth = height;
                                remainingWidth = height;
                            }

                            if (c == separator) {
                                remainingWidth = maxWidth;
                            } else {
                                if (leftToRight) {
                                    line.append(c);
                                } else {
                                    line.insert(0, c);
                                }
                                
                                remainingWidth = maxWidth - charWidth;
                            }
                        } else {
                            ch = String.valueOf(c);
                            
                            if (leftToRight) {
                                line.append(ch);
                            } else {
                                line.insert(0, ch);
                            }
                            
                            remainingWidth -= charWidth;
                        }

                        if (leftToRight) {
                            idx++;
                        } else {
                            idx--;
                        }
                    }

                    // Steps past the separator that ended the split word.
                    if (leftToRight) {
                        cursor++;
                        currentIdx = cursor;
                    } else {
                        currentIdx--;
                        cursor = currentIdx + 1;
                    }
                    
                    continue;
                }
                
                breakWords = false;
                
                // When the switch happens with an empty line, null is stored as a placeholder
                // line.
                if (line.length() > 0) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                } else {
                    lines.addElement(null);
                }
                
                maxWidth = height;
                remainingWidth = height;
            }

            // The needed width counts a leading space only when the line already has content,
            // which remainingWidth < maxWidth signals. Example with width 50, a space of 4 and
            // three 20-pixel words: the first fits (50 to 30), the second needs 24 (30 to 6), and
            // the third needs 24 > 6, so the first two are stored as one line and the third starts
            // a line limited to height.
            if ((remainingWidth < maxWidth ? spaceWidth : 0) + wordWidth > remainingWidth) {
                lines.addElement(line.toString());
                line.setLength(0);
                line.append(word);
                
                if (breakWords) {
                    breakWords = false;
                    maxWidth = height;
                }
                
                remainingWidth = maxWidth - wordWidth;
            } else {
                if (remainingWidth < maxWidth) {
                    if (leftToRight) {
                        line.append(separator);
                    } else {
                        line.insert(0, separator);
                    }
                    
                    remainingWidth -= spaceWidth;
                }
                
                if (leftToRight) {
                    line.append(word);
                } else {
                    line.insert(0, word);
                }
                
                remainingWidth -= wordWidth;
            }

            // Skips the separator after the word. Two separators in a row give an empty word,
            // which adds a space to a non-empty line when it fits.
            if (leftToRight) {
                cursor++;
                currentIdx = cursor;
            } else {
                currentIdx -= 2;
                cursor = currentIdx + 1;
            }
        }

        // A trailing separator is kept on the last line when more than a space's width remains,
        // and the last line is always stored, even when it is empty.
        if (spaceWidth < remainingWidth) {
            
            if (leftToRight) {
                if (text.charAt(length - 1) == separator) {
                    line.append(separator);
                }
            } else {
                if (text.charAt(0) == separator) {
                    line.insert(0, separator);
                }
            }
        }

        lines.addElement(line.toString());
    }

}
