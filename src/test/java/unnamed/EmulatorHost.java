package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts MicroEmulator's headless host: its default device (fonts, images) and empty memory record
 * stores. Each test class starts its own, as other tests in the JVM may have started another.
 */
final class EmulatorHost {

	static void start() throws Exception {
		// Set before anything touches AWT, so the host runs without a display.
		System.setProperty("java.awt.headless", "true");
		Headless headless = new Headless();
		// Headless keeps its Common in a private field, hence the reflection.
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
		// initParams answers true only when it makes the device, not when another host in this JVM made it
		((Common) f.get(headless)).initParams(new ArrayList(Arrays.asList("--rms", "memory")), device, J2SEDevice.class);
		// The device is checked instead of initParams's answer.
		if (DeviceFactory.getDevice() == null)
			throw new IllegalStateException("emulator host did not start");
	}
}
