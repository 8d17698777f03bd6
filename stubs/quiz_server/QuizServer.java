// Stand-in for the quiz's server, a game's server that can't be had here: a small HTTP server that
// answers GET and POST with the file at the request's path under a folder.
// Start: java stubs/quiz_server/QuizServer.java PORT FOLDER
package quiz_server;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class QuizServer {

	/**
	 * Serves folder on 127.0.0.1 at port (0 picks a free one); the caller stops the server.
	 */
	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			// Through a proxy the request line holds the whole address; only its path counts.
			File file = new File(folder, exchange.getRequestURI().getPath());
			boolean found = file.isFile();
			byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Serving " + args[1] + " on 127.0.0.1:" + server.getAddress().getPort());
	}
}
