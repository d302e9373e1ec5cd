/*
 * Creates DisplayCanvas objects on the emulator host and checks them through private fields read
 * by reflection: a failed screen change must leave the transition flag off, and putArgument must
 * skip a missing history entry or a missing argument table without throwing.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Stack;

import org.junit.BeforeClass;
import org.junit.Test;

import shazam.DisplayCanvas;
import shazam.ScreenEntry;

/** The canvas's screen changes and its history, on MicroEmulator's headless device. */
public class DisplayCanvasTest {

	@BeforeClass
	public static void host() throws Exception {
		EmulatorHost.start();
	}

	/** A class whose static initialiser fails, as a screen whose class cannot be loaded. */
	public static class Unloadable {
		static {
			// The throw sits behind a non-constant condition because a static initialiser that
			// always throws does not compile.
			if (Boolean.TRUE)
				throw new IllegalStateException("no screen");
		}
	}

	private static Object field(DisplayCanvas canvas, String name) throws Exception {
		Field f = DisplayCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}

	@Test
	public void aScreenThatCannotBeMadeLeavesTheCanvasTakingInput() throws Exception {
		DisplayCanvas canvas = new DisplayCanvas();
		assertFalse(canvas.setScreen(Unloadable.class, false));
		assertEquals(Boolean.FALSE, field(canvas, "transitioning"));
	}

	@Test
	public void anArgumentWithNoEntryOrNoTableIsSkipped() throws Exception {
		DisplayCanvas canvas = new DisplayCanvas();
		// Called first with an empty history, so there is no entry to take the argument.
		canvas.putArgument("tagLibrary", "x");
		((Stack) field(canvas, "history")).push(new ScreenEntry(Unloadable.class, null));
		canvas.putArgument("tagLibrary", "x");
		assertNull(((ScreenEntry) ((Stack) field(canvas, "history")).peek()).getArguments());
	}
}
