/*
 * Packs a line-based text spec into the binary resource files the MIDlet reads. Scalar lines
 * (languages, version, revision, splash) overwrite their defaults, while property, section and
 * text/image lines are collected in input order. The index is then written through one
 * DataOutputStream: header, properties, sections and a single resource set. Text and image bytes
 * go into separate buffers, and each entry records its buffer's size before the append as its
 * offset. The four files are written only after every line has been read and packed.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Build step: packs the readable resource values (src/main/res/resources.txt) into the files the
 * MIDlet reads from its jar, in the layout that Resources, DataEntry and TextMetrics read:
 * /0.res (header, properties, sections, one resource set), /1.res (texts), /2.res (images)
 * and /7100.res (the splash PNG). Images are plain one-colour placeholder PNGs of the given size.
 *
 * Usage: java ResourcePacker.java resources.txt outputDir
 */
public class ResourcePacker {

	public static void main(String[] args) throws IOException {
		List<String[]> props = new ArrayList<>(), sections = new ArrayList<>(), entries = new ArrayList<>();
		String languages = "en", version = "1.0.0", revision = "1", splash = "120x60 0x000000";
		for (String line : Files.readAllLines(Paths.get(args[0]), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#"))
				continue;
			// Splitting into at most three parts keeps spaces inside the value, so "string 12
			// Hello world" gives {"string", "12", "Hello world"}; a line holding only a keyword
			// has no f[1] and throws.
			String[] f = line.split(" ", 3);
			String rest = f.length > 2 ? f[2] : "";
			switch (f[0]) {
			case "languages": languages = f[1]; break;
			case "version": version = f[1]; break;
			case "revision": revision = f[1]; break;
			case "splash": splash = f[1] + " " + rest; break;
			case "string": case "int": case "bool": props.add(new String[] { f[0], f[1], rest }); break;
			// Rejoined and split on runs of spaces into the fields of the column comment above;
			// fewer than eleven fields makes the packing loop throw.
			case "section": sections.add((f[1] + " " + rest).split(" +")); break;
			case "text": case "image": entries.add(new String[] { f[0], f[1], rest }); break;
			default: throw new IOException("unknown line: " + line);
			}
		}
		Path out = Paths.get(args[1]);
		Files.createDirectories(out);

		ByteArrayOutputStream texts = new ByteArrayOutputStream(), images = new ByteArrayOutputStream();
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(index);
		d.writeShort(0x2580);
		d.writeUTF("res");
		d.writeUTF("plain");
		// One byte per dotted part with no count written, so "1.0.0" gives the three bytes 1, 0,
		// 0.
		for (String v : version.split("\\."))
			d.writeByte(Integer.parseInt(v));
		d.writeInt(Integer.parseInt(revision));
		d.writeLong(0L);
		d.writeUTF(languages);

		d.writeShort(props.size());
		for (String[] p : props) {
			// Each property is its short id, a type tag (1 string, 2 int, 3 boolean) and the
			// value; parseBoolean gives false for anything but "true" in any case.
			d.writeShort(Integer.parseInt(p[1]));
			if (p[0].equals("string")) {
				d.writeByte(1);
				d.writeUTF(p[2]);
			} else if (p[0].equals("int")) {
				d.writeByte(2);
				d.writeInt(Integer.parseInt(p[2].trim()));
			} else {
				d.writeByte(3);
				d.writeBoolean(Boolean.parseBoolean(p[2].trim()));
			}
		}

		// kind fill border text face style size left top right bottom
		d.writeShort(sections.size());
		for (String[] s : sections) {
			d.writeByte(Integer.parseInt(s[0]));
			for (int i = 1; i <= 3; i++)
				d.writeInt(Integer.decode(s[i]));
			d.writeInt(0);
			for (int i = 4; i <= 10; i++)
				d.writeByte(Integer.parseInt(s[i]));
			d.writeInt(0);
		}

		// One resource set, named by the first listed language: "en,de" gives "en".
		d.writeShort(1);
		d.writeUTF(languages.split(",")[0]);
		d.writeShort(entries.size());
		for (String[] e : entries) {
			d.writeShort(Integer.parseInt(e[1]));
			if (e[0].equals("text")) {
				d.writeByte(1);
				// The offset is taken before the append, so it points at the writeUTF record
				// (two-byte length, then modified UTF-8) in 1.res.
				d.writeInt(texts.size());
				d.writeByte(1);
				new DataOutputStream(texts).writeUTF(e[2]);
			} else {
				// Splitting on 'x' or space: "32x16 0xFF0000" gives width 32 and height 16.
				String[] size = e[2].split("[x ]");
				byte[] png = png(e[2]);
				d.writeByte(2);
				d.writeInt(images.size());
				d.writeByte(33);
				d.writeInt(png.length);
				d.writeShort(Integer.parseInt(size[0]));
				d.writeShort(Integer.parseInt(size[1]));
				images.write(png);
			}
		}
		write(out.resolve("0.res"), index.toByteArray());
		write(out.resolve("1.res"), texts.toByteArray());
		write(out.resolve("2.res"), images.toByteArray());
		// Without a splash line this is a 120x60 black PNG.
		write(out.resolve("7100.res"), png(splash));
	}

	/** A PNG of "WxH [0xRRGGBB]": filled with the colour, or transparent without one. */
	private static byte[] png(String spec) throws IOException {
		String[] f = spec.trim().split(" +"), size = f[0].split("x");
		// A TYPE_INT_ARGB image starts all transparent, so a spec without a colour stays
		// transparent.
		BufferedImage image = new BufferedImage(Integer.parseInt(size[0]), Integer.parseInt(size[1]), BufferedImage.TYPE_INT_ARGB);
		if (f.length > 1) {
			Graphics2D g = image.createGraphics();
			// Color(int) ignores the top byte, so the fill is always opaque.
			g.setColor(new Color(Integer.decode(f[1])));
			g.fillRect(0, 0, image.getWidth(), image.getHeight());
			g.dispose();
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bytes);
		return bytes.toByteArray();
	}

	private static void write(Path file, byte[] data) throws IOException {
		try (FileOutputStream o = new FileOutputStream(file.toFile())) {
			o.write(data);
		}
	}
}
