/*
 * Exercises the app's widgets on images from the emulator host: ListBox painting and key handling
 * over a stub model, ListMenu digit keys and listener removal, and painting of ItemList,
 * DetailView and RichTextField with missing styles or labels, where passing means no exception.
 * The style helper builds a TextMetrics from bytes, and Rows supplies one shared blue component
 * whose height a test can change after layout.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Lists, menus, views and fields of the app's screens, driven and painted on MicroEmulator's images. */
public class WidgetTest {

	@BeforeClass
	public static void host() throws Exception {
		EmulatorHost.start();
		// baseCanvas is static, so this one canvas serves every test in the class.
		BaseScreen.baseCanvas = new shazam.DisplayCanvas();
	}

	/** A style whose background (primary) is white and text and separators (third) red. */
	static TextMetrics style() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		out.writeByte(0);
		out.writeInt(0xFFFFFF);
		out.writeInt(0xFFFFFF);
		out.writeInt(0xFF0000);
		out.writeInt(0);
		out.write(new byte[] { 0, 0, 8, 0, 0, 0, 0 });
		out.writeInt(0);
		return new TextMetrics(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
	}

	/** Rows of one blue component, each h pixels high. */
	static final class Rows implements ListModel {
		/**
		 * Not final, so a test can change the row height after the list has laid out.
		 */
		int h = 20;
		final int count;
		final boolean selectable;
		/**
		 * replaceItem hands back this same component for every index.
		 */
		final Component row = new Component() {
			public int getHeight() { return h; }
			public void paint(Graphics g, boolean selected) { g.setColor(0x0000FF); g.fillRect(x, y, width, h); }
		};
		Rows(int count, boolean selectable) { this.count = count; this.selectable = selectable; }
		public int getCount() { return count; }
		public Component replaceItem(int index, Component previous) { return row; }
		public int getItemType(int index) { return 0; }
		public int getCapacity() { return 1; }
		public Object getItemAt(int index) { return null; }
		public Object[] getItems() { return null; }
		public boolean isSelectable(int index) { return selectable; }
	}

	static ListBox list(Rows rows, int height) throws Exception {
		ListBox list = new ListBox();
		list.setModel(rows);
		list.setStyle(style());
		// Forty pixels wide, matching the images the tests paint on.
		list.setBounds(0, 0, 40, height);
		list.updateLayout();
		return list;
	}

	@Test
	public void rowsBelowASeparatorAreDrawnWhole() throws Exception {
		Image image = Image.createImage(40, 100);
		list(new Rows(3, false), 100).paint(image.getGraphics());
		int[] pixel = new int[1];
		// the second row spans 21..40, below the separator at 20
		image.getRGB(pixel, 0, 1, 5, 40, 1, 1);
		// getRGB gives ARGB; the mask drops alpha before comparing with blue.
		assertEquals(0x0000FF, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void aRowThatChangedHeightLeavesTheGraphicsAsFound() throws Exception {
		Rows rows = new Rows(6, false);
		ListBox list = list(rows, 50);
		// Scrolls by 10 before the rows grow from 20 to 25 pixels, so paint meets heights the
		// layout did not plan for.
		list.retreat(10);
		rows.h = 25;
		Graphics g = Image.createImage(40, 100).getGraphics();
		list.paint(g);
		assertEquals(0, g.getTranslateY());
		// Translation 0 and clip height 100, the image's height, show that paint undid its own
		// changes to the graphics.
		assertEquals(100, g.getClipHeight());
	}

	@Test
	public void aKeyOnAScrolledListWithNothingSelectableIsTaken() throws Exception {
		ListBox list = list(new Rows(6, false), 50);
		list.retreat(30);
		// With no selection and no selectable row, DOWN must still be consumed on a list scrolled
		// by 30.
		list.setSelected(-1);
		assertTrue(list.keyReleased(0, Canvas.DOWN));
	}

	@Test
	public void anEmptyDialogWithoutSpacingPaints() throws Exception {
		ItemList dialog = new ItemList();
		dialog.setBounds(0, 0, 40, 50);
		dialog.show();
		dialog.paint(Image.createImage(40, 50).getGraphics());
	}

	@Test
	public void digitKeysSelectAndFireNumberedMenuItems() {
		ListMenu menu = new ListMenu(false);
		menu.addItem(7, "one");
		menu.addItem(8, "two");
		// Numbering stays on with false, so the digit '2' picks the second item, whose id 8 is the
		// expected parameter.
		menu.disableNumbering(false);
		menu.showList();
		final Object[] fired = new Object[1];
		menu.addListener(new SelectionListener() {
			public boolean onSelect(Object source, Object param) { fired[0] = param; return true; }
		});
		assertTrue(menu.keyPressed('2', 0));
		menu.keyReleased('2', 0);
		assertEquals(new Integer(8), fired[0]);
	}

	@Test
	public void aListenerThatRemovesItselfLetsTheOthersHearTheEvent() {
		final ListMenu menu = new ListMenu(false);
		final int[] heard = new int[1];
		menu.addListener(new SelectionListener() {
			// Removes itself while fireEvent is walking the listeners; the second listener must
			// still be called once.
			public boolean onSelect(Object source, Object param) { menu.removeListener(this); return true; }
		});
		menu.addListener(new SelectionListener() {
			public boolean onSelect(Object source, Object param) { heard[0]++; return true; }
		});
		menu.fireEvent("x");
		assertEquals(1, heard[0]);
	}
	@Test
	public void aTrackWithoutTitleShowsItsArtistAndLabels() {
		Track track = new Track();
		track.addArtist(0, "Singer", null);
		track.setLoaded(true);
		DetailView view = new DetailView();
		view.setLabels("Album", "Genre", "Label", "Tagged");
		view.setBounds(0, 0, 100, 200);
		view.setItem(track);
		// The track has an artist but no title and is marked loaded; paint must run without
		// throwing.
		view.paint(Image.createImage(100, 200).getGraphics());
	}

	@Test
	public void aBorderedIconWithoutLabelStylePaints() {
		Track track = new Track();
		track.setTitle("Song");
		track.setArtist("Singer");
		DetailView view = new DetailView();
		view.setBounds(0, 0, 100, 200);
		// No setLabels call here, so there is no label style; the 4x4 icon goes in with icon size
		// 8 and a border.
		view.setIconSize(8);
		view.setIcon(Image.createImage(4, 4));
		view.setShowBorder(true);
		view.setItem(track);
		view.paint(Image.createImage(100, 200).getGraphics());
	}

	@Test
	public void aFieldWithoutStylesPaints() {
		RichTextField field = new RichTextField();
		field.setBounds(0, 0, 100, 50);
		field.setText("plain text");
		field.paint(Image.createImage(100, 50).getGraphics());
	}

	@Test
	public void anEditableFieldFiresOnTheReleaseOfFire() {
		RichTextField field = new RichTextField();
		field.setBounds(0, 0, 100, 50);
		field.setText("plain text");
		// Once editable, releasing FIRE is expected to be consumed and to pass Boolean.TRUE to
		// listeners.
		field.setEditable(true);
		final Object[] fired = new Object[1];
		field.addListener(new SelectionListener() {
			public boolean onSelect(Object source, Object value) {
				fired[0] = value;
				return true;
			}
		});
		assertTrue(field.keyReleased(0, Canvas.FIRE));
		assertEquals(Boolean.TRUE, fired[0]);
	}

	@Test
	public void aSpinnerStartedTwiceStopsAtStop() throws Exception {
		LoadingSpinner spinner = new LoadingSpinner(1000, 16, null);
		spinner.start(0);
		spinner.start(1);
		spinner.stop();
		// The first sleep lets any tick already under way finish; the angle must then stay the
		// same over the next 200 ms, so neither start left a running animation.
		Thread.sleep(100);
		float angle = LoadingSpinner.getStartAngle(spinner);
		Thread.sleep(200);
		assertEquals(angle, LoadingSpinner.getStartAngle(spinner), 0f);
	}
}
