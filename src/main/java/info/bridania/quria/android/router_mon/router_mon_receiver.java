/*
 * Routes system and app broadcasts to router_mon_service. Wi-Fi state changes either start the
 * service, when none exists and auto-start is saved, or call screenOn/screenOff on the running
 * instance. Battery and screen events are forwarded, and the push action opens the main activity.
 * The service's own actions run task or stopServerIntent through a Handler. setReceiver registers
 * separate receivers for screen on and screen off on the application context.
 */
package info.bridania.quria.android.router_mon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;

public class router_mon_receiver extends BroadcastReceiver {
	private SharedPreferences pref;
	private Handler _handler;
	private Context _context;

	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Kept in a field so that the posted runnables below can use it after onReceive returns.
		_context = context;
		
		if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
			Bundle extras = intent.getExtras();

			if (extras != null) {
				NetworkInfo State = extras.getParcelable(WifiManager.EXTRA_NETWORK_INFO);
				if (State != null) {
					if (State.isConnected()) {
						router_mon_service.wifiConnect();
					} else {
						router_mon_service.wifiDisconnect();
					}
					// With no service instance, the saved auto-start flag decides between starting
					// the service and clearing its run flag.
					if (router_mon_service.getInstance() == null)
					{
						pref = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
						if (pref.getBoolean(router_mon.KeyAutoStart, false)) {
							context.startService(new Intent(context, router_mon_service.class));
							router_mon_service.setContext(context);
							router_mon_service.startService(context, true);
						}
						else
						{
							router_mon_service.serviceSetRun(context, false);
						}
					}
					else
					{
						if (State.isConnected()) {
							router_mon_service.getInstance().screenOn();
						}
						else
						{
							router_mon_service.getInstance().screenOff(context);
						}
					}
				}
			}
		} else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {

			router_mon_service.batteryChanged(context, intent);
		} else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
			router_mon_service.screenOffMsg();
			if (router_mon_service.getInstance() != null) {
				router_mon_service.getInstance().screenOff(context);
			}
		} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
			router_mon_service.screenOnMsg();

			if (router_mon_service.getInstance() != null)
				router_mon_service.getInstance().screenOn();
		} else if (action.equals(router_mon_service.NotifyPush)) {
			Intent itt = new Intent(Intent.ACTION_MAIN);
			itt.setClassName("info.bridania.quria.android.router_mon", "info.bridania.quria.android.router_mon.router_mon");
			itt.setClass(context, router_mon.class);
			itt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(itt);
		} else if (action.equals(router_mon_service.ACTION)) {
			if ((_context != null) && (router_mon_service.getInstance() != null)) {
				// The Handler is created on the thread that runs onReceive, so the background
				// thread only posts the work back to that thread.
				_handler = new Handler();

				new Thread() {
					public void run(){
						_handler.post(new Runnable(){
							public void run() {
								router_mon_service.getInstance().task(_context);
							}
						});   
					}
				}.start();
			}
		} else if (action.equals(router_mon_service.STOP_SERVER)) {
			if ((_context != null) && (router_mon_service.getInstance() != null)) {
				_handler = new Handler();

				new Thread() {
					public void run(){
						_handler.post(new Runnable(){
							public void run() {
								router_mon_service.getInstance().stopServerIntent(_context);
							}
						});   
					}
				}.start();
			}
		} else if (action.equals("com.htc.net.wimax.RSSI_CHANGED")) {
			// Any exception thrown while reading the extra or calling the instance is dropped.
			try {
				int newRssiLevelVal = intent.getIntExtra("newRssiLevel", 0);
				router_mon_service.getInstance().setWiMAXrssi(newRssiLevelVal);
			} catch (java.lang.Exception e) {
				
			}
		}
		
	}

	/**
	 * Each call registers two new receivers, one for each screen action, on the application
	 * context.
	 */
	public static void setReceiver(Context context) {
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		IntentFilter filter2 = new IntentFilter(Intent.ACTION_SCREEN_OFF);

		context.getApplicationContext().registerReceiver(new router_mon_receiver(), filter);
		context.getApplicationContext().registerReceiver(new router_mon_receiver(), filter2);
	}
}
