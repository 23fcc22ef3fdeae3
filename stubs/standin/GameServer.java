// Plain stand-in for the game's server on 127.0.0.1: payloads on /payload, the purchase
// confirmation (confUrl) on /confirm.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {

	private final Set<String> _pending = Collections.synchronizedSet(new HashSet<String>());
	private HttpServer _server;
	private String _base;

	public String start() throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_base = "http://127.0.0.1:" + _server.getAddress().getPort();
		_server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				HashMap<String, String> form = new HashMap<>();
				for(String pair : body.split("&")) {
					String[] nameValue = pair.split("=", 2);
					form.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
				}
				String reply;
				try {
					reply = answer(exchange.getRequestURI().getPath(), form);
				} catch (JSONException e) {
					reply = null;
				}
				byte[] bytes = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			}
		});
		_server.start();
		return _base;
	}

	public void stop() {
		_server.stop(0);
	}

	/**
	 * 保留中のペイロード
	 */
	public Set<String> pending() {
		return _pending;
	}

	private String answer(String path, HashMap<String, String> form) throws JSONException {
		if("/payload".equals(path) && "create".equals(form.get("mode"))) {
			String payload = UUID.randomUUID().toString();
			_pending.add(payload);
			return "OK:" + payload;
		}
		if("/payload".equals(path) && "delete".equals(form.get("mode"))) {
			_pending.remove(form.get("devPayload"));
			return "OK";
		}
		if("/confirm".equals(path)) {
			JSONObject purchase = new JSONObject(form.get("purchase"));
			String productId = purchase.getString("productId");
			if(_pending.remove(purchase.optString("developerPayload"))) {
				return "YES|" + _base + "/done?productId=" + productId;
			}
			return "NO|" + _base + "/used?productId=" + productId;
		}
		return null;
	}
}
