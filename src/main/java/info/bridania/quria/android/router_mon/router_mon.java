/*
 * Main settings screen of the router monitor. onCreate loads stored preferences, sets up and binds
 * the background service, registers the screen receivers, fills the gateway field and model
 * spinner, and enables the buttons according to whether the local service and the server are
 * running. The notify button saves the gateway and model and starts the service. autoDetect fills
 * the gateway field and selects the model from the router it finds. The options menu opens a
 * settings dialog that writes credentials, notification choices, auto-start and auto-follow
 * through the same shared editor.
 */
package info.bridania.quria.android.router_mon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class router_mon extends Activity {
	private Spinner spinnerNotify;
	private Spinner spinnerAppeal;
	private EditText editGateway;
	private CheckBox checkAutoStart;
	private CheckBox checkAutoFollow;
	private int notifyAppeal;
	/**
	 * Opened once in onCreate; every handler reuses this editor, so a change is only persisted by
	 * the commit that follows it.
	 */
	private SharedPreferences pref;
	private SharedPreferences.Editor editor;
	
	/**
	 * Item id of the only options-menu entry, matched in onOptionsItemSelected.
	 */
	private final int MenuHostAddr = 1;
	/**
	 * Public statics filled from resources in onCreate; they stay null until an instance of this
	 * activity has been created.
	 */
	public static String appName;
	public static String serverName;

	/**
	 * Preference keys, also read by the receiver; renaming a string leaves values already saved
	 * under the old key unread.
	 */
	public static final String NotifySignalKey = "NOTIFY_SIGNAL";
	public static final String NotifyBatteryKey = "NOTIFY_BATTERY";
	public static final String NotifyAppealKey = "NOTIFY_APPEAL";
	public static final String KeyAutoStart = "KEY_AUTOSTART";
	public static final String KeyAutoFollow = "KEY_AUTOFOLLOW";
	public static final String GatewayAddrKey = "GATEWAY_ADDR";
	public static final String RouterModelKey = "ROUTER_MODEL";
	public static final String KeyID = "KEY_ID";
	public static final String KeyPW = "KEY_PW";
	/**
	 * Stores whether the GP02 variant last started was Model_GP02_ rather than Model_GP02; read at
	 * creation into gp02_without_nw.
	 */
	public static final String GP02_WithoutNwKey = "L09C_SHOW_NW";
	private boolean notifySignal;
	boolean _autoStart;
	boolean _autoFollow;
	private boolean notifyBattery;
	String _id;
	String _pw;
	private EditText editUserID;
	private EditText editPasswd;
	private boolean gp02_without_nw = false;
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appName = getString(R.string.app_name);
		serverName = getString(R.string.server_name);
		// The preferences file is named after the app name string, which is the same name the
		// receiver opens, so both see the same values.
		pref = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE);
		editor = pref.edit();
		gp02_without_nw = pref.getBoolean(GP02_WithoutNwKey, false);

		// These defaults apply until the settings dialog saves credentials.
		_id = pref.getString(KeyID, "user");
		_pw = pref.getString(KeyPW, "0000");
		setContentView(R.layout.main);
		
		// onRestart repeats these three calls, and onDestroy undoes the binding.
		router_mon_service.setContext(this);
		router_mon_receiver.setReceiver(this);
		router_mon_service.bindService(this);

		{
			EditText e = (EditText) findViewById(R.id.gatewayText);
			// The gateway is editable only while auto-follow is off (default on), because
			// autoDetect overwrites the field when it is on.
			e.setEnabled(!pref.getBoolean(KeyAutoFollow, true));
		}

		Button btn = (Button) findViewById(R.id.notifyButton);
		// Start and remove are kept opposite, based on the service's stored run flag.
		btn.setEnabled(!router_mon_service.serviceIsRun(this));
		btn = (Button) findViewById(R.id.removeButton);
		btn.setEnabled(router_mon_service.serviceIsRun(this));
		
		{
		EditText e = (EditText) findViewById(R.id.gatewayText);
		e.setText(pref.getString(GatewayAddrKey, ""));
		}

		Spinner spi = (Spinner) findViewById(R.id.model);
		spi.setAdapter(getinfo.make_spiner_adapter(this));
		
	
		

		spi.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
			}
			// With no model selected, neither starting nor removing is offered.
			public void onNothingSelected(AdapterView<?> arg0) {
				{
					Button btn = (Button) findViewById(R.id.notifyButton);
					btn.setEnabled(false);
				}
				{
					Button btn = (Button) findViewById(R.id.removeButton);
					btn.setEnabled(false);
				}
				
				
			}
			
		});

		// Restores the position last saved by the notify button, or 0 if none was saved.
		spi.setSelection(pref.getInt(RouterModelKey, 0));
		// When the server is not running, gateway and model are detected again each time the
		// screen is created. Otherwise local start is locked and only stopping the server is
		// offered.
		if (!router_mon_service.serverRunning()) {
			this.autoDetect();
			{
				btn = (Button) findViewById(R.id.notifyButton);
				btn.setEnabled(!router_mon_service.serviceIsRun(this));
				btn = (Button) findViewById(R.id.removeButton);
				btn.setEnabled(router_mon_service.serviceIsRun(this));
				{
					spi.setEnabled(true);
					btn = (Button) findViewById(R.id.autoDetectButton);
					btn.setEnabled(true);
				}
				btn = (Button) findViewById(R.id.remoteStartButton);
				btn.setEnabled(true);
				btn = (Button) findViewById(R.id.remoteStopButton);
				btn.setEnabled(false);
			}
		}
		else
		{
				btn = (Button) findViewById(R.id.notifyButton);
				btn.setEnabled(false);
				btn = (Button) findViewById(R.id.removeButton);
				btn.setEnabled(router_mon_service.serviceIsRun(this));
				btn = (Button) findViewById(R.id.remoteStartButton);
				btn.setEnabled(false);
				btn = (Button) findViewById(R.id.remoteStopButton);
				btn.setEnabled(true);
			
		}
			
		
		Button btnNotify = (Button) findViewById(R.id.notifyButton);
		btnNotify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				int  modelNo = -1;
				{
					Spinner s = (Spinner) findViewById(R.id.model);
					modelNo = s.getSelectedItemPosition();
					// Positions 7 and 8 share one stored flag: 7 stores false and 8 stores true.
					// autoDetect turns a detected 7 into 8 whenever that flag is true.
					if (modelNo == getinfo.Model_GP02 || modelNo == getinfo.Model_GP02_){
						Boolean withOutNw = false;
						if (modelNo == getinfo.Model_GP02_){
							withOutNw = true;
						}
						editor.putBoolean(GP02_WithoutNwKey, withOutNw);
					}
				}

				EditText e = (EditText) findViewById(R.id.gatewayText);
				editor.putString(GatewayAddrKey,  e.getText().toString());
				// The spinner position is stored as the model number, or -1 if nothing is
				// selected; autoDetect selects position model & Model_Mask, so positions double as
				// model numbers.
				editor.putInt(RouterModelKey, modelNo);
				editor.commit();

				{
					EditText t = (EditText) findViewById(R.id.gatewayText);
					// The host is read from the field again rather than from the saved preference;
					// both hold the same text here.
					router_mon_service.setHostAndModel(getBaseContext(), String.valueOf(t.getText()  ), modelNo );
				}
				router_mon_service.startService(router_mon.this, false);

				// Hides the task instead of finishing, so the activity and its service binding
				// stay alive.
				moveTaskToBack(true);
			}
		});
				
		btnNotify = (Button) findViewById(R.id.removeButton);
		btnNotify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				// The buttons are refreshed after stopping, from the service's run flag.
				router_mon_service.stopService(router_mon.this);
				{ 
					Button btn = (Button) findViewById(R.id.notifyButton);
					btn.setEnabled(!router_mon_service.serviceIsRun(router_mon.this));
				btn = (Button) findViewById(R.id.removeButton);
				btn.setEnabled(router_mon_service.serviceIsRun(router_mon.this));
				}
			}
		});
		
		
		btnNotify = (Button) findViewById(R.id.autoDetectButton);
		btnNotify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
				// Detection does nothing unless auto-follow is on, so a disabled setting is
				// switched on for this one call and then restored, with the gateway field
				// editable again.
				boolean _autoFollow = pref.getBoolean(KeyAutoFollow, true);
				if (_autoFollow == false)
				{
					editor.putBoolean(KeyAutoFollow, true);
					editor.commit();
				}

				autoDetect();

				if (_autoFollow == false)
				{
					editor.putBoolean(KeyAutoFollow, _autoFollow);
					editor.commit();
					findViewById(R.id.gatewayText).setEnabled(true);
				}
			}
		});
		
		btnNotify = (Button) findViewById(R.id.remoteStartButton);
		btnNotify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
		    	// Starting the server closes this screen; stopping it below leaves the screen
		    	// open.
		    	router_mon_service.getInstance().startServer(router_mon.this);
		    	finish();
			}
		});
		
		btnNotify = (Button) findViewById(R.id.remoteStopButton);
		btnNotify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) 
			{
		    	router_mon_service.getInstance().stopServer(router_mon.this);
			}
		});
			
		

	}
		

	/**
	 * Returns 0 when no gateway address is found, 1 when the model is unknown or unsupported, and
	 * 2 otherwise, including when auto-follow is off and nothing is done. On success it fills and
	 * locks the gateway field and moves the spinner to the detected model.
	 */
	private int autoDetect() {
		int result=2;
		if (pref.getBoolean(KeyAutoFollow, true) == true)
		{
			String 	result_host = getinfo.get_gateway(this);
			if (result_host == null) {
				Toast tst;
				tst = Toast.makeText(this, "ルータのアドレスを取得できませんでした。", Toast.LENGTH_SHORT);
				tst.show();
				return 0;
			}
			else
			{
				EditText editText = (EditText) findViewById(R.id.gatewayText);
				editText.setText(result_host);
				editText.setEnabled(false);
				
				int model = getinfo.autodetect_router_model(result_host);
				// A negative model number means detection failed.
				if (model <0 )
				{
					Toast tst; 
					tst = Toast.makeText(this, "ルータの自動判別に失敗しました。", Toast.LENGTH_SHORT);
					tst.show();
					return 1;
				}
				else if ((model & getinfo.Model_Unsupport) == getinfo.Model_Unsupport)
				{
					Toast tst; 
					tst = Toast.makeText(this, "ルータを自動的に認識しました\n" + getinfo.getModelName(model) + "\n非サポートのルータです", Toast.LENGTH_LONG);
					tst.show();
					return 1;
				}
				else
				{
					if (model == getinfo.Model_GP02 && gp02_without_nw)
					{
						model = getinfo.Model_GP02_;
					}
					Spinner s = (Spinner) findViewById(R.id.model);
					// Masking strips the flag bits so that the model number becomes a spinner
					// position.
					s.setSelection(model & getinfo.Model_Mask);
				}
				{
					Toast tst; 
					tst = Toast.makeText(this, "ルータを自動的に認識しました\n" + getinfo.getModelName(model), Toast.LENGTH_SHORT);
					tst.show();
				}
			}
		}
		
		return result ;
	}

	@Override
	public void onRestart()
	{
		super.onRestart();
		// Repeats onCreate's setup when the screen comes back from being stopped; each call
		// registers two more receivers on the application context.
		router_mon_service.setContext(this);
		router_mon_receiver.setReceiver(this);
		router_mon_service.bindService(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		router_mon_service.unbindService(this);
    }

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret;
		// Back is consumed on both press and release and hides the task, so back never finishes
		// this activity.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				|| event.getAction() == KeyEvent.ACTION_UP) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				moveTaskToBack(true);
				ret = true;
			} else {
				ret = super.dispatchKeyEvent(event);
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, MenuHostAddr, Menu.NONE, getString(R.string.menu_hostaddr));
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
			case MenuHostAddr:
				{
				    // Kept in a field so the dialog's positive handler can lock or unlock the
				    // gateway after saving auto-follow.
				    editGateway = (EditText) findViewById(R.id.gatewayText);
					LayoutInflater inflater = LayoutInflater.from(this);
					// A fresh settings view is inflated each time the menu is chosen, and the
					// fields below point into it.
					final View layout = inflater.inflate(R.layout.settings, (ViewGroup) findViewById(R.id.settings_root));
					final AlertDialog.Builder dlg = new AlertDialog.Builder(this);
					dlg.setView(layout);

					editUserID = (EditText) layout.findViewById(R.id.userid);
					editPasswd = (EditText) layout.findViewById(R.id.passwd);
					spinnerNotify = (Spinner) layout.findViewById(R.id.notify_spinner);
					spinnerAppeal = (Spinner) layout.findViewById(R.id.appeal_spinner);
					checkAutoStart = (CheckBox) layout.findViewById(R.id.autostart);
					checkAutoFollow = (CheckBox) layout.findViewById(R.id.checkAutoFollow);

					editUserID.setText(_id);
					editPasswd.setText(_pw);
					checkAutoStart.setChecked(pref.getBoolean(KeyAutoStart, false));
					checkAutoFollow.setChecked(pref.getBoolean(KeyAutoFollow, true));
					notifySignal = pref.getBoolean(NotifySignalKey, true);
					notifyBattery = pref.getBoolean(NotifyBatteryKey, true);
					notifyAppeal = pref.getInt(NotifyAppealKey, 0);

					// Maps the two stored flags to spinner positions: both true gives 0, signal
					// only gives 1 and battery only gives 2.
					if (notifySignal && notifyBattery)			spinnerNotify.setSelection(0);
					if (notifySignal && (notifyBattery == false || notifyBattery == false))		spinnerNotify.setSelection(1);
					if (  ( notifySignal == false || notifySignal ==false) && notifyBattery)	spinnerNotify.setSelection(2);

					spinnerAppeal.setSelection(notifyAppeal);

					dlg.setPositiveButton("設定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							// The fields are updated as well as the preferences, so reopening the
							// dialog shows the new credentials without reading the preferences
							// again.
							_id = editUserID.getText().toString();
							_pw = editPasswd.getText().toString();
							_autoStart = checkAutoStart.isChecked();
							_autoFollow = checkAutoFollow.isChecked();

							// Reverses the mapping used when the dialog opened; any other position
							// keeps the flags as they were loaded.
							switch (spinnerNotify.getSelectedItemPosition()) {
								case 0:
									notifySignal = true;
									notifyBattery = true;
									break;
								case 1:
									notifySignal = true;
									notifyBattery = false;
									break;
								case 2:
									notifySignal = false;
									notifyBattery = true;
									break;
							}

							// Appeal is stored as the spinner position itself.
							notifyAppeal = spinnerAppeal.getSelectedItemPosition();

							editor.putString(KeyID, _id);
							editor.putString(KeyPW, _pw);
							editor.putBoolean(NotifySignalKey, notifySignal);
							editor.putBoolean(NotifyBatteryKey, notifyBattery);
							editor.putInt(NotifyAppealKey, notifyAppeal);
							editor.putBoolean(KeyAutoStart, _autoStart);
							editor.putBoolean(KeyAutoFollow, _autoFollow);
							editor.commit();

							// The gateway becomes editable only when auto-follow has been saved as
							// off.
							editGateway.setEnabled(!_autoFollow == true);

						  }
					  }
					  );

					dlg.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int which) {
								// Do nothing
							}

						});

					dlg.show();
					ret = true;

				}
				break;

			default:
				ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}
}
