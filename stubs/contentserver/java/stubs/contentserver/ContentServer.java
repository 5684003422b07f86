// Stand-in for the content server (the content-delivery service that RemoteResource and
// UnityContentDistributionConfig name): a small working replacement on this machine that serves
// the files of a folder over HTTP on localhost, in the three requests the code makes of it.
package stubs.contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

/**
 * The content server on this machine. The code builds its URLs as the server's address, a bucket
 * prefix, then {@code entry_by_path/content/?path=/NAME} for a file,
 * {@code entry_by_path/?path=/NAME} for the entry information of a file (its size, hash and
 * current version, which getInfoForEntry reads) and the bare prefix for the current release. Any
 * bucket prefix is served. NAME is a file of the folder; a package {@code NAME.tar.gz} that is
 * not a file there is packed from the folder {@code NAME} on request, so the placeholder
 * packages stay plain files. A name that is neither is answered 404, as the real server does.
 */
public final class ContentServer {
	/** The system property that points the code at a content server: its address. */
	public static final String SETTING = "content.server";

	/** The folder served by default: the placeholder venue and event packages. */
	public static final Path FILES = Paths.get("stubs/contentserver/files");

	private static final String CONTENT = "entry_by_path/content/";
	private static final String ENTRY = "entry_by_path/";
	private static final String PACKAGE = ".tar.gz";

	private static HttpServer server;
	private static String address;

	private ContentServer() {
	}

	/** Starts the server on the default folder; see {@link #start(Path)}. */
	public static String start() {
		return start(FILES);
	}

	/**
	 * Starts the server (once) on a free port of localhost, serving the given folder, and sets the
	 * system property {@link #SETTING} to its address, which points the code at it.
	 *
	 * @return the server's address, {@code http://localhost:PORT}
	 */
	public static synchronized String start(Path folder) {
		if (server == null) {
			try {
				server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			} catch (IOException e) {
				throw new IllegalStateException("The content server can't listen on localhost", e);
			}
			server.createContext("/", exchange -> serve(folder, exchange));
			server.start();
			address = "http://localhost:" + server.getAddress().getPort();
		}
		System.setProperty(SETTING, address);
		return address;
	}

	private static void serve(Path folder, HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		String name = query != null && query.startsWith("path=") ? query.substring(5).replaceFirst("^/+", "") : null;
		byte[] body = null;
		String type = "application/json";
		if (path.endsWith("/" + CONTENT) && name != null) {
			body = read(folder, name);
			type = "application/octet-stream";
		} else if (path.endsWith("/" + ENTRY) && name != null) {
			byte[] content = read(folder, name);
			if (content != null) {
				String hash = md5(content);
				body = ("{\"path\":\"/" + name + "\",\"content_size\":" + content.length + ",\"content_hash\":\"" + hash
						+ "\",\"current_versionid\":\"" + hash + "\"}").getBytes(StandardCharsets.UTF_8);
			}
		} else if (path.endsWith("/") && name == null) {
			body = "{\"releaseid\":\"local\",\"releasenum\":1}".getBytes(StandardCharsets.UTF_8);
		}
		if (body == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	/** The bytes of a file of the folder, a package packed from its folder, or null. */
	private static byte[] read(Path folder, String name) throws IOException {
		Path file = folder.resolve(name).normalize();
		if (!file.startsWith(folder.normalize())) {
			return null;
		}
		if (Files.isRegularFile(file)) {
			return Files.readAllBytes(file);
		}
		Path packageFolder = folder.resolve(name.substring(0, Math.max(0, name.length() - PACKAGE.length()))).normalize();
		if (name.endsWith(PACKAGE) && Files.isDirectory(packageFolder) && packageFolder.startsWith(folder.normalize())) {
			return pack(packageFolder);
		}
		return null;
	}

	/** A tar.gz of the files of a folder, named relative to it, in name order. */
	private static byte[] pack(Path packageFolder) throws IOException {
		List<Path> files;
		try (Stream<Path> walk = Files.walk(packageFolder)) {
			files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes))) {
			for (Path file : files) {
				TarArchiveEntry entry = new TarArchiveEntry(packageFolder.relativize(file).toString().replace('\\', '/'));
				byte[] content = Files.readAllBytes(file);
				entry.setSize(content.length);
				entry.setModTime(0);
				tar.putArchiveEntry(entry);
				tar.write(content);
				tar.closeArchiveEntry();
			}
		}
		return bytes.toByteArray();
	}

	private static String md5(byte[] content) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(content)) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
