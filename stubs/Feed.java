// Stand-in for the feed server feed.php, which can't be had here. It serves the image files
// (png, jpg, gif) of a folder, in name order, one further for each call of a session.
// Arguments: the picture folder, then an optional port (default 80).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class Feed {

	File[] pictures;
	Map<String, Integer> sent = new HashMap<String, Integer>(); // session id -> index of the last picture sent

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 80);
	}

	public static HttpServer start(File folder, int port) throws IOException {
		Feed feed = new Feed();
		feed.pictures = folder.listFiles((dir, name) -> name.toLowerCase().matches(".*\\.(png|jpg|gif)"));
		Arrays.sort(feed.pictures);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/Myzel/feed.php", feed::handle);
		server.start();
		return server;
	}

	synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath(), sid = exchange.getRequestURI().getRawQuery();
		byte[] body = null;
		if (path.equals("/Myzel/feed.php/SID"))      // a new session id
			body = (UUID.randomUUID() + "\n").getBytes("UTF-8");
		else if (path.equals("/Myzel/feed.php/NFO")) // the name of the picture this session was last sent
			body = sent.containsKey(sid) ? (pictures[sent.get(sid)].getName() + "\n").getBytes("UTF-8") : null;
		else if (path.equals("/Myzel/feed.php") && sid != null) { // the session's next picture
			int i = sent.containsKey(sid) ? (sent.get(sid) + 1) % pictures.length : 0;
			sent.put(sid, i);
			body = Files.readAllBytes(pictures[i].toPath());
		}
		if (body == null) exchange.sendResponseHeaders(404, -1);
		else {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}
}
