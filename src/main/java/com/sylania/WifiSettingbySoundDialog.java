/*
 * Sends the phone's current Wi-Fi name and key to a camera in two ways at once, as an audio signal
 * through SoundWaveWifiSetting and through WiFiMatching, inside a dialog owned by
 * WifiLinkPromptActivity. onCreate finds the views, chooses the first STATE from whether Wi-Fi is
 * enabled and joined, and raises the music stream to its maximum. show_view then redraws the
 * layout for whatever m_state holds. The connect button saves the key and moves to the start
 * screen, whose button starts both transmissions. Success from either listener shows a message and
 * dismisses after two seconds, and dismissing finishes the parent activity, stops both
 * transmissions and restores the saved volume.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolor.ipcam.IPCam;
import com.obnolor.util.SoundWaveWifiSetting;
import com.obnolor.util.WiFiMatching;
import com.obnolor.util.Wifi;

/**
 * Implements three listener interfaces so it can pass itself as the callback to
 * SoundWaveWifiSetting.start and WiFiMatching.start; the callbacks below drive the same views and
 * m_state as the buttons.
 */
public class WifiSettingbySoundDialog extends AlertDialog implements Wifi.connect_listener,
		SoundWaveWifiSetting.sound_wave_wifi_setting_listener, WiFiMatching.wifi_matching_listener {

	/**
	 * Screens of the dialog; show_view maps each value to a set of visible views, while show_error
	 * draws over the current screen without changing the value.
	 */
	private enum STATE {
		WIFI_NOT_CONNECT, ENTER_AP_KEY, CONNECT_AP, START_SOUND_WAVE_WIFI_SETTING, SOUND_WAVE_WIFI_SETTING
	}

	/**
	 * Set just before each show_view call; delay_show_view reads it only when its runnable fires,
	 * so the value set before posting is the one drawn.
	 */
	private STATE m_state;

	private Button m_button_start_sound_wave_wifi_setting;
	private Button m_button_connect_wifi;
	private TextView m_textview_start_sound_wave_wifi_setting;
	private TextView m_textview_prompt;
	private TextView m_textview_error_detail;
	private ImageView m_imageview_running;

	private LinearLayout m_layout_connect_wifi;
	private LinearLayout m_layout_start_sound_wave_wifi_setting;

	private EditText m_edittext_key;

	/**
	 * Supplies resources and system services, and is finished when this dialog is dismissed.
	 */
	private WifiLinkPromptActivity m_parent;
	private WifiManager wifi;
	private AnimationDrawable m_animation_running;

	/**
	 * Music stream volume read in onCreate before it is raised to the maximum; the dismiss
	 * listener writes it back.
	 */
	private int m_prev_volume;

	/**
	 * Network being configured: ssid comes from the current connection in onCreate and key from
	 * the edit box in connect_ap; stays null when the dialog opens in WIFI_NOT_CONNECT.
	 */
	private Wifi.AP m_ap;

	/**
	 * Only inflates and attaches the layout; view lookups happen in onCreate, so hide_all and
	 * show_view must not run before the dialog is created.
	 */
	public WifiSettingbySoundDialog(WifiLinkPromptActivity parent) {
		super(parent);

		m_parent = parent;
		wifi = (WifiManager) parent.getSystemService(parent.WIFI_SERVICE);
		setTitle("");

		LayoutInflater layout_inflater = (LayoutInflater) parent.getSystemService(parent.LAYOUT_INFLATER_SERVICE);

		View view = layout_inflater.inflate(R.layout.dialog_wifi_setting_bysound, null, false);
		setView(view);
	}

	/**
	 * Stops the spinner and hides the prompt, key box, both button layouts and error detail, so
	 * show_view and show_error start from a blank layout instead of leaving views from the
	 * previous state visible.
	 */
	private void hide_all() {
		m_animation_running.stop();

		m_imageview_running.setVisibility(View.GONE);
		m_textview_prompt.setVisibility(View.GONE);
		m_edittext_key.setVisibility(View.GONE);
		m_layout_connect_wifi.setVisibility(View.GONE);
		m_textview_error_detail.setVisibility(View.GONE);
		m_layout_start_sound_wave_wifi_setting.setVisibility(View.GONE);
	}

	private void show_view() {
		hide_all();

		// Only CONNECT_AP and SOUND_WAVE_WIFI_SETTING restart the animation that hide_all just
		// stopped.
		switch (m_state) {
		case WIFI_NOT_CONNECT:
			m_textview_prompt.setText(R.string.wifi_not_connected);
			m_textview_prompt.setVisibility(View.VISIBLE);
			break;

		case ENTER_AP_KEY:
			// The ssid goes on a second line of the prompt, so this state needs m_ap to be set.
			m_textview_prompt.setText(m_parent.getResources().getString(R.string.input_wifi_pwd_prompt) + "\n"
					+ m_ap.ssid);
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
		}
	}

	// retry the sound wave transmission after 16 seconds unless the setting already succeeded or
	// the dialog was dismissed
	private void send_sound_again() {

		Runnable resend_runnable = new Runnable() {
			public void run() {
				// IsSucceed is read when the runnable fires, not when it is posted. Only
				// on_wifi_matching_succeed sets it, so a matching success cancels the pending
				// retry, and so does dismissing the dialog.
				if (IsSucceed == false && isShowing()) {
					Log.e("test", "-------------------SOUND_WAVE_WIFI_SETTING_REStart-------");
					m_sound_wave_wifi_setting.start(m_ap.ssid, m_ap.key, WifiSettingbySoundDialog.this);
				}
			}
		};
		// new Handler() binds to the looper of the thread calling send_sound_again; uptimeMillis
		// plus 16000 means 16 seconds from now on the uptime clock.
		new Handler().postAtTime(resend_runnable, SystemClock.uptimeMillis() + 16000);
	}

	private void delay_show_view() {
		Runnable show_view_runnable = new Runnable() {
			public void run() {
				show_view();
			}
		};
		// Two seconds keeps an error message visible before the screen for m_state is redrawn.
		new Handler().postAtTime(show_view_runnable, SystemClock.uptimeMillis() + 2000);
	}

	/**
	 * The three show_error overloads replace the visible screen with a message but leave m_state
	 * alone; success messages are shown the same way.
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
	 * Same as the single-id form, plus a second line of detail text under the prompt.
	 */
	private void show_error(int id, String detail) {
		hide_all();
		m_textview_prompt.setText(id);
		m_textview_prompt.setVisibility(View.VISIBLE);

		m_textview_error_detail.setText(detail);
		m_textview_error_detail.setVisibility(View.VISIBLE);
	}

	/**
	 * Dismissing runs the listener set in onCreate, so the parent activity finishes and the volume
	 * is restored two seconds after the message appears.
	 */
	private void delay_dismiss() {
		Runnable dismiss_runnable = new Runnable() {
			public void run() {
				dismiss();
			}
		};
		new Handler().postAtTime(dismiss_runnable, SystemClock.uptimeMillis() + 2000);
	}

	@Override
	public void onCreate(Bundle icicle) {

		super.onCreate(icicle);
		// Only touches outside the dialog are blocked here; setCancelable is left unchanged.
		setCanceledOnTouchOutside(false);
		m_imageview_running = (ImageView) findViewById(R.id.imageview_running);
		m_imageview_running.setImageResource(R.drawable.animation_connect);
		// The cast holds only while animation_connect is an animation-list drawable.
		m_animation_running = (AnimationDrawable) m_imageview_running.getDrawable();

		m_textview_prompt = (TextView) findViewById(R.id.textview_prompt);
		m_textview_error_detail = (TextView) findViewById(R.id.textview_error_detail);

		m_layout_start_sound_wave_wifi_setting = (LinearLayout) findViewById(R.id.layout_start_sound_wave_wifi_setting);

		m_textview_start_sound_wave_wifi_setting = (TextView) findViewById(R.id.textview_start_sound_wave_wifi_setting);

		m_button_start_sound_wave_wifi_setting = (Button) findViewById(R.id.button_start_sound_wave_wifi_setting);
		m_button_start_sound_wave_wifi_setting.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				m_state = STATE.SOUND_WAVE_WIFI_SETTING;
				show_view();
				// Sound transmission restarts on every click, and its IDLE result later decides
				// between the retry and success paths.
				m_sound_wave_wifi_setting.start(m_ap.ssid, m_ap.key, WifiSettingbySoundDialog.this);
				// IsSmartLinkStarted is never reset, so WiFiMatching is started at most once per dialog.
				if (IsSmartLinkStarted == false) {
					IsSmartLinkStarted = true;
					WiFiMatching.start(m_ap.ssid, m_ap.key, WifiSettingbySoundDialog.this);
				}
			}
		});

		m_edittext_key = (EditText) findViewById(R.id.edittext_key);
		m_layout_connect_wifi = (LinearLayout) findViewById(R.id.layout_connect_wifi);

		m_button_connect_wifi = (Button) findViewById(R.id.button_connect_wifi);
		m_button_connect_wifi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				connect_ap();
			}
		});

		setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Runs on every dismissal, from delay_dismiss or a cancel, and undoes what
				// onCreate set up: stops both transmissions, releases the sound module, restores
				// m_prev_volume and calls Wifi.cancel.
				m_parent.finish();

				WiFiMatching.stop();

				m_sound_wave_wifi_setting.deinit();
				AudioManager audio_mgr = (AudioManager) m_parent.getSystemService(Context.AUDIO_SERVICE);
				audio_mgr.setStreamVolume(AudioManager.STREAM_MUSIC, m_prev_volume, 0);

				Wifi.cancel();
			}
		});

		// m_ap is created only when Wi-Fi is enabled and joined to a network. The WIFI_NOT_CONNECT
		// view does not use it.
		if (wifi.isWifiEnabled() && !Wifi.get_current_connect_ssid().equals("")) {
			m_ap = new Wifi.AP();
			m_ap.ssid = Wifi.get_current_connect_ssid();
			// Prefills the key saved for this ssid; if several entries match, the last one wins.
			for (int i = 0; i <= ObnoLorApplication.wifi_list_store.size() - 1; i++) {
				if (ObnoLorApplication.wifi_list_store.get(i).ssid.equals(m_ap.ssid)) {
					m_edittext_key.setText(ObnoLorApplication.wifi_list_store.get(i).key);
				}
			}

			m_state = STATE.ENTER_AP_KEY;
			show_view();
		} else {
			m_state = STATE.WIFI_NOT_CONNECT;
			show_view();
		}
		// m_sound_wave_wifi_setting is already non-null because field initializers run before the
		// constructor body.
		m_sound_wave_wifi_setting.init(m_parent);

		// set to maximum volume for the sound wave transmission
		AudioManager audio_mgr = (AudioManager) m_parent.getSystemService(Context.AUDIO_SERVICE);

		// Saved before raising so the dismiss listener can put it back.
		m_prev_volume = audio_mgr.getStreamVolume(AudioManager.STREAM_MUSIC);

		audio_mgr.setStreamVolume(AudioManager.STREAM_MUSIC, audio_mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
	}

	private SoundWaveWifiSetting m_sound_wave_wifi_setting = new SoundWaveWifiSetting();
	private WiFiMatching m_smart_link_wifi_setting = new WiFiMatching();
	private boolean IsSmartLinkStarted = false;
	private boolean IsSmartLink = false;
	private boolean IsSucceed = false;
	private String m_camera_smart_link_id = "";

	/**
	 * Last key typed in connect_ap; on_wifi_connect_result stores it again under m_ap.ssid.
	 */
	private String key = "";

	private void connect_ap() {
		// No length check, so an empty box stores and sends an empty key.
		key = m_edittext_key.getText().toString();
		Log.e("ipc300", "wifi  setting sound ---key entered--");
		m_ap.key = key;

		// remember the key for this ssid
		ObnoLorApplication.WIFI_AP m_key_store = new ObnoLorApplication.WIFI_AP();
		m_key_store.key = key;
		m_key_store.ssid = m_ap.ssid;
		// Upsert into the app-wide list: every entry with this ssid gets the new key, and a new
		// entry is appended only when none matched. Example: with the list holding A→x, entering y
		// for A leaves one entry A→y, while entering z for B appends B→z.
		if (ObnoLorApplication.wifi_list_store.size() == 0) {
			ObnoLorApplication.wifi_list_store.add(m_key_store);
		} else {
			boolean found = false;
			for (int i = 0; i <= ObnoLorApplication.wifi_list_store.size() - 1; i++) {
				Log.e("wifi_store",
						"-------wifi_list_store------wifi---ssid:" + ObnoLorApplication.wifi_list_store.get(i).ssid);
				if (ObnoLorApplication.wifi_list_store.get(i).ssid.equals(m_key_store.ssid)) {
					ObnoLorApplication.wifi_list_store.get(i).key = m_key_store.key;
					found = true;
				}
			}
			if (!found) {
				ObnoLorApplication.wifi_list_store.add(m_key_store);
			}
		}

		m_state = STATE.START_SOUND_WAVE_WIFI_SETTING;
		show_view();
	}

	public void on_wifi_connect_result(boolean succeed) {
		ObnoLorApplication.WIFI_AP m_key_store = new ObnoLorApplication.WIFI_AP();
		// Acts only while m_state is CONNECT_AP, so a result arriving in any other state is
		// ignored; on success it saves the key the same way connect_ap does.
		if (m_state == STATE.CONNECT_AP) {
			if (succeed) {
				m_key_store.key = key;
				m_key_store.ssid = m_ap.ssid;
				if (ObnoLorApplication.wifi_list_store.size() == 0) {
					ObnoLorApplication.wifi_list_store.add(m_key_store);
				} else {
					boolean found = false;
					for (int i = 0; i <= ObnoLorApplication.wifi_list_store.size() - 1; i++) {
						Log.e("wifi_store",
								"-------wifi_list_store------wifi---ssid:"
										+ ObnoLorApplication.wifi_list_store.get(i).ssid);
						if (ObnoLorApplication.wifi_list_store.get(i).ssid.equals(m_key_store.ssid)) {
							ObnoLorApplication.wifi_list_store.get(i).key = m_key_store.key;
							found = true;
						}
					}
					if (!found) {
						ObnoLorApplication.wifi_list_store.add(m_key_store);
					}
				}
				m_state = STATE.START_SOUND_WAVE_WIFI_SETTING;
				show_view();
			} else {
				show_error(R.string.failed_connect_wifi);
				// An open network has no key to correct, so the dialog closes after the error;
				// otherwise m_state is set to ENTER_AP_KEY before the delayed redraw so the key
				// box returns two seconds later.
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
	 * Toggles back-key cancel and outside-touch cancel together.
	 */
	private void cancelable(boolean enable) {
		setCancelable(enable);
		setCanceledOnTouchOutside(enable);
	}

	public void on_sound_wave_wifi_setting_state_changed() {
		// Reads the module's state on each change: SEND_SETTING and WAIT_CONFIRM only update the
		// prompt, and IDLE marks the end of one transmission whose result is then checked.
		SoundWaveWifiSetting.SOUND_WAVE_WIFI_SETTING_STATE state = m_sound_wave_wifi_setting.state();

		if (state == SoundWaveWifiSetting.SOUND_WAVE_WIFI_SETTING_STATE.SEND_SETTING) {
			m_textview_prompt.setText(m_parent.getResources().getString(R.string.transmitting_wireless));
		} else if (state == SoundWaveWifiSetting.SOUND_WAVE_WIFI_SETTING_STATE.WAIT_CONFIRM) {
			m_textview_prompt.setText(m_parent.getResources().getString(R.string.wait_device_response));
		} else if (state == SoundWaveWifiSetting.SOUND_WAVE_WIFI_SETTING_STATE.IDLE) {
			// Success stops WiFiMatching and closes after two seconds; any other result posts
			// another run 16 seconds later, so each failed run schedules the next until success or
			// dismissal.
			if (m_sound_wave_wifi_setting.result() == SoundWaveWifiSetting.SOUND_WAVE_WIFI_SETTING_RESULT.SUCCEED) {
				show_error(m_parent.getResources().getString(R.string.set_success));

				WiFiMatching.stop();
				IsSmartLink = false;
				delay_dismiss();
			} else {
				send_sound_again();
			}
		}
	}

	public void on_wifi_matching_succeed(String camera_id) {
		// An empty camera id is ignored and both transmissions keep running.
		if (!"".equals(camera_id)) {
			m_camera_smart_link_id = camera_id;
			Log.e("test", "-------------------m_camera_smart_link_id-------=" + camera_id);

			show_error(m_parent.getResources().getString(R.string.set_success));

			delay_dismiss();
			// Stops the current sound run; a retry already posted by send_sound_again is held off
			// by IsSucceed, set below.
			m_sound_wave_wifi_setting.stop();
			WiFiMatching.stop();
			IsSmartLink = true;
			IsSucceed = true;
		}

	}
}
