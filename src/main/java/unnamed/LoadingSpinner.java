/*
 * Animates an arc indicator, drawn over an optional background and a centred image, inside a
 * square of side size centred in the component. start picks one of two initial states and
 * schedules a SpinTask holding this spinner on a new java.util.Timer. The package-level static
 * methods read and step the private animation fields (length, offsets, angles, speed and phase
 * flags), and paint turns whatever those fields hold into a fillArc call.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingSpinner extends Layout
{
	private final float tickSeconds;
	private TimerTask ticker;
	private Timer timer;
	private final Image image;
	private int imageX;
	private int imageY;
	private int size;
	private final float halfSize;
	private final float minLength;
	private final float maxLength;
	private float offsetX;
	private float offsetY;
	private float length;
	private int drawX;
	private int drawY;
	private int centerX;
	private int centerY;
	private float speed;
	private float startAngle;
	private float sweepAngle;
	private final float accelRange;
	private final float accelBase;
	private boolean reversing;
	private boolean growing;
	private boolean spinning;

	/**
	 * size is rounded up to even so halfSize is exact; e.g. size 15 becomes 16, halfSize 8, and
	 * with f = 2 maxLength is 6 and minLength 10. With tickMillis 50, tickSeconds is 0.05, so
	 * accelBase is 60/(0.05*20) = 60 and accelRange is 420 - 60 = 360.
	 */
	public LoadingSpinner(int tickMillis, int size, Image image)
	{
		this.image = image;
		this.tickSeconds = ((float) tickMillis) / 1000.f;
		this.size = size;
		if (this.size % 2 != 0)
		{
			this.size++;
		}
		this.halfSize = this.size / 2;
		float f = this.size / 8.f;
		this.maxLength = 3.f * f;
		this.minLength = 5.f * f;
		this.accelBase = 60.f / (this.tickSeconds * 20.f);
		this.accelRange = 420.f / (this.tickSeconds * 20.f) - this.accelBase;
	}

	/**
	 * Mode 1 starts from a full-size arc with reversing and spinning set; any other value starts
	 * from a zero-length arc at the centre (offsets halfSize) that is marked growing, with speed
	 * size/20.
	 */
	public final void start(int l)
	{
		if (l == 1)
		{
			this.startAngle = -259.0F;
			this.sweepAngle = 0.0F;
			this.offsetX = 0.0F;
			this.offsetY = 0.0F;
			this.length = this.size;
			this.speed = this.maxLength / 80.0F;
			this.growing = false;
			this.reversing = true;
			this.spinning = true;
		}
		else
		{
			this.startAngle = 0.0F;
			this.sweepAngle = 90.0F;
			this.offsetX = this.halfSize;
			this.offsetY = this.halfSize;
			this.length = 0.0F;
			this.speed = this.size / 20.0F;
			this.growing = true;
			this.reversing = false;
			this.spinning = false;
		}
		// A restart first ends the previous timer and its task.
		stop();
		this.ticker = new SpinTask(this, null);
		// The timer period is fixed at 50 ms whatever tickMillis was given.
		(this.timer = new Timer()).scheduleAtFixedRate(this.ticker, 0L, 50L);
	}

	/**
	 * Does nothing before the first start, since ticker is still null; Timer.cancel also ends the
	 * timer's background thread.
	 */
	public final void stop()
	{
		if (this.ticker != null)
		{
			this.ticker.cancel();
			this.timer.cancel();
		}
	}

	public final void paint(Graphics graphics)
	{
		// The centre and the top-left of the size square are recomputed only when dirty is set,
		// then cached.
		if (this.dirty)
		{
			this.centerX = this.x + this.width / 2;
			this.centerY = this.y + this.height / 2;
			this.imageX = this.centerX;
			this.imageY = this.centerY;
			this.drawX = this.centerX - this.size / 2;
			this.drawY = this.centerY - this.size / 2;
			this.dirty = false;
		}
		// The caller's clip and colour are saved and restored at the end, so drawing here stays
		// inside the component's bounds.
		int[] clip = new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
		int i = graphics.getColor();
		graphics.setClip(this.x, this.y, this.width, this.height);
		if (this.background != null)
		{
			graphics.drawImage(this.background, this.centerX, this.centerY, Graphics.HCENTER | Graphics.VCENTER);
		}
		else if (this.style != null)
		{
			graphics.setColor(this.style.getFillColor());
			graphics.fillRect(this.x, this.y, this.width, this.height);
		}
		if (this.style != null)
		{
			graphics.setColor(16711935);
			int j = (int) this.startAngle;
			int k = (int) this.sweepAngle;
			// The offsets shift the arc's bounding box inside the size square so that a box of
			// side length stays centred.
			int l = (int) (this.drawX + this.offsetX);
			int i1 = (int) (this.drawY + this.offsetY);
			int j1 = (int) this.length;
			int k1 = (int) this.length;
			// Start angles beyond ±360 are replaced by 360 before drawing.
			if (j > 360)
			{
				j = 360;
			}
			else if (j < -360)
			{
				j = 360;
			}
			graphics.setColor(this.style.getTextColor());
			graphics.fillArc(l, i1, j1, k1, k, j);
		}
		if (this.image != null)
		{
			graphics.drawImage(this.image, this.imageX, this.imageY, Graphics.HCENTER | Graphics.VCENTER);
		}
		graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
		graphics.setColor(i);
	}

	static boolean isGrowing(LoadingSpinner spinner)
	{
		return spinner.growing;
	}

	static float getSpeed(LoadingSpinner spinner)
	{
		return spinner.speed;
	}

	/**
	 * These setters return the value they store, so a caller can assign and test in one
	 * expression.
	 */
	static boolean setGrowing(LoadingSpinner spinner, boolean value)
	{
		spinner.growing = value;
		return value;
	}

	/**
	 * Grows the arc by step and moves its box up-left by half the step to keep it centred; e.g.
	 * size 16, length 0, offsets 8 and step 4 give length 4 and offsets 6. It returns true once
	 * length reaches size, pinning it there with zero offsets.
	 */
	static boolean growStep(LoadingSpinner spinner, float step)
	{
		spinner.length += step;
		spinner.offsetX -= step / 2.0F;
		spinner.offsetY -= step / 2.0F;
		if (spinner.length >= spinner.size)
		{
			spinner.length = spinner.size;
			spinner.offsetX = 0.0F;
			spinner.offsetY = 0.0F;
			return true;
		}
		return false;
	}

	static boolean setReversing(LoadingSpinner spinner, boolean value)
	{
		spinner.reversing = value;
		return value;
	}

	/**
	 * The reverse of growStep: shrinks by step and moves the box down-right; at minLength it stops
	 * and recentres, e.g. size 16 and minLength 10 give offsets 3, then returns true.
	 */
	static boolean shrinkStep(LoadingSpinner spinner, float step)
	{
		spinner.length -= step;
		spinner.offsetX += step / 2.0F;
		spinner.offsetY += step / 2.0F;
		if (spinner.length <= spinner.minLength)
		{
			spinner.length = spinner.minLength;
			spinner.offsetX = (spinner.size - spinner.minLength) / 2.0F;
			spinner.offsetY = (spinner.size - spinner.minLength) / 2.0F;
			return true;
		}
		return false;
	}

	static float setSpeed(LoadingSpinner spinner, float f)
	{
		spinner.speed = f;
		return f;
	}

	static boolean isSpinning(LoadingSpinner spinner)
	{
		return spinner.spinning;
	}

	static boolean isReversing(LoadingSpinner spinner)
	{
		return spinner.reversing;
	}

	/**
	 * Subtracts f and returns the new start angle; sweepStep does the same for the sweep angle.
	 */
	static float rotateStart(LoadingSpinner spinner, float f)
	{
		return spinner.startAngle -= f;
	}

	static float getMaxLength(LoadingSpinner spinner)
	{
		return spinner.maxLength;
	}

	static float sweepStep(LoadingSpinner spinner, float f)
	{
		return spinner.sweepAngle -= f;
	}

	static float getTickSeconds(LoadingSpinner spinner)
	{
		return spinner.tickSeconds;
	}

	static float getAccelRange(LoadingSpinner spinner)
	{
		return spinner.accelRange;
	}

	static float getAccelBase(LoadingSpinner spinner)
	{
		return spinner.accelBase;
	}

	static float getStartAngle(LoadingSpinner spinner)
	{
		return spinner.startAngle;
	}

	static float getSweepAngle(LoadingSpinner spinner)
	{
		return spinner.sweepAngle;
	}

	static boolean markSpinning(LoadingSpinner spinner, boolean value)
	{
		spinner.spinning = true;
		return true;
	}

	static int getDrawX(LoadingSpinner spinner)
	{
		return spinner.drawX;
	}

	static int getDrawY(LoadingSpinner spinner)
	{
		return spinner.drawY;
	}

	static int getSize(LoadingSpinner spinner)
	{
		return spinner.size;
	}
}
