// Stand-in part: the card's file system as the Wi-Fi SD card / Pandora device sees it (used by
// DeviceServer). Folders, media kinds, paths in the device's "A:\..." form, DOS times, thumbnails,
// the XML escaping and the sample card.
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.imageio.ImageIO;

final class DeviceCard {
	static final Charset GB2312 = Charset.forName("GB2312");
	// DeviceClient.photoExtensions plus JPG/JPEG; DeviceClient.videoExtensions.
	private static final List<String> PHOTO = Arrays.asList("JPG", "JPEG", "RAW", "CRW", "DCR", "MRW", "ORF", "RAF", "X3F",
			"NEF", "KDC", "PTX", "PEF", "CR2", "TIF", "MOS", "K25", "MEF", "MPO", "SRF", "SR2", "DNG", "ARW", "RW2", "BAY",
			"DCS", "DRF", "NRW", "RWL", "SRW", "3FR", "PNG", "TIFF", "BMP");
	private static final List<String> VIDEO = Arrays.asList("AVI", "MOV", "MP4", "MPG", "MTS", "ASF", "3GP", "RMVB", "WMV",
			"MPEG", "MPE", "MPG4", "M4V", "M4U");

	private DeviceCard() {
	}

	/** 0 = photo, 1 = video, 2 = anything else. */
	static int kind(String name) {
		int dot = name.lastIndexOf('.');
		String ext = dot < 0 ? "" : name.substring(dot + 1).toUpperCase();
		return PHOTO.contains(ext) ? 0 : VIDEO.contains(ext) ? 1 : 2;
	}

	/** type 0 = photos, 1 = videos, anything else = photos and videos. */
	static boolean matches(File f, int type) {
		if (!f.isFile() || f.getName().startsWith(".")) return false;
		int k = kind(f.getName());
		return (type == 0 || type == 1) ? k == type : k < 2;
	}

	static File[] sorted(File dir) {
		File[] kids = dir == null ? null : dir.listFiles();
		if (kids == null) return new File[0];
		Arrays.sort(kids, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
		return kids;
	}

	/** Every folder below root (root excluded) holding at least one file of the type, depth first. */
	static List<File> folders(File root, int type) {
		List<File> out = new ArrayList<File>();
		walk(root, root, type, out);
		return out;
	}

	private static void walk(File root, File dir, int type, List<File> out) {
		if (dir != root && !files(dir, type).isEmpty()) out.add(dir);
		for (File k : sorted(dir))
			if (k.isDirectory() && !k.getName().startsWith(".")) walk(root, k, type, out);
	}

	/** The files of the type directly in dir, sorted by name. */
	static List<File> files(File dir, int type) {
		List<File> out = new ArrayList<File>();
		for (File f : sorted(dir))
			if (matches(f, type)) out.add(f);
		return out;
	}

	/** "/DCIM/100MEDIA/IMG.JPG" for root/DCIM/100MEDIA/IMG.JPG ("" for root itself). */
	static String rel(File root, File f) {
		String r = root.getAbsoluteFile().toPath().normalize().relativize(f.getAbsoluteFile().toPath().normalize()).toString();
		r = r.replace(File.separatorChar, '/');
		return r.isEmpty() ? "" : "/" + r;
	}

	/** The device's own form: "A:\DCIM\100MEDIA". */
	static String drivePath(File root, File f) {
		return "A:" + (rel(root, f).isEmpty() ? "\\" : rel(root, f).replace('/', '\\'));
	}

	/**
	 * Resolves "A:\DCIM\100MEDIA", "A:/DCIM", "/DCIM/100media", "DCIM" under root, segment names
	 * without case. Returns null for ".." or no root; the file may not exist (for writes).
	 */
	static File resolve(File root, String p) {
		if (root == null || p == null) return null;
		String s = p.replace('\\', '/').trim();
		if (s.regionMatches(true, 0, "A:", 0, 2)) s = s.substring(2);
		File f = root;
		for (String seg : s.split("/")) {
			if (seg.isEmpty() || seg.equals(".")) continue;
			if (seg.equals("..")) return null;
			File next = new File(f, seg);
			if (!next.exists()) {
				for (File k : sorted(f))
					if (k.getName().equalsIgnoreCase(seg)) next = k;
			}
			f = next;
		}
		return f;
	}

	/** Packed FAT date (high 16 bits) and time (low 16 bits), local time; DeviceClient.formatDosTime reads it. */
	static long dosTime(long millis) {
		Calendar c = new GregorianCalendar();
		c.setTimeInMillis(millis);
		long d = ((long) Math.max(0, c.get(Calendar.YEAR) - 1980) << 9) | ((c.get(Calendar.MONTH) + 1) << 5)
				| c.get(Calendar.DAY_OF_MONTH);
		long t = (c.get(Calendar.HOUR_OF_DAY) << 11) | (c.get(Calendar.MINUTE) << 5) | (c.get(Calendar.SECOND) / 2);
		return (d << 16) | t;
	}

	static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Percent-encodes all but letters, digits, "-._~", '/' and ':' in the given charset. */
	static String enc(String s, Charset cs) {
		StringBuilder b = new StringBuilder();
		for (byte x : s.getBytes(cs)) {
			char c = (char) (x & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~/:".indexOf(c) >= 0)
				b.append(c);
			else
				b.append('%').append(String.format("%02X", x & 0xff));
		}
		return b.toString();
	}

	/** URL decoding ('+' is a space) read as UTF-8 when valid, otherwise as GB2312. */
	static String dec(String s) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') {
				b.write(' ');
			} else if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
				b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else {
				byte[] x = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				b.write(x, 0, x.length);
			}
		}
		byte[] bytes = b.toByteArray();
		try {
			return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, GB2312);
		}
	}

	private static boolean isHex(char c) { return Character.digit(c, 16) >= 0; }

	static String mime(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
		if (n.endsWith(".png")) return "image/png";
		if (n.endsWith(".mp4") || n.endsWith(".m4v")) return "video/mp4";
		if (n.endsWith(".mov")) return "video/quicktime";
		if (n.endsWith(".txt")) return "text/plain";
		return "application/octet-stream";
	}

	/** A JPEG at most 160 px wide/high: the picture scaled down, or a grey placeholder. */
	static byte[] thumbnail(File f) throws IOException {
		BufferedImage src = null;
		try {
			if (kind(f.getName()) == 0) src = ImageIO.read(f);
		} catch (IOException e) {
			src = null;
		}
		int w = 160, h = 120;
		if (src != null) {
			double s = Math.min(1.0, 160.0 / Math.max(src.getWidth(), src.getHeight()));
			w = Math.max(1, (int) Math.round(src.getWidth() * s));
			h = Math.max(1, (int) Math.round(src.getHeight() * s));
		}
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setColor(Color.GRAY);
		g.fillRect(0, 0, w, h);
		if (src != null) {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, w, h, null);
		}
		g.dispose();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", b);
		return b.toByteArray();
	}

	/** A plain coloured square as a real JPEG file. */
	static void writeJpeg(File f, Color color, int size) throws IOException {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, size, size);
		g.dispose();
		f.getParentFile().mkdirs();
		if (!ImageIO.write(img, "jpg", f)) throw new IOException("no JPEG writer");
	}

	/**
	 * DCIM/100MEDIA: IMG_0001..3.JPG (red, green, blue 64 px squares); DCIM/101MEDIA: IMG_0101.JPG
	 * (yellow) and MOV_0001.MP4 (a few placeholder bytes, not a playable video); readme.txt at the
	 * top. Times are one minute apart from 2024-05-01 10:00 local time, in that order.
	 */
	static File makeSampleCard(File dir) throws IOException {
		long t = new GregorianCalendar(2024, Calendar.MAY, 1, 10, 0, 0).getTimeInMillis();
		Object[][] pics = { { "DCIM/100MEDIA/IMG_0001.JPG", Color.RED }, { "DCIM/100MEDIA/IMG_0002.JPG", Color.GREEN },
				{ "DCIM/100MEDIA/IMG_0003.JPG", Color.BLUE }, { "DCIM/101MEDIA/IMG_0101.JPG", Color.YELLOW } };
		for (Object[] p : pics) {
			File f = new File(dir, (String) p[0]);
			writeJpeg(f, (Color) p[1], 64);
			f.setLastModified(t);
			t += 60000;
		}
		File mov = new File(dir, "DCIM/101MEDIA/MOV_0001.MP4");
		byte[] box = new byte[2048];
		byte[] head = { 0, 0, 0, 0x18, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm' };
		System.arraycopy(head, 0, box, 0, head.length);
		write(mov, box, t);
		write(new File(dir, "readme.txt"), "Sample card of the device stand-in.\n".getBytes(StandardCharsets.UTF_8),
				t + 60000);
		for (String d : new String[] { "DCIM/100MEDIA", "DCIM/101MEDIA", "DCIM" })
			new File(dir, d).setLastModified(t - 5 * 60000);
		return dir;
	}

	static void write(File f, byte[] data, long time) throws IOException {
		f.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(f)) {
			o.write(data);
		}
		f.setLastModified(time);
	}
}
