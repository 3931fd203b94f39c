package backupserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import app.util.DigestUtils;
import app.util.StringUtils;
import remote.FileEntry;
import remote.ServerPing;

/**
 * Stand-in for the backup server, a server that commands the clients' services and is not part of
 * this project. On 127.0.0.1 it answers only what the client's service asks:
 * <ul>
 * <li>GET /app?operation=build: the build number it was given; operation=lmd: true or false</li>
 * <li>GET /app?operation=dnci&amp;type=jar: the client jar; with &amp;md5=true its MD5, as the
 * file &lt;jar&gt;.md5 beside it holds it, else computed</li>
 * <li>GET /app?operation=fl: the files below the folder it was given, as FileEntry lines with
 * paths relative to that folder</li>
 * <li>POST /app?operation=cp: a ping, answered with the next "action|payload" line of the queue
 * file, which it takes off, or with action 1, nothing to do. Each ping is logged, with the
 * response it carries, to the queue file's name plus ".log".</li>
 * </ul>
 * java -cp target/classes backupserver.BackupServer port build lmd clientJar filesFolder queueFile
 */
public class BackupServer implements HttpHandler {

	public int build;
	public boolean lmd;
	private final File clientJar;
	private final File filesFolder;
	private final File queue;
	private HttpServer server;

	public BackupServer(int build, boolean lmd, File clientJar, File filesFolder, File queue) {
		this.build = build;
		this.lmd = lmd;
		this.clientJar = clientJar;
		this.filesFolder = filesFolder;
		this.queue = queue;
	}

	public static void main(String[] args) throws IOException {
		new BackupServer(Integer.parseInt(args[1]), Boolean.parseBoolean(args[2]), new File(args[3]), new File(args[4]), new File(args[5]))
				.start(Integer.parseInt(args[0]));
		System.out.println("Backup server stand-in listening on http://127.0.0.1:" + args[0]);
	}

	/**
	 * @param port 0 for any free port
	 * @return the server's URL
	 */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/app", this);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
		byte[] answer;
		try {
			if (query.startsWith("operation=build"))
				answer = String.valueOf(build).getBytes();
			else if (query.startsWith("operation=lmd"))
				answer = String.valueOf(lmd).getBytes();
			else if (query.startsWith("operation=dnci") && query.contains("md5=true"))
				answer = (new File(clientJar + ".md5").exists() ? StringUtils.readFile(clientJar + ".md5") : DigestUtils.computeMd5(clientJar)).getBytes();
			else if (query.startsWith("operation=dnci"))
				answer = java.nio.file.Files.readAllBytes(clientJar.toPath());
			else if (query.startsWith("operation=fl"))
				answer = listFiles(filesFolder, "").getBytes("UTF-8");
			else if (query.startsWith("operation=cp"))
				answer = ping(StringUtils.readStream(exchange.getRequestBody())).getBytes("UTF-8");
			else
				throw new IOException("Unknown request " + query);
		} catch (Exception e) {
			answer = e.toString().getBytes();
			exchange.sendResponseHeaders(500, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private String listFiles(File folder, String prefix) {
		StringBuilder lines = new StringBuilder();
		File[] children = folder.listFiles();
		if (children == null)
			return "";
		Arrays.sort(children);
		for (File child : children) {
			if (child.isDirectory()) {
				lines.append(listFiles(child, prefix + child.getName() + "/"));
			} else {
				String entry = new FileEntry(child).getEntry();
				lines.append(prefix).append(child.getName()).append(entry.substring(child.getAbsolutePath().length())).append("\r\n");
			}
		}
		return lines.toString();
	}

	private String ping(String form) throws Exception {
		String data = "";
		for (String pair : form.split("&")) {
			if (pair.startsWith("pd="))
				data = URLDecoder.decode(pair.substring(3), "UTF-8");
		}
		Document ping = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(data)));
		String[] commands = queue.exists() ? StringUtils.readFile(queue).trim().split("\r?\n") : new String[0];
		String next = commands.length == 0 || commands[0].length() == 0 ? "1|nothing to do" : commands[0];
		String rest = commands.length > 1 ? StringUtils.join(Arrays.copyOfRange(commands, 1, commands.length), "\n") : "";
		if (queue.exists())
			StringUtils.writeFile(queue, rest);
		int pipe = next.indexOf('|') < 0 ? next.length() : next.indexOf('|');
		String log = "ping " + ping.getElementsByTagName("pingCounter").item(0).getTextContent() + " response: "
				+ ping.getElementsByTagName("response").item(0).getTextContent() + "\n";
		java.nio.file.Files.write(new File(queue.getPath() + ".log").toPath(), log.getBytes("UTF-8"),
				java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
		return "<response><action>" + next.substring(0, pipe) + "</action><payload>"
				+ ServerPing.escape(pipe < next.length() ? next.substring(pipe + 1) : "") + "</payload><pingNow>" + (rest.length() > 0)
				+ "</pingNow><managedDataResult>" + commands.length + " queued</managedDataResult></response>";
	}
}
