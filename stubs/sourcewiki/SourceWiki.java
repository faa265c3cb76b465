/*
 * Stand-in for the source wiki (www.c2.com, c2.com), a server on the internet, and for the wiki
 * hosts that the client programs name (wiki.example, hoop.example). Programs reach it as their
 * HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT). It answers the source-wiki
 * requests that TranslatorWikiWikiWeb makes from a folder of page files, and passes every request
 * for another host on to the Hoop server, which serves the same XML-RPC interface.
 *
 * A page file is NAME.txt: its first line is the author of the last change, the rest is the raw
 * text. The file's time is the time of the last change.
 *
 * Usage: java sourcewiki.SourceWiki PAGEFOLDER [PORT [HOOPURL]]
 *        (defaults 8081 and http://localhost:8080/Hoop/RPC)
 */
package sourcewiki;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SourceWiki {

	private static final Pattern LINKS = Pattern.compile("(https?://[^\\s<>\"]+)|\\b([A-Z][a-z0-9]+[A-Z][A-Za-z0-9]*)\\b");

	private final File mFolder;
	private final String mHoopURL;
	private HttpServer mServer;

	public SourceWiki(File folder, String hoopURL) {
		mFolder = folder;
		mHoopURL = hoopURL;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
		String hoop = args.length > 2 ? args[2] : "http://localhost:8080/Hoop/RPC";
		new SourceWiki(new File(args[0]), hoop).start(port);
		System.out.println("Source wiki stand-in on 127.0.0.1:" + port + ", pages from " + args[0] + ", other hosts passed to " + hoop);
	}

	/** Starts on the loopback port given, 0 for any free one; returns the port. */
	public int start(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
		return mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			if (!"www.c2.com".equals(host) && !"c2.com".equals(host)) {
				passOn(ex);
				return;
			}
			String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
			String path = uri.getPath();
			String body = null;
			if (path.equals("/cgi/quickChanges") && query.startsWith("days="))
				body = changes(Integer.parseInt(query.substring("days=".length())));
			else if (path.equals("/cgi/wiki") && query.startsWith("search="))
				body = search(query.substring("search=".length()));
			else if (path.equals("/cgi/wiki") && query.startsWith("edit=") && page(query.substring(5)).exists())
				body = "<html><body><form method=post action=wiki><TEXTAREA name=text rows=20 cols=80 wrap=virtual>"
					+ escape(raw(page(query.substring(5)))) + "</TEXTAREA></form></body></html>";
			else if (path.equals("/cgi/wiki") && page(query).exists())
				body = render(query);
			else if (path.equals("/cgi/quickDiff") && page(query).exists())
				body = "<html><body>Last edited 1 minute ago by " + escape(author(page(query))) + "<p></body></html>";
			reply(ex, body == null ? 404 : 200, "text/html", body == null ? "No such page" : body);
		} catch (RuntimeException e) {
			reply(ex, 500, "text/plain", e.toString());
		}
	}

	/** Sends the request on to the Hoop server and its answer back. */
	private void passOn(HttpExchange ex) throws IOException {
		HttpURLConnection hoop = (HttpURLConnection) new URL(mHoopURL).openConnection(Proxy.NO_PROXY);
		hoop.setRequestMethod(ex.getRequestMethod());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null)
			hoop.setRequestProperty("Content-Type", type);
		byte[] request = ex.getRequestBody().readAllBytes();
		if (request.length > 0) {
			hoop.setDoOutput(true);
			hoop.getOutputStream().write(request);
		}
		int status = hoop.getResponseCode();
		InputStream in = status < 400 ? hoop.getInputStream() : hoop.getErrorStream();
		byte[] answer = in == null ? new byte[0] : in.readAllBytes();
		ex.getResponseHeaders().set("Content-Type", String.valueOf(hoop.getContentType()));
		ex.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		ex.getResponseBody().write(answer);
		ex.close();
	}

	private String render(String name) {
		StringBuffer html = new StringBuffer();
		Matcher m = LINKS.matcher(escape(raw(page(name))));
		while (m.find()) {
			String link;
			if (m.group(1) != null)
				link = "<a href=\"" + m.group(1) + "\">" + m.group(1) + "</a>";
			else if (page(m.group(2)).exists())
				link = "<a href=\"wiki?" + m.group(2) + "\">" + m.group(2) + "</a>";
			else
				link = m.group(2) + "<a href=\"wiki?edit=" + m.group(2) + "\">?</a>";
			m.appendReplacement(html, Matcher.quoteReplacement(link));
		}
		m.appendTail(html);
		return "<html><head><title>" + name + "</title></head><body>\n<h1>" + name + "</h1>\n"
			+ html.toString().replace("\n\n", "\n<p>\n")
			+ "<form action=wiki><a href=\"wiki?edit=" + name + "\">EditText</a> of this page</form>\n<hr>\n"
			+ "<a href=\"wiki?FindPage\">FindPage</a></body></html>";
	}

	/** The pages changed in the last days, newest first. */
	private String changes(int days) {
		File[] files = pageFiles();
		Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
		StringBuilder html = new StringBuilder("<html><body>\n");
		for (File f : files)
			if (f.lastModified() > System.currentTimeMillis() - days * 24L * 3600 * 1000)
				html.append("<a href=wiki?").append(name(f)).append(">").append(name(f)).append("</a><br>\n");
		return html.append("</body></html>").toString();
	}

	private String search(String text) {
		StringBuilder html = new StringBuilder("<html><body>\n");
		for (File f : pageFiles())
			if (name(f).contains(text) || raw(f).contains(text))
				html.append("<a href=\"wiki?").append(name(f)).append("\">").append(name(f)).append("</a><br>\n");
		return html.append("</body></html>").toString();
	}

	private File[] pageFiles() {
		File[] files = mFolder.listFiles((dir, n) -> n.endsWith(".txt"));
		return files == null ? new File[0] : files;
	}

	private File page(String name) {
		return new File(mFolder, new File(name).getName() + ".txt");
	}

	private static String name(File f) {
		return f.getName().substring(0, f.getName().length() - ".txt".length());
	}

	private static List<String> lines(File f) {
		try {
			return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String author(File f) {
		List<String> lines = lines(f);
		return lines.isEmpty() ? "" : lines.get(0).trim();
	}

	/** The text after the author line, each line ending in a newline as Storage gives it back. */
	private static String raw(File f) {
		List<String> lines = lines(f);
		StringBuilder text = new StringBuilder();
		for (String line : lines.subList(Math.min(1, lines.size()), lines.size()))
			text.append(line).append("\n");
		return text.toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
