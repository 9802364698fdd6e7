import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the vendor's content server, which can't be had. It serves both programs from a
 * content folder (stubs/content by default) on 127.0.0.1:
 * <ul>
 * <li>/gallery for GalleryMidlet: "?item=&lt;key;&gt;" answered from gallery/catalog.xml (the
 * catalog, its folders and items, searches) and gallery/files/&lt;id&gt; (art, icons, previews);</li>
 * <li>/mg for MGMidlet: the posted "item=&lt;key&gt;;" answered with a chunk stream encoded from
 * mg/catalog.txt, or with the bytes of mg/files/&lt;id&gt;.</li>
 * </ul>
 * The catalog stamps are checksums of the catalog files, so they change when the content does.
 * Start: java ContentServer [port] [content folder].
 */
public class ContentServer {

	private final File content;
	private HttpServer server;

	public ContentServer(File content) {
		this.content = content;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		File dir = new File(args.length > 1 ? args[1] : "stubs/content");
		new ContentServer(dir).start(port);
		System.out.println("Content stand-in serving " + dir + " on http://127.0.0.1:" + port);
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/gallery", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				String query = exchange.getRequestURI().getRawQuery();
				String key = null;
				for (String pair : (query == null ? "" : query).split("&"))
					if (pair.startsWith("item="))
						key = URLDecoder.decode(pair.substring(5), "UTF-8");
				read(exchange.getRequestBody());
				reply(exchange, key == null ? null : gallery(key.endsWith(";") ? key.substring(0, key.length() - 1) : key));
			}
		});
		server.createContext("/mg", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				reply(exchange, mg(new String(read(exchange.getRequestBody()), "UTF-8")));
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, byte[] body) throws IOException {
		System.out.println("content stand-in: " + exchange.getRequestURI() + (body == null ? " -> 404" : " -> " + body.length + " bytes"));
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		if (body != null)
			out.write(body);
		out.close();
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	private byte[] file(String folder, String id) throws IOException {
		File f = new File(new File(content, folder + "/files"), id);
		if (id.length() == 0 || id.indexOf('/') != -1 || id.startsWith(".") || !f.isFile())
			return null;
		return read(new FileInputStream(f));
	}

	private static String stamp(byte[] data) {
		CRC32 crc = new CRC32();
		crc.update(data);
		return Long.toHexString(crc.getValue());
	}

	// ---- GalleryMidlet: XML catalog ----

	private byte[] gallery(String key) throws IOException {
		byte[] catalog = read(new FileInputStream(new File(content, "gallery/catalog.xml")));
		String updtime = stamp(catalog);
		int comma = key.indexOf(',');
		String kind = comma == -1 ? key : key.substring(0, comma);
		String arg = comma == -1 ? "" : key.substring(comma + 1);
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(content, "gallery/catalog.xml"));
			Element root = doc.getDocumentElement();
			if (kind.equals("-1") || kind.equals("-2")) {
				Element time = doc.createElement("updtime");
				time.setAttribute("val", updtime);
				root.insertBefore(time, root.getFirstChild());
				return xml(root);
			}
			if (kind.equals("-3"))
				return ("<root><updtime val=\"" + updtime + "\"/></root>").getBytes("UTF-8");
			if (kind.equals("-4")) {
				String id = arg.substring(arg.indexOf(',') + 1);
				Element folder = byId(doc, "folder", id);
				if (folder != null)
					return items(doc, children(folder, "item"));
				Element item = byId(doc, "item", id);
				return item == null ? null : xml(item);
			}
			if (kind.equals("-5")) {
				int last = arg.lastIndexOf(',');
				String query = arg.substring(0, last).toLowerCase();
				Element folder = byId(doc, "folder", arg.substring(last + 1));
				List<Element> hits = new ArrayList<Element>();
				if (folder != null)
					for (Element item : children(folder, "item"))
						if (item.getAttribute("title").toLowerCase().indexOf(query) != -1)
							hits.add(item);
				return items(doc, hits);
			}
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
		// -6, S, -7, H, B, -8 and -9 name a file
		return file("gallery", arg);
	}

	private static Element byId(Document doc, String tag, String id) {
		NodeList list = doc.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++)
			if (((Element) list.item(i)).getAttribute("id").equals(id))
				return (Element) list.item(i);
		return null;
	}

	private static List<Element> children(Element folder, String tag) {
		List<Element> found = new ArrayList<Element>();
		NodeList list = folder.getElementsByTagName(tag);
		for (int i = 0; i < list.getLength(); i++)
			found.add((Element) list.item(i));
		return found;
	}

	private static byte[] items(Document doc, List<Element> items) throws Exception {
		Element list = doc.createElement("items");
		for (Element item : items)
			list.appendChild(item.cloneNode(true));
		return xml(list);
	}

	private static byte[] xml(Node node) throws Exception {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		StringWriter out = new StringWriter();
		t.transform(new DOMSource(node), new StreamResult(out));
		return out.toString().getBytes("UTF-8");
	}

	// ---- MGMidlet: chunk stream ----

	private byte[] mg(String body) throws IOException {
		List<String> keys = new ArrayList<String>();
		String splashId = null;
		for (String field : (body.startsWith("post=") ? body.substring(5) : body).split(";")) {
			if (field.startsWith("item="))
				keys.add(field.substring(5));
			else if (field.startsWith("splashid="))
				splashId = field.substring(9);
		}
		if (keys.isEmpty())
			return null;
		String key = keys.get(keys.size() - 1);
		if (!key.startsWith("-1") && !key.equals("-2") && !key.startsWith("-3")) {
			// an item id, or -4,<id> / -5,<id> / -6,<id> for the splash art
			return file("mg", key.startsWith("-") ? key.substring(key.indexOf(',') + 1) : key);
		}
		byte[] text = read(new FileInputStream(new File(content, "mg/catalog.txt")));
		List<String> lines = new ArrayList<String>();
		for (String line : new String(text, "UTF-8").split("\n"))
			if (line.length() > 2 && line.charAt(1) == ' ')
				lines.add(line);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean operators = key.equals("-2") || keys.size() > 1 && keys.contains("-2");
		if (key.startsWith("-1")) {
			chunk(out, 'U', stamp(text));
			String splash = field(lines, 'S');
			if (splash == null || !splash.equals(splashId))
				for (char type : new char[] { 'S', 'P', 'N' })
					if (field(lines, type) != null)
						chunk(out, type, field(lines, type));
			chunk(out, 'D', field(lines, 'D'));
		}
		if (operators)
			chunk(out, 'O', field(lines, 'O'));
		if (key.startsWith("-1")) {
			chunk(out, 'T', field(lines, 'T'));
			for (String line : lines)
				if (line.charAt(0) == 'I')
					chunk(out, 'I', line.substring(2));
		} else if (key.startsWith("-3")) {
			// one result group holding the items whose names contain the query
			String query = key.substring(key.indexOf(',') + 1).toLowerCase();
			StringBuilder row = new StringBuilder("R");
			List<String> hits = new ArrayList<String>();
			for (String line : lines) {
				String[] f = line.substring(2).split("\\*");
				if (line.charAt(0) == 'I' && f.length > 2 && !f[0].equals("1") && f[2].toLowerCase().indexOf(query) != -1) {
					row.append('*').append(f[1]);
					hits.add(line.substring(2));
				}
			}
			chunk(out, 'T', row.append('|').toString());
			chunk(out, 'I', "1*R*Search results*0**/p1***|");
			for (String hit : hits)
				chunk(out, 'I', hit);
		}
		return out.toByteArray();
	}

	private static String field(List<String> lines, char type) {
		for (String line : lines)
			if (line.charAt(0) == type)
				return line.substring(2);
		return null;
	}

	/** One chunk: its type byte, the data with '\' and '~' escaped by a '\', then '~'. */
	private static void chunk(ByteArrayOutputStream out, char type, String data) throws IOException {
		out.write(type);
		for (byte b : data.getBytes("UTF-8")) {
			if (b == '\\' || b == '~')
				out.write('\\');
			out.write(b);
		}
		out.write('~');
	}
}
