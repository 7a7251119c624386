/*
 * STAND-IN: a small working replacement for the app's book server, which can't be had here.
 * It serves, on loopback, the protocol that UtilsCstatus and SDownloadBook speak: form-encoded
 * POSTs to register, books (the catalog as JSON), book_info and purchase; part/<book>/<part>
 * redirects to file/<book>/<part> (GET with Range) or, for a paid book this user hasn't bought,
 * answers a preview named fake_book.zip; thumb/<book> serves the cover.
 * Its books are built at start from the plain source files of a books folder (stubs/books):
 * each folder holds book.properties (title, author, description, buy, order, the parts' file
 * lists, encrypted=yes, video=<path> for a generated placeholder video, pages=<folder> to take
 * the pages from a folder of the project, from.<path>=<file> for one file) and its pages.
 * Encrypted books get their .html pages encrypted with AES/CBC (the app's IV) under the key
 * that common/spacer.gif holds as 32 hex digits.
 * A book's signature is the MD5 of its index.html source, a part's the MD5 of its zip.
 */
package eu.jallara.eegguide;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Builds each book's zipped parts in memory from its source folder, then answers requests over
 * loopback from that set and from user and purchase records that are kept only in this object's
 * memory. The constructor runs rebuild before binding the port taken from the base URL. Because
 * rebuild and handle are both synchronized on the instance, and rebuild swaps in a complete new
 * map, a request sees either the old set of books or the new one, never a mix. Each request body
 * is read as a form, and its username and password are checked against the registered users; any
 * exception while answering becomes an empty 404. Ranges are honoured only in the form bytes=N-,
 * which gets a 206 carrying the bytes from offset N to the end.
 */
public class BookServer {
	static final String IV_HEX = "ad4d081fb1e9faeb3de318a5ebcdb112";

	static class Book {
		String name;
		Properties props = new Properties();
		String signature;
		TreeMap<String, byte[]> parts = new TreeMap<String, byte[]>();
		byte[] thumbnail;

		double price() {
			return Double.parseDouble(props.getProperty("buy", "0"));
		}
	}

	private final HttpServer server;
	private final String str_url;
	private final File books_folder;
	private final Map<String, String[]> users = new HashMap<String, String[]>(); // password, key
	private final Set<String> purchases = new HashSet<String>(); // user + "/" + book
	private Map<String, Book> books = new TreeMap<String, Book>();
	public String last_range = null; // the Range header of the last file request

	public BookServer(String str_url, File books_folder) throws IOException {
		this.str_url = str_url;
		this.books_folder = books_folder;
		rebuild();
		int int_port = new java.net.URL(str_url).getPort();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), int_port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** Builds the books again from their source files, as after the publisher changed one. */
	public synchronized void rebuild() throws IOException {
		Map<String, Book> new_books = new TreeMap<String, Book>();
		for (File dir : books_folder.listFiles(File::isDirectory)) {
			Book book = new Book();
			book.name = dir.getName();
			try (FileInputStream in = new FileInputStream(new File(dir, "book.properties"))) {
				book.props.load(new java.io.InputStreamReader(in, StandardCharsets.UTF_8));
			}
			File pages = book.props.containsKey("pages") ? new File(book.props.getProperty("pages")) : dir;
			book.signature = md5(Files.readAllBytes(new File(pages, "index.html").toPath()));
			book.thumbnail = Files.readAllBytes(new File(pages, "thumbnail.png").toPath());
			String str_key = md5(("key/" + book.name).getBytes(StandardCharsets.UTF_8));
			boolean bool_encrypted = "yes".equals(book.props.getProperty("encrypted"));
			for (int i = 1; book.props.containsKey("part" + i); i++) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
					for (String str_path : book.props.getProperty("part" + i).trim().split("\\s+")) {
						byte[] content;
						if (str_path.equals(book.props.getProperty("video"))) {
							content = new byte[700000]; // placeholder video, incompressible
							new Random(book.name.hashCode()).nextBytes(content);
						} else if (str_path.equals("common/spacer.gif")) {
							content = str_key.getBytes(StandardCharsets.US_ASCII);
						} else {
							String str_from = book.props.getProperty("from." + str_path);
							content = Files.readAllBytes((str_from != null ? new File(str_from) : new File(pages, str_path)).toPath());
							if (bool_encrypted && str_path.endsWith(".html")) {
								content = encrypt(content, str_key);
							}
						}
						ZipEntry entry = new ZipEntry(str_path);
						entry.setTime(0);
						zip.putNextEntry(entry);
						zip.write(content);
						zip.closeEntry();
					}
				}
				book.parts.put("part" + i + ".zip", bytes.toByteArray());
			}
			new_books.put(book.name, book);
		}
		books = new_books;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			String[] arr_path = exchange.getRequestURI().getPath().substring(1).split("/");
			Map<String, String> form = parse_form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String str_user = form.getOrDefault("username", "");
			String[] arr_user = users.get(str_user);
			boolean bool_user_ok = arr_user != null && arr_user[0].equals(form.getOrDefault("password", ""));
			switch (arr_path[0]) {
				case "register":
					answer(exchange, 200, register(str_user, form.getOrDefault("password", "")).getBytes(StandardCharsets.UTF_8), null);
					return;
				case "books":
					answer(exchange, 200, (bool_user_ok ? catalog(str_user) : "refused").getBytes(StandardCharsets.UTF_8), null);
					return;
				case "book_info":
					answer(exchange, 200, (books.containsKey(form.getOrDefault("name", "")) ? "yes" : "no").getBytes(StandardCharsets.UTF_8), null);
					return;
				case "purchase":
					if (bool_user_ok && books.containsKey(form.getOrDefault("name", ""))) {
						purchases.add(str_user + "/" + form.get("name"));
						answer(exchange, 200, "ok".getBytes(StandardCharsets.UTF_8), null);
					} else {
						answer(exchange, 200, "refused".getBytes(StandardCharsets.UTF_8), null);
					}
					return;
				case "thumb":
					answer(exchange, 200, books.get(arr_path[1]).thumbnail, null);
					return;
				case "part": {
					Book book = books.get(arr_path[1]);
					if (book.price() > 0 && !(bool_user_ok && purchases.contains(str_user + "/" + book.name))) {
						exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=fake_book.zip");
						answer(exchange, 200, book.parts.firstEntry().getValue(), null);
					} else {
						exchange.getResponseHeaders().set("Location", str_url + "file/" + arr_path[1] + "/" + arr_path[2]);
						answer(exchange, 302, new byte[0], null);
					}
					return;
				}
				case "file":
					last_range = exchange.getRequestHeaders().getFirst("Range");
					answer(exchange, 200, books.get(arr_path[1]).parts.get(arr_path[2]), exchange.getRequestHeaders().getFirst("Range"));
					return;
				default:
					answer(exchange, 404, new byte[0], null);
			}
		} catch (Exception e) {
			answer(exchange, 404, new byte[0], null);
		}
	}

	private String register(String str_user, String str_password) {
		if (str_password.isEmpty()) {
			return "empty_password";
		}
		if (!str_user.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return "wrong_email";
		}
		String[] arr_user = users.get(str_user);
		if (arr_user == null) {
			arr_user = new String[] {str_password, UUID.randomUUID().toString()};
			users.put(str_user, arr_user);
		} else if (!arr_user[0].equals(str_password)) {
			return "exists";
		}
		return "ok " + arr_user[1];
	}

	private String catalog(String str_user) throws Exception {
		org.json.JSONArray arr_books = new org.json.JSONArray();
		for (Book book : books.values()) {
			org.json.JSONObject json = new org.json.JSONObject();
			json.put("name", book.name);
			json.put("title", book.props.getProperty("title", ""));
			json.put("description", book.props.getProperty("description", ""));
			json.put("author", book.props.getProperty("author", ""));
			json.put("thumbnail", "thumbnail.png");
			json.put("thumbnail_url", str_url + "thumb/" + book.name);
			json.put("signature", book.signature);
			json.put("buy", purchases.contains(str_user + "/" + book.name) ? -book.price() : book.price());
			json.put("order", Integer.parseInt(book.props.getProperty("order", "0")));
			org.json.JSONArray arr_parts = new org.json.JSONArray();
			long long_size = 0;
			for (Map.Entry<String, byte[]> part : book.parts.entrySet()) {
				org.json.JSONObject json_part = new org.json.JSONObject();
				json_part.put("name", part.getKey());
				json_part.put("url", str_url + "part/" + book.name + "/" + part.getKey());
				json_part.put("signature", md5(part.getValue()));
				json_part.put("size", part.getValue().length);
				long_size += part.getValue().length;
				arr_parts.put(json_part);
			}
			json.put("size", long_size);
			json.put("parts", arr_parts);
			arr_books.put(json);
		}
		return new org.json.JSONObject().put("books", arr_books).toString();
	}

	// 206 with the asked range "bytes=N-", or the whole file
	private static void answer(HttpExchange exchange, int int_code, byte[] content, String str_range) throws IOException {
		int int_from = 0;
		if (str_range != null && str_range.matches("bytes=\\d+-")) {
			int_from = Integer.parseInt(str_range.substring(6, str_range.length() - 1));
			exchange.getResponseHeaders().set("Content-Range", "bytes " + int_from + "-" + (content.length - 1) + "/" + content.length);
			int_code = 206;
		}
		int int_length = content.length - int_from;
		exchange.sendResponseHeaders(int_code, int_length == 0 ? -1 : int_length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(content, int_from, int_length);
		}
	}

	private static Map<String, String> parse_form(String str_body) {
		Map<String, String> form = new HashMap<String, String>();
		for (String str_pair : str_body.split("&")) {
			int i = str_pair.indexOf('=');
			if (i > 0) {
				form.put(URLDecoder.decode(str_pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(str_pair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	static byte[] encrypt(byte[] content, String str_key_hex) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(hex(str_key_hex), "AES"), new IvParameterSpec(hex(IV_HEX)));
			return cipher.doFinal(content);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static byte[] hex(String str_hex) {
		byte[] bytes = new byte[str_hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(str_hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	static String md5(byte[] content) {
		try {
			StringBuilder str_hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
				str_hex.append(String.format("%02x", b));
			}
			return str_hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
