/*
 * Runs a background service that polls a mobile router on a timer and shows its signal and battery
 * as status-bar notifications. It can also serve the phone's own signal and battery readings from
 * a small HTTP server on port 58888. Each poll runs in task, which reads the router through
 * httpaccess and ends by creating a TimerAction that broadcasts ACTION to the receiver registered
 * in startup. State is shared through static fields: the live instance, the screen and Wi-Fi
 * gates, the per-slot notification arrays, the router host and model, and the phone's radio
 * readings. Whether the service should run is kept under KeyRun in the preferences file named by
 * the app_name string.
 */
package info.bridania.quria.android.router_mon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class router_mon_service extends Service
{
	static final String KeyNotify = "SERVICE_NOTIFY";
	static final String KeyAppeal = "NOTIFY_APPEAL";
	static final String KeyRun = "SERVICE_RUN";
	static final String KeyHost = "SERVICE_HOST";
	static final String KeyModel = "SERVICE_MODEL";
	public static final String KeyRouterModel = "ROUTER_MODEL";
	public static final String KeyGatewayAddr = "GATEWAY_ADDR";

	public static final String ACTION = "info.bridania.quria.android.router_mon.action";
	public static final String NotifyPush = "info.bridania.quria.android.router_mon.notifyPush";
	public static final String STOP_SERVER = "info.bridania.quria.android.router_mon.server.stop";
	/**
	 * When true, every successful poll reposts the icons even if no reading changed; startup sets
	 * it to false.
	 */
	private static boolean forceNotifyReplace = true;

	private static String __host="";
	/**
	 * Starts at -1, which sharedPref reads as unset and replaces with the saved host and model.
	 */
	private static int __model=-1;

	private static router_mon_service instance = null;
	private static router_mon_receiver receiver = null;

	/**
	 * Static binding callback: once bound, instance points at the live service, and it returns to
	 * null when the connection is lost.
	 */
	private static ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			instance = ((router_mon_binder) service).getService();
		};

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			instance = null;
		};
	};

	/**
	 * _screenPow is the logical gate cleared by screenOff and set by screenOn, _screenPowReal
	 * follows screenOffMsg and screenOnMsg, and _wifiConnected follows wifiConnect and
	 * wifiDisconnect; putNotify posts nothing unless all three are true.
	 */
	private static boolean _screenPow = true;
	private static boolean _screenPowReal = true;
	private static boolean _wifiConnected = true;
	private boolean __fromScreenOn;

	/**
	 * Indexed by notification slot (ServerIconId 0, SigIconId 1, BattIconId 2): whether an icon is
	 * posted and the last text shown; updateNotifyState stores only the first three flags.
	 */
	private static boolean[] _notifyIcon = new boolean[4];
	private static boolean login_ok=false;
	private static String[] _notifyMessage={"","","",""};

	private static int __signal;
	/**
	 * Stays -1 until the phone reports an EvDo network; the HTTP page prints the EvDo level only
	 * when it is zero or more.
	 */
	private static int __signalEVDO=-1;
	private static int __battlevel;
	private static int __network;
	private static int __asu;
	private static Context _context;

	private int _interval;
	private int _signal;
	private int _battery;
	private boolean _connected;
	private boolean _charge;
	private String _mode;
	private boolean __signalNotify;
	private boolean __battNotify;

	/**
	 * AccessIntervel is passed to start and multiplied by 1000 in task, so it means 5 seconds
	 * between polls; FirstAfter goes straight to TimerAction, so the first poll runs 50 ms after
	 * start.
	 */
	private static final int AccessIntervel = 5;
	private static final int FirstAfter = 50;
	private static final int SleepInterval = 15;
	private static final int RELOGIN_COUNT = 4;
	private static final int LOGIN_RETRY = 2;
	private static final int ServerIconId = 0;
	private static final int SigIconId = 1;
	private static final int BattIconId = 2;

	private TimerAction _timer_action=null;
	private SharedPreferences pref=null;

	private String _cookie=null;

	private int loginerr_count=999999; 
	private int loginretry=0;

	/**
	 * Sets the host and model for later polls and saves them under KeyHost and KeyModel, so
	 * sharedPref can restore them whenever __model is back at -1.
	 */
	public static void setHostAndModel( android.content.Context c, String Host, int Model )
	{
		__host=Host; __model=Model;
		SharedPreferences pr = c.getSharedPreferences( c.getString( R.string.app_name ), 0 );
		SharedPreferences.Editor ed = pr.edit();
		ed.putString( KeyHost, __host );
		ed.putInt( KeyModel, __model );
		ed.commit();
	}

	/**
	 * Returned by onBind; getService hands serviceConnection the running service object.
	 */
	public class router_mon_binder extends Binder
	{
		router_mon_service getService()
		{
			return router_mon_service.this;
		}
	};

	static boolean startuped = false;
	/**
	 * The static startuped flag makes receiver registration and the first poll happen once until
	 * onDestroy unregisters the receiver, even though onCreate, onStartCommand and onBind all call
	 * this method.
	 */
	private void startup()
	{
		if( !startuped ){
			// 起動
			if( getinfo.getAndroidVersion() >= 3 ){
				forceNotifyReplace = false;
			}else{
				forceNotifyReplace = false;
			}

			// Receiver
			IntentFilter filter = new IntentFilter( ACTION );
			filter.addAction( NotifyPush );
			filter.addAction( STOP_SERVER );
			filter.addAction( Intent.ACTION_SCREEN_ON );
			filter.addAction( Intent.ACTION_SCREEN_OFF );
			receiver = new router_mon_receiver();
			// The receiver is registered for the timer's ACTION, NotifyPush, STOP_SERVER and
			// screen on/off intents, and stays registered until onDestroy.
			registerReceiver( receiver, filter );

			// Polling begins only when the saved run flag is set; start schedules the first poll
			// FirstAfter (50) ms later.
			if( isRun() ) start( AccessIntervel );
			instance = this;
			startuped = true;
		}
	};

	// Service生成時
	@Override
	public void onCreate()
	{
		super.onCreate();
		__fromScreenOn = false;

		// With the run flag set, screenOn restores the gates, sets __fromScreenOn and schedules a
		// poll 5 ms out, so the first poll re-resolves the router from the gateway.
		if( isRun() )
		{
			_screenPow = false;
			screenOnMsg(); screenOn();
			startup();
		}
		instance = this;
	};

	@Override
	public int  onStartCommand( Intent intent, int flags, int startId )
	{
		// Saving the run flag before startup makes startup's isRun check schedule polling.
		setRun(true);

		_screenPow = false;
		screenOnMsg();
		startup();

		// 0 is START_STICKY_COMPATIBILITY.
		return 0;
	}

	@Override
	public void onDestroy()
	{
		// Cancels the pending poll and drops cached preferences before unregistering; clearing
		// startuped lets a later onCreate or bind register again.
		stop();
		if( receiver != null )
			unregisterReceiver( receiver );
		receiver = null;
		startuped = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind( Intent intent )
	{
		startup();
		return new router_mon_binder();
	}

	@Override
	public boolean onUnbind( Intent intent )
	{
		// Returning false means onRebind is not called for later binds.
		return false;
	}

	public static void startService( android.content.Context c, boolean boot )
	{
		// Acts only when an instance already exists and the run flag is off; bindService delivers
		// its callback later, so the instance used below is the one already present.
		if( getInstance() != null && !getInstance().isRun() )
		{
			screenOnMsg(); getInstance().screenOn();
			bindService( c );
			if( instance != null )
			{
				instance.start( AccessIntervel );
				instance.setRun(true);
				// モデルの設定
				if( boot )
				{
					// At boot the host and model are reset to fixed defaults and saved; otherwise
					// c must be the router_mon activity, since its buttons are toggled through a
					// cast.
					__host = "192.168.3.1";
					__model = getinfo.Model_Tether;
					router_mon_service.setHostAndModel( c, __host, __model );
				}else{
					((router_mon)c).findViewById( R.id.notifyButton ).setEnabled( false );
					((router_mon)c).findViewById( R.id.removeButton ).setEnabled( true );
				}
			}
		}
	}

	public static void stopService( android.content.Context c )
	{
		// Clears the run flag first so isRun-guarded paths stop, then removes slots 1 to 3 through
		// term, cancels the timer and stops the service.
		if( instance != null && instance.isRun() )
		{
			instance.setRun(false);
			instance.term( c );
			instance.stop();
			instance.stopSelf();
		}
	}

	public static void bindService( android.content.Context c )
	{
        c.bindService( new Intent(c,router_mon_service.class), serviceConnection, Context.BIND_AUTO_CREATE );
	}

	public static void unbindService( android.content.Context c )
	{
		c.unbindService( serviceConnection );
	}

	public static router_mon_service getInstance()
	{
		return instance;
	}
	
	/**
	 * Static form of isRun for callers holding only a Context; both read KeyRun with default
	 * false.
	 */
	public static boolean serviceIsRun( android.content.Context c )
	{
		return c.getSharedPreferences( c.getString( R.string.app_name ), 0 ).getBoolean( KeyRun, false );
	}

	public static void serviceSetRun( android.content.Context c, boolean run )
	{
		SharedPreferences pr = c.getSharedPreferences( c.getString( R.string.app_name ), 0 );
		pr.edit().putBoolean( KeyRun, run ).commit();
	}

	public boolean isRun()
	{
		return getBaseContext().getSharedPreferences( getBaseContext().getString( R.string.app_name ), 0 ).getBoolean( KeyRun, false );
	}

	public void setRun( boolean run )
	{
		SharedPreferences pr = getBaseContext().getSharedPreferences( getBaseContext().getString( R.string.app_name ), 0 );
		pr.edit().putBoolean( KeyRun, run ).commit();
	}

	/**
	 * Sleeps in 25 ms steps and returns early on interrupt, so the time rounds up to a multiple of
	 * 25: 30 ms sleeps 50 ms, 250 ms sleeps ten steps.
	 */
	public static void sleep( long millis )
	{
		while( millis > 0 )
		{
			try
			{
				Thread.sleep( 25 );
				millis -= 25;
			}catch( InterruptedException e ){
				break;
			}
		}
	}

	private Notification createNotify( Context context, int Icon, String Text, boolean Appeal )
	{
		// Ticker text is set only when Appeal is true, so a non-appeal update changes the icon
		// silently; the title is the short model name followed by the app name, and tapping opens
		// router_mon.
		Notification notify = new Notification( Icon, Appeal?Text:null, System.currentTimeMillis() );
		if( context==null ) context = getBaseContext();
		PendingIntent pi = PendingIntent.getActivity( context, 0, new Intent( context, router_mon.class ), 0 );
		notify.setLatestEventInfo( context, (getinfo.getShortModelName(__model)+"("+context.getString( R.string.app_name )+")"), Text, pi );

		// Ongoing and no-clear keep the icon until removeNotify cancels it by slot number.
		notify.flags |= Notification.FLAG_ONGOING_EVENT;
		notify.flags |= Notification.FLAG_NO_CLEAR;

		return notify;
	}

	/**
	 * Maps a GSM RSSI step to a level, or -1 for 2 or less and for 99: rssi 10 gives 3, rssi 12 or
	 * more gives 4.
	 */
	private int gsm_sig( int rssi )
	{
		int ret = 0;
		if( rssi <= 2 || rssi == 99 )
			ret = -1;
		else if( rssi >= 12 )
			ret = 4;
		else if( rssi >= 8 )
			ret = 3;
		else if( rssi >= 5 )
			ret = 2;
		else if( rssi >= 3 )
			ret = 1;
		return ret;
	}

	private static TelephonyManager tel = null;
	private static router_mon_receiver battrecv = null;

	/**
	 * Rates dBm and Ec/Io separately on a 0..4 scale and returns the lower: dbm -80 gives 3, ecio
	 * -120 gives 2, so the result is 2.
	 */
	private int cdma_sig( int dbm, int ecio )
	{
		int _dbm; 
		if( dbm > -75 ) _dbm = 4;
		else if( dbm > -85 ) _dbm = 3;
		else if( dbm > -95 ) _dbm = 2;
		else if( dbm > -100 ) _dbm = 1;
		else _dbm = 0;
		int _ecio; 
		if( ecio > -90 ) _ecio = 4;
		else if( ecio > -110 ) _ecio = 3;
		else if( ecio > -130 ) _ecio = 2;
		else if( ecio > -150 ) _ecio = 1;
		else _ecio = 0;
		if( _dbm < _ecio ) _ecio = _dbm;
		return _ecio;
	}
	/**
	 * Same lower-of-two rule for EvDo: ecio -70 gives 3 and snr 6 gives 3, so 3; an snr of 1 alone
	 * forces 0.
	 */
	private int evdo_sig( int ecio, int snr )
	{
		int _ecio; 
		if( ecio > -65 ) _ecio = 4;
		else if( ecio > -75 ) _ecio = 3;
		else if( ecio > -90 ) _ecio = 2;
		else if( ecio > -105 ) _ecio = 1;
		else _ecio = 0;
		int _snr; 
		if( snr > 7 ) _snr = 4;
		else if( snr > 5 ) _snr = 3;
		else if( snr > 3 ) _snr = 2;
		else if( snr > 1 ) _snr = 1;
		else _snr = 0;
		if( _ecio < _snr ) _snr = _ecio;
		return _snr;
	}

	/**
	 * Keeps the static phone readings current for the HTTP page and the Model_Self poll; it is
	 * attached in startServer and detached in stopServerIntent.
	 */
	private PhoneStateListener telListen = new PhoneStateListener()
	{
		@Override
		public void onSignalStrengthChanged( int asu )
		{
			__asu = asu;
			__network = getinfo.get_network();
			super.onSignalStrengthChanged( asu );
		}

		@Override
		public void onSignalStrengthsChanged( SignalStrength signal )
		{
			// ネットワーク種別ごとに信号レベルを求める
			__network = getinfo.get_network();
			switch( __network )
			{
			// GSM and UMTS are read as GSM. EvDo computes its own level and then falls through so
			// CDMA also sets __signal. WiMAX leaves __signal unchanged.
			case getinfo.NetworkGSM:
			case getinfo.NetworkUMTS:
				__signal = gsm_sig( signal.getGsmSignalStrength() );
				break;
			case getinfo.NetworkEVDO:
				__signalEVDO = evdo_sig( signal.getEvdoEcio(), signal.getEvdoSnr() );
				// EvDoの場合はCDMAの信号レベルも求める
			case getinfo.NetworkCDMA:
				__signal = cdma_sig( signal.getCdmaDbm(), signal.getCdmaEcio() );
				break;
			case getinfo.NetworkWiMAX:
				break;
			default:
				__signal = -1;
				break;
			}
		}
	};

	public void putNotify( Context context, int no, int Icon, String Text )
	{
		putNotify( context, no, Icon, Text, true );
	}

	public void putNotify( Context context, int no, int Icon, String Text, boolean putTitleBar )
	{
		sharedPref();
		// KeyAppeal is a bitmask with bit no-1 for slot no: appeal 3 turns on ticker text for
		// slots 1 and 2. For slot 0 Java masks the shift count -1 to 31, so the sign bit decides.
		int appeal = pref.getInt( KeyAppeal, 0 );
		putNotify( context, no, Icon, Text, putTitleBar, (((1<<(no-1))&appeal) == (1<<(no-1))) );
	}

	public void putNotify( Context context, int no, int Icon, String Text, boolean putTitleBar, boolean Appeal )
	{
		boolean change = false;
		// A call made while a gate is closed is dropped, not queued.
		if( !_screenPowReal || !_wifiConnected || !_screenPow ) return;
		sharedPref();
		// Reloads the posted-icon flags from preferences before changing them.
		updateNotifyState( false );

		// Slot 0 (the server) always posts; slots 1 and 2 only when their preference is on.
		if( no == ServerIconId ) change = true;
		if( no == SigIconId && __signalNotify ) change = true;
		if( no == BattIconId && __battNotify ) change = true;

		// 同じメッセージなら通知し直さない
		if( _notifyMessage[no].equals( Text ) ) change = false;

		if( change )
		{
			// A context stored by setContext is preferred over the service's own base context.
			Context base = _context;
			if( base == null ) base = getBaseContext();
			NotificationManager nm;
			if( putTitleBar && base != null ){
				nm = (NotificationManager)base.getSystemService( android.content.Context.NOTIFICATION_SERVICE );
			}else{
				nm = (NotificationManager)getSystemService( android.content.Context.NOTIFICATION_SERVICE );
			}
			Notification notify = createNotify( base, Icon, Text, Appeal );
			nm.notify( no, notify );
			_notifyIcon[no] = true;
			_notifyMessage[no] = Text;
			// Saving the flags lets removeNotify know later which slots to cancel.
			updateNotifyState( true );
		}
	}

	public static void screenOffMsg(){ _screenPowReal = false; }
	public static void screenOnMsg(){ _screenPowReal = true; }
	public static void wifiConnect(){ _wifiConnected = true; }
	public static void wifiDisconnect(){ _wifiConnected = false; }

	/**
	 * Removes slots 1 to 3 but keeps the server icon in slot 0.
	 */
	public void screenOff( Context context )
	{
		_screenPow = false;
		removeNotify( context, -1 );
	}

	/**
	 * Cancels the pending poll task and schedules one 5 ms out with __fromScreenOn set, so task
	 * re-resolves the router from the current gateway first.
	 */
	public void screenOn()
	{
		_screenPow = true;
		if( isRun() ){
			__fromScreenOn = true;
			if( _timer_action != null )
				_timer_action.cancel();
			new TimerAction( 5 );
		}
	}

	/**
	 * Wi-Fi changes act like screen changes only while the screen is really on, so a Wi-Fi event
	 * with the screen off does not restart polling.
	 */
	public void wifiOff( Context context )
	{
		if( _screenPowReal ) screenOff( context );
	}

	public void wifiOn()
	{
		if( _screenPowReal ) screenOn();
	}

	public void term( Context context )
	{
		removeNotify( context, -1 );
	}

	public static void setContext( Context context )
	{
		_context = context;
	}


	/**
	 * Cancels any pending timer, sets both cached readings to -2 so the first result differs and
	 * is posted, resets the login counter and schedules the first poll.
	 */
	public void start( int interval )
	{
		if( _timer_action != null ) _timer_action.timer_cancel();
		_signal = -2;
		_battery = -2;
		_interval = interval;
		loginerr_count = 999999;
		new TimerAction( FirstAfter );
	}

	public void stop()
	{
		// Clearing pref makes the next sharedPref reread the notify toggles.
		if( _timer_action != null ) _timer_action.timer_cancel();
		pref=null;
	}

	/**
	 * Loads preferences once per start/stop cycle. Signal-only models always notify signal and
	 * never battery; other models follow the two toggles, which default to true.
	 */
	private void sharedPref()
	{
		if( pref == null ){
			pref = getSharedPreferences( getString( R.string.app_name ), 0 );
			if( __model<0 )
			{
				__host = pref.getString( KeyHost, "" );
				__model = pref.getInt( KeyModel, 0 );
			}
			if( getinfo.isSignalOnly( __model ) )
			{
				__signalNotify = true; __battNotify = false;
			}else{
				__signalNotify = pref.getBoolean( router_mon.NotifySignalKey, true );
				__battNotify = pref.getBoolean( router_mon.NotifyBatteryKey, true );
			}
		}
	}

	/**
	 * Stores the first three icon flags as T/F characters, e.g. slots 0 and 2 posted gives TFT,
	 * and reads back FFF when nothing was saved; pref must already be loaded, so callers run
	 * sharedPref first.
	 */
	private void updateNotifyState( boolean write )
	{
		if( write )
		{
			String temp="";
			for( int j=0; j<3; j++ ) temp+=_notifyIcon[j]?"T":"F";
			pref.edit().putString( KeyNotify, temp ).commit();
		}else{
			String temp=pref.getString( KeyNotify, "FFF" );
			for( int j=0; j<3; j++ )
				_notifyIcon[j] = temp.substring( j, j+1 ).equals("T");
		}
	}

	public void removeNotify( Context context, int no )
	{
		sharedPref();
		updateNotifyState( false );

		if( context==null ) context = getBaseContext();
		// A negative slot recurses over slots 1 to 3, leaving the server icon in slot 0, then
		// saves the flags once.
		if( no < 0 ){
			for( int i=1; i<_notifyIcon.length; i++ )
			{
				removeNotify( context, i );
				_notifyIcon[i]=false;
				_notifyMessage[i]="";
			}
			updateNotifyState( true );
			return ;
		}
		// Only a slot marked as posted is cancelled, so removing an absent slot does nothing.
		if( _notifyIcon[no] )
		{
			NotificationManager nm = (NotificationManager)context.getSystemService( android.content.Context.NOTIFICATION_SERVICE );
			nm.cancel( no );
			_notifyIcon[no] = false;
			_notifyMessage[no] = "";
			updateNotifyState( true );
		}
	}

	/**
	 * Percent to 0..4 bars: 80 gives 4, 50 gives 2, 16 gives 1, 15 or less gives 0.
	 */
	private int batt( int parcent )
	{
		int w = 0;
		if( parcent > 75 ) w = 4;
		else if( parcent > 60 ) w = 3;
		else if( parcent > 40 ) w = 2;
		else if( parcent > 15 ) w = 1;
		return w;
	}

	/**
	 * One poll: check the screen and Wi-Fi gates, re-resolve the router after a screen-on if
	 * needed, read it, handle cookie-login failures, post signal and battery only when a reading
	 * changed, then schedule the next poll.
	 */
	public void task( Context context )
	{
		final int[] BattIcon={ R.drawable.b_0, R.drawable.b_1, R.drawable.b_2, R.drawable.b_3, R.drawable.b_4};
		final int[] BattChargeIcon={ R.drawable.b_c_0, R.drawable.b_c_1, R.drawable.b_c_2, R.drawable.b_c_3, R.drawable.b_c_4};
		// Rows are picked below by mode: 0 generic, 1 MAIN, 2 SUB, 3 RED, 4 3G types, 5 LTE types,
		// 6 WLAN, 7 WIMAX; columns are levels 0 to 3.
		final int[][] SignalIcon ={ {R.drawable.s_0, R.drawable.s_1, R.drawable.s_2,R.drawable.s_3,},
									{R.drawable.s_sb_0, R.drawable.s_sb_1, R.drawable.s_sb_2,R.drawable.s_sb_3,},
									{R.drawable.s_em_0, R.drawable.s_em_1, R.drawable.s_em_2,R.drawable.s_em_3,},
									{R.drawable.s_r_0, R.drawable.s_r_1, R.drawable.s_r_2,R.drawable.s_r_3,},
									{R.drawable.s_3g_0, R.drawable.s_3g_1, R.drawable.s_3g_2,R.drawable.s_3g_3,},
									{R.drawable.s_lte_0, R.drawable.s_lte_1, R.drawable.s_lte_2,R.drawable.s_lte_3,},
									{R.drawable.s_wlan_0, R.drawable.s_wlan_1, R.drawable.s_wlan_2,R.drawable.s_wlan_3,},
									{R.drawable.s_wimax_0, R.drawable.s_wimax_1, R.drawable.s_wimax_2,R.drawable.s_wimax_3,},
									};
		final int[][] SignalDisconnectIcon= { {R.drawable.d_0, R.drawable.d_1, R.drawable.d_2,R.drawable.d_3,},
									{R.drawable.d_sb_0, R.drawable.d_sb_1, R.drawable.d_sb_2,R.drawable.d_sb_3,},
									{R.drawable.d_em_0, R.drawable.d_em_1, R.drawable.d_em_2,R.drawable.d_em_3,},
									};

		// While the screen or Wi-Fi is off, the icons are cleared and the loop ticks every 15 s
		// without contacting the router.
		if( !_screenPow || !_wifiConnected )
		{
			removeNotify( context, -1 );
			new TimerAction( 15000 );
			return;
		}
		
		// 画面ON直後はゲートウェイを確認してルータを決め直す
		if( __fromScreenOn ){
			__fromScreenOn = false;
			String gw = getinfo.get_gateway( this );
			sharedPref();
			if( pref.getBoolean( router_mon.KeyAutoFollow, true ) )
			{
				Log.d("007z","isPrivate ("+gw+") "+getinfo.isPrivateIP( gw ) );
				// A non-private gateway skips this poll and retries in 15 s; because
				// __fromScreenOn is already cleared, that next poll keeps the old host.
				if( !getinfo.isPrivateIP( gw ) )
				{
					new TimerAction( 15000 );
					return;
				}
				// With auto-follow the gateway becomes the host and its detected model is used;
				// the old icons are removed before the new router is read.
				int model = getinfo.autodetect_router_model( gw );
				__host = gw;
				__model = model;
				removeNotify( context, -1 );
				_signal = -2; _battery = -2;	// 次回の取得で必ず通知を更新させる
			}else{
				// Without auto-follow, a changed gateway switches to the saved gateway and model;
				// an empty host or a model of 0 or less returns without scheduling another poll.
				if( !__host.equals( gw ) )
				{
					__host = pref.getString( router_mon_service.KeyGatewayAddr, "" );
					__model = pref.getInt( router_mon_service.KeyRouterModel, -1 );
					Log.d("007z","isPrivate ("+__host+") "+getinfo.isPrivateIP( __host ) );
					if( !getinfo.isPrivateIP( __host ) )
					{
						new TimerAction( 15000 );
						return;
					}else
						gw = __host;
					if( __host.length() == 0 || __model <= 0 )
						return;
				}
			}
		}
		boolean result;
		// 無効なモデルの場合は間隔を分単位にする
		if( __model < 0 || (__model & getinfo.Model_Unsupport) == getinfo.Model_Unsupport )
		{
			new TimerAction( _interval*1000*60 );
			return ;
		}
		httpaccess http;
		// Model_Self fills the reading from this phone's own values through set_info and counts as
		// success, with no call to get_info.
		if( __model == getinfo.Model_Self )
		{
			http = new httpaccess( "127.0.0.1" );
			http.set_info( __signal, batt(__battlevel), true, false, getinfo.get_network_name( __network ) );
			result=true;
		}else{
			http = new httpaccess( __host );
			http.router_select( __model );
			// The saved cookie is loaded before each read, so a login from an earlier poll carries
			// over.
			http.load_101si_cookie( _cookie );
			result = http.get_info();
			// Only models whose low 14 bits equal 10 use the cookie login. After RELOGIN_COUNT (4)
			// straight failures it logs in again. After LOGIN_RETRY (2) such attempts with no
			// earlier success, it shows an error in place of the status and stops polling. loginerr_count
			// starts at 999999 so the very first failure triggers a login at once.
			if( (__model & getinfo.Model_Mask) == getinfo.Model_SB101SI && !result )
			{
				loginerr_count ++;
				if( loginerr_count >= RELOGIN_COUNT )
				{
					loginretry++;
					sharedPref();
					String id=pref.getString( router_mon.KeyID, "user" );
					String pw=pref.getString( router_mon.KeyPW, "0000" );
					http.get_cookie( id, pw );
					_cookie = http.save_101si_cookie();
					result = http.get_info();
					if( !result && !login_ok )
					{
						if( _screenPow && loginretry >= LOGIN_RETRY )
						{
							removeNotify( context, -1 );
							String text = "ルータにログインできませんでした. ログインIDとパスワードを確認してください.";
							putNotify( context, SigIconId, R.drawable.s_out, text, false );
							Toast.makeText( context, text, Toast.LENGTH_LONG ).show();
							return;
						}
					}
					// A success here sets login_ok, and from then on the error text is never shown
					// again for later failures.
					if( result )
					{
						login_ok=true;
						loginerr_count = 0;
						loginretry = 0;
					}
				}
			}else{
				loginerr_count = 0;
				loginretry = 0;
			}
		}

		if( result )
		{
			int signal = http.getSignal();
			int battry = http.getBattrey();
			String mode = http.getMode();
			boolean connected = http.isConnected();
			boolean charge = http.isCharging();
			String orgMode = mode;
			boolean _putnotify = false;

			// Raw readings are compared with the values stored last time; any difference reposts
			// both icons, and putNotify still skips a slot whose text is unchanged.
			if( _signal != signal ) _putnotify = true;
			if( _battery != battry ) _putnotify = true;
			if( _mode == null || !_mode.equals( mode ) ) _putnotify = true;
			if( _connected != connected ) _putnotify = true;
			if( _charge != charge ) _putnotify = true;

			if( router_mon_service.forceNotifyReplace ) _putnotify = true;
			if( result && _putnotify )
			{
				// Clamps so the icon arrays can be indexed: signal 5 becomes 3, battery -3 becomes
				// 0; signal -1 means no signal.
				signal = Math.min( Math.max( signal, -1 ), 3 );
				battry = Math.min( Math.max( battry, 0 ), 4 );
				// Wired LAN with no signal shows the wire icon, a mode equal to GP02_NETTYPE[1]
				// shows s_out, and a connected level picks an icon row by network type.
				if( connected && signal < 0 && mode.equals( "LAN" ) )
					putNotify( context, SigIconId, R.drawable.s_wire, "有線接続" );
				else if( mode.equals( httpaccess.GP02_NETTYPE[1] ) )
					putNotify( context, SigIconId, R.drawable.s_out, "圏外" );
				else if( connected && signal >= 0 && signal <=3 )
				{
					String nwMode="";
					// For the two GP02 models the network types are rewritten: entries 2 to 4 use
					// the generic row, 5 to 11 the 3G row with a speed label, which Model_GP02_
					// leaves out.
					if( (__model & getinfo.Model_Mask) == getinfo.Model_GP02 || (__model & getinfo.Model_Mask) == getinfo.Model_GP02_ )
					{
						if( mode.equals( httpaccess.GP02_NETTYPE[2] ) )			{ mode = nwMode = "2G"; nwMode = "GMS"; }
						else if( mode.equals( httpaccess.GP02_NETTYPE[3] ) )	{ mode = nwMode = "2G"; nwMode ="GPRS"; }
						else if( mode.equals( httpaccess.GP02_NETTYPE[4] ) )	{ mode = nwMode = "2G"; nwMode ="EDGE"; }
						else if( mode.equals( httpaccess.GP02_NETTYPE[5] ) )	{ mode = nwMode = "3G"; nwMode =" WCDMA(D:384k U:384k)"; }
						else if( mode.equals( httpaccess.GP02_NETTYPE[6] ) )	{ mode = nwMode = "3G"; nwMode =" HSDPA(D:7.2M U:384k)"; }
						else if( mode.equals( httpaccess.GP02_NETTYPE[7] ) )	{ mode = nwMode = "3G"; nwMode =" HSUPA(D:384k U:5.7M)"; }
						else if( mode.equals( httpaccess.GP02_NETTYPE[8] ) )	{ mode = nwMode = "3G"; nwMode =" HSPA(D:7.2M U:5.7M)"; }
						else if( mode.equals( httpaccess.GP02_NETTYPE[9] ) )	{ mode = nwMode = "3G"; nwMode =" HSPA+(D:21M U:5.7M)"; }
						else if( mode.equals( httpaccess.GP02_NETTYPE[10] ) )	{ mode = nwMode = "3G"; nwMode =" DC-HSDPA(D:42M U:5.7M)"; }
						else if( mode.equals( httpaccess.GP02_NETTYPE[11] ) )	{ mode = nwMode = "3G"; nwMode =" ???(?????)"; }
						if( mode.equals( "3G" ) ){
							if( (__model & getinfo.Model_Mask) == getinfo.Model_GP02_ )
								putNotify( context, SigIconId, SignalIcon[4][signal], "3G : "+signal+" / 3");
							else
								putNotify( context, SigIconId, SignalIcon[4][signal], "3G"+nwMode+" : "+signal+" / 3");
						}
						else
							putNotify( context, SigIconId, SignalIcon[0][signal], "電波強度"+nwMode+" : "+signal+" / 3");
					}else{
						if( (__model & getinfo.Model_Mask) == getinfo.Model_GL01P )
						{
							// GL01P picks its row by numeric mode: below 19 is 3G, 19 or more is
							// LTE.
							if( http.getModeNum() < 19 )
								putNotify( context, SigIconId, SignalIcon[4][signal], "3G : "+signal+" / 3");
							else
								putNotify( context, SigIconId, SignalIcon[5][signal], "LTE : "+signal+" / 3");
						}
						else if( mode.equals( "MAIN" ) )
							putNotify( context, SigIconId, SignalIcon[1][signal], "Softbank : "+signal+" / 3");
						else if( mode.equals( "SUB" ) )
							putNotify( context, SigIconId, SignalIcon[2][signal], "eMobile : "+signal+" / 3");
						else if( mode.equals( "UMTS" ) )
							putNotify( context, SigIconId, SignalIcon[4][signal], "3G : "+signal+" / 3");
						else if( mode.equals( "CDMA" ) )
							putNotify( context, SigIconId, SignalIcon[4][signal], "3G : "+signal+" / 3");
						else if( mode.equals( "EvDo" ) )
							putNotify( context, SigIconId, SignalIcon[4][signal], "3G : "+signal+" / 3");
						else if( mode.equals( "UTRAN" ) )
							putNotify( context, SigIconId, SignalIcon[4][signal], "3G : "+signal+" / 3");
						else if( mode.equals( "3G" ) )
							putNotify( context, SigIconId, SignalIcon[4][signal], "3G"+nwMode+" : "+signal+" / 3");
						else if( mode.equals( "LTE" ) )
							putNotify( context, SigIconId, SignalIcon[5][signal], "LTE : "+signal+" / 3");
						else if( mode.equals( "4G" ) )
							putNotify( context, SigIconId, SignalIcon[5][signal], "LTE : "+signal+" / 3");
						else if( mode.equals( "EUTRAN" ) )
							putNotify( context, SigIconId, SignalIcon[5][signal], "LTE : "+signal+" / 3");
						else if( mode.equals( "EUTRA" ) )
							putNotify( context, SigIconId, SignalIcon[5][signal], "LTE : "+signal+" / 3");
						else if( mode.equals( "WLAN" ) )
							putNotify( context, SigIconId, SignalIcon[6][signal], "無線LAN : "+signal+" / 3");
						else if( mode.equals( "WIMAX" ) )
							putNotify( context, SigIconId, SignalIcon[7][signal], "WiMAX : "+signal+" / 3");
						else if( mode.equals( "RED" ) )
							putNotify( context, SigIconId, SignalIcon[3][signal], "電波強度 : "+signal+" / 3");
						else{
							putNotify( context, SigIconId, SignalIcon[0][signal], "電波強度 : "+signal+" / 3");
						}
					}
				}else if( signal >= 0 && signal <=3 )
					if( mode.equals( "MAIN" ) )
						putNotify( context, SigIconId, SignalDisconnectIcon[1][signal], "Softbank (未接続) : "+signal+" / 3");
					else if( mode.equals( "SUB" ) )
						putNotify( context, SigIconId, SignalDisconnectIcon[2][signal], "eMobile (未接続) : "+signal+" / 3");
					else
						putNotify( context, SigIconId, SignalDisconnectIcon[0][signal], "未接続 : "+signal+" / 3");
				else
					putNotify( context, SigIconId, R.drawable.s_out, "圏外" );

				// Charging uses the charge icon set; battry is already clamped to 0..4.
				if( battry >= 0 ){
					if( charge )
						putNotify( context, BattIconId, BattChargeIcon[battry], "Battery = "+battry+" / 4 (充電中)");
					else
						putNotify( context, BattIconId, BattIcon[battry], "Battery = "+battry+" / 4");
				}
				// Clamped values and the mode from before any GP02 rewrite are stored, so the next
				// poll compares against the router's raw mode string.
				_signal = signal;
				_battery = battry;
				_mode = orgMode;
				_connected = connected;
				_charge = charge;
			}
		}
		// Next poll after _interval seconds; the early returns above schedule their own delay or
		// none.
		new TimerAction( _interval * 1000 );
	}


    // 指定時間後にACTIONをブロードキャストする
    public class TimerAction extends TimerTask
    {
    	/**
    	 * Each TimerAction owns its own Timer, so cancelling one leaves a newer one untouched.
    	 */
    	private Timer _timer = new Timer();

    	/**
    	 * Schedules itself once after interval milliseconds and becomes _timer_action, so start,
    	 * stop and screenOn can cancel it.
    	 */
    	public TimerAction( int interval )
    	{
    		_timer.schedule( this, interval );
    		_timer_action = this;
    	}

        @Override
        public void run()
        {
        	// After timer_cancel _timer is null, so an action whose timer was cancelled sends
        	// nothing.
        	if( _timer != null )
        	{
        		sendBroadcast( new Intent( ACTION ) );
        		_timer_action = null;
        		timer_cancel();
        	}
        }

        public void timer_cancel(){
        	if( _timer != null ){
        		_timer.cancel();
        		_timer = null;
        	}
        }
    }

	/**
	 * Overwrites __signal directly; on WiMAX the phone listener leaves __signal alone, so this
	 * value stands.
	 */
	public void setWiMAXrssi( int rssi )
	{
		__signal = rssi;
	}

	public static void batteryChanged( Context context, Intent intent )
	{
		// Percent from level and scale by integer division: level 45 of scale 50 gives 90.
		int level = intent.getIntExtra( "level", 0 );
		int scale = intent.getIntExtra( "scale", 0 );
		__battlevel = ( level * 100 ) / scale;
	}

	/**
	 * context must be the router_mon activity because its remote buttons are toggled through a
	 * cast; the slot 0 post still passes putNotify's screen and Wi-Fi gate.
	 */
	public void startServer( Context context )
	{
		if( tel == null )
			tel = (TelephonyManager)getSystemService( Context.TELEPHONY_SERVICE );
		// Both listen flags are requested so either callback keeps the readings current.
		tel.listen( telListen, PhoneStateListener.LISTEN_SIGNAL_STRENGTH|PhoneStateListener.LISTEN_SIGNAL_STRENGTHS );

		IntentFilter filter = new IntentFilter();
		filter.addAction( Intent.ACTION_BATTERY_CHANGED );
		battrecv = new router_mon_receiver();
		// Battery changes go to a separate receiver instance kept in battrecv.
		registerReceiver( battrecv, filter );

		startHttpServer();
		putNotify( context, ServerIconId, R.drawable.ico_server, router_mon.appName+" サーバ動作中" );
		((router_mon)context).findViewById( R.id.remoteStartButton ).setEnabled( false );
		((router_mon)context).findViewById( R.id.remoteStopButton ).setEnabled( true );
	}
	public void stopServer( Context context )
	{
		// Only broadcasts STOP_SERVER; the teardown itself is in stopServerIntent.
		sendBroadcast( new Intent( STOP_SERVER ) );
		((router_mon)context).findViewById( R.id.remoteStartButton ).setEnabled( true );
		((router_mon)context).findViewById( R.id.remoteStopButton ).setEnabled( false );
	}
	public void stopServerIntent( Context context )
	{
		// tel doubles as the server-running flag, so a second stop does nothing; it is cleared
		// last.
		if( tel != null )
		{
			removeNotify( context, ServerIconId );
			stopHttpServer();
			tel.listen( telListen, PhoneStateListener.LISTEN_NONE );
			tel = null;
		}
	}
	public static boolean serverRunning(){ return tel!=null; }

	// PureJavaな簡易HTTPサーバ.
	private static boolean httpServerEnd = false;
	private static Thread httpServer = null;
	private boolean startHttpServer()
	{
		// Only one server thread at a time; a second start returns false.
		if( httpServer != null ) return false;
		httpServer = new Thread()
		{
			class http_server_thread extends Thread
			{
				private Socket _skt;
				/**
				 * Each accepted socket gets its own thread, started from the constructor.
				 */
				http_server_thread( Socket sk )
				{
					_skt = sk;
					start();
				}

				private boolean reg( String input, String pattern )
				{
					Pattern p = Pattern.compile( pattern );
					Matcher m = p.matcher( input );
					return m.find();
				}

				@Override
				public void run()
				{
					try
					{
						BufferedReader istr = new BufferedReader( new InputStreamReader( _skt.getInputStream() ) );
						String head = istr.readLine();
						// Only a first line beginning with GET gets a reply; any other request, or
						// none, just closes the socket.
						if( head != null && reg( head, "^GET" ) )
						{
							PrintWriter ostr = new PrintWriter( _skt.getOutputStream() );
							// HTTP/1.0 with no Content-Length, so the body ends when the socket
							// closes; the page refreshes itself every 10 seconds.
							ostr.print( "HTTP/1.0 200 OK\r\n" );
							ostr.print( "Content-Type: text/html\r\n" );
							ostr.print( "Server: "+router_mon.serverName+"\r\n" );
							ostr.print( "\r\n" );
							ostr.print( "<html><head><title>007z monitor simple HTTP server</title>\r\n" );
							ostr.print( "<meta http-equiv=\"Refresh\" content=\"10\">\r\n");
							ostr.print( "</head>\r\n" );
							// Key=value lines for programs sit inside an HTML comment ahead of the
							// visible table.
							ostr.print( "<!--\r\n" );
							ostr.printf( "BatteryParcent=%d\r\n", __battlevel );
							ostr.printf( "Battery=%d\r\n", batt( __battlevel ) );
							ostr.printf( "Signal=%d\r\n", __signal );
							if( __signalEVDO >= 0 )	// EvDoの信号レベルが取れている場合のみ
								ostr.printf( "Signal_EvDo=%d\r\n", __signalEVDO );
							ostr.printf( "NetworkMode=%d\r\n", __network );
							ostr.printf( "NetworkName=%s\r\n", getinfo.get_network_name( __network ) );
							ostr.printf( "Asu=%d\r\n", __asu );
							ostr.printf( "-->\r\n" );
							ostr.printf( "<body>007z moniror<hr><table border=\"1\">\r\n" );
							ostr.printf( "<tr><td align=\"right\">Battery Level</td><td align=\"left\">%d/100</td></tr>\r\n", __battlevel );
							ostr.printf( "<tr><td align=\"right\">Signal Level</td><td align=\"left\">%d</td></tr>\r\n", __signal );
							if( __signalEVDO >= 0 )	// EvDoの信号レベルが取れている場合のみ
								ostr.printf( "<tr><td align=\"right\">(EvDo) Signal Level</td><td align=\"left\">%d</td></tr>\r\n", __signalEVDO );
							ostr.printf( "<tr><td align=\"right\">Network Mode</td><td align=\"left\">%s</td></tr>\r\n", getinfo.get_network_name( __network ) );
							ostr.printf( "</table></body></html>" );
							ostr.flush();
						}
						_skt.close();
					}catch( IOException e ){
						e.printStackTrace();
						try{ _skt.close(); }catch( IOException e2 ){}
					}
				}
			};

			@Override
			public void run()
			{
				ServerSocket svr = null;
				httpServerEnd = false;
				// The outer loop recreates the server socket after any I/O failure until
				// httpServerEnd is set; the inner loop checks the flag only after each accept
				// returns.
				do{
					try
					{
						svr = new ServerSocket( 58888 );
						do
						{
							new http_server_thread( svr.accept() );
						}while( !httpServerEnd );
					}catch( IOException e ){
						e.printStackTrace();
						try{ if( svr != null ) svr.close(); }catch( IOException e2 ){}
					}
				}while( !httpServerEnd );
				try
				{
					svr.close();
				}catch( IOException e ){
					e.printStackTrace();
				}
			}
		};
		httpServer.start();
		return true;
	}

	private boolean stopHttpServer()
	{
		if( httpServer != null )
		{
			boolean rst = true;
			// The flag is set before the self-connect so the accept loop sees it as soon as accept
			// returns.
			httpServerEnd = true;
			// 待ち受け中のaccept()を抜けさせるため自分に接続する
			httpaccess.get( "127.0.0.1", "/", 58888 );
			// Polls every 250 ms until the server thread has exited.
			while( httpServer.isAlive() )
			{
				sleep( 250 );
			}
			httpServer.interrupt();
			httpServer = null;
			return rst;
		}else{
			return false;
		}
	}
}
