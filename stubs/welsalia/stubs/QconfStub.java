/*
 * Answers every request path and method with status 200; any func other than getConf gets null.
 */
package welsalia.stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

/*
 * Stand-in for the qconf HTTP config service, which can't be had here. It answers the form POST
 * func=getConf, key, idc with the value that it was started with for that idc and key, in double
 * quotes, or null when it holds none.
 */
public class QconfStub
{
	private final HttpServer server;

	/**
	 * @param values
	 *            the values of each idc by key
	 */
	public QconfStub(Map<String, Map<String, String>> values) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&"))
			{
				String[] nameValue = pair.split("=", 2);
				form.put(URLDecoder.decode(nameValue[0], UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
			}
			String value = null;
			if ("getConf".equals(form.get("func")))
			{
				value = values.getOrDefault(form.get("idc"), Map.of()).get(form.get("key"));
			}
			byte[] body = (value == null ? "null" : "\"" + value + "\"").getBytes(UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	public String url()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/qconf-http/QconfHttp.php";
	}
}
