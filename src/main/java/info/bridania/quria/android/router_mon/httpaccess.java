/*
 * Polls several models of mobile router over HTTP and turns each model's status page into one
 * common set of readings: signal level, battery level, network mode, connection state and charging
 * state. The model comes from getinfo's autodetection or is set by the caller. get_info then runs
 * the matching get_*_info parser on a worker thread with a time limit. Each parser fetches a page
 * through gethtml or a POST helper, pulls values out with reg, regs and regi, and stores them in
 * the shared fields that the getters return. The two regcount fields track whether every pattern
 * in the last parse matched.
 */
package info.bridania.quria.android.router_mon;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the host, the selected model, an optional session cookie and the readings from the last
 * poll, so one instance serves one router.
 */
public class httpaccess {

	final int SleepSliceTime         = 25;

	/**
	 * Connect and read limits in milliseconds, 7500 each, used only by the socket-based
	 * my_posthtml.
	 */
	final int SocketConnectTimeout   = 75*100;
	final int SocketWaitTime         = 400;
	final int SocketDataWaitTime     = 400;
	final int DefaultTimeout         = 75*100;
	final int SB007ZTimeout			 = 150*100;

	/**
	 * Connection-mode and PPP status codes as the GP01 and GP02-family pages report them; the
	 * status parsers switch on the PPP values.
	 */
	public final static int GP01_PPP_AUTO = 0;
	public final static int GP01_PPP_MANUAL = 1;
	public final static int GP01_PPP_ON_DEMAND = 2;
	public final static int GP01_PPP_CONNECTING = 0;
	public final static int GP01_PPP_CONNECTED = 1;
	public final static int GP01_PPP_DISCONNECTED = 2;
	public final static int GP01_PPP_DISCONNECTING = 3;
	public final static int GP02_PPP_AUTO = 0;
	public final static int GP02_PPP_MANUAL = 1;
	public final static int GP02_PPP_ON_DEMAND = 2;
	public final static int GP02_PPP_CONNECTING = 900;
	public final static int GP02_PPP_CONNECTED = 901;
	public final static int GP02_PPP_DISCONNECTED = 902;
	public final static int GP02_PPP_DISCONNECTING = 3;
	/**
	 * Mode labels indexed by the router's network-type number plus one, so type 0 maps to "No
	 * Service". Index 0, "3G", is used as a fixed label for GP01 and DATA06.
	 */
	public final static String[] GP02_NETTYPE = { "3G", "No Service", "GSM", "GPRS", "EDGE", "WCDMA", "HSDPA", "HSUPA", "HSPA", "HSPA+", "DC-HSDPA", "(10)", "(11)", "(12)", "(13)", "(14)" , "(15)" , "(16)" , "(17)" , "(18)", "LTE", "(LTE)" };



	/**
	 * Picks which parser get_info_ runs; set by router_autodetect or router_select.
	 */
	private int _model;

	/**
	 * _regcount2 counts patterns tried and _regcount counts patterns that matched, both since the
	 * last regcount_init.
	 */
	private int _regcount;
	private int _regcount2;

	/**
	 * Signal is on a 0..3 scale, with -1 meaning no service. Battery is 0..4, or -1 where the
	 * model gives no battery reading.
	 */
	private int _signal;
	private int _batt;
	private boolean _charge;
	private String _mode;
	private int _modeNum;
	private boolean _connect;

	/**
	 * Set only by get_007z_info, so it stays false for every other model.
	 */
	private boolean _isValid;

	private String _host;
	/**
	 * Holds the full "Cookie: ..." header line, so it can be passed unchanged as the extra header
	 * to gethtml.
	 */
	private String _cookie;

	/**
	 * Last accepted 007Z battery level and a count of polls that showed a sudden drop to zero; -1
	 * means no level has been seen yet.
	 */
	private int _007z_prev_batt;
	private int _007z_batt_count;

	/**
	 * Written by the worker thread in get_info and read after join.
	 */
	private boolean get_info_ret;

	/**
	 * A host-less instance is only useful for calls that pass the host explicitly, such as the
	 * static get.
	 */
	public httpaccess() {
		_cookie = null;
		_007z_prev_batt = -1;
		_007z_batt_count = 0;
		_host = null;
	}

	public httpaccess(String myhost) {
		_cookie = null;
		_007z_prev_batt = -1;
		_007z_batt_count = 0;
		_host = myhost;
	}

	/**
	 * Lets getinfo probe the host and keeps the detected model for later polls.
	 */
	public int router_autodetect() {
		_model = getinfo.autodetect_router_model(_host);
		return _model;
	}

	public int router_select(int model) {
		_model = model;
		return _model;
	}

	/**
	 * Must run before each parse so that regcount_all_ok judges only that parse's patterns.
	 */
	private void regcount_init() {
		_regcount = 0;
		_regcount2 = 0;
	}

	/**
	 * Counts one attempt, and one match on success; a null source or pattern is not counted at
	 * all.
	 */
	private boolean reg(String src, String re) {
		boolean ret = false;

		if (src != null && re != null) {
			Pattern pattern = Pattern.compile(re);
			Matcher matcher = pattern.matcher(src);
			_regcount2++;
			if (matcher.find()) {
				_regcount++;
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * Returns capture group 1 of the first match. Returns the string "0" when nothing matches,
	 * which callers use as a "not found" marker.
	 */
	private String regs(String src, String re) {
		String ret = "0";

		if (src != null && re != null) {
			Pattern pattern = Pattern.compile(re);
			Matcher matcher = pattern.matcher(src);
			_regcount2++;
			if (matcher.find()) {
				_regcount++;
				ret = matcher.group(1);
			}
		}
		return ret;
	}

	/**
	 * Because regs yields "0" on no match, this returns 0 for a missing value and -1 only for a
	 * null source or pattern.
	 */
	private int regi(String src, String re) {
		int ret = -1;
		String s;
		if (src != null && re != null) {
			s = regs(src, re);
			if (s != null) {
				ret = Integer.parseInt(s);
			}
		}
		return ret;
	}

	/**
	 * True only if every pattern tried since regcount_init matched. Trying no patterns also counts
	 * as true.
	 */
	private boolean regcount_all_ok() {
		return _regcount == _regcount2;
	}

	/**
	 * All three overloads forward to gethtml_raw; only the five-argument form passes an extra
	 * header.
	 */
	private String gethtml(String request_host, int request_port, String request_uri) {
		return gethtml_raw(request_host, request_port, request_uri, null);
	}

	private String gethtml(String request_host, int request_port, String request_uri, boolean timeout_enable) {
		return gethtml_raw(request_host, request_port, request_uri, null);
	}

	private String gethtml(String request_host, int request_port, String request_uri, boolean timeout_enable, String additional_header) {
		return gethtml_raw(request_host, request_port, request_uri, additional_header);
	}

	/**
	 * Returns the response headers as "Key: value" lines, then a blank line, then the body lines
	 * joined with no separators. Returns "" if the URL is invalid or any I/O fails.
	 */
	private String gethtml_raw(String request_host, int request_port, String request_uri, String request_additional_header) {
		String resdata = "";

		try {
			URL url = new URL("http://"+request_host+":"+request_port+request_uri);
			HttpURLConnection huc = (HttpURLConnection)url.openConnection();
			huc.setConnectTimeout(5000);
			huc.setReadTimeout(5000);
			huc.setRequestMethod("GET");
			// Splits on every colon and sends only the first two pieces. For "Cookie:
			// QSESSIONID=ab; path=/" the name is "Cookie" and the value is " QSESSIONID=ab;
			// path=/".
			if(request_additional_header != null && request_additional_header.length() > 0) {
				String[] header = request_additional_header.split(":");
				if(header.length >= 2) {
					huc.setRequestProperty( header[0], header[1]);
				}
			}
			huc.connect();

			// The status line appears under a null key and is skipped.
			Map<String, List<String>> headermap = huc.getHeaderFields();
			if(headermap != null) {
				Iterator<String> name = headermap.keySet().iterator();
				while(name.hasNext()) {
					String key = name.next();
					// A header list prints as "[text/html]", and the substring drops the brackets
					// to give "text/html".
					String value = headermap.get(key).toString();
					if(key != null) {
						resdata += key + ": " + value.substring(1, value.length()-1) + "\n";
					}
				}

				// The body is read only when some header text was collected.
				if(resdata.length() > 2) {
					resdata += "\n";
					BufferedReader in = new BufferedReader(new InputStreamReader(huc.getInputStream()));
					while(true) {
						String line = in.readLine();
						if(line == null) { break; }
						resdata += line;
					}
					in.close();
				}
			}
		} catch (MalformedURLException e1) {
			resdata = "";
		}
		catch (IOException e) {
			resdata = "";
		}
		return resdata;
	}


	/**
	 * Both overloads send the data through posthtml_raw; the flag and wait arguments are not
	 * passed on.
	 */
	public String posthtml(String request_host, int request_port, String request_uri, boolean timeout_enable, String request_data) {
		return posthtml_raw(request_host, request_port, request_uri, request_data);
	}


	public String posthtml(String request_host, int request_port, String request_uri, boolean timeout_enable, String request_data, int wait_msec) {
		return posthtml_raw(request_host, request_port, request_uri, request_data);
	}


	/**
	 * Adds a Referer pointing at the router's /html/index.html, then posts over a raw socket.
	 */
	public String posthtml_withReferer(String request_host, int request_port, String request_uri, String request_data) {
		return my_posthtml(request_host, request_port, request_uri, request_data, "http://" + request_host + "/html/index.html");
	}


	/**
	 * Sends an HTTP/1.0 POST by hand and returns the rest of the stream, headers and body
	 * concatenated without line breaks. This happens only when the status line reports 200;
	 * otherwise it returns "".
	 */
	public String my_posthtml(String request_host, int request_port, String request_uri, String request_data , String referer) {
		String resdata = "";

		Socket s = new Socket();
		try {
			s.connect(new InetSocketAddress(request_host, request_port), SocketConnectTimeout);
			s.setSoTimeout(DefaultTimeout);

			OutputStreamWriter out= new OutputStreamWriter(s.getOutputStream());
			out.write("POST " + request_uri + " HTTP/1.0\r\n");
			out.write("Host: " + ((request_port != 80)? (request_host + ":" +request_port):request_host)  + "\r\n");
			if(referer != null) {
				out.write("Referer: "+ referer + "\r\n");
			}
			// The declared length adds 2 for the CRLF written after the data. For "a=1", 3 + 2
			// gives 5.
			int length = request_data.length() + 2;
			out.write("Content-Length: "+ length +"\r\n");
			out.write("\r\n");
			out.write(request_data + "\r\n");
			out.flush();

			BufferedReader in= new BufferedReader(new InputStreamReader(s.getInputStream()));
			String work = in.readLine();
			// For "HTTP/1.1 200 OK" this yields 200. A missing status line yields -1, so nothing
			// is read.
			int res = regi(work, "HTTP/1\\.[01] (\\d\\d\\d)");
			if(res == 200) {
				while(true) {
					work = in.readLine();
					if(work == null) { break; }
					resdata += work;
				}
			}
			in.close();
			out.close();
			s.close();
		} catch (Exception e) {
			try { s.close(); } catch (IOException e2) { }
		}

		return resdata;
	}

	/**
	 * Unlike gethtml_raw, this always appends the blank line and reads the body once a header map
	 * exists. It returns "" on any I/O error.
	 */
	public String posthtml_raw(String request_host, int request_port, String request_uri, String request_data) {

		String resdata = "";


		try {
			URL url = new URL("http://"+request_host+":"+request_port+request_uri);
			HttpURLConnection huc = (HttpURLConnection)url.openConnection();
			huc.setConnectTimeout(5000);
			huc.setReadTimeout(5000);
			huc.setRequestMethod("POST");
			huc.setDoOutput(true);
			OutputStreamWriter out = new OutputStreamWriter(huc.getOutputStream());
			out.write(request_data);
			out.flush();
			out.close();
			Map<String, List<String>> headermap = huc.getHeaderFields();
			if(headermap != null) {
				Iterator<String> name = headermap.keySet().iterator();
				while(name.hasNext()) {
					String key = name.next();
					String value = headermap.get(key).toString();
					if(key != null) {
						resdata += key + ": " + value.substring(1, value.length()-1) + "\n";
					}

				}
				resdata += "\n";
				BufferedReader in = new BufferedReader(new InputStreamReader(huc.getInputStream()));
				while(true) {
					String line = in.readLine();
					if(line == null) { break; }
					resdata += line;
				}
				in.close();
			}
		} catch (MalformedURLException e1) {
			resdata = "";
		}
		catch (IOException e) {
			resdata = "";
		}
		return resdata;
	}

	/**
	 * Instance forms use the stored host; the static form builds a temporary instance and takes
	 * the host as an argument.
	 */
	public String get(String request_uri) {
		return gethtml(_host, 80, request_uri, true);
	}
	public String get(String request_uri, int port) {
		return gethtml(_host, port, request_uri, true);
	}
	public static String get(String ip, String uri, int port) {
		return (new httpaccess()).gethtml(ip, port, uri, true);
	}



	/**
	 * Reads a status page served on port 58888.
	 */
	public boolean get_tether_info() {
		boolean ret = false;
		String work = gethtml(_host, 58888, "/");
		if(work != null) {
			regcount_init();
			// Maps the page's 0..5 to 0..3 by subtracting one, then capping at 3. For example, 5
			// becomes 4 and then 3, while 0 stays 0.
			_signal = regi(work, "Signal=([0-5])");
			if(_signal > 0) {_signal--;}
			if(_signal > 3) {_signal = 3;}
			_batt = regi(work, "Battery=([0-4])");
			_connect = true;
			_mode = regs(work, "NetworkName=([A-Za-z\\d]+)Asu");
			_charge = false;
			ret = regcount_all_ok();
		}

		return ret;
	}


	/**
	 * A "No Service" network type forces the signal to -1, whatever signalbar says.
	 */
	public boolean get_007z_info() {
		boolean ret = false;
		String work = gethtml(_host, 80, "/login.asp");
		if(work != null) {
			regcount_init();
			_signal = regi(work, "signalbar = '([0-3])'");
			if(regs(work, "network_type = '(.+?)'").equals("No Service")) {
				_signal = -1;
			}
			_mode = regs(work, "network_provider = 'DATA (.+?)'");
			_batt = regi(work, "battery_value = '([0-4])'");
			String ppp_status = regs(work, "ppp_status = '(.+?)'");
			if(ppp_status.equals("ppp_connected")) {
				_connect = true;
			} else {
				_connect = false;
			}
			_charge = regi(work, "battery_charging = '([0-4])'") != 0;


			// Validity is judged before the battery check, so a poll rejected below still leaves
			// _isValid and the other readings updated.
			_isValid = regcount_all_ok();
			// a drop from above 1 straight to 0 is reported as failure for up to 9 polls before it is accepted
			if(_007z_prev_batt > 1 && _batt == 0) {
				_007z_batt_count++;
				if(_007z_batt_count < 10) {
					return false;
				}
			}
			_007z_batt_count = 0;
			_007z_prev_batt = _batt;
			ret = _isValid;
		}
		return ret;
	}


	/**
	 * Derives signal from the RSSI icon file name. Later checks override earlier ones, and a wired
	 * LAN link sets the signal to -1.
	 */
	public boolean get_bf01b_info() {
		boolean ret = false;
		String work = gethtml(_host, 80, "/top_binfo.html");
		if(work != null) {
			regcount_init();
			String bsignal = regs(work, "\\/rssi_(.+?)\\.png");
			_signal = 0;
			if(bsignal.equals("weak")) {
				_signal = 1;
			}
			if(bsignal.equals("medium")) {
				_signal = 2;
			}
			if(bsignal.equals("strong")) {
				_signal = 3;
			}
			_mode = "unknown";
			// These mode probes go through getinfo.reg rather than this class's reg.
			if(getinfo.reg(work, "=TBL_C_WAN_WLAN ")) {
				_mode = "WLAN";
			}
			if(getinfo.reg(work, "=TBL_C_3GHSPA ")) {
				_mode = "3G";
			}
			if(getinfo.reg(work, "10{1,3}BaseTX?")) {
				_mode = "LAN";
				_signal = -1;
			}
			// Percent is bucketed into 0..4. For example, 70 gives 3, and 15 or less gives 0.
			int bbatt = regi(work, "\\t\\t([0-9]{1,3})\\%");
			if (bbatt > 80)			{ _batt = 4; }
			else if (bbatt > 60)	{ _batt = 3; }
			else if (bbatt > 35)	{ _batt = 2; }
			else if (bbatt > 15)	{ _batt = 1; }
			else					{ _batt = 0; }
			_connect = true;
			_charge = false;
			ret = regcount_all_ok();
		}
		return ret;
	}


	/**
	 * Parses a JSON page with regexes rather than a JSON parser; no battery reading is available.
	 */
	public boolean get_l09c_info() {
		boolean ret = false;
		String work = gethtml(_host, 80, "/json/status.json");
		if(work != null) {
			regcount_init();
			// The class matches any run of the letters 3, G, L, T and E, such as "LTE" or "3G".
			_mode = regs(work, "Network selection.*?([3GLTE]+)");
			// A missing value gives 0 - 1 = -1, which the range check resets to 0.
			_signal = regi(work, "Signal strength.*?([0-9])") - 1;
			if (_signal < 0 || _signal > 3) {_signal = 0;}
			_batt = -1;
			_connect = true;
			_charge = false;
			ret = regcount_all_ok();
		}
		return ret;
	}


	/**
	 * Maps 0..5 to 0..3. For example, 5 becomes 4 and then 3, 3 stays at 2, and 1 becomes 0.
	 */
	public boolean get_d25hw_info() {
		boolean ret = false;
		String work = gethtml(_host, 80, "/en/conn.asp");
		if(work != null) {
			regcount_init();
			_signal = regi(work, "ievdoState = ([0-5])");
			if(_signal > 0) {_signal--;}
			if(_signal > 2) {_signal--;}
			_batt = -1;
			_connect = true;
			_mode = "UMTS";
			_charge = false;
			ret = regcount_all_ok();
		}
		return ret;
	}




	public boolean get_gp02_info() {
		boolean ret = false;
		String work = gethtml(_host, 80, "/api/monitoring/status");
		if(work != null) {
			regcount_init();
			// Strength is a percent divided into fifths, then lowered by 1, or by 2 above 4. So
			// 100 gives 5 and then 3, 60 gives 3 and then 2, and 0 gives -1.
			_signal = regi(work, "<SignalStrength>([0-9]+)<\\/SignalStrength>") / 20;
			_signal -= (_signal > 4)? 2 : 1;
			_batt = regi(work, "<BatteryLevel>([0-4])<\\/BatteryLevel>");
			// An unrecognised status code leaves _connect at its previous value.
			switch(regi(work, "<ConnectionStatus>([0-9]+)<\\/ConnectionStatus>")) {
			case GP02_PPP_CONNECTED :
				_connect = true;
				break;
			case GP02_PPP_DISCONNECTING:
			case GP02_PPP_CONNECTING:
			case GP02_PPP_DISCONNECTED:
				_connect = false;
				break;
			default:
				break;
			}
			int nettype = regi(work, "<CurrentNetworkType>([0-9]+)<\\/CurrentNetworkType>");
			// The coarse label applies to Model_GP02_ and to out-of-range types. Only Model_GP02
			// uses the table; for example, type 19 reads index 20, "LTE".
			_mode = (nettype < 4)? "2G" : "3G";
			if (_model == getinfo.Model_GP02 && nettype >= 0 && nettype + 1 < GP02_NETTYPE.length) {
				_mode = GP02_NETTYPE[nettype+1];
			}
			_charge = false;
			ret = regcount_all_ok();
		}
		return ret;
	}


	/**
	 * Queries status with a form-encoded POST through posthtml_raw.
	 */
	public boolean get_gp01_info() {
		boolean ret = false;
		String request_data = "operation_type=get&pname=";
		String work = posthtml(_host, 80, "/status.cgi/", true, request_data);
		if (work != null) {
			regcount_init();
			_signal = regi(work, "<SignalStrength>([0-9]+)<\\/SignalStrength>");
			// Any level above 4 becomes 3, and the rest drop by one, so 3 gives 2 and 0 gives -1.
			_signal = (_signal > 4)? 3 : _signal - 1;
			_batt = regi(work, "<BatteryLevel>([0-4])<\\/BatteryLevel>");
			switch(regi(work, "<ConnectionStatus>([0-9]+)<\\/ConnectionStatus>")) {
			case GP01_PPP_CONNECTED :
				_connect = true;
				break;
			case GP01_PPP_DISCONNECTING:
			case GP01_PPP_DISCONNECTED:
			case GP01_PPP_CONNECTING:
				_connect = false;
				break;
			default:
				break;
			}
			// A missing value gives 0, which counts as not charging.
			int batteryStatus = regi(work, "<BatteryStatus>([01])<\\/BatteryStatus>");
			if (batteryStatus == 0) {
				_charge = false;
			} else {
				_charge = true;
			}
			_mode = GP02_NETTYPE[0];
			ret = regcount_all_ok();
			
		}
		return ret;
	}


	/**
	 * Success here only requires a non-empty response, not that every pattern matched.
	 */
	public boolean get_gl01p_info() {
		boolean ret = false;
		String work = gethtml(_host, 80, "/api/monitoring/status");
		if (work != null) {
			regcount_init();
			// A missing icon gives -1, and the max keeps the floor at -1.
			_signal = regi(work, "<SignalIcon>([0-9]+)<\\/SignalIcon>") - 1;
			_signal = Math.max(_signal, -1);
			_batt = regi(work, "<BatteryLevel>([0-4])<\\/BatteryLevel>");
			switch (regi(work, "<ConnectionStatus>([0-9]+)<\\/ConnectionStatus>")) {
			case GP02_PPP_CONNECTED:
				_connect = true;
				break;
			case GP02_PPP_DISCONNECTING:
			case GP02_PPP_CONNECTING:
			case GP02_PPP_DISCONNECTED:
				_connect = false;
				break;
			default:
				break;
			}
			int nettype = regi(work, "<CurrentNetworkType>([0-9]+)<\\/CurrentNetworkType>");
			_modeNum = nettype;
			_mode = "UMTS";
			if (nettype > 10) {
				_mode = "LTE";
			}
			_charge = reg(work, "<BatteryStatus>1<\\/BatteryStatus>");
			// The regcount fields are updated but not consulted.
			ret = work.length() > 0;
		}
		return ret;
	}


	/**
	 * Posts through the socket helper with a Referer. Success again only requires a non-empty
	 * response.
	 */
	public boolean get_gl02p_info() {
		boolean ret = false;
		String work = posthtml_withReferer(_host, 80, "/api/status.cgi", "operation_type=get&pname=");
		if (work != null) {
			regcount_init();
			_signal = regi(work, "<CellinfoSignalLevel>([0-9]+)</CellinfoSignalLevel>") - 1;
			_signal = Math.max(_signal, -1);
			_batt = regi(work, "<BatteryLevel>([0-4])</BatteryLevel>");
			int status = regi(work, "<ConnectionStatus>([0-9]+)</ConnectionStatus>");
			// On this model, status 2 means connected.
			_connect = (status == 2);
			_charge = false;
			int nettype = regi(work, "<CurrentNetworkType>([0-9]+)</CurrentNetworkType>");
			_modeNum = nettype;
			_mode = "UMTS";
			// Network type 0 means no service, and types 8 and above are reported as LTE.
			if (nettype == 0) {
				_signal = -1;
			} else if (nettype >= 8) {
				_mode = "LTE";
			}
			ret = work.length() > 0;
		}
		return ret;
	}


	public boolean get_data06_info() {
		boolean ret = false;
		String request_data = "operation_type=get&pname=";
		String work = posthtml(_host, 80, "/logo.cgi", true, request_data);
		if (work != null) {
			regcount_init();
			_signal = regi(work, "<EvdoState>([0-9]+)<\\/EvdoState>");
			_signal = (_signal > 4)? 3 : _signal - 1;
			_batt = regi(work, "<BatteryLevelState>([0-4])<\\/BatteryLevelState>");

			// Only WanState 1 counts as connected; the default label falls through to the case 0
			// branch.
			switch(regi(work, "<WanState>([0-9]+)<\\/WanState>")) {
			case 1 :
				_connect = true;
				break;
			default:
			case 0 :
				_connect = false;
				break;
			}
			int batteryStatus = regi(work, "<BatteryState>([01])<\\/BatteryState>");
			if (batteryStatus == 0) {
				_charge = false;
			} else {
				_charge = true;
			}
			_mode = GP02_NETTYPE[0];
			ret = regcount_all_ok();
		}
		return ret;
	}



	/**
	 * Together with load_101si_cookie, lets a caller keep the session between instances.
	 */
	public String save_101si_cookie() {
		return _cookie;
	}
	public void load_101si_cookie(String cookie) {
		_cookie = cookie;
	}

	/**
	 * Logs in with the id and password in the query string and captures the QSESSIONID Set-Cookie
	 * header. A failed request returns "", and regs then yields "0", which reports failure.
	 */
	public boolean get_101si_cookie(String id, String pw) {
		String work = gethtml_raw(_host, 80, "/cgi-bin/login_proc.cgi?id="+id+"&pw="+pw, null);
		_cookie = regs(work, "[Ss]et-[Cc]ookie: (QSESSIONID=[\\da-f]+; path=/)");
		if(_cookie.equals("0")) {
			return false;
		}
		_cookie = "Cookie: "+ _cookie;
		return true;
	}


	/**
	 * Reports true whenever a cookie exists, without checking the router's reply.
	 */
	public boolean set_101si_netmode(int mode) {
		if(_cookie == null) {
			return false;
		}
		gethtml(_host, 80, "/cgi-bin/03act_proc01.cgi?mode=act&act=" + mode, true, _cookie);
		return true;
	}


	/**
	 * Needs a prior successful login or a loaded cookie; without one it returns false and changes
	 * nothing.
	 */
	public boolean get_101si_info() {
		boolean ret = false;
		if (_cookie != null) {
			String work = gethtml(_host, 80, "/cgi-bin/00common_ajax.cgi", true, _cookie);
			if (work != null) {
				regcount_init();
				// Power levels 3 and up are shown as full (4).
				_signal = regi(work, "level:'(\\d)'") - 1;
				_batt = regi(work, "power:'(\\d)'");
				if(_batt >= 3) {
					_batt = 4;
				}
				_charge = regi(work, "charging:'(\\d)'") != 0;
				// Status 5 means connected; ret is later replaced by the pattern check.
				ret = regi(work, "conn_status_str:'(\\d)") == 5;
				_connect = ret;
				// A second page gives the network-mode choice: the index of the checked option
				// picks the label, and unmatched indexes keep "3G".
				work = gethtml(_host, 80, "/cgi-bin/03act.cgi", true, _cookie);
				int mode = regi(work, "\\[(.)\\]\\.checked = true");
				_mode = "3G";
				switch(mode) {
				case 1: _mode = "4G/3G"; break;
				case 2: _mode = "4G"; break;
				case 3: _mode = "3G"; break;
				case 4: _mode = "EM"; break;
				default: break;
				}
				ret = regcount_all_ok();
			}
		}
		return ret;
	}


	/**
	 * Bounds a poll to 8 s for BF01B and 4 s for the other models. A timeout or interruption
	 * returns false, and the readings may hold values from a partly finished parse.
	 */
	public boolean get_info() {
		Thread tr = new Thread() {
			@Override public void run() {
				get_info_ret = get_info_();
			} };
			tr.start();
			boolean ret = false;
			try {
				if (_model == getinfo.Model_BF01B) {
					tr.join(8000);
				} else {
					tr.join(4000);
				}
			} catch (InterruptedException e) {
				return ret;
			}
			// A worker still running after the wait is interrupted and its result is ignored.
			if(tr.isAlive()) {
				tr.interrupt();
				return ret;
			}
			return get_info_ret;
	}


	public boolean get_cookie(String myid, String mypw) {
		return get_101si_cookie(myid, mypw);
	}


	/**
	 * Runs the parser for the current model with no time limit; an unknown model returns false.
	 */
	public boolean get_info_() {
		boolean ret = false;
		switch(_model) {
		case getinfo.Model_Tether: ret = get_tether_info(); break;
		case getinfo.Model_007z: ret = get_007z_info(); break;
		case getinfo.Model_BF01B: ret = get_bf01b_info(); break;
		case getinfo.Model_L09C: ret = get_l09c_info(); break;
		case getinfo.Model_D25HW: ret = get_d25hw_info(); break;
		case getinfo.Model_GP01: ret = get_gp01_info(); break;
		case getinfo.Model_GP02:
		case getinfo.Model_GP02_: ret = get_gp02_info(); break;
		case getinfo.Model_DATA06: ret = get_data06_info(); break;
		case getinfo.Model_SB101SI: ret = get_101si_info(); break;
		case getinfo.Model_GL01P: ret = get_gl01p_info(); break;
		case getinfo.Model_GL02P: ret = get_gl02p_info(); break;
		default: ret = false;
		}
		return ret;
	}


	/**
	 * Overwrites the readings directly, for example to restore values kept by the caller.
	 */
	public void set_info (int signal, int batt, boolean isConnect, boolean isCharge, String mode) {
		_signal = signal;
		_batt = batt;
		_connect = isConnect;
		_charge = isCharge;
		_mode =  mode;
	}



	/**
	 * Accessors for the readings from the most recent parse or set_info call.
	 */
	public int  getSignal   ()        {return _signal;}
	public int  getBattrey ()          {return _batt;}
	public String getMode ()          {return _mode;}
	public int  getModeNum()          {return _modeNum;}
	public boolean  isConnected ()    {return _connect;}
	public boolean  isCharging()      {return _charge ;}
	public boolean  isValid()         {return _isValid;}


}
