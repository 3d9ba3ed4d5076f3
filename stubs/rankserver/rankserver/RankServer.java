/*
 * Stand-in for the game's rank server, written from GlobalRank's calls. It keeps every game's
 * scores in memory and answers on a loopback port. The app's URL stays as it is: the JVM's proxy
 * settings (useAsProxy) send its requests here.
 */
package rankserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RankServer {
	private final HttpServer mServer;
	/** game id -> (player id -> entry), in the order the players first came */
	private final Map<String, Map<String, Entry>> mGames = new HashMap<>();

	static class Entry {
		String mMac, mName;
		int mScore;
	}

	public RankServer() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/game/", this::handle);
		mServer.start();
	}

	/** Points this JVM's plain HTTP requests at the server. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
	}

	public void stop() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		mServer.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String path = exchange.getRequestURI().getPath();
		String page = path.substring(path.lastIndexOf('/') + 1);
		String mac = query.get("gamemac");
		StringBuilder body = new StringBuilder();
		int code = 200;
		synchronized (mGames) {
			Map<String, Entry> game = mGames.computeIfAbsent(String.valueOf(query.get("gameid")), k -> new LinkedHashMap<>());
			List<Entry> ranked = new ArrayList<>(game.values());
			ranked.sort((a, b) -> b.mScore - a.mScore);
			int from = 0, to = Math.min(10, ranked.size());
			switch (page) {
			case "get1.php":
				Entry old = game.get(mac);
				int score = Integer.parseInt(query.get("gamescore"));
				// A lower score than the stored one does not replace it.
				if (old == null || score >= old.mScore) {
					Entry e = new Entry();
					e.mMac = mac;
					e.mName = query.get("gamename");
					e.mScore = score;
					game.put(mac, e);
				}
				to = 0;
				break;
			case "gettop10.php":
				break;
			case "get10.php":
				// Ten lines around the player's own rank; the lowest ranks for an unknown player.
				int mine = ranked.indexOf(game.get(mac));
				from = Math.max(0, (mine < 0 ? ranked.size() : mine + 5) - 10);
				to = Math.min(ranked.size(), from + 10);
				break;
			default:
				code = 404;
				to = 0;
			}
			for (int i = from; i < to; i++) {
				Entry e = ranked.get(i);
				body.append(i + 1).append(',').append(e.mScore).append(',').append(e.mName).append(',').append(e.mMac).append('\n');
			}
		}
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
