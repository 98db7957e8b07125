package router;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * Stand-in for a mobile Wi-Fi router's web interface (a device): an HTTP server on
 * 127.0.0.1 port 80 that acts as the model it is told to be (the app's model numbers).
 * It answers the pages that getinfo's detection probes and httpaccess's reader of that
 * model ask for, filled from the status values below:
 * signal in bars 0..3 (-1 = no service), battery 0..4, connected, charging, and the
 * network as the model states it (a word such as "3G", "LTE", "WLAN", "LAN", "MAIN",
 * "SUB", or the model's network type number).
 * 101SI pages need the session cookie that a login with id and pw sets.
 * Unsupported models: 13 b-mobile, 14 AirStation (asks for a password), 15 Aterm.
 */
public class router_web {
	public volatile int signal = 3;
	public volatile int battery = 4;
	public volatile boolean connected = true;
	public volatile boolean charging = false;
	public volatile String network;
	public volatile String id = "user";
	public volatile String pw = "0000";

	private final int model;
	private final HttpServer server;
	private volatile String session = null;

	public router_web(int model) throws IOException {
		this.model = model;
		network = model == 3 ? "WLAN" : model == 2 ? "MAIN" : model == 10 ? "2" : model == 11 ? "19" : model == 12 ? "8" : model == 4 ? "LTE" : "5";
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 16);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private static final String[] SERVER = { null, null, "GoAhead-Webs", null, null, "httpd", "IPWEBS/1.0", "httpd", "httpd", "httpd",
			null, "mini_httpd", "LazyDog", "GoAhead-Webs", null, "Aterm" };

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		boolean loggedIn = session != null && cookie != null && cookie.contains("QSESSIONID=" + session);
		int bars = signal;
		String body = null;
		if (SERVER[model] != null)
			ex.getResponseHeaders().set("Server", SERVER[model]);

		if (path.equals("/")) {
			switch (model) {
			case 3: body = "<meta http-equiv=\"refresh\" content=\"0;URL=/top_binfo.html\">"; break;
			case 4: body = "<script type=\"text/javascript\" src=\"./json/login.json\"></script>"; break;
			case 5: body = "<form action = \"lang.cgi\" name = \"Form3\" id = \"Form3\"></form>"; break;
			case 6: body = "<script>replaceUrl(\"/html/indexs.htm\");</script>"; break;
			case 7: case 8: body = "<script>replaceUrl(\"/html/indexfs.htm\");</script>"; break;
			case 9: body = "<script>var host = href.substring(href.indexOf(\"//\") + 2, href.length);</script>"; break;
			case 10: body = "<script>document.location.href='/cgi-bin/index.cgi';</script>"; break;
			case 11: body = "<script>location.replace(\"http://127.0.0.1/html/index.htm\");</script>"; break;
			case 12: body = "<script>gotoUrl(\"html/index.html\");</script>"; break;
			case 14:
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"AirStation\"");
				reply(ex, 401, "401 Unauthorized");
				return;
			case 15: body = "<html>Aterm</html>"; break;
			}
		} else if (path.equals("/login.asp") && model == 2) {
			body = "<title>SoftBank 007Z Utility</title><script>\n"
					+ "var signalbar = '" + Math.max(bars, 0) + "';\n"
					+ "var network_type = '" + (bars < 0 ? "No Service" : "HSDPA") + "';\n"
					+ "var network_provider = 'DATA " + network + "';\n"
					+ "var battery_value = '" + battery + "';\n"
					+ "var ppp_status = '" + (connected ? "ppp_connected" : "ppp_disconnected") + "';\n"
					+ "var battery_charging = '" + (charging ? 1 : 0) + "';\n</script>";
		} else if (path.equals("/login.asp") && model == 13) {
			body = "<title>b-mobile WiFi</title>";
		} else if (path.equals("/top_binfo.html") && model == 3) {
			String[] rssi = { "none", "weak", "medium", "strong" };
			String link = network.equals("LAN") ? "100BaseTX" : network.equals("3G") ? "msg=TBL_C_3GHSPA " : "msg=TBL_C_WAN_WLAN ";
			body = "<img src=\"/img/rssi_" + rssi[Math.max(bars, 0)] + ".png\">\n<td>" + link + "</td>\n<td>\t\t"
					+ new int[] { 10, 30, 50, 70, 90 }[battery] + "%</td>";
		} else if (path.equals("/json/status.json") && model == 4) {
			body = "{\"Network selection\":\"" + network + "\",\"Signal strength\":\"" + (bars + 1) + "\"}";
		} else if (path.equals("/en/conn.asp") && model == 5) {
			body = "<script>var ievdoState = " + (bars < 0 ? 0 : bars < 3 ? bars + 1 : 5) + ";</script>";
		} else if (path.equals("/status.cgi/") && model == 6) {
			body = "<response><SignalStrength>" + (bars + 1) + "</SignalStrength><BatteryLevel>" + battery
					+ "</BatteryLevel><ConnectionStatus>" + (connected ? 1 : 2) + "</ConnectionStatus><BatteryStatus>"
					+ (charging ? 1 : 0) + "</BatteryStatus></response>";
		} else if (path.equals("/api/monitoring/status") && (model == 7 || model == 8)) {
			body = "<response><SignalStrength>" + (bars + 1) * 20 + "</SignalStrength><BatteryLevel>" + battery
					+ "</BatteryLevel><ConnectionStatus>" + (connected ? 901 : 902) + "</ConnectionStatus><CurrentNetworkType>"
					+ network + "</CurrentNetworkType></response>";
		} else if (path.equals("/logo.cgi") && model == 9) {
			body = "<response><EvdoState>" + (bars + 1) + "</EvdoState><BatteryLevelState>" + battery
					+ "</BatteryLevelState><WanState>" + (connected ? 1 : 0) + "</WanState><BatteryState>" + (charging ? 1 : 0)
					+ "</BatteryState></response>";
		} else if (path.equals("/cgi-bin/login_proc.cgi") && model == 10) {
			if (query != null && query.equals("id=" + id + "&pw=" + pw)) {
				session = Long.toHexString(new Random().nextLong() & Long.MAX_VALUE);
				ex.getResponseHeaders().set("Set-Cookie", "QSESSIONID=" + session + "; path=/");
			}
			body = "<script>document.location.href='/cgi-bin/index.cgi';</script>";
		} else if (path.equals("/cgi-bin/00common_ajax.cgi") && model == 10) {
			body = !loggedIn ? "<html>login</html>"
					: "({level:'" + (bars + 1) + "',power:'" + Math.min(battery, 3) + "',charging:'" + (charging ? 1 : 0)
							+ "',conn_status_str:'" + (connected ? 5 : 3) + "'})";
		} else if (path.equals("/cgi-bin/03act.cgi") && model == 10) {
			body = !loggedIn ? "<html>login</html>" : "<script>document.form.mode[" + network + "].checked = true;</script>";
		} else if (path.equals("/api/monitoring/status") && model == 11) {
			body = "<response><SignalIcon>" + (bars + 1) + "</SignalIcon><BatteryLevel>" + battery
					+ "</BatteryLevel><ConnectionStatus>" + (connected ? 901 : 902) + "</ConnectionStatus><CurrentNetworkType>"
					+ network + "</CurrentNetworkType><BatteryStatus>" + (charging ? 1 : 0) + "</BatteryStatus></response>";
		} else if (path.equals("/api/status.cgi") && model == 12) {
			body = "<response><SpnName>EMOBILE</SpnName><PhoneNumber>08012345678</PhoneNumber><CellinfoSignalLevel>" + (bars + 1)
					+ "</CellinfoSignalLevel><BatteryLevel>" + battery + "</BatteryLevel><ConnectionStatus>" + (connected ? 2 : 0)
					+ "</ConnectionStatus><CurrentNetworkType>" + network + "</CurrentNetworkType></response>";
		}
		if (body == null)
			reply(ex, 404, "Not Found");
		else
			reply(ex, 200, body);
	}

	private static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/html");
		ex.sendResponseHeaders(status, b.length);
		try (OutputStream o = ex.getResponseBody()) {
			o.write(b);
		}
	}
}
