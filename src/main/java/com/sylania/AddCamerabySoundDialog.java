/*
 * Runs an add-camera wizard as a dialog. It takes the key for the phone's current Wi-Fi network
 * and hands the network name and key to two helpers, SoundWaveWifiSetting and WiFiMatching, which
 * run side by side. It then finds the camera on the LAN, logs in, can reset the camera's password,
 * names the camera and registers it with WebService and local Storage. m_state marks the current
 * step: button handlers and asynchronous callbacks advance it and call show_view, and each
 * callback checks it before acting. Failures show a message and either return to a step after 2 s
 * or close the dialog, whose dismiss listener stops every helper and restores the music volume.
 */
package com.sylania;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.rcipcam3x.DISCOVERED_CAMERA_INFO;
import com.obnolor.storage.CAMERA_INFO;
import com.obnolor.storage.Storage;
import com.obnolor.util.SoundWaveWifiSetting;
import com.obnolor.util.Tools;
import com.obnolor.util.WiFiMatching;
import com.obnolor.util.Wifi;
import com.obnolor.webservice.WebService;

import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * One object is the listener for every helper it drives (Wifi, IPCam, WebService,
 * SoundWaveWifiSetting, WiFiMatching), so all their callbacks land here and are routed by m_state.
 */
public class AddCamerabySoundDialog 
	extends AlertDialog
	implements
	Wifi.connect_listener, 
	IPCam.IPCam_Listener, 
	IPCam.set_params_listener,
	IPCam.unregister_from_obnolor_listener,
	WebService.add_camera_listener,
	SoundWaveWifiSetting.sound_wave_wifi_setting_listener, 
	WiFiMatching.wifi_matching_listener,
	IPCam.relogin_to_obnolor_listener{
	
	/**
	 * Steps of the wizard. show_view maps each step to the widgets it shows, and callbacks such as
	 * on_status_changed and on_result act only while m_state holds the step they belong to.
	 */
	private enum STATE{WIFI_NOT_CONNECT, ENTER_AP_KEY, CONNECT_AP, START_SOUND_WAVE_WIFI_SETTING, SOUND_WAVE_WIFI_SETTING, DISCOVER_CAMERA, ENTER_CAMERA_PWD, CONNECT_CAMERA, RESET_CAMERA_PWD, SET_CAMERA, ENTER_CAMERA_NAME, ADD_CAMERA_TO_SERVER, IS_UNREGISTER_CAMERA,UNREGISTER_CAMERA};
	private WifiLinkPromptActivity m_parent;
	private WifiManager wifi;
	/**
	 * Network being configured. ssid is set in onCreate and key in connect_ap, and both are passed
	 * to each sound wave round and to WiFiMatching.
	 */
	private Wifi.AP m_ap;
	private SoundWaveWifiSetting m_sound_wave_wifi_setting = new SoundWaveWifiSetting();
	private WiFiMatching m_smart_link_wifi_setting= new WiFiMatching();
	/**
	 * Two id parts reported by a successful sound wave round. delay_discover_camera compares them
	 * with Tools.get_name_of_camera_id and get_serial_of_camera_id of each discovered id.
	 */
	private int m_name_of_camera_id=0;
	private int m_serial_of_camera_id=0;
	/**
	 * Keeps WiFiMatching to a single start even if the start button is pressed again.
	 */
	private boolean IsSmartLinkStarted=false;
	/**
	 * True when WiFiMatching found the camera first; it selects which branch delay_discover_camera
	 * uses.
	 */
	private boolean IsSmartLink=false;
	/**
	 * Set once WiFiMatching succeeds, so a sound wave retry already scheduled by send_sound_again
	 * does nothing.
	 */
	private boolean IsSucceed=false;
	private String m_camera_smart_link_id="";
	/**
	 * Current step. It must be set before show_view or delay_show_view runs, since both read it.
	 */
	private STATE m_state;
	/**
	 * Camera being added. Discovery sets its id, model and LAN address, and add_camera_local later
	 * copies its user and password into storage.
	 */
	private IPCam m_ipcam = new IPCam();
	
	private ImageView m_imageview_running;
	private AnimationDrawable m_animation_running;
	private TextView m_textview_prompt;
	private TextView m_textview_error_detail;
	
	private EditText m_edittext_key;
	private LinearLayout m_layout_connect_wifi;
	private Button m_button_connect_wifi;
	/**
	 * Music stream volume saved in onCreate and put back in onDismiss.
	 */
	private int m_prev_volume;
	private LinearLayout m_layout_start_sound_wave_wifi_setting;
	private Button m_button_start_sound_wave_wifi_setting;
	
	private EditText m_edittext_pwd;
	private LinearLayout m_layout_connect_camera;
	private Button m_button_connect_camera;
	
	private LinearLayout m_layout_reset_pwd;
	private EditText m_edittext_pwd1;
	private TextView m_textview_pwd_level;
	private EditText m_edittext_pwd2;
	private Button m_button_reset_pwd;
	
	private LinearLayout m_layout_set_name;
	private EditText m_edittext_name;
	private Button m_button_set_name;
	
	private LinearLayout m_layout_unregister;
	private Button m_button_unregister;
	
	/**
	 * Set only after a new password passes validation. on_result then copies m_pwd into m_ipcam
	 * and clears the flag.
	 */
	private boolean m_reset_pwd = false;
	/**
	 * Password of the current login or reset attempt. If it is empty after a successful connect,
	 * on_status_changed demands a reset.
	 */
	private String m_pwd;
	/**
	 * Starts as the alias of the discovered camera so ENTER_CAMERA_NAME shows it pre-filled; it
	 * then becomes whatever the user confirms.
	 */
	private String m_camera_name = "";
	
	/**
	 * While true, connect_camera ignores the password field and logs in with an empty password;
	 * the first BAD_AUTH clears it.
	 */
	private boolean m_first_retry_default_pwd = true;
	/**
	 * Server add attempts allowed per run. m_error_times goes from 0 to 1 on the first failure,
	 * which retries, and from 1 to 2 on the second, where 2 >= 2 stops, so at most two requests
	 * are made.
	 */
	private static int MAX_ERROR_TIMES = 2;
	private int m_error_times = 0;
	
	/**
	 * Only inflates and attaches the layout. Views are looked up in onCreate, so hide_all,
	 * show_view and the show_error methods must not run before the dialog is first shown.
	 */
	public AddCamerabySoundDialog(WifiLinkPromptActivity parent) {
		super(parent);
		
		m_parent = parent;
		
		wifi = (WifiManager) parent.getSystemService(Context.WIFI_SERVICE);
		
		// Registering here routes m_ipcam status changes to on_status_changed; onDismiss removes
		// the registration.
		m_ipcam.add_listener(this);
		
		this.setTitle("");
		
		LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View group = inflater.inflate(R.layout.dialog_add_camera_bysound, null, false);
		this.setView(group);
	}
	
	/**
	 * Stops the progress animation and hides every widget group, so each step starts from a blank
	 * screen; steps that need the animation restart it in show_view.
	 */
	private void hide_all() {
		m_animation_running.stop();
		m_imageview_running.setVisibility(View.GONE);
		m_textview_prompt.setVisibility(View.GONE);
		m_layout_start_sound_wave_wifi_setting.setVisibility(View.GONE);
		m_edittext_key.setVisibility(View.GONE);
		m_layout_connect_wifi.setVisibility(View.GONE);
		m_edittext_pwd.setVisibility(View.GONE);
		m_layout_connect_camera.setVisibility(View.GONE);
		m_textview_error_detail.setVisibility(View.GONE);
		m_layout_reset_pwd.setVisibility(View.GONE);
		m_layout_set_name.setVisibility(View.GONE);
		m_layout_unregister.setVisibility(View.GONE);
	}
	
	/**
	 * Redraws the screen for m_state. ENTER_AP_KEY shows the prompt with the ssid on a second
	 * line. Every waiting state (CONNECT_AP, SOUND_WAVE_WIFI_SETTING, DISCOVER_CAMERA,
	 * CONNECT_CAMERA, SET_CAMERA, ADD_CAMERA_TO_SERVER, UNREGISTER_CAMERA) runs the animation.
	 * START_SOUND_WAVE_WIFI_SETTING shows only its start button.
	 */
	private void show_view() {
		hide_all();
		
		switch (m_state) {
		case WIFI_NOT_CONNECT:
			m_textview_prompt.setText(R.string.wifi_not_connected);
			m_textview_prompt.setVisibility(View.VISIBLE);
			break;
		case ENTER_AP_KEY:
			m_textview_prompt.setText(m_parent.getResources().getString(R.string.input_wifi_pwd_prompt) + "\n" + m_ap.ssid);
			m_textview_prompt.setVisibility(View.VISIBLE);
			m_edittext_key.setVisibility(View.VISIBLE);
			m_layout_connect_wifi.setVisibility(View.VISIBLE);
			break;
		case CONNECT_AP:
			m_animation_running.start();
			m_imageview_running.setVisibility(View.VISIBLE);
			m_textview_prompt.setText(R.string.connecting_wifi);
			m_textview_prompt.setVisibility(View.VISIBLE);
			break;
		case START_SOUND_WAVE_WIFI_SETTING:
			m_layout_start_sound_wave_wifi_setting.setVisibility(View.VISIBLE);
			break;
		case SOUND_WAVE_WIFI_SETTING:
			m_animation_running.start();
			m_imageview_running.setVisibility(View.VISIBLE);
			m_textview_prompt.setText(m_parent.getResources().getString(R.string.transmitting_wireless));
			m_textview_prompt.setVisibility(View.VISIBLE);
			
			break;
		case DISCOVER_CAMERA:
			m_animation_running.start();
			m_imageview_running.setVisibility(View.VISIBLE);
			m_textview_prompt.setText(m_parent.getResources().getString(R.string.sound_wireless_set_success));
			m_textview_prompt.setVisibility(View.VISIBLE);
			break;
		case ENTER_CAMERA_PWD:
			m_textview_prompt.setText(R.string.input_camera_pwd_prompt);
			m_textview_prompt.setVisibility(View.VISIBLE);
			m_edittext_pwd.setVisibility(View.VISIBLE);
			m_layout_connect_camera.setVisibility(View.VISIBLE);
			break;
		case CONNECT_CAMERA:
			m_animation_running.start();
			m_imageview_running.setVisibility(View.VISIBLE);
			m_textview_prompt.setText(R.string.connecting_camera);
			m_textview_prompt.setVisibility(View.VISIBLE);
			break;
		case RESET_CAMERA_PWD:
			m_textview_prompt.setText(R.string.reset_camera_pwd_prompt);
			m_textview_prompt.setVisibility(View.VISIBLE);
			m_layout_reset_pwd.setVisibility(View.VISIBLE);
			break;
		case SET_CAMERA:
			m_animation_running.start();
			m_imageview_running.setVisibility(View.VISIBLE);
			m_textview_prompt.setText(R.string.setting_camera);
			m_textview_prompt.setVisibility(View.VISIBLE);
			break;
		case ENTER_CAMERA_NAME:
			m_textview_prompt.setText(R.string.input_camera_name_prompt);
			m_textview_prompt.setVisibility(View.VISIBLE);
			// The field is re-set on every redraw, so after an empty-name error it shows
			// m_camera_name, which the set-name button has already updated.
			m_edittext_name.setText(m_camera_name);
			m_layout_set_name.setVisibility(View.VISIBLE);
			break;
		case ADD_CAMERA_TO_SERVER:
			m_animation_running.start();
			m_imageview_running.setVisibility(View.VISIBLE);
			m_textview_prompt.setText(R.string.adding_camera);
			m_textview_prompt.setVisibility(View.VISIBLE);
			break;
		case IS_UNREGISTER_CAMERA:
			m_textview_prompt.setText(R.string.failed_add_camera);
			m_textview_prompt.setVisibility(View.VISIBLE);
			m_textview_error_detail.setText(R.string.unregister_camera_prompt);
			m_textview_error_detail.setVisibility(View.VISIBLE);
			m_layout_unregister.setVisibility(View.VISIBLE);
			break;
		case UNREGISTER_CAMERA:
			m_animation_running.start();
			m_imageview_running.setVisibility(View.VISIBLE);
			m_textview_prompt.setText(R.string.unregistering_camera);
			m_textview_prompt.setVisibility(View.VISIBLE);
			break;
		}
	}

		
	/**
	 * Schedules another sound wave round 16 s after a failed one. If smart link has succeeded by
	 * then, or the dialog was dismissed, the round is skipped. new Handler() binds to the calling
	 * thread's Looper.
	 */
	private  void send_sound_again(){
		
		 Runnable r = new Runnable() {
			@Override
			public void run() {
				
				if(IsSucceed==false && isShowing()){
					Log.e("test", "-------------------SOUND_WAVE_WIFI_SETTING_REStart-------");
					 m_sound_wave_wifi_setting.start(m_ap.ssid, m_ap.key, AddCamerabySoundDialog.this);
				}
			}
		};
		
		 Handler handler =new  Handler();
		 // retry the sound wave transmission after 16 seconds
		 handler.postAtTime(r, SystemClock.uptimeMillis()+16000);
	}
	
	/**
	 * Redraws the current step 2 s later and leaves a show_error message on screen until then.
	 * Callers set m_state first when the step should change, as on_wifi_connect_result does with
	 * ENTER_AP_KEY.
	 */
	private void delay_show_view(){
		
		Runnable r = new Runnable() {
			@Override
			public void run() {
				
				show_view();
				
				
			}
		};
		Handler handler =new  Handler();
		 handler.postAtTime(r, SystemClock.uptimeMillis()+2000);
	}
	
	/**
	 * The error displays replace the screen but leave m_state alone, so a later show_view or
	 * delay_show_view returns to the step that was active.
	 */
	private void show_error(int id) {
		hide_all();
		m_textview_prompt.setText(id);
		m_textview_prompt.setVisibility(View.VISIBLE);
	}
	
	private void show_error(String text) {
		hide_all();
		m_textview_prompt.setText(text);
		m_textview_prompt.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Used for login failures, where the detail line carries a formatted retry count or wait time.
	 */
	private void show_error(int id, String error_detail) {
		hide_all();
		m_textview_prompt.setText(id);
		m_textview_prompt.setVisibility(View.VISIBLE);
		m_textview_error_detail.setText(error_detail);
		m_textview_error_detail.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Closes the dialog 2 s after the caller's message is shown. The dismiss listener set in
	 * onCreate then runs the cleanup and finishes m_parent.
	 */
	private void delay_dismiss() {
		Runnable r = new Runnable() {
			public void run() {
				dismiss();
			}
		};
		
		Handler handler = new Handler();
		handler.postAtTime(r, SystemClock.uptimeMillis()+2000);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Taps outside are ignored, since any dismissal also finishes m_parent through the dismiss
		// listener.
		this.setCanceledOnTouchOutside(false);
		
		m_imageview_running = (ImageView)findViewById(R.id.imageview_running);
		m_imageview_running.setImageResource(R.drawable.animation_connect);
		// The image is set before getDrawable, so the cast returns the AnimationDrawable that
		// hide_all and show_view stop and start.
		m_animation_running = (AnimationDrawable) m_imageview_running.getDrawable();
		m_textview_prompt = (TextView)findViewById(R.id.textview_prompt);
		m_textview_error_detail = (TextView)findViewById(R.id.textview_error_detail);
		
		m_edittext_key = (EditText)findViewById(R.id.edittext_key);
		m_edittext_key.setFocusable(true);
		m_layout_connect_wifi = (LinearLayout)findViewById(R.id.layout_connect_wifi);
		m_button_connect_wifi = (Button)findViewById(R.id.button_connect_wifi);
		m_button_connect_wifi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connect_ap();
			}
		});
		
		m_layout_start_sound_wave_wifi_setting = (LinearLayout)findViewById(R.id.layout_start_sound_wave_wifi_setting);
		m_button_start_sound_wave_wifi_setting = (Button)findViewById(R.id.button_start_sound_wave_wifi_setting);
		m_button_start_sound_wave_wifi_setting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				m_state = STATE.SOUND_WAVE_WIFI_SETTING;
				show_view();
				
				m_sound_wave_wifi_setting.start(m_ap.ssid, m_ap.key, AddCamerabySoundDialog.this);
				
				// smart link matching runs alongside the sound wave, started only once
				if(IsSmartLinkStarted==false){
					IsSmartLinkStarted=true;
					
					m_smart_link_wifi_setting.start(m_ap.ssid, m_ap.key, AddCamerabySoundDialog.this);
				}
			}
		});
		
		m_edittext_pwd = (EditText)findViewById(R.id.edittext_pwd);
		
		m_layout_connect_camera = (LinearLayout)findViewById(R.id.layout_connect_camera);
		m_button_connect_camera = (Button)findViewById(R.id.button_connect_camera);
		m_button_connect_camera.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connect_camera();
			}
		});
		
		m_layout_reset_pwd = (LinearLayout)findViewById(R.id.layout_reset_pwd);
		m_edittext_pwd1 = (EditText)findViewById(R.id.edittext_pwd1);
		m_edittext_pwd1.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// s + "" turns the CharSequence into a String, so the strength label updates on
				// each keystroke.
				passwordStrength(s + "");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		m_textview_pwd_level = (TextView)findViewById(R.id.textview_pwd_level);
		m_textview_pwd_level.setTextColor(0xFFFF9966);
		m_edittext_pwd2 = (EditText)findViewById(R.id.edittext_pwd2);
		m_button_reset_pwd = (Button)findViewById(R.id.button_reset_pwd);
		m_button_reset_pwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String pwd1 = m_edittext_pwd1.getText().toString();
				String pwd2 = m_edittext_pwd2.getText().toString();
				
				// Mismatch is checked before length. So pwd1 "abc" with pwd2 "abd" shows
				// pwd_error1, while "abc" typed twice shows pwd_error2. Either error returns to
				// RESET_CAMERA_PWD after 2 s because m_state is unchanged.
				if (!pwd1.equals(pwd2)) {
					show_error(R.string.pwd_error1);
					delay_show_view();
				}else if (pwd1.length() < 8) {
					show_error(R.string.pwd_error2);
					delay_show_view();
				} else {
					m_reset_pwd = true;
					m_pwd = pwd1;
					// m_reset_pwd tells on_result to adopt the new password once the camera
					// accepts it.
					set_camera();
				}
		
			}
		});
		
		m_layout_set_name = (LinearLayout)findViewById(R.id.layout_set_name);
		m_edittext_name = (EditText)findViewById(R.id.edittext_name);
		m_button_set_name = (Button)findViewById(R.id.button_set_name);
		m_button_set_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_camera_name = m_edittext_name.getText().toString();
				
				// Only an empty name is refused; any non-empty text, even spaces, goes on to
				// add_camera.
				if (m_camera_name.length() == 0) {
					show_error(R.string.camera_name_error);
					delay_show_view();
				} else {
					add_camera();
				}
			}
		});
		
		m_layout_unregister = (LinearLayout)findViewById(R.id.layout_unregister);
		m_button_unregister = (Button)findViewById(R.id.button_unregister);
		m_button_unregister.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This only starts the request. Its outcome arrives in on_result under
				// UNREGISTER_CAMERA, which then repeats the server add.
				if (IPCam.ERROR.NO_ERROR == m_ipcam.unregister_from_obnolor(AddCamerabySoundDialog.this)) {
					m_state = STATE.UNREGISTER_CAMERA;
					show_view();
				}else{
					show_error(R.string.failed_unregister_camera);
					delay_dismiss();
				}
			}
		});
		
		// Runs on every dismissal, whether from delay_dismiss or the user. It stops the login,
		// both Wi-Fi helpers and Wifi, restores the music volume saved below and finishes
		// m_parent.
		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				m_ipcam.remove_listener(AddCamerabySoundDialog.this);
				m_ipcam.stop_connect();
				m_parent.finish();
				WiFiMatching.stop();
				
				m_sound_wave_wifi_setting.deinit();
				AudioManager am=(AudioManager)m_parent.getSystemService(m_parent.AUDIO_SERVICE);
				am.setStreamVolume(AudioManager.STREAM_MUSIC, m_prev_volume, 0);
				
				Wifi.cancel();
			}
		});
	
		// A Wi-Fi connection with a non-empty ssid is required. Without one the dialog stays on
		// WIFI_NOT_CONNECT, which shows only a prompt and no button to go on.
		if (wifi.isWifiEnabled() && !Wifi.get_current_connect_ssid().equals("")) {
				m_ap = new Wifi.AP();
				m_ap.ssid = Wifi.get_current_connect_ssid();
				
				Log.e("obnolor", m_ap.ssid);
										 
				// prefill the key stored earlier for this network
				for (int i = 0; i <= ObnoLorApplication.wifi_list_store.size()-1; i++) {
					Log.e("wifi_store", "-------wifi_list_store------wifi---ssid:"+ObnoLorApplication.wifi_list_store.get(i).ssid);
					Log.e("wifi_store", "-------selected-----m_ap---ssid:"+m_ap.ssid);
					
					// If several stored entries share the ssid, the key of the last one ends up in
					// the field.
					if(ObnoLorApplication.wifi_list_store.get(i).ssid.equals(m_ap.ssid)){
						m_edittext_key.setText(ObnoLorApplication.wifi_list_store.get(i).key);
					}
				}
				m_state = STATE.ENTER_AP_KEY;
			
				show_view();
				
			} else {
				
				m_state = STATE.WIFI_NOT_CONNECT;
				
				show_view();
			}
			// init and the volume change run in both branches, so onDismiss has a matching deinit
			// and a saved volume to restore.
			m_sound_wave_wifi_setting.init(m_parent);
			
			AudioManager am=(AudioManager)m_parent.getSystemService(m_parent.AUDIO_SERVICE);
			m_prev_volume=am.getStreamVolume(AudioManager.STREAM_MUSIC);
			// The music stream stays at its maximum for as long as the dialog is open.
			am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
		
	}
	
	/**
	 * Sends the new password to the camera. On success m_state becomes SET_CAMERA and on_result
	 * finishes the step; otherwise the dialog closes after an error.
	 */
	private void set_camera() {
		String pwd = m_pwd;
		// If encoding throws, pwd keeps the raw m_pwd.
		try {
			pwd = URLEncoder.encode(m_pwd, "utf-8");
		} catch (Exception e) {
		}
		// Example: m_pwd "abcd 12&4" gives "save=1&pwd1=abcd+12%264&reinit_user=1".
		String params = "save=1&pwd1=" + pwd + "&reinit_user=1";
		if (IPCam.ERROR.NO_ERROR == m_ipcam.set_params(params, this)) {
			m_state = STATE.SET_CAMERA;
			show_view();
		} else {
			show_error(R.string.failed_set_camera);
			delay_dismiss();
		}
	}
	
	/**
	 * Maps the Tools score to a label and a text colour. Scores 0, 3, 4 and 5 each have their own
	 * label, and any other score, such as 1 or 2, shows pwd_level_1.
	 */
	private void passwordStrength(String str) {
		int w = Tools.passwordStrength(str);
		
		if (w == 0) {
			m_textview_pwd_level.setText(R.string.pwd_level_0);
			m_textview_pwd_level.setTextColor(0xFFFF9966);
		} else if (w == 5) {
			m_textview_pwd_level.setText(R.string.pwd_level_5);
			m_textview_pwd_level.setTextColor(0xFFFF0000);
		}else  if (w == 4) {
			m_textview_pwd_level.setText(R.string.pwd_level_4);
			m_textview_pwd_level.setTextColor(0xFFFF3300);
		}else  if (w == 3) {
			m_textview_pwd_level.setText(R.string.pwd_level_3);
			m_textview_pwd_level.setTextColor(0xFF33FF00);
		}else  {
			m_textview_pwd_level.setText(R.string.pwd_level_1);
			m_textview_pwd_level.setTextColor(0xFF009966);
		}
	}
	
	/**
	 * Uses an empty password while m_first_retry_default_pwd is set and the typed one otherwise,
	 * always with user "admin". The result arrives in on_status_changed while m_state is
	 * CONNECT_CAMERA.
	 */
	private void connect_camera() {
		if (m_first_retry_default_pwd) {
			m_pwd = "";
		} else {
			m_pwd = m_edittext_pwd.getText().toString();
		}
		m_ipcam.set_pwd(m_pwd);
		m_ipcam.set_user("admin");
		
		if (IPCam.ERROR.NO_ERROR == m_ipcam.start_connect(false, 0)) {
			m_state = STATE.CONNECT_CAMERA;
			show_view();
		} else {
			show_error(R.string.failed_connect_camera);
			delay_dismiss();
		}
		
	}
	
	/**
	 * Last key typed in connect_ap; on_wifi_connect_result stores it under m_ap.ssid.
	 */
	private String key = "";
	/**
	 * Records the typed key in m_ap and in ObnoLorApplication.wifi_list_store, then moves to
	 * START_SOUND_WAVE_WIFI_SETTING; no Wifi call is made here.
	 */
	private void connect_ap() {
		key = m_edittext_key.getText().toString();
		m_ap.key = key;
		
		ObnoLorApplication.WIFI_AP m_key_store = new ObnoLorApplication.WIFI_AP();
		m_key_store.key = key;
		m_key_store.ssid = m_ap.ssid;
		
		if(ObnoLorApplication.wifi_list_store.size()==0){
			ObnoLorApplication.wifi_list_store.add(m_key_store);
		}else{
			// Every entry whose ssid matches gets the new key. A new entry is added only when none
			// match, so entering a key again for a known network updates it in place.
			boolean found = false;
			for (int i = 0; i <= ObnoLorApplication.wifi_list_store.size()-1; i++) {
				Log.e("wifi_store", "-------wifi_list_store------wifi---ssid:"+ObnoLorApplication.wifi_list_store.get(i).ssid);
				
				if(ObnoLorApplication.wifi_list_store.get(i).ssid.equals(m_key_store.ssid)){
					ObnoLorApplication.wifi_list_store.get(i).key = m_key_store.key;
					found = true;
				}
				
			}
			if(!found){
				ObnoLorApplication.wifi_list_store.add(m_key_store);
			}
		}
		m_state = STATE.START_SOUND_WAVE_WIFI_SETTING;
		show_view();
	}

	/**
	 * Acts only while m_state is CONNECT_AP. On success it stores key under m_ap.ssid the same way
	 * connect_ap does and moves on. On failure an open network has no key to retype, so the dialog
	 * closes; any other network returns to key entry after 2 s.
	 */
	@Override
	public void on_wifi_connect_result(boolean succeed) {
		ObnoLorApplication.WIFI_AP m_key_store = new ObnoLorApplication.WIFI_AP();
		if (m_state == STATE.CONNECT_AP) {
			if (succeed) {
				m_key_store.key = key;
				m_key_store.ssid = m_ap.ssid;
				
				if(ObnoLorApplication.wifi_list_store.size()==0){
					ObnoLorApplication.wifi_list_store.add(m_key_store);
				}else{
					boolean found = false;
					for (int i = 0; i <= ObnoLorApplication.wifi_list_store.size()-1; i++) {
						if(ObnoLorApplication.wifi_list_store.get(i).ssid.equals(m_key_store.ssid)){
							ObnoLorApplication.wifi_list_store.get(i).key = m_key_store.key;
							found = true;
						}
					}
					if(!found){
						ObnoLorApplication.wifi_list_store.add(m_key_store);
					}
				}
				
				m_state = STATE.START_SOUND_WAVE_WIFI_SETTING;
				show_view();
				
			} else {
				show_error(R.string.failed_connect_wifi);
				
				if (m_ap.auth == IPCam.WIFI_AUTH.OPEN) {
					delay_dismiss();
				} else {
					m_state = STATE.ENTER_AP_KEY;
					delay_show_view();
				}
			}
		}
	}

	/**
	 * Required by IPCam.IPCam_Listener. This dialog acts only on on_status_changed, so this and
	 * the other empty IPCam callbacks ignore their events.
	 */
	@Override
	public void on_alias_changed(IPCam ipcam) {

	}

	@Override
	public void on_cover_changed(IPCam ipcam) {

	}

	/**
	 * Handles the login outcome for CONNECT_CAMERA; other states and any status other than
	 * CONNECTED or IDLE are ignored.
	 */
	@Override
	public void on_status_changed(IPCam ipcam) {
		if (m_state == STATE.CONNECT_CAMERA) {
			IPCam.CONN_STATUS status = ipcam.status();
			if (status == IPCam.CONN_STATUS.CONNECTED) {
				// An empty m_pwd here means the camera accepted the empty password, so the wizard
				// moves to RESET_CAMERA_PWD before naming.
				if (m_pwd.equals("")) {
					m_state = STATE.RESET_CAMERA_PWD;
					show_view();
				} else {
					m_state = STATE.ENTER_CAMERA_NAME;
					show_view();
				}
			} else if (status == IPCam.CONN_STATUS.IDLE) {
				IPCam.ERROR error = ipcam.error();
				if (error == IPCam.ERROR.BAD_AUTH) {
					// When times_of_retry_auth is 0, the detail is formatted with
					// delay_of_retry_auth and the dialog closes.
					if (ipcam.times_of_retry_auth() == 0) {
						String error_detail = String.format(m_parent.getResources().getString(R.string.badauth_detail2), ipcam.delay_of_retry_auth());
						show_error(R.string.failed_connect_camera, error_detail);
						delay_dismiss();
						
					} else {
						// The first BAD_AUTH follows the empty-password try, so the password field
						// appears without an error. Later failures show times_of_retry_auth in the
						// detail for 2 s before returning to the field.
						if (m_first_retry_default_pwd) {
							m_first_retry_default_pwd = false;
							m_state = STATE.ENTER_CAMERA_PWD;
							show_view();
						} else {
							String error_detail = String.format(m_parent.getResources().getString(R.string.badauth_detail1), ipcam.times_of_retry_auth());
							show_error(R.string.failed_connect_camera, error_detail);
							m_state = STATE.ENTER_CAMERA_PWD;
							delay_show_view();
						}
					}
				} else {
					show_error(R.string.failed_connect_camera);
					delay_dismiss();
				}
			}
		}
	}

	@Override
	public void on_video_status_changed(IPCam ipcam) {

	}

	@Override
	public void on_audio_status_changed(IPCam ipcam) {

	}

	@Override
	public void on_speak_status_changed(IPCam ipcam) {

	}

	@Override
	public void on_local_record_result(IPCam ipcam, IPCam.ERROR error) {
		
	}

	@Override
	public void on_tf_record_status_changed(IPCam ipcam) {

	}

	@Override
	public void on_tf_record_event(IPCam ipcam, boolean new_record, int record_id, boolean error) {

	}

	@Override
	public void on_camera_tf_changed(IPCam ipcam) {

	}

	@Override
	public void on_camera_wifi_changed(IPCam ipcam) {

	}

	@Override
	public void on_camera_alarm_changed(IPCam ipcam) {

	}

	@Override
	public void on_camera_recording_changed(IPCam ipcam) {

	}

	@Override
	public void on_camera_can_upgrade(IPCam ipcam) {

	}

	@Override
	public void on_statistic(IPCam ipcam) {

	}

	@Override
	public void on_can_set_video_performance(IPCam ipcam) {

	}

	@Override
	public void on_camera_temperature_changed(IPCam ipcam) {

	}

	@Override
	public void on_camera_meijing_play_changed(IPCam ipcam) {

	}

	@Override
	public void on_camera_meijing_led_changed(IPCam ipcam) {

	}

	/**
	 * Receives results of IPCam requests started with this as listener. The connection is stopped
	 * first whatever the state, and only SET_CAMERA and UNREGISTER_CAMERA act on the error.
	 */
	@Override
	public void on_result(IPCam ipcam, IPCam.ERROR error) {
		ipcam.stop_connect();
		if (m_state == STATE.SET_CAMERA) {
			if (error == IPCam.ERROR.NO_ERROR) {
				if (m_reset_pwd) {
					// m_ipcam must hold the new password because add_camera_local copies
					// m_ipcam.pwd() into storage.
					m_ipcam.set_pwd(m_pwd);
					m_reset_pwd = false;
				}
				
				m_state = STATE.ENTER_CAMERA_NAME;
				show_view();
			} else {
				show_error(R.string.failed_set_camera);
				delay_dismiss();
			}
		}else if(m_state == STATE.UNREGISTER_CAMERA){
			if (error == IPCam.ERROR.NO_ERROR) {
				// Resetting the count gives the repeated server add its full two attempts.
				m_error_times = 0;
				add_camera_to_server();
			}else{
				show_error(R.string.failed_unregister_camera);
				delay_dismiss();
			}
		}
	}
	
	/**
	 * Reached from either helper's success. It shows DISCOVER_CAMERA, asks IPCamMgr for a new scan
	 * and starts the 500 ms poll.
	 */
	private void discover_camera() {
		m_state = STATE.DISCOVER_CAMERA;
		show_view();
		
		IPCamMgr.rediscover_cameras();
		
		delay_discover_camera();
	}
	
	/**
	 * Polls the discovered list every 500 ms and reposts itself until a matching camera shows a
	 * usable IP, the camera turns out to be added already, or the dialog is dismissed. Which id it
	 * matches depends on IsSmartLink.
	 */
	private void delay_discover_camera() {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				if (!isShowing()) {
					return;
				}
				LinkedHashMap<String, DISCOVERED_CAMERA_INFO> cameras = IPCamMgr.get_discovered_cameras_list();
				if (IsSmartLink==false) {
					// match the discovered camera by the id parts reported over sound wave
					String camera_id = null;
					Iterator<String> it = cameras.keySet().iterator();
					while (it.hasNext()) {
						String id = it.next();
						int name_of_camera_id=Tools.get_name_of_camera_id(id);
						int serial_of_camera_id=Tools.get_serial_of_camera_id(id);
						// Both parts must match; the first such id in the map's iteration order is
						// taken.
						if(name_of_camera_id==m_name_of_camera_id&&serial_of_camera_id==m_serial_of_camera_id){
							camera_id=id;
							break;
						}
					}
					
					if (camera_id == null) {
						delay_discover_camera();
						return;
					}
					
					// A camera that IPCamMgr already holds is reported as added before, and the
					// dialog closes instead of logging in again.
					if (IPCamMgr.get_camera(camera_id) != null) {
						show_error(m_parent.getResources().getString(R.string.device_added_before));
						delay_dismiss();
					} else {
						DISCOVERED_CAMERA_INFO camera = cameras.get(camera_id);
						// A camera still reporting the unassigned address is polled again until it
						// has a real one.
						if (camera != null && !camera.current_ip.equals("0.0.0.0")) {
							m_ipcam.model = camera.model;
							m_ipcam.set_id(camera_id);
							m_ipcam.update_lan_status(true, camera.current_ip, camera.port, camera.https);
							m_camera_name = camera.alias;
							m_edittext_pwd.setFocusable(true);
							// Each camera found starts with the empty-password login.
							m_first_retry_default_pwd = true;
							connect_camera();
						} else {
							delay_discover_camera();
						}
					}
					
				}else{
					// The WiFiMatching id is used as it is, so the poll only waits for that id to
					// appear with an address.
					String camera_id = m_camera_smart_link_id;
					
					if (IPCamMgr.get_camera(camera_id) != null) {
						show_error(m_parent.getResources().getString(R.string.device_added_before));
						delay_dismiss();
					} else {
						DISCOVERED_CAMERA_INFO camera = cameras.get(camera_id);
						if (camera != null && !camera.current_ip.equals("0.0.0.0")) {
							m_ipcam.model = camera.model;
							m_ipcam.set_id(camera_id);
							m_ipcam.update_lan_status(true, camera.current_ip, camera.port, camera.https);
							m_camera_name = camera.alias;
							m_edittext_pwd.setFocusable(true);
							m_first_retry_default_pwd = true;
							connect_camera();
						} else {
							delay_discover_camera();
						}
					}
				}
			}
		};
		
		Handler handler = new Handler();
		handler.postDelayed(r, 500);
	}
	
	/**
	 * Offline mode skips the server and stores the camera with an empty obj_id; otherwise the
	 * retry counter is reset before the first request.
	 */
	private void add_camera() {
		if (ObnoLorApplication.g_offline_mode) {
			add_camera_local(null);
		} else {
			m_error_times = 0;
			add_camera_to_server();
		}
	}
	
	/**
	 * Example: "Front door" is sent as "Front+door" (WebService.add_camera encodes it).
	 */
	private void add_camera_to_server() {
		if (WebService.ERROR.NO_ERROR != WebService.add_camera(m_camera_name, m_ipcam.id(), m_ipcam.https(), m_ipcam.model, this)) {
			show_error(R.string.failed_add_camera);
			delay_dismiss();
		} else {
			// Back and outside taps are blocked while the request is pending; on_add_camera_result
			// enables them again.
			this.cancelable(false);
			m_state = STATE.ADD_CAMERA_TO_SERVER;
			show_view();
		}
	}
	
	/**
	 * obj_id is null in offline mode and stored as "". IPCamMgr.add_camera may return null, and
	 * then model and id_4_obnolor are not set.
	 */
	private void add_camera_local(String obj_id) {
		// Saves to Storage first, then adds the live camera to IPCamMgr. The success message and
		// delayed dismiss follow whether or not IPCamMgr returned a camera.
		CAMERA_INFO add_cam = new CAMERA_INFO();
		if (obj_id == null) {
			obj_id = "";
		}
		add_cam.setObj_id(obj_id);
		add_cam.setAlias(m_camera_name);
		add_cam.setId(m_ipcam.id());
		add_cam.setUser(m_ipcam.user());
		add_cam.setPwd(m_ipcam.pwd());
		add_cam.setHttps(m_ipcam.https());
		add_cam.setModel(m_ipcam.model);
		Storage.add_camera(add_cam);
		Storage.save_cameras();
		IPCam ipcam = IPCamMgr.add_camera(m_camera_name, m_ipcam.id(), m_ipcam.user(), m_ipcam.pwd(), m_ipcam.https());
		if (ipcam != null) {
			ipcam.model = m_ipcam.model;
			ipcam.id_4_obnolor = obj_id;
		}
		show_error(R.string.add_camera_ok);
		delay_dismiss();
	}
	
	/**
	 * REGISTERED_BY_OTHERS offers unregistering instead of counting as a failure. Other errors
	 * retry until m_error_times reaches MAX_ERROR_TIMES. On success the camera is saved locally,
	 * which starts the dismiss timer, and then relogin_to_obnolor is called.
	 */
	@Override
	public void on_add_camera_result(WebService.ERROR error, String obj_id) {
		this.cancelable(true);
		if (WebService.ERROR.NO_ERROR == error) {
			add_camera_local(obj_id);
			m_ipcam.relogin_to_obnolor(this);
		} else if (WebService.ERROR.REGISTERED_BY_OTHERS == error) {
			m_state = STATE.IS_UNREGISTER_CAMERA;
			show_view();
		} else {
			if (++m_error_times >= MAX_ERROR_TIMES) {
				show_error(R.string.failed_add_camera);
				delay_dismiss();
			} else {
				add_camera_to_server();
			}
		}
	}
	
	/**
	 * Sets the back key and outside taps together.
	 */
	private void cancelable(boolean enable) {
		this.setCancelable(enable);
		this.setCanceledOnTouchOutside(enable);
	}
	
	/**
	 * SEND_SETTING and WAIT_CONFIRM only change the prompt text. IDLE ends a round: success stops
	 * WiFiMatching and hands the id parts to discovery, while failure schedules another round in
	 * 16 s.
	 */
	@Override
	public void on_sound_wave_wifi_setting_state_changed() {
		SoundWaveWifiSetting.SOUND_WAVE_WIFI_SETTING_STATE state = m_sound_wave_wifi_setting.state();
		if (state == SoundWaveWifiSetting.SOUND_WAVE_WIFI_SETTING_STATE.SEND_SETTING) {
			m_textview_prompt.setText(m_parent.getResources().getString(R.string.transmitting_wireless));
		} else if (state == SoundWaveWifiSetting.SOUND_WAVE_WIFI_SETTING_STATE.WAIT_CONFIRM) {
			m_textview_prompt.setText(m_parent.getResources().getString(R.string.wait_device_response));
		} else if (state == SoundWaveWifiSetting.SOUND_WAVE_WIFI_SETTING_STATE.IDLE) {
			if (m_sound_wave_wifi_setting.result() == SoundWaveWifiSetting.SOUND_WAVE_WIFI_SETTING_RESULT.SUCCEED) {
				 m_name_of_camera_id=m_sound_wave_wifi_setting.name_of_camera_id();
				 m_serial_of_camera_id=m_sound_wave_wifi_setting.serial_of_camera_id();
				 WiFiMatching.stop();
				 IsSmartLink = false;
				 discover_camera();
			}else{
				 
					send_sound_again();
			}
			
		}
	}

	/**
	 * An empty camera_id is ignored and matching keeps running. Otherwise the sound wave is
	 * stopped and discovery looks for this exact id.
	 */
	@Override
	public void on_wifi_matching_succeed(String camera_id) {
		if(!"".equals(camera_id)){
			m_camera_smart_link_id =camera_id;
			Log.e("test", "-------------------m_camera_smart_link_id-------="+camera_id);
			m_sound_wave_wifi_setting.stop();
			WiFiMatching.stop();
			IsSmartLink =true;
			IsSucceed=true;
			 discover_camera();
		}
	}

	/**
	 * Like the other empty IPCam callbacks, these camera events have no step in this wizard.
	 */
	@Override
	public void on_camera_bell_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_powerdown_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_arm_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_dijia_status_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_dijia_mute_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_dijia_speed_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_dijia_power_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_ewig_status_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_sylania_sessions_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_disk_size_changed(IPCam ipcam) {
		
	}

	@Override
	public void on_camera_jy_light_changed(IPCam ipcam) {
		
	}

	
}
