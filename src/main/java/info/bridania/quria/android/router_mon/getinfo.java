/*
 * Gathers router and phone facts for a monitor app from the output of the `getprop` command and
 * the kernel routing table, and probes a router's web pages to work out its model. `getprop()`
 * runs both commands, joins their text and caches it for five seconds; the gateway, IP,
 * network-type and version lookups all pull values out of that text with the regex helpers. The
 * model detectors are threads that each fetch one page through `httpaccess`.
 * `autodetect_router_model` runs all of them, waits for every one to finish and then picks one
 * result. Model numbers index the `models` table, with flag bits above `Model_Mask`.
 */
package info.bridania.quria.android.router_mon;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ArrayAdapter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class getinfo {

	public static boolean isPrivateIP(String ip){
		boolean ret=false;
		if(ip!=null){
			int octet1,octet2;
			Pattern pattern=Pattern.compile("^([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})\\.([0-9]{1,3})$");
		    Matcher matcher=pattern.matcher(ip);
		    if(matcher.find()){
		    	octet1=Integer.parseInt(matcher.group(1));
		    	octet2=Integer.parseInt(matcher.group(2));
		    	if(octet1==10){
		    		ret=true;// 10.0.0.0/8
		    	}else if(octet1==172 && (octet2>=16 && octet2<=31)){
		    		ret=true;// 172.16.0.0/12
		    	}else if(octet1==192 && octet2==168){
		    		ret=true;// 192.168.0.0/16
		    	}else if(octet1==169 && octet2==254){
		    		ret=true;// 169.254.0.0/16
		    	}else if(octet1==127){
		    		ret=true;// 127.0.0.0/8
		    	}
		    }
		}
		return ret;
	}
	/**
	 * Returns whether the regex matches anywhere in the data; null data gives false.
	 */
	public static boolean reg(String data,String regex){
		boolean ret=false;
		if(data==null)
			ret=false;
		else{
			Pattern pattern=Pattern.compile(regex);
		    Matcher matcher=pattern.matcher(data);
		    ret=matcher.find();
		}
		return ret;
	}
	/**
	 * Returns capture group 1 of the first match, or null when the data is null or nothing
	 * matches; every pattern passed here needs a group.
	 */
	public static String regs(String data,String regex){
		String ret=null;
		if(data!=null){
			Pattern pattern=Pattern.compile(regex);
		    Matcher matcher=pattern.matcher(data);
		    if(matcher.find())
		    	ret=matcher.group(1);
		}
		return ret;
	}
	/**
	 * Like `regs` but parses group 1 as an int, giving -1 when the data is null or nothing
	 * matches.
	 */
	public static int regi(String data,String regex){
		int ret=-1;
		if(data!=null){
			Pattern pattern=Pattern.compile(regex);
		    Matcher matcher=pattern.matcher(data);
		    if(matcher.find())
		    	ret=Integer.parseInt(matcher.group(1));
		}
		return ret;
	}
	private static final int BufferSize=65536;
	static final long GetProp_Margine=5000;// 5s
	/**
	 * Starts far enough in the past that the first `getprop()` call is always outside the
	 * five-second window.
	 */
	static long getprop_prev_exec=-10000;
	static String getprop_prev_result="";
	/**
	 * Returns the `getprop` output followed by the routing table as one string, reusing the cached
	 * text for calls less than five seconds apart.
	 */
	private static String getprop(){
		String ret;
		if(System.currentTimeMillis()-getprop_prev_exec<GetProp_Margine){
			ret=getprop_prev_result;
		}else{
			char[] buf=new char[BufferSize];
			Process process;
			try {
				// Errors are only printed; the buffer then keeps whatever it held, and the cache
				// time is still updated.
				process=Runtime.getRuntime().exec("getprop");
				InputStreamReader inputStreamReader=new InputStreamReader(process.getInputStream());
				process.waitFor();
				// A single read takes at most 65536 chars; the rest of the buffer stays as zero
				// chars, which `String.valueOf(buf)` keeps in the text.
				inputStreamReader.read(buf,0,BufferSize);
				process.destroy();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			getprop_prev_exec=System.currentTimeMillis();
			getprop_prev_result=String.valueOf(buf);
			// try in route
			try {
				// The same buffer is read into again, and its text is appended so that the route
				// regex in `get_gateway` can search one combined string.
				process=Runtime.getRuntime().exec("cat /proc/net/route");
				InputStreamReader inputStreamReader=new InputStreamReader(process.getInputStream());
				process.waitFor();
				inputStreamReader.read(buf,0,BufferSize);
				process.destroy();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			getprop_prev_result+=String.valueOf(buf);
			ret=getprop_prev_result;
		}
		return ret;
	}
	private static String gw_conv(String hex){
		String str="";
		int p1,p2,p3,p4;
		p1=Integer.parseInt(hex.substring(6,8),16);
		p2=Integer.parseInt(hex.substring(4,6),16);
		p3=Integer.parseInt(hex.substring(2,4),16);
		p4=Integer.parseInt(hex.substring(0,2),16);
		str=p1+"."+p2;
		str=str+"."+p3+"."+p4;
		return str;
	}
	/**
	 * True only when an active network exists, its type is Wi-Fi and it is connected.
	 */
	public static boolean isWifiConnected(Context context){
		ConnectivityManager connectivityManager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo=connectivityManager.getActiveNetworkInfo();
		if(networkInfo!=null){
			if(networkInfo.getType()==ConnectivityManager.TYPE_WIFI && networkInfo.isConnected())
            return true;
	        else
	            return false;
		}else
			return false;
	}
	/**
	 * Returns null when Wi-Fi is not connected, when no address is found, or when the address
	 * found is not private.
	 */
	public static String get_gateway(Context context){
		String str;
		String failed;
		String gateway;

		str=getprop();
		// dhcp failed?
		failed=regs(str,"dhcp\\.(eth|wlan|ra).*\\.result\\]: \\[failed\\]");
		if(!isWifiConnected(context))
			return null;
		if(failed!=null){
			// from route
			String route=regs(str,"00000000[^0-9a-fA-F]+([0-9a-fA-F]{8})");
			// Matches the first routing entry whose destination is all zeros (the default route)
			// and takes the 8-hex-digit gateway field after it.
			if(route==null){
				return null;
			}
			gateway=gw_conv(route);
		}else{
			// from wlan
			gateway=regs(str,"dhcp\\.wlan\\d*\\.gateway.*?: \\[([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})\\]");
			// from ra
			if(gateway==null)
				gateway=regs(str,"dhcp\\.ra.*\\.gateway.*?: \\[([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})\\]");
			// from eth
			if(gateway==null)
				gateway=regs(str,"dhcp\\.eth\\d*\\.gateway.*?: \\[([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})\\]");
			// other?
			if(gateway==null)
				gateway=regs(str,"\\.gateway.*?: \\[([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})\\]");
		}
		// `isPrivateIP(null)` is false, so a gateway that no pattern found also ends as null here.
		if(!isPrivateIP(gateway))
			gateway=null;
		return gateway;
	}
	/**
	 * Returns "" when any DHCP result in the properties is "failed", null when no ipaddress
	 * property is found, and otherwise the first such address.
	 */
	public static String get_ip(){
		String str;

		str=getprop();
		// dhcp failed?
		if(regs(str,"dhcp\\.(eth|wlan|ra).*\\.result\\]: \\[failed\\]")!=null){
			return "";
		}
		// from prop
		str=regs(str,"\\.ipaddress.*?: \\[([0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3})\\]");
		return str;
	}
	/**
	 * Network codes keep the family in the high byte; `get_network_name` masks with 0xFF00 and so
	 * ignores the low byte.
	 */
	public final static int NetworkGSM=0x100;
	public final static int NetworkUMTS=0x200;
	public final static int NetworkCDMA=0x300;
	public final static int NetworkEVDO=0x400;
	public final static int NetworkWiMAX=0x500;
	public final static int NetworkWiMAX2=0x510;
	public final static int NetworkLTE=0x600;
	public final static int NetworkLTEA=0x700;
	/**
	 * A successful WiMAX DHCP result anywhere in the properties wins first. Otherwise the
	 * network-type value is tested in order, and an unknown or missing type falls through to GSM.
	 */
	public static int get_network(){
		int type=NetworkUMTS;
		String str=getprop();
		// Takes the text between the first brackets after the network-type key.
		String network_type=regs(str,"gsm\\.network\\.type.+?\\[(.+?)\\]");
		// "HSD?PA" matches HSPA and HSDPA but not HSUPA, which has its own branch; "EUTRAN?"
		// accepts EUTRA and EUTRAN.
		if(reg(str,"wimax[0-9]+\\.result.+?\\[ok\\]"))
			type=NetworkWiMAX;
		else if(reg(network_type,"EvDo"))
			type=NetworkEVDO;
		else if(reg(network_type,"CDMA"))
			type=NetworkCDMA;
		else if(reg(network_type,"HSD?PA"))
			type=NetworkUMTS;
		else if(reg(network_type,"HSUPA"))
			type=NetworkUMTS;
		else if(reg(network_type,"UMTS"))
			type=NetworkUMTS;
		else if(reg(network_type,"EUTRAN?"))
			type=NetworkLTE;
		else if(reg(network_type,"LTE"))
			type=NetworkLTE;
		else
			type=NetworkGSM;
		return type;
	}
	public static String get_network_name(int type){
		String networkname;
		switch(type&0xFF00){
		case NetworkEVDO:
			networkname="EvDo";
			break;
		case NetworkCDMA:
			networkname="CDMA";
			break;
		case NetworkLTE:
			networkname="LTE";
			break;
		case NetworkLTEA:
			networkname="LTEA";
			break;
		case NetworkWiMAX:
			networkname="WIMAX";
			break;
		case NetworkWiMAX2:
			networkname="WIMAX2";
			break;
		case NetworkGSM:
			networkname="GSM";
			break;
		case NetworkUMTS:
			networkname="UMTS";
			break;
		default:
			networkname="unknown";
		}
		return networkname;
	}

	/**
	 * Each row holds a key, the display label, "1" when only the signal can be shown, and a short
	 * label. The row index equals the matching `Model_` constant. A label starting with "*" marks
	 * a model hidden from the picker.
	 */
	private static final String models[][]={
		{"UNSUPPORT","ルータのモデルを選択してください.","0",""},// 0
		{"ANDROID","007z_monitor サーバ","0","Tethering"},// 1
		{"007z","SoftBank 006z/007z","0","006z/007z"},// 2
		{"BF-01B","BF-01B/光ポータブル","0","BF-01B/光ポタ"},// 3
		{"L-09C","NTTdocomo L-09C(アンテナのみ)","1","L-09C"},// 4
		{"D25HW","EMOBILE D25HW(アンテナのみ)","1","D25HW"},// 5
		{"GP01","EMOBILE GP01","0","GP01"},// 6
		{"GP02","EMOBILE GP02(NW表示有/FirmVer1のみ)","0","GP02"},// 7
		{"GP02_","EMOBILE GP02(NW表示無)","0","GP02"},// 8
		{"DATA06","au DATA06","0","DATA06"},// 9
		{"101SI","SoftBank 101SI","0","101SI"},// 10
		{"GL01P","EMOBILE GL01P","0","GL01P"},// 11
		{"GL02P","EMOBILE GL02P","0","GL02P"},// 12
		{"BM-WIFI","*bMobile Wi-Fi","0","BM WiFi"},// 13
		{"WS024BF","*Willcom どこでも Wi-Fi(WS024BF)","0","どこFi"},// 14
		{"WM3300R","*uq Aterm WM3300R","0","WM3300R"},// 15
	};
	/**
	 * Bits 0–13 hold the row index, and bit 14 and bit 15 are flags, so
	 * `Model_Unsupport|Model_WS024BF` is 0x800E and masks back to row 14.
	 */
	public static final int Model_Mask=0x3fff;
	public static final int Model_SignalOnly=0x4000;
	public static final int Model_Unsupport=0x8000;

	/**
	 * 9999 is outside the table, so the name lookups return "unknown" for it.
	 */
	public static final int Model_Self=9999;// サーバ プロセス モデル 自機
	public static final int Model_Tether=1;

	public static final int Model_007z=2;
	public static final int Model_BF01B=3;
	public static final int Model_L09C=4;
	public static final int Model_D25HW=5;
	public static final int Model_GP01=6;
	public static final int Model_GP02=7;
	public static final int Model_GP02_=8;
	public static final int Model_DATA06=9;
	public static final int Model_SB101SI=10;// SoftBank 101SI
	public static final int Model_GL01P=11;// EMOBILE GL01P
	public static final int Model_GL02P=12;// EMOBILE GL02P LazyDog
	public static final int Model_BMWIFI=13;// b-mobile Wi-Fi
	public static final int Model_WS024BF=14;// どこでも Wi-Fi
	public static final int Model_WM3300R=15;// uq Aterm
	public static final int Model_Unsup=13;
	/**
	 * Fetches "/" and classifies the reply by its Server header and page script. `_model` stays -1
	 * when nothing matches.
	 */
	public static class autodetect_router_model_rootpage extends Thread{
		private String _addr,_html;
		private int _model;
		public autodetect_router_model_rootpage(String addr){
			_addr=addr;
			_model=-1;
		}
		public void run(){
			String addr=_addr;
			String html;
			html=new httpaccess(addr).get("/");
			_html=html;
	    	if(html!=null){
	    		// The branches are exclusive: once a Server header matches, a failed inner check
	    		// leaves -1 without trying the later headers.
	    		if(reg(html,"[Ss]erver: Aterm"))
	    			_model=Model_Unsupport|Model_WM3300R;
	    		else if(reg(html,"document.location.href='/cgi-bin/index.cgi';"))
	    			_model=Model_SB101SI;
	    		else if(reg(html,"URL=/top_binfo.html"))
	    			_model=Model_BF01B;
	    		else if(reg(html,"src=\"\\.\\/json\\/login\\.json\""))// D25HW,L-09C
	    			_model=Model_L09C;
	    		else if(reg(html,"[Ss]erver: LazyDog")){
	    			if(reg(html,"gotoUrl\\(\"html\\/index\\.html\"\\);"))
	    				_model=Model_GL02P;
	    		}
	    		else if(reg(html,"[Ss]erver: mini_httpd")){
	    			if(reg(html,"location\\.replace\\(\"http://.+/html/index.htm\"\\);"))
	    				_model=Model_GL01P;
	    		}
	    		else if(reg(html,"[Ss]erver: httpd")){
	    			if(reg(html,"<form action = \"lang.cgi\" name = \"Form3\" id = \"Form3\"><\\/form>"))
	    				_model=Model_D25HW;
	    			else if(reg(html,"replaceUrl\\(\"\\/html\\/indexfs.htm\"\\);"))// GP02のみ?
	    				_model=Model_GP02;
	    			else if(reg(html,"href\\.substring\\(href\\.indexOf\\(\"\\/\\/\"\\) \\+ 2, href\\.length\\);"))
	    				_model=Model_DATA06;
	    		}
	    		else if(reg(html,"[Ss]erver: IPWEBS\\/")){
	    			if(reg(html,"replaceUrl\\(\"\\/html\\/indexs.htm\"\\);"))
	    				_model=Model_GP01;
	    		}
	    		// index.html処理前にAirStationのパスワードを要求
	    		else if(reg(html,"HTTP\\/1\\.0 401 Unauthorized") && reg(html,"WWW-Authenticate: Basic realm=\"AirStation\""))
	    			_model=Model_Unsupport|Model_WS024BF;
	    	}
		}
		/**
		 * Read this only after the thread has ended; `autodetect_router_model` does so by waiting
		 * until `isAlive()` is false.
		 */
		public int result(){
			return _model;
		}
		public String html(){
			return _html;
		}
	}
	/**
	 * Fetches "/login.asp" on port 80. Only pages that mention the GoAhead-Webs server are checked
	 * for a model string.
	 */
	public static class autodetect_router_model_loginpage extends Thread{
		private String _addr,_html;
		private int _model;
		public autodetect_router_model_loginpage(String addr){
			_addr=addr;
			_model=-1;
		}
		public void run(){
			String addr=_addr;
			String html;
			html=new httpaccess(addr).get("/login.asp",80);
			_html=html;
			if(html!=null && reg(html,"GoAhead-Webs")){
				if(reg(html,"SoftBank 007Z Utility"))
	    			_model=Model_007z;
				else if(reg(html,"006Z"))
	    			_model=Model_007z;
				else if(reg(html,"b-mobile WiFi"))
	    			_model=Model_Unsupport|Model_BMWIFI;
			}
		}
		public int result(){
			return _model;
		}
		public String html(){
			return _html;
		}
	}
	/**
	 * POSTs a status query and needs the server header, the carrier name and a phone-number
	 * pattern all to match before it reports a model.
	 */
	public static class autodetect_router_model_statusapi extends Thread{
		private String _addr,_html;
		private int _model;
		public autodetect_router_model_statusapi(String addr){
			_addr=addr;
			_model=-1;
		}
		public void run(){
			String addr=_addr;// host addr
			String path="/api/status.cgi";
			String data="operation_type=get&pname=";

			httpaccess ht=new httpaccess(addr);
			// The last argument is sent as the page the request claims to come from.
			_html=ht.my_posthtml(addr,80,path,data,"http://"+addr+"/html/index.html");
			if(_html!=null)
				if(reg(_html,"[Ss]erver: LazyDog"))// GL-02P
					if(reg(_html,"<SpnName>EMOBILE</SpnName>"))
						if(reg(_html,"<PhoneNumber>0[98]0\\d{8}</PhoneNumber>"))
							_model=Model_GL02P;
		}
		public int result(){
			return _model;
		}
		public String html(){
			return _html;
		}
	}
	/**
	 * Asks port 58888 for the banner of the one-way HTTP server that this app's own tethering mode
	 * runs; `reg` turns a null reply into no match.
	 */
	public static class autodetect_router_model_tethering extends Thread{
		private String _addr;
		private int _model;
		public autodetect_router_model_tethering(String addr){
			_addr=addr;
			_model=-1;
		}
		public void run(){
			String data;
			data=(new httpaccess(_addr)).get("/",58888);
			if(reg(data,": 007z monitor one-way HTTP server"))
				_model=Model_Tether;
		}
		public int result(){
			return _model;
		}
	}
	// autodetect is need waiting.
	public static int autodetect_router_model(String addr){
		int model=-1;
		// A null or non-private address returns -1 at once, without any network access.
		if(addr==null || !isPrivateIP(addr))
			return model;
		autodetect_router_model_tethering th1=new autodetect_router_model_tethering(addr);
		autodetect_router_model_rootpage th2=new autodetect_router_model_rootpage(addr);
		autodetect_router_model_loginpage th3=new autodetect_router_model_loginpage(addr);
		autodetect_router_model_statusapi th4=new autodetect_router_model_statusapi(addr);
		th4.start();// GL-02P
		th3.start();// 007z login page
		th1.start();// 007z/tethering
		th2.start();
		// Polls every 50 ms until all four threads have ended, which also makes their results
		// visible to this thread. An interrupt is only printed, and the loop keeps waiting.
		while(true){// wait threads
			if(th1.isAlive()!=true && th2.isAlive()!=true && th3.isAlive()!=true && th4.isAlive()!=true)
				break;// wait
			else
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
		}
		// Results are taken in a fixed priority, tethering first, then root page, login page and
		// status API, whatever order the threads finished in.
		if(th1.result()!=-1)// 007z/tethering
			model=th1.result();
		else if(th2.result()!=-1)
			model=th2.result();
		else if(th3.result()!=-1)// 007z
			model=th3.result();
		else if(th4.result()!=-1)// GL-02P
			model=th4.result();
		return model;
	}
	/**
	 * The three labels are used in this order, so any code that reads spinner positions depends on
	 * it.
	 */
	public static ArrayAdapter<String> make_notifySpiner_adapter(Context context){
		ArrayAdapter<String> notifyspiner=new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item);
		notifyspiner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		notifyspiner.add("両方表示する");
		notifyspiner.add("電波強度のみ");
		notifyspiner.add("電池残量のみ");
		return notifyspiner;
	}
	/**
	 * Rows 13–15 are hidden because their labels start with "*". Since they come last, spinner
	 * positions 0–12 still equal model row indices.
	 */
	public static ArrayAdapter<String> make_spiner_adapter(Context context){
		ArrayAdapter<String> spinneradapter=new ArrayAdapter<String>(context,android.R.layout.simple_spinner_item);
		spinneradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		for(int i=0;i<models.length;i++){
			if(!models[i][1].substring(0,1).equals("*"))
				spinneradapter.add(models[i][1]);
		}
		return spinneradapter;
	}
	/**
	 * Takes a raw row index without masking, so a number with flag bits set returns false.
	 */
	public static boolean isSignalOnly(int no){
		if(no>=0 && no<models.length){
			return (models[no][2].equals("1"));
		}else{
			return false;
		}
	}
	public static String getModelName(int no){
		int num;
		num=no&getinfo.Model_Mask;
		if(!(num>=0 && num<models.length)){
			return "unknown";
		}else{
			// Models flagged unsupported drop the leading "*" from their label before it is shown.
			if((no&getinfo.Model_Unsupport)==getinfo.Model_Unsupport)
				return models[num][1].substring(1);
			else
				return models[num][1];
		}
	}
	public static String getShortModelName(int no){
		int num;
		num=no&getinfo.Model_Mask;
		if(!(num>=0 && num<models.length)){
			return "unknown";
		}else{
			return models[num][3];
		}
	}
	/**
	 * Returns the first digit run after the release key, so "[4.0.3]" gives 4, and -1 when the key
	 * is missing.
	 */
	public static int getAndroidVersion(){
		String str=getprop();
		int version=regi(str,"ro\\.build\\.version\\.release.*?(\\d+)");
		return version;
	}
}
