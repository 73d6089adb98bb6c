// Stand-in for the Wi-Fi SD card device that com.lz.share.DeviceClient talks to (the real one can't
// be had). A JDK HTTP server on 127.0.0.1 (or another loopback address) serving a folder of sample
// files ("root": its sub folders are the card's folders) through the device's commands, in one of
// the two firmware families:
//   legacy = true : GET /client?command=..., /config, /publicdir/sendurl, /logout, /upload
//   legacy = false: GET /pdclient.cgi[?command=...], a "Pandora" with SD/USB card modes and repeater
// Both: POST /upload (multipart, com.alvetia.net.FileUploader; success is an empty 200, as FileUploader
// closes the connection before reading a body and would fail on one), GET /upload?DEL=<path>,
// /client?command=GETFILELIST|upload, and the files themselves (GET/HEAD, Range) at their path.
// XML is what com.lz.share.{FolderListParser, PhotoListParser, PhotoXmlHandler, WifiConfigHandler}
// read. Bodies carry no charset: legacy GB2312, Pandora UTF-8, GETFILELIST GB2312 (what
// HttpRequester and the parsers decode). Times: legacy lists give packed DOS times, Pandora lists
// Unix seconds, GETFILELIST always DOS times; all from the files' lastModified.
// Wi-Fi settings follow the screens (CardSettingActivity, PandoraSetting): <password>/pass=/password=
// is the Wi-Fi password, <auth>/auth= is the access password that Login checks (setPassword).
// For the downloads: cutDownloadsAfter(n) breaks file bodies off after n bytes.
package standin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static standin.DeviceCard.xml;

public class DeviceServer {
	private static final Charset UTF8 = StandardCharsets.UTF_8;
	private final HttpServer server;
	private final ExecutorService pool;
	private final boolean legacy;
	private final File sdRoot;
	private volatile File usbRoot;
	private volatile boolean usbMode, loggedIn, uploadEnabled = true, cardFull;
	private volatile long cutAfter = -1;
	private volatile String mac = "001701A1B2C3", version = "2.1.7", model = "A", serial = "17";
	private final Map<String, String> config = Collections.synchronizedMap(new LinkedHashMap<String, String>());
	private final List<File> uploads = Collections.synchronizedList(new ArrayList<File>());
	private final List<String> deleted = Collections.synchronizedList(new ArrayList<String>());
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final AtomicInteger reboots = new AtomicInteger();

	/** Starts on a free port. */
	public static DeviceServer start(File root, boolean legacy) { return start(root, legacy, 0); }

	/** Starts on 127.0.0.1:port (0 = a free port). */
	public static DeviceServer start(File root, boolean legacy, int port) { return start(root, legacy, "127.0.0.1", port); }

	/**
	 * Starts on address:port. HttpRequester only sends when DeviceClient.host equals the DHCP
	 * gateway as "a.b.c.d", i.e. with no port: that needs port 80, and as the backend stand-in
	 * holds 127.0.0.1:80, another loopback address, e.g. start(root, legacy, "127.0.0.2", 80).
	 */
	public static DeviceServer start(File root, boolean legacy, String address, int port) {
		try {
			return new DeviceServer(root, legacy, address, port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes a small sample card into dir (see DeviceCard.makeSampleCard) and returns dir. */
	public static File makeSampleCard(File dir) {
		try {
			return DeviceCard.makeSampleCard(dir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private DeviceServer(File root, boolean legacy, String address, int port) throws IOException {
		this.sdRoot = root.getAbsoluteFile();
		this.legacy = legacy;
		String[] init = { "ssid", legacy ? "Camera Card" : "Pandora", "password", "88888888", "auth", "admin", "channel", "6",
				"pwtype", "WPA2", "repeater", "0" };
		for (int i = 0; i < init.length; i += 2) config.put(init[i], init[i + 1]);
		for (int i = 1; i <= 3; i++)
			for (String k : new String[] { "repeater_ap", "repeater_pwd", "repeater_ty" }) config.put(k + i, "");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 32);
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "device-standin");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.createContext("/", this::handle);
		server.start();
	}

	// ---- API for the start command and tests ----
	public int port() { return server.getAddress().getPort(); }

	/**
	 * "127.0.0.1:<port>", the value for DeviceClient.host. On port 80 it is the bare address: only
	 * that form can equal the DHCP gateway string HttpRequester compares DeviceClient.host with.
	 */
	public String host() {
		String ip = server.getAddress().getAddress().getHostAddress();
		return port() == 80 ? ip : ip + ":" + port();
	}
	public void stop() {
		server.stop(0);
		pool.shutdownNow();
	}
	public boolean isLegacy() { return legacy; }

	/** The access password Login checks (the config's "auth"); null or "" lets every login in. Default "admin". */
	public void setPassword(String password) { config.put("auth", password == null ? "" : password); }
	public String password() { return config.get("auth"); }
	public boolean isLoggedIn() { return loggedIn; }

	/**
	 * The stored Wi-Fi config, live (tests may preset it): ssid, password (Wi-Fi), auth (access),
	 * channel, pwtype, repeater, repeater_ap1..3, repeater_pwd1..3, repeater_ty1..3; writes through
	 * /config?ssid=.. or sconfig keep every parameter they send under its own name.
	 */
	public Map<String, String> wifiConfig() { return config; }

	/** Files written by POST /upload, in order. */
	public List<File> uploadedFiles() { return new ArrayList<File>(uploads); }

	/** Deleted paths in the "A:\DCIM\100MEDIA\IMG_0001.JPG" form, in order. */
	public List<String> deletedPaths() { return new ArrayList<String>(deleted); }

	/** Every request as "METHOD /raw/path?raw-query". */
	public List<String> requests() { return new ArrayList<String>(requests); }

	/** Count of /config?reset=1, reboot and reset commands. */
	public int rebootCount() { return reboots.get(); }
	public boolean isUsbMode() { return usbMode; }
	public void setUsbMode(boolean usb) { usbMode = usb; }

	/** The folder served in USB card mode (Pandora); null (default) = no USB storage, empty lists. */
	public void setUsbRoot(File root) { usbRoot = root == null ? null : root.getAbsoluteFile(); }

	/** The folder served now: root, or the USB folder in USB mode. */
	public File root() { return usbMode ? usbRoot : sdRoot; }

	/** Answer of /client?command=upload ("true" by default); when false POST /upload gets 403. */
	public void setUploadEnabled(boolean enabled) { uploadEnabled = enabled; }

	/** When true POST /upload answers 500 (card full). */
	public void setCardFull(boolean full) { cardFull = full; }

	/**
	 * From now on a file body (GET of a file, ranged or not) breaks off after that many bytes: the
	 * headers announce the full length, the connection drops mid-transfer, as when the Wi-Fi goes.
	 * A negative count (the default) serves whole bodies again.
	 */
	public void cutDownloadsAfter(long bytes) { cutAfter = bytes; }

	/** MAC as the device reports it; characters 2..5 are read as a number ("holeversion", 1701). */
	public void setMac(String mac) { this.mac = mac; }
	public String mac() { return mac; }
	public void setVersion(String version, String model, String serialNumber) {
		this.version = version;
		this.model = model;
		this.serial = serialNumber;
	}

	/** The createTime this device gives the file in GetFiles/Getallfiles/maxtime. */
	public long timeOf(File f) { return legacy ? DeviceCard.dosTime(f.lastModified()) : f.lastModified() / 1000; }

	/** Packed DOS date/time as in GETFILELIST (and legacy lists). */
	public static long dosTime(long millis) { return DeviceCard.dosTime(millis); }

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			requests.add(ex.getRequestMethod() + " " + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
			Map<String, String> q = query(uri.getRawQuery());
			String path = uri.getPath();
			String cmd = q.containsKey("command") ? q.get("command").toLowerCase() : "";
			if ("POST".equalsIgnoreCase(ex.getRequestMethod())) {
				if (path.equalsIgnoreCase("/upload")) upload(ex);
				else send(ex, 404, "text/plain", new byte[0]);
			} else if (path.equals("/pdclient.cgi") || path.equals("/client")) {
				// Pandora answers /client only for what DeviceClient sends there whatever the family.
				boolean both = cmd.equals("getfilelist") || cmd.equals("upload") || cmd.equals("thumbnail");
				String r = path.equals("/client") ? (legacy || both ? common(ex, cmd, q) : null) : (legacy ? null : pdclient(ex, cmd, q));
				if (r == null) send(ex, 404, "text/plain", new byte[0]);
				else if (r != SENT) text(ex, r);
			} else if (legacy && path.equals("/config")) {
				legacyConfig(ex, q);
			} else if (legacy && path.equals("/publicdir/sendurl")) {
				text(ex, login(q.get("password")));
			} else if (legacy && path.equals("/logout")) {
				text(ex, logout());
			} else if (path.equalsIgnoreCase("/upload") && q.containsKey("DEL")) {
				delete(ex, q.get("DEL"));
			} else if (path.equals("/download")) {
				serve(ex, DeviceCard.resolve(root(), q.get("file")));
			} else {
				serve(ex, DeviceCard.resolve(root(), path));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF8));
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private static final String SENT = new String(); // compared by identity

	/** Commands both families answer: the XML to send, SENT when already sent, null when cmd is none of them. */
	private String common(HttpExchange ex, String cmd, Map<String, String> q) throws IOException {
		switch (cmd) {
		case "version":
			return "<device><version>" + xml(version) + "</version><model>" + xml(model) + "</model><serialNumber>" + xml(serial)
					+ "</serialNumber><name>" + xml(legacy ? "Camera Card" : "Pandora") + "</name><mac>" + xml(mac) + "</mac></device>";
		case "maxtime": return maxTime(num(q.get("filetype"), 0));
		case "devicemac": return "<device><mac>" + xml(mac) + "</mac></device>";
		case "getfolders": return folders((int) num(q.get("FolderType"), 0));
		case "getfiles": return filesInFolder(q);
		case "getallfiles": return allFiles(q);
		case "login": return login(q.get("password"));
		case "logout": return logout();
		case "upload": return "<upload>" + uploadEnabled + "</upload>";
		case "getfilelist":
			String tree = fileTree(q.get("dir"));
			if (tree == null) send(ex, 404, "text/plain", new byte[0]);
			else send(ex, 200, "text/xml", tree.getBytes(DeviceCard.GB2312));
			return SENT;
		case "thumbnail":
			File f = DeviceCard.resolve(root(), q.get("path"));
			if ((f == null || !f.isFile()) && q.get("fname") != null) {
				File dir = folder(q.get("fdir"));
				f = dir == null ? null : DeviceCard.resolve(dir, q.get("fname"));
			}
			if (f == null || !f.isFile()) send(ex, 404, "text/plain", new byte[0]);
			else send(ex, 200, "image/jpeg", DeviceCard.thumbnail(f));
			return SENT;
		default:
			return null;
		}
	}

	private String pdclient(HttpExchange ex, String cmd, Map<String, String> q) throws IOException {
		switch (cmd) {
		case "": // the probe: count = storage volumes present
			boolean sd = sdRoot.isDirectory(), usb = usbRoot != null && usbRoot.isDirectory();
			return "<pandora><count>" + ((sd ? 1 : 0) + (usb ? 1 : 0)) + "</count>" + (sd ? "<storage>SD</storage>" : "")
					+ (usb ? "<storage>USB</storage>" : "") + "</pandora>";
		case "gconfig": return configXml(true);
		case "sconfig":
			for (Map.Entry<String, String> e : q.entrySet())
				if (!e.getKey().equalsIgnoreCase("command") && !e.getKey().equalsIgnoreCase("time"))
					config.put(e.getKey().toLowerCase(), e.getValue());
			return "<sconfig>1</sconfig>";
		case "reboot":
		case "reset":
			reboots.incrementAndGet();
			loggedIn = false;
			return "<reboot>1</reboot>";
		case "setcardmode":
			usbMode = "usb".equalsIgnoreCase(q.get("mode"));
			return "<card><mode>" + (usbMode ? "USB" : "SD") + "</mode></card>";
		case "getcardmode": return "<card><mode>" + (usbMode ? "USB" : "SD") + "</mode></card>";
		default:
			return common(ex, cmd, q);
		}
	}

	private void legacyConfig(HttpExchange ex, Map<String, String> q) throws IOException {
		if (q.containsKey("reset")) {
			reboots.incrementAndGet();
			loggedIn = false;
			text(ex, "<config>reset</config>");
		} else if (q.containsKey("ssid")) {
			config.put("ssid", q.get("ssid"));
			if (q.containsKey("pass")) config.put("password", q.get("pass"));
			if (q.containsKey("channel")) config.put("channel", q.get("channel"));
			if (q.containsKey("auth")) config.put("auth", q.get("auth"));
			text(ex, "<config>1</config>");
		} else {
			text(ex, configXml(false));
		}
	}

	private String configXml(boolean repeater) {
		StringBuilder b = new StringBuilder("<device>");
		b.append("<ssid>").append(xml(config.get("ssid"))).append("</ssid><password>").append(xml(config.get("password")))
				.append("</password><auth>").append(xml(config.get("auth"))).append("</auth><chanel>")
				.append(num(config.get("channel"), 6)).append("</chanel><mac>").append(xml(mac)).append("</mac>");
		if (repeater) {
			boolean on = num(config.get("repeater"), 0) == 1;
			String ap1 = config.get("repeater_ap1");
			b.append("<repeater>").append(on ? 1 : 0).append("</repeater><wanstat>")
					.append(on && ap1 != null ? xml(ap1) : "").append("</wanstat>");
			for (int i = 1; i <= 3; i++)
				for (String k : new String[] { "repeater_ap", "repeater_pwd", "repeater_ty" })
					b.append('<').append(k).append(i).append('>').append(xml(config.get(k + i))).append("</").append(k)
							.append(i).append('>');
		}
		return b.append("</device>").toString();
	}

	private String login(String given) {
		String want = config.get("auth");
		loggedIn = want == null || want.isEmpty() || want.equals(given);
		return "<clientLogin>" + (loggedIn ? 1 : 0) + "</clientLogin>";
	}

	private String logout() {
		loggedIn = false;
		return "<clientLogout>1</clientLogout>";
	}

	// ---- lists ----

	/** A folder from folderDir/fdir: a path ("/DCIM/100MEDIA", "A:\DCIM\100MEDIA") or a folder name. */
	private File folder(String p) {
		File root = root();
		if (root == null || p == null || p.isEmpty()) return null;
		File d = DeviceCard.resolve(root, p);
		if (d != null && d.isDirectory()) return d;
		for (File f : DeviceCard.folders(root, -1))
			if (f.getName().equalsIgnoreCase(p.replace('\\', '/').replaceAll("^.*/", ""))) return f;
		return null;
	}

	private String folders(int type) {
		File root = root();
		StringBuilder b = new StringBuilder("<folders>");
		if (root != null)
			for (File d : DeviceCard.folders(root, type))
				b.append("<folder type=\"").append(type).append("\"><name>").append(xml(d.getName())).append("</name><fileCount>")
						.append(DeviceCard.files(d, type).size()).append("</fileCount><path>")
						.append(xml(DeviceCard.rel(root, d))).append("</path></folder>");
		return b.append("</folders>").toString();
	}

	private String entry(File root, File f) {
		int k = DeviceCard.kind(f.getName());
		String tag = k == 1 ? "file" : "photo", rel = DeviceCard.rel(root, f);
		File dir = f.getParentFile();
		String fdir = legacy ? dir.getName() : DeviceCard.rel(root, dir);
		String base = "http://" + host();
		// The second parameter is the folder key UpdatePhotoService takes (name legacy, path Pandora).
		String thumb = base + (legacy ? "/client" : "/pdclient.cgi") + "?command=thumbnail&fdir=" + DeviceCard.enc(fdir, UTF8)
				+ "&fname=" + DeviceCard.enc(f.getName(), UTF8) + "&path=" + DeviceCard.enc(rel, UTF8);
		return "<" + tag + " type=\"" + k + "\"><name>" + xml(f.getName()) + "</name><fileSize>" + f.length()
				+ "</fileSize><createTime>" + timeOf(f) + "</createTime><thumbURL>" + xml(thumb) + "</thumbURL><imgURL>"
				+ xml(base + DeviceCard.enc(rel, UTF8)) + "</imgURL></" + tag + ">";
	}

	private String filesInFolder(Map<String, String> q) {
		File root = root(), dir = folder(q.get("folderDir"));
		int type = (int) num(q.get("showFileType"), 0);
		int page = (int) Math.max(1, num(q.get("pageId"), 1)), size = (int) num(q.get("pageNum"), 0);
		List<File> all = dir == null ? new ArrayList<File>() : DeviceCard.files(dir, type);
		int from = size > 0 ? Math.min(all.size(), (page - 1) * size) : 0;
		int to = size > 0 ? Math.min(all.size(), from + size) : all.size();
		StringBuilder b = new StringBuilder("<files><count>").append(all.size()).append("</count>");
		for (File f : all.subList(from, to))
			b.append(entry(root, f));
		return b.append("</files>").toString();
	}

	private List<File> everyFile(int type) {
		List<File> out = new ArrayList<File>();
		File root = root();
		if (root != null)
			for (File d : DeviceCard.folders(root, type))
				out.addAll(DeviceCard.files(d, type));
		out.sort((a, b) -> timeOf(a) != timeOf(b) ? Long.compare(timeOf(a), timeOf(b)) : a.getName().compareToIgnoreCase(b.getName()));
		return out;
	}

	/** Files after (ctime|filetime, filename), oldest first. */
	private String allFiles(Map<String, String> q) {
		int type = (int) num(q.get("fileType"), 0);
		long since = num(q.containsKey("ctime") ? q.get("ctime") : q.get("filetime"), 0);
		String after = q.get("filename");
		StringBuilder b = new StringBuilder("<files>");
		for (File f : everyFile(type)) {
			long t = timeOf(f);
			if (t > since || (t == since && after != null && !after.isEmpty() && f.getName().compareToIgnoreCase(after) > 0))
				b.append(entry(root(), f));
		}
		return b.append("</files>").toString();
	}

	private String maxTime(long type) {
		List<File> all = everyFile((int) type);
		File last = all.isEmpty() ? null : all.get(all.size() - 1);
		return "<device><name>" + (last == null ? "" : xml(last.getName())) + "</name><timestamp>"
				+ (last == null ? 0 : timeOf(last)) + "</timestamp></device>";
	}

	/** GETFILELIST: folders (type 3) and files (type 4) directly in dir; null when no such folder. */
	private String fileTree(String dirParam) {
		File root = root();
		File d = dirParam == null ? root : DeviceCard.resolve(root, dirParam);
		if (d == null || !d.isDirectory()) return null;
		String base = "http://" + host();
		StringBuilder b = new StringBuilder("<files>");
		for (File k : DeviceCard.sorted(d)) {
			if (k.getName().startsWith(".")) continue;
			String drive = DeviceCard.enc(DeviceCard.drivePath(root, k), DeviceCard.GB2312);
			// Folder URLs carry the path as the 3rd "=" field, file URLs as the 2nd (FileListActive).
			String url = k.isDirectory() ? base + "/client?command=GETFILELIST&dir=" + drive : base + "/download?file=" + drive;
			b.append("<file type=\"").append(k.isDirectory() ? 3 : 4).append("\"><name>").append(xml(k.getName()))
					.append("</name><fileSize>").append(k.isDirectory() ? 0 : k.length()).append("</fileSize><createTime>")
					.append(DeviceCard.dosTime(k.lastModified())).append("</createTime><imgURL>").append(xml(url))
					.append("</imgURL></file>");
		}
		return b.append("</files>").toString();
	}

	// ---- files: serve, upload, delete ----

	private void serve(HttpExchange ex, File f) throws IOException {
		if (f == null || !f.isFile()) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		long len = f.length(), start = 0, end = len - 1;
		int code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		ex.getResponseHeaders().set("Content-Type", DeviceCard.mime(f.getName()));
		if (range != null && range.trim().toLowerCase().startsWith("bytes=")) {
			String spec = range.trim().substring(6).split(",")[0].trim();
			int dash = spec.indexOf('-');
			String a = dash < 0 ? spec : spec.substring(0, dash).trim(), z = dash < 0 ? "" : spec.substring(dash + 1).trim();
			if (a.isEmpty()) {
				start = Math.max(0, len - num(z, 0));
			} else {
				start = num(a, 0);
				if (!z.isEmpty()) end = Math.min(len - 1, num(z, len - 1));
			}
			if (start >= len || start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
		}
		long n = end - start + 1;
		if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(n));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, n > 0 ? n : -1);
		long cut = cutAfter, left = cut >= 0 ? Math.min(n, cut) : n;
		OutputStream out = ex.getResponseBody();
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			in.seek(start);
			byte[] buf = new byte[32768];
			while (left > 0) {
				int r = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (r < 0) break;
				out.write(buf, 0, r);
				left -= r;
			}
		}
		if (cut >= 0 && cut < n) {
			out.flush(); // the exchange's close then finds the body short and drops the connection
			return;
		}
		out.close();
	}

	private static final Pattern NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");

	/** multipart/form-data: fields time (yyyy:MM:dd:HH:mm:ss), dir (URL-encoded "A:\..."), file "upload-file". */
	private void upload(HttpExchange ex) throws IOException {
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		if (!uploadEnabled || cardFull) {
			text(ex, uploadEnabled ? 500 : 403, "<upload>" + (cardFull ? "full" : "false") + "</upload>");
			return;
		}
		String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		Matcher bm = Pattern.compile("(?i)boundary=\"?([^\";]+)").matcher(ct);
		if (!bm.find()) {
			text(ex, 400, "<upload>0</upload>");
			return;
		}
		byte[] delim = ("--" + bm.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		String fileName = null;
		byte[] data = null;
		int at = indexOf(body, delim, 0);
		while (at >= 0) {
			int s = at + delim.length, next = indexOf(body, delim, s);
			if (s + 1 < body.length && body[s] == '-' && body[s + 1] == '-') break;
			if (s + 1 < body.length && body[s] == '\r' && body[s + 1] == '\n') s += 2;
			int e = next < 0 ? body.length : next, he = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), s);
			if (he < 0 || he > e) break;
			String head = new String(body, s, he - s, StandardCharsets.ISO_8859_1);
			int cs = he + 4, ce = e;
			if (ce - 2 >= cs && body[ce - 2] == '\r' && body[ce - 1] == '\n') ce -= 2;
			Matcher fm = FILENAME.matcher(head), nm = NAME.matcher(head);
			if (fm.find()) {
				fileName = DeviceCard.dec(fm.group(1));
				data = java.util.Arrays.copyOfRange(body, cs, ce);
			} else if (nm.find()) {
				fields.put(nm.group(1), new String(body, cs, ce - cs, UTF8));
			}
			at = next;
		}
		File root = root();
		File dir = DeviceCard.resolve(root, fields.containsKey("dir") ? DeviceCard.dec(fields.get("dir")) : "A:\\");
		String base = fileName == null ? "" : new File(fileName.replace('\\', '/')).getName();
		if (data == null || dir == null || base.isEmpty() || base.startsWith(".")) {
			text(ex, 400, "<upload>0</upload>");
			return;
		}
		long time = System.currentTimeMillis();
		try {
			time = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss").parse(fields.get("time")).getTime();
		} catch (Exception ignored) {
		}
		File out = new File(dir, base);
		DeviceCard.write(out, data, time);
		uploads.add(out);
		send(ex, 200, "text/xml", new byte[0]);
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer: for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++)
				if (hay[i + j] != needle[j]) continue outer;
			return i;
		}
		return -1;
	}

	private void delete(HttpExchange ex, String key) throws IOException {
		File root = root(), f = DeviceCard.resolve(root, key);
		if (f == null || !f.exists() || f.getAbsoluteFile().equals(root)) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		String drive = DeviceCard.drivePath(root, f);
		deleteTree(f);
		deleted.add(drive);
		text(ex, "<delete>1</delete>");
	}

	private static void deleteTree(File f) {
		for (File k : DeviceCard.sorted(f.isDirectory() ? f : null))
			deleteTree(k);
		f.delete();
	}

	// ---- plumbing ----

	private static Map<String, String> query(String raw) {
		Map<String, String> m = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		if (raw != null)
			for (String part : raw.split("&")) {
				if (part.isEmpty()) continue;
				int eq = part.indexOf('=');
				m.put(DeviceCard.dec(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : DeviceCard.dec(part.substring(eq + 1)));
			}
		return m;
	}

	private static long num(String s, long dflt) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return dflt;
		}
	}

	private void text(HttpExchange ex, String body) throws IOException { text(ex, 200, body); }

	private void text(HttpExchange ex, int code, String body) throws IOException {
		send(ex, code, "text/xml", body.getBytes(legacy ? DeviceCard.GB2312 : UTF8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
			ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		if (data.length > 0)
			try (OutputStream out = ex.getResponseBody()) {
				out.write(data);
			}
	}

	/** java standin.DeviceServer [root|-] [legacy|pandora] [port] [address]: serves root (or a new sample card). */
	public static void main(String[] args) throws Exception {
		File root = args.length > 0 && !args[0].equals("-") ? new File(args[0])
				: makeSampleCard(Files.createTempDirectory("card").toFile());
		boolean legacy = args.length < 2 || !args[1].equalsIgnoreCase("pandora");
		DeviceServer s = start(root, legacy, args.length > 3 ? args[3] : "127.0.0.1", args.length > 2 ? Integer.parseInt(args[2]) : 0);
		System.out.println("device stand-in (" + (legacy ? "legacy /client" : "Pandora /pdclient.cgi") + ") at http://"
				+ s.host() + "/ serving " + root);
		Thread.currentThread().join();
	}
}
