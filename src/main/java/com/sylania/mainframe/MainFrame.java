/*
 * Hosts the app's main tabbed screen. onCreate initialises Storage, IPCamMgr and Wifi, registers
 * for login-status callbacks and push broadcasts, and sends the user to LoginActivity when the
 * session is invalid or idle; otherwise it loads stored cameras into IPCamMgr and embeds
 * CamListActivity in the container. Tab clicks swap the embedded child activity through
 * launchActivity, while on_login_status_changed reacts to later login changes and rebuilds the
 * camera list after a merge. exit() tears down the shared state once, guarded by m_exit, and is
 * reached from onDestroy, the Back-key prompt, an idle login and SettingActivity through the
 * static instance. An upgrade check starts on creation and retries every minute on unexpected
 * errors.
 */
package com.sylania.mainframe;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sylania.APKUpgradeDialog;
import com.sylania.CollectionListActivity;
import com.sylania.LoginActivity;
import com.sylania.R;
import com.sylania.ObnoLorApplication;
import com.sylania.jpush.MessagePush;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.storage.CAMERA_INFO;
import com.obnolor.storage.Storage;
import com.obnolor.util.Tools;
import com.obnolor.util.Wifi;
import com.obnolor.webservice.WebService;

@SuppressLint("NewApi")
public class MainFrame extends ActivityGroup implements View.OnClickListener, WebService.Login_Listener, WebService.check_latest_version_listener {
	/**
	 * Receives the decor view of the current child activity from launchActivity; it is looked up
	 * only after the login checks, so launchActivity must not run before that point.
	 */
	private LinearLayout container = null;
	/**
	 * Set by the first exit() call so later calls from onDestroy, an idle login or SettingActivity
	 * do nothing, and so no further upgrade retry is scheduled.
	 */
	private boolean m_exit = false;
	/** Holds the upgrade check's retry, which onDestroy removes. */
	private Handler m_retry_handler = new Handler();

	//tab button that gets toggled back when the alarm tab cannot be opened
	private RadioButton m_last_button;

	/**
	 * Title text that shows either the offline label or the stored user alias.
	 */
	private TextView user_name;
	
	/**
	 * Assigned only at the end of a successful onCreate, so when onCreate leaves early for
	 * LoginActivity it keeps its previous value; SettingActivity calls exit and finish through it.
	 */
	public static MainFrame instance = null;

	public void setBackgroundColor(){
		FrameLayout sv = (FrameLayout)findViewById(R.id.main_layer_frame);
		sv.setBackgroundColor(Color.BLACK);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frame);
		
		Log.e("obnolor", "main create !!!!!");
		
		// These run before the early returns below, so every path that reaches exit() has already
		// initialised what exit() deinitialises.
		Storage.init(this);
		IPCamMgr.init(this);
		Wifi.init(this);
		// exit() removes this listener again, which ends on_login_status_changed callbacks.
		WebService.add_login_listener(this);
		
		user_name = (TextView) this.findViewById(R.id.ivTitleName);
		
        // Registered before the early returns, so onDestroy's unregisterMessageReceiver finds a
        // registered receiver even when onCreate leaves for LoginActivity.
        registerMessageReceiver();
        // If MessagePush.isAlarmed is already set at creation, the alarm tab starts with its
        // warning icon.
        if(MessagePush.isAlarmed){
        	set_alarm_button_warning_status();
        }
		
		// An invalid user tears down, opens LoginActivity and finishes this frame without building
		// tabs; exit() also clears the offline and valid flags.
		if(ObnoLorApplication.g_current_user_valid == false){
			exit();
			Intent intent = new Intent(MainFrame.this, LoginActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		
		// In offline mode push is stopped whatever the stored push mode, and the login-status
		// switch is skipped.
		if(ObnoLorApplication.g_offline_mode){
			user_name.setText(R.string.offline);
			MessagePush.stopPush(getApplicationContext());
		}else{
			user_name.setText(Storage.get_current_user_alias());
			
			// With push mode ALWAYS, push resumes and is tagged with the current user id, the same
			// pair SettingActivity applies when push is switched on.
			if(Storage.push_mode() == Storage.PUSH_MODE.ALWAYS){
				MessagePush.resumePush(getApplicationContext());
				MessagePush.setTag(getApplicationContext(), Storage.get_current_user_id());
			}else{
				MessagePush.stopPush(getApplicationContext());
			}
			
			// Handles the status at creation time like on_login_status_changed, except that
			// LOGGED_ON does not merge server cameras here.
			switch (WebService.login_status) {
			case IDLE:
				//返回到登录界面
				Storage.clear_user_latest();
				exit();
				
				Intent intent = new Intent(MainFrame.this, LoginActivity.class);
				startActivity(intent);
				finish();
				return;
			case LOGGING_IN:
				StartLoading();
				break;
			case LOGGED_ON:
				StopLoading();
				break;
			default:
				break;
			}
		}
		
		// Registers each stored camera with IPCamMgr and copies model, object id and cover onto
		// the returned IPCam; the same loop runs in on_login_status_changed after a merge.
		for (CAMERA_INFO cam : Storage.get_cameras()) {
			IPCam ipcam = IPCamMgr.add_camera(cam.getAlias(), cam.getId(),
					cam.getUser(), cam.getPwd(), cam.getHttps());
			ipcam.model = cam.getModel();
			ipcam.id_4_obnolor = cam.getObj_id();
			ipcam.cover = cam.getCover();
		}

		container = (LinearLayout) findViewById(R.id.container);
		// The camera tab is the one shown first, so it starts as the button to toggle back to.
		m_last_button = (RadioButton) findViewById(R.id.rb_camera);

		launchActivity(CamListActivity.class);

		instance = this;

		this.overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
		
		// The result arrives in on_check_latest_verion_result, which may schedule another call
		// here.
		check_upgrade();
	}
	
	//注册jpush
	public void registerMessageReceiver() {  
        // Kept in mMessageReceiver so unregisterMessageReceiver removes the same instance; the
        // filter accepts only MESSAGE_RECEIVED_ACTION, at priority 1000.
        mMessageReceiver = new MessageReceiver();  
        IntentFilter filter = new IntentFilter();
        filter.setPriority(1000);
        filter.addAction(MESSAGE_RECEIVED_ACTION);  
        this.registerReceiver(mMessageReceiver, filter);  
    }
	
	public void unregisterMessageReceiver(){
		this.unregisterReceiver(mMessageReceiver);
	}
	
	//检查版本更新
	private void check_upgrade(){
		// Sends the installed version string with this frame as the listener for the result.
		WebService.check_latest_apk(Tools.GetCurrentVersion(this), this);
	}
	
	private void StartLoading(){
		ImageView load_view = (ImageView) this.findViewById(R.id.ivTitleLoading);
		load_view.setVisibility(View.VISIBLE);
    	// The loading view's background must be an AnimationDrawable, or this cast throws
    	// ClassCastException.
    	AnimationDrawable animationDrawable = (AnimationDrawable) load_view.getBackground();
		animationDrawable.start();
	}
	
	private void StopLoading(){
		ImageView load_view = (ImageView) this.findViewById(R.id.ivTitleLoading);
		load_view.setVisibility(View.GONE);
	}

	private void launchActivity(Class<?> className) {
		// Clears the previous child's view before the next one is embedded.
		container.removeAllViews();

		Intent intent = new Intent(MainFrame.this, className);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Every tab is started under the same id "a", so a new tab takes the place of the previous
		// child under that id, and its window's decor view is what gets added to container.
		Window w = getLocalActivityManager().startActivity("a", intent);
		View window = w.getDecorView();
		container.addView(window, ViewGroup.LayoutParams.FILL_PARENT);
	}

	/**
	 * Each tab branch records its button in m_last_button; the settings button opens
	 * SettingActivity as a normal activity and leaves the embedded tab unchanged.
	 */
	public void onClick(View v) {
		if (v.getId() == R.id.rb_camera) {
			launchActivity(CamListActivity.class);
			m_last_button = (RadioButton) v;
		}else if (v.getId() == R.id.rb_alarm) {
			// The alarm tab needs an online LOGGED_ON session; otherwise the previously selected
			// button is toggled so the selection returns to it.
			if(ObnoLorApplication.g_offline_mode || (WebService.login_status != WebService.LOGIN_STATUS.LOGGED_ON)){
				m_last_button.toggle();
				Tools.showLongToast(this, this.getResources().getString(R.string.must_logon));
			}else{
	        	launchActivity(CamAlarmListActivity.class);
	        	m_last_button = (RadioButton) v;
			}
        }else if (v.getId() == R.id.rb_album) {
            launchActivity(AlbumActivity.class);
            m_last_button = (RadioButton) v;
        } else if (v.getId() == R.id.setting) {
			Intent i = new Intent(MainFrame.this, SettingActivity.class);
			startActivity(i);
		}else if(v.getId() == R.id.rb_collection){
			launchActivity(CollectionListActivity.class);
			m_last_button = (RadioButton) v;
        }
	}

	/**
	 * Resets the global session flags, logs out, drops the login listener and deinitialises the
	 * managers; the m_exit guard turns repeat calls into no-ops.
	 */
	public void exit() {
		if (!m_exit) {
			Log.e("obnolor", "do exit");
			m_exit = true;
			ObnoLorApplication.g_offline_mode = false;
			ObnoLorApplication.g_current_user_valid = false;
			WebService.logout();
			WebService.remove_login_listener(this);
			Wifi.deinit();
			IPCamMgr.deinit();
			Storage.delete_alarm_folder();
		}
	}

	@Override
	protected void onDestroy() {
		Log.e("obnolor", "main destroy !!!!!");
		super.onDestroy();
		unregisterMessageReceiver();
		// Removing pending callbacks stops a scheduled check_upgrade from running after the frame
		// is gone.
		m_retry_handler.removeCallbacksAndMessages(null);
		exit();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Intent i = new Intent(MainFrame.this, SettingActivity.class);
		startActivity(i);
		return true;
	}

	@Override
	public void on_login_status_changed() {
		switch (WebService.login_status) {
		case IDLE:
			//返回到登录界面
			Storage.clear_user_latest();
			exit();
			
			Intent intent = new Intent(MainFrame.this, LoginActivity.class);
			startActivity(intent);
			finish();
			break;
		case LOGGING_IN:
			StartLoading();
			break;
		case LOGGED_ON:
			StopLoading();
			
			// Only when merge_cameras returns true is IPCamMgr emptied and rebuilt from the merged
			// storage list; collections are merged in every LOGGED_ON case.
			if(Storage.merge_cameras(WebService.cameras)){
				IPCamMgr.delete_all_cameras();

				for (CAMERA_INFO cam : Storage.get_cameras()) {
					IPCam ipcam = IPCamMgr.add_camera(cam.getAlias(), cam.getId(),
							cam.getUser(), cam.getPwd(), cam.getHttps());
					ipcam.cover = cam.getCover();
					ipcam.model = cam.getModel();
					ipcam.id_4_obnolor = cam.getObj_id();
				}
			}
			
			Storage.merge_collections(WebService.collections);
			break;
		default:
			break;
		}
	}
	
	@Override 
	public boolean dispatchKeyEvent(KeyEvent event) { 
		// Every key but Back goes to super, so the embedded child still receives it.
		if (event.getKeyCode() != KeyEvent.KEYCODE_BACK)
			return super.dispatchKeyEvent(event);

        // Only the first ACTION_DOWN of Back opens the exit prompt; key repeats and ACTION_UP do
        // not, and are consumed, so neither the child nor the frame finishes by itself.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.CustomDialog));
            builder.setTitle(getString(R.string.tip));
            builder.setMessage(getString(R.string.exit_tip));
            builder.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	
                	// exit() runs before finish() so the shared state is torn down at once; the
                	// later exit() call in onDestroy then does nothing.
                	MainFrame.this.exit();
                	
                	Log.e("obnolor", "quit !!!");
                	
                	MainFrame.this.finish();
                    
                }
            });
            builder.show(); 
            
            
            return true; 
        }
        return true;
    }

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume, including the first one after onCreate.
		if(IPCamMgr.need_restart()){
			IPCamMgr.restart();
		}
	}
	
	@Override
	public void on_check_latest_verion_result(
			WebService.check_latest_version_listener.ERROR error, String latest_version, String changelog_url, String download_url) {
		Runnable runnable;
		
		switch (error) {
		// No new version or a server error ends the check without a retry.
		case NO_LATEST_VERSION:
		case SVR_RETURN_ERROR:
			break;
		case LATEST_VERSION_AVAIABLE:
        	try {
        		APKUpgradeDialog dialog = new APKUpgradeDialog(this, download_url, changelog_url, latest_version);
                dialog.show();
			} catch (Exception e) {}
			break;
		// Any other error retries the check once per minute: uptimeMillis plus 60,000 ms, on a
		// Handler bound to the main looper, until the frame exits or is destroyed.
		default:
			runnable = new Runnable(){
				public void run() {
					check_upgrade();
	        	}
            };
            if (!m_exit)
                m_retry_handler.postAtTime(runnable, SystemClock.uptimeMillis() + 1000 * 60); // 1分钟后重试
			break;
		}
	}
	
	public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the push action sets the alarm tab's warning icon; message and extras are read
            // just for logging.
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                
            	set_alarm_button_warning_status();
            	
                String messge = intent.getStringExtra(KEY_MESSAGE);
                String extras = intent.getStringExtra(KEY_EXTRAS);
                
                Log.e("obnolor", "Recv Broad Message: " + messge + "Extras: " + extras);
            }
        }
    }
	private MessageReceiver mMessageReceiver;
	public static final String MESSAGE_RECEIVED_ACTION = "com.obnolor.jpush.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";
	
	/**
	 * Swaps the alarm tab's top drawable to tab_alarm2; restore_alarm_button_status puts tab_alarm
	 * back.
	 */
	private void set_alarm_button_warning_status(){
		RadioButton rb = (RadioButton) findViewById(R.id.rb_alarm);
		Drawable drawable = this.getResources().getDrawable(R.drawable.tab_alarm2); 
		rb.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null); 
	}
	
	public void restore_alarm_button_status(){
		RadioButton rb = (RadioButton) findViewById(R.id.rb_alarm);
		Drawable drawable = this.getResources().getDrawable(R.drawable.tab_alarm); 
		rb.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null); 
	}
	
}
