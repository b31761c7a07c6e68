// Stands in for outside services that can't be had here: the Lua script update server, the cloud parser,
// the log collector, the library file server and video sites. A JDK HttpServer on 127.0.0.1:80 (needs root), routed
// by the Host header; stubs/hosts maps the names to 127.0.0.1.
// Run: java -Djdk.net.hosts.file=stubs/hosts stubs/services/ServicesStandIn.java    Tests: services.ServicesStandIn.start()
package services;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ServicesStandIn {
	/** Static files: <www>/<host>/<path>. */
	public static File www = new File(System.getProperty("services.www", "stubs/services/www"));
	/** Decoded lines that reached the log collector, in order. */
	public static final List<String> uploadedLogs = Collections.synchronizedList(new ArrayList<String>());
	/** The script set that the update server zips. */
	static final File lua = new File("stubs/services/lua");
	static final String LUA_ZIP_PATH = "/upgrade/lua.zip";
	static final Pattern MEDIA_LINK = Pattern.compile("[^\"'\\s<>=()]+\\.(mp4|m3u8|flv|ts)\\b[^\"'\\s<>]*");
	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 80), 0);
		server.createContext("/", ServicesStandIn::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("services stand-in on 127.0.0.1:80, www=" + www);
	}

	static void handle(HttpExchange ex) throws IOException {
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
		String path = ex.getRequestURI().getPath();
		if (host.equals("update.example") && path.equals("/upgrade/Service/component")) {
			String md5 = md5(luaZip());
			send(ex, 200, ("{\"version\":\"" + md5.substring(0, 8) + "\",\"downUrl\":\"http://update.example" + LUA_ZIP_PATH
					+ "\",\"md5\":\"" + md5 + "\"}").getBytes(UTF_8));
		} else if (host.equals("update.example") && path.equals(LUA_ZIP_PATH)) {
			send(ex, 200, luaZip());
		} else if (host.equals("parser.example") && path.equals("/getUrl")) {
			send(ex, 200, parse(param(ex, "page")).getBytes(UTF_8));
		} else if (host.equals("log.vendor.example") && path.equals("/uploadlog/")) {
			String line = param(ex, "log");
			System.out.println("log: " + line);
			uploadedLogs.add(line);
			send(ex, 200, new byte[0]);
		} else {
			File file = new File(new File(www, host), path);
			File source = new File(file.getPath().replaceFirst("\\.md5$", ""));
			if (file.isFile()) {
				sendFile(ex, file);
			} else if (path.endsWith(".md5") && source.isFile()) {
				send(ex, 200, md5(Files.readAllBytes(source.toPath())).getBytes(UTF_8));
			} else {
				send(ex, 404, "not found".getBytes(UTF_8));
			}
		}
	}

	/** The cloud parser: the page's first media link, as CloundParser and Json2Object read it. */
	static String parse(String page) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(page).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			Matcher link = MEDIA_LINK.matcher(new String(conn.getInputStream().readAllBytes(), UTF_8));
			if (link.find()) {
				String url = new URL(new URL(page), link.group()).toString();
				return "[{\"playFlag\":0,\"page\":\"" + json(page) + "\",\"curext\":\"" + link.group(1)
						+ "\",\"urllist\":[{\"bittype\":\"HD\",\"dullist\":[{\"url\":\"" + json(url) + "\"}]}]}]";
			}
		} catch (IOException e) {
			System.out.println("parser: " + page + ": " + e);
		}
		return "[{\"status\":404}]";
	}

	/** The files of the script set, flat, as UpdaterImp unzips them; entry times from the files keep the md5 steady. */
	static byte[] luaZip() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		File[] files = lua.listFiles(File::isFile);
		if (files != null) {
			Arrays.sort(files);
			for (File f : files) {
				ZipEntry entry = new ZipEntry(f.getName());
				entry.setTime(f.lastModified());
				zip.putNextEntry(entry);
				zip.write(Files.readAllBytes(f.toPath()));
				zip.closeEntry();
			}
		}
		zip.close();
		return out.toByteArray();
	}

	/** A static file; "Range: bytes=from-[to]" answers 206, as a video site does. */
	static void sendFile(HttpExchange ex, File file) throws IOException {
		byte[] body = Files.readAllBytes(file.toPath());
		String type = file.getName().endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : URLConnection.guessContentTypeFromName(file.getName());
		ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
		if (range.matches() && Integer.parseInt(range.group(1)) < body.length) {
			int from = Integer.parseInt(range.group(1));
			int to = range.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(range.group(2)), body.length - 1);
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
			send(ex, 206, Arrays.copyOfRange(body, from, to + 1));
		} else {
			send(ex, 200, body);
		}
	}

	static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		boolean head = ex.getRequestMethod().equals("HEAD");
		ex.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
		if (!head) {
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	static String param(HttpExchange ex, String name) {
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), UTF_8);
			}
		}
		return null;
	}

	static String md5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static String json(String s) {
		return s.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
