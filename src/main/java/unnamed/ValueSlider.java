/*
 * Keeps a scroll position over value units with a window of span units, split into ahead (units
 * already scrolled past) and behind (units still left), whose sum stays at total minus visible
 * once start has run. Keys, pointer drags and a background fling thread all move the position
 * through the synchronized advance and retreat, which also drive the AnimatedBar. A quick release
 * after long drag moves wakes the worker thread, which keeps scrolling with a shrinking step.
 * updateLayout must run after start before paint, since only updateLayout creates the bar.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class ValueSlider extends ListenableWidget implements Runnable {

    /**
     * A release within this many milliseconds of the press counts as rapid; a negative value makes
     * every release rapid.
     */
    private static long repeatWindowMillis;
    /**
     * Drag moves of this many units or fewer reset the accumulated distance, so only a fast drag
     * can start a fling.
     */
    private static int holdThreshold = 5;
    private int span;
    private int ahead;
    private int behind;
    private int value;
    private int step = 1;
    private AnimatedBar view;
    private TextMetrics scrollBarStyle;
    private boolean active;
    private int thumbWidth = -1;
    private boolean notifyOnMove = false;
    /**
     * Last pointer coordinate seen, compared with each drag position to get the move size and
     * direction.
     */
    private int lastInput = -1;
    private Thread worker;
    private long lastTime = 0;
    /**
     * Distance summed over consecutive fast drag moves in one direction; a move the other way
     * resets it.
     */
    private int accumulatedForward;
    private int accumulatedBackward;
    private boolean forwardDirection;
    /**
     * Current fling step, halved into quarters of the pending distance and lowered by two after
     * each move.
     */
    private int burst;

    public final void stopWorker() {
        if (worker != null) {
            worker.interrupt();
        }
    }

    /**
     * Each call rescales the current threshold through BaseScreen.scaleHeight.
     */
    public static void setWindowMillis(long windowMillis) {
        ValueSlider.repeatWindowMillis = windowMillis;
        holdThreshold = BaseScreen.scaleHeight(holdThreshold);
    }

    /**
     * Resets the position to the top; for example total 100 and visible 30 give ahead 0 and behind
     * 70.
     */
    public final void start(int total, int visible, int initial, boolean animate) {
        this.value = total;
        this.span = visible;
        this.step = initial;
        this.active = true;
        this.ahead = 0;
        if (visible < total) {
            this.behind = total - visible;
        } else {
            this.behind = 0;
        }
        // Passes the new range on only to a bar that already exists; otherwise updateLayout
        // creates it and sets the range.
        if (view != null) {
            view.setRange(total, visible);
        } else {
            view = null;
        }
        // The fling worker is started at most once per slider, and only where the screen reports
        // pointer motion.
        if (BaseScreen.supportsPointerMotion() && worker == null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    public final void reset() {
        this.value = 0;
        this.span = 0;
        this.step = 1;
        this.ahead = 0;
        this.behind = 0;
        this.active = false;
        if (view != null) {
            view.reset();
        }
    }

    public final void enableNotifyOnMove(boolean enable) {
        this.notifyOnMove = enable;
    }

    public final void setThumbWidth(int width) {
        this.thumbWidth = width;
    }

    public final void setScrollBarStyle(TextMetrics style) {
        this.scrollBarStyle = style;
    }

    public final boolean hasAhead() {
        return ahead > 0;
    }

    public final boolean hasBehind() {
        return behind > 0;
    }

    /**
     * Moves up to offset units from ahead into behind, clamping at zero; false means nothing could
     * move.
     */
    public final synchronized boolean advance(int offset) {
        if (ahead > 0) {
            if (ahead < offset) {
                this.behind += this.ahead;
                this.ahead = 0;
            } else {
                this.behind += offset;
                this.ahead -= offset;
            }
            if (view != null && this.active) {
                view.advanceTop(offset);
            }
            if (this.notifyOnMove) {
                super.applyBounds();
            }
            return true;
        }
        return false;
    }

    /**
     * Mirror of advance: moves up to offset units from behind into ahead.
     */
    public final synchronized boolean retreat(int offset) {
        if (behind > 0) {
            if (behind < offset) {
                this.ahead += this.behind;
                this.behind = 0;
            } else {
                this.behind -= offset;
                this.ahead += offset;
            }
            if (view != null && this.active) {
                view.advanceBottom(offset);
            }
            if (this.notifyOnMove) {
                super.applyBounds();
            }
            return true;
        }
        return false;
    }

    /**
     * Scrolls just enough to bring anchor..extent into the window; with ahead 10 and span 20,
     * anchor 5 calls advance(5) leaving ahead 5, while extent 40 calls retreat(10) making ahead
     * 20.
     */
    public boolean adjustIfOutside(int anchor, int extent) {
        if (anchor < this.ahead) {
            advance(this.ahead - anchor);
            return true;
        }
        if (extent > this.ahead + this.span) {
            retreat(extent - (this.ahead + this.span));
            return true;
        }
        return false;
    }

    /**
     * Asks for a full window starting at start.
     */
    public final boolean adjustWithin(int start) {
        return adjustIfOutside(start, start + span);
    }

    protected final int getStep() {
        return this.step;
    }

    public final int getAhead() {
        return this.ahead;
    }

    public final int getBehind() {
        return this.behind;
    }

    public final int getValue() {
        return this.value;
    }

    public void paint(Graphics g) {
        if (active) {
            view.paint(g);
        }
    }

    /**
     * Creates the bar on first layout and places it inside the padding, on the right edge when
     * Layout.reversed is set and near the left otherwise.
     */
    public void updateLayout() {
        if (active) {
            if (view == null) {
                view = new AnimatedBar();
            }
            // An unset width falls back to the horizontal padding difference, then to 5 if that is
            // not positive.
            if (thumbWidth < 0) {
                this.thumbWidth = this.padRight - this.padLeft;
                if (thumbWidth <= 0) {
                    thumbWidth = 5;
                }
            }

            if (this.scrollBarStyle != null) {
                view.setStyle(scrollBarStyle);
            }
            if (Layout.reversed) {
                view.setBounds(this.x + this.width - this.padLeft / 2 - thumbWidth, this.y + this.padTop, thumbWidth, this.height - (this.padTop + this.padBottom));
            } else {
                view.setBounds(this.x + (this.padRight / 2), this.y + this.padTop, thumbWidth, this.height - (this.padTop + this.padBottom));
            }
            view.setRange(value, span);
        }
    }

    /**
     * Holding UP or DOWN repeats the same single step as a release.
     */
    public boolean keyRepeated(int keyCode, int gameAction) {
        if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            return keyReleased(keyCode, gameAction);
        }
        return false;
    }

    /**
     * UP calls advance and DOWN calls retreat, each by the step given to start.
     */
    public boolean keyReleased(int keyCode, int gameAction) {
        if (gameAction == Canvas.UP) {
            return advance(step);
        } else if (gameAction == Canvas.DOWN) {
            return retreat(step);
        } else {
            return false;
        }
    }

    protected void onStep() {
    }

    /**
     * Only the second coordinate is tracked; the press also clears the fling state and stamps the
     * time that pointerReleased measures against.
     */
    public boolean pointerPressed(int y, int x) {
        this.lastInput = x;
        this.accumulatedBackward = 0;
        this.accumulatedForward = 0;
        this.burst = 0;
        this.lastTime = System.currentTimeMillis();
        return false;
    }

    public boolean pointerDragged(int deltaChunk, int curX) {
        boolean moved = false;
        if (curX > lastInput) {
            int diff = curX - lastInput;
            accumulatedBackward = 0;
            // A move of 8 with threshold 5 adds 8; a move of 3 clears the sum.
            if (diff > holdThreshold) {
                accumulatedForward += diff;
            } else {
                accumulatedForward = 0;
            }
            moved = advance(diff);
            forwardDirection = true;
        } else if (curX < lastInput) {
            int diff = lastInput - curX;
            accumulatedForward = 0;
            if (diff > holdThreshold) {
                accumulatedBackward += diff;
            } else {
                accumulatedBackward = 0;
            }
            moved = retreat(diff);
            forwardDirection = false;
        }
        lastInput = curX;

        return moved;
    }

    public boolean pointerReleased(int distChunk, int releaseX) {
        boolean rapid = repeatWindowMillis < 0 ? true
                : System.currentTimeMillis() - lastTime < repeatWindowMillis;
        // Wakes the waiting worker and consumes the release; otherwise onStep marks the end of
        // scrolling.
        if (rapid && (accumulatedForward > 0 || accumulatedBackward > 0)) {
            synchronized (this) {
                notifyAll();
            }
            return true;
        }
        onStep();
        return false;
    }

    // Waits for a quick release and then keeps scrolling with a shrinking step.
    public synchronized void run() {
        try {
            while (true) {
                wait();
                // Only the distance in the last drag direction counts.
                int pending = forwardDirection ? accumulatedForward : accumulatedBackward;
                // For example, pending 40 gives steps 10, 8, 6, 4, 2, moving 30 units in five
                // ticks unless the end is reached first.
                burst = pending / 4;
                while (burst > 0) {
                    boolean ok;
                    if (forwardDirection) {
                        ok = advance(burst);
                    } else {
                        ok = retreat(burst);
                    }
                    if (!ok) {
                        break;
                    }
                    // With notifyOnMove set, advance and retreat already call applyBounds.
                    if (!notifyOnMove) {
                        applyBounds();
                    }
                    burst -= 2;
                    // The timed wait releases the monitor between ticks so drags and key steps can
                    // run.
                    wait(30L);
                }
                // Called after every fling, whether it ended at the limit or ran out of steps.
                onStep();
            }
        } catch (InterruptedException stop) {
            // interrupted by stopWorker: the worker ends
        }
    }
}
