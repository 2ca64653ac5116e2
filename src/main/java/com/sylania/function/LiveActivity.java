/*
 * Runs the full-screen live view of one camera, found through the "id" intent extra, and turns
 * taps, swipes and popup controls into IPCam calls. The activity registers itself as the camera's
 * listener. Results of playback, recording, alarm, preset, track and RF switch requests therefore
 * come back through the on_* callbacks, which redraw the matching buttons. The cache, speed,
 * settings and talk popups are built on first use and reused afterwards. Local recording takes
 * several steps: start_local_record returns a path, on_local_record_result starts the elapsed-time
 * Timer, and each stop path (button, pause, video stop, leaving for the TF list) ends the
 * recording, stops the timer and hands the file to Tools.add_media.
 */
package com.sylania.function;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.sylania.CameraDisconnectedDialog;
import com.sylania.R;
import com.sylania.ui.common.MarqueeText;
import com.sylania.ui.common.MyCheckBox;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcam.IPCam.ALARM;
import com.obnolor.ipcam.IPCam.CONN_STATUS;
import com.obnolor.ipcam.IPCam.ERROR;
import com.obnolor.ipcam.IPCam.IPCam_Listener;
import com.obnolor.ipcam.IPCam.PLAY_STATUS;
import com.obnolor.ipcam.IPCam.PTZ_CMD;
import com.obnolor.ipcam.IPCam.SENSOR_CMD;
import com.obnolor.ipcam.IPCam.TF_STATUS;
import com.obnolor.ipcam.IPCam.TRACK_NODE;
import com.obnolor.ipcam.IPCam.clear_boot_preset_listener;
import com.obnolor.ipcam.IPCam.get_alarm_name_listener;
import com.obnolor.ipcam.IPCam.get_pt_pos_listener;
import com.obnolor.ipcam.IPCam.get_rf_switch_devices_listener;
import com.obnolor.ipcam.IPCam.get_rf_switch_devices_listener.rf_switch_device_info;
import com.obnolor.ipcam.IPCam.get_sensor_params_listener;
import com.obnolor.ipcam.IPCam.get_sensor_params_listener.SENSOR_PARAMS;
import com.obnolor.ipcam.IPCam.set_boot_preset_listener;
import com.obnolor.ipcam.IPCam.set_track_listener;
import com.obnolor.ipcam.IPCam.switch_rf_device_listener;
import com.obnolor.ipcam.IPCamVideoView;
import com.obnolor.ipcam.IPCamVideoView.IPCamVideoView_Listener;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.util.Tools;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity implements every listener interface it passes to IPCam. One instance (this)
 * therefore receives both the camera's event stream and the replies to one-off requests such as
 * presets, tracks and switch lists.
 */
public class LiveActivity extends Activity implements IPCam_Listener,
		set_boot_preset_listener, clear_boot_preset_listener, get_pt_pos_listener,
		set_track_listener, get_rf_switch_devices_listener, switch_rf_device_listener,
		get_alarm_name_listener, IPCamVideoView_Listener
{
	/**
	 * Null only when the id did not resolve. In that case onCreate finishes before any widget is
	 * set up, so the other view fields stay unset too.
	 */
	private IPCam m_ipcam;
	private IPCamVideoView m_video_view;
	/**
	 * Stream index passed to play_video. The play_change_screen button toggles it between 0 and 1,
	 * and play_change_screen_status colours the two labels from it.
	 */
	private int m_playing_video_stream = 0;
	private LinearLayout  m_bottom_menu;
	private LinearLayout  LandscapeBottomBar;

	private LinearLayout m_ptz_zone_layout;
	private LinearLayout m_sensor_zone_layout;
	private LinearLayout m_menu_zone_layout;
	private LinearLayout m_switch_zone_layout;
	
	private ImageView play_start;
	private ImageView play_voice;
	private LinearLayout play_talk;
	private ImageView play_talk_image;
	private LinearLayout play_photograph;
	private LinearLayout play_record;
	private ImageView play_record_image;
	private TextView record_time;
	private ImageView play_alarm;
	private MarqueeText m_alarm_info;
	private ImageView play_cahe;
	private View play_caheView;
	private ImageView play_setting;
	private View play_settingView; 
	private ImageView play_speed;
	private View play_speedView; 
	
	private View play_speakView; 

	private TextView m_ptz_setting_textview;
	private TextView m_sensor_setting_textview;
	private TextView m_switch_setting_textview;

	private PopupWindow play_caheWindow;
	private PopupWindow play_settingWindow;
	private PopupWindow play_speedWindow;
	
	private PopupWindow play_speakWindow;
	private ImageView m_imageview_speak_running;
	private AnimationDrawable m_animation_speak_running;
	
	private ImageView play_tf_record;
	private LinearLayout play_change_screen;
	private TextView play_change_screen_st;
	private TextView play_change_screen_hi;

	private RelativeLayout m_presetting_menu;
	private RelativeLayout m_track_menu;
	/**
	 * True while the bottom bars are visible. A tap on the video toggles them only when neither
	 * the preset nor the track panel is open, so the two flags below gate on_touch_event.
	 */
	private boolean m_menu_showing = true;
	private boolean m_menu_preset_showing = false;
	private boolean m_menu_track_showing = false;
	private Spinner spinner_track_times;
	private Spinner spinner_frequency;
	private MyCheckBox set_mirror;
	private MyCheckBox set_inversion;
	/**
	 * One-based number of the track node being recorded. After each stored node it equals
	 * m_nodes_list.size() + 1, and it stays within 1..16 because next_node is refused at 16.
	 */
	private int track_current_node_index = 1;
	/**
	 * Path returned by start_local_record. It is kept so that every stop path can pass the
	 * finished file to Tools.add_media.
	 */
	private String m_local_record_filepath;
	/**
	 * Set as soon as start_local_record returns a path, before the camera confirms.
	 * on_local_record_result clears it again if the reply reports failure.
	 */
	private boolean m_recording = false;
	/**
	 * Elapsed recording time. The Timer thread writes these counters, and StartTimerTask and
	 * StopTimerTask reset them. The *_text fields hold their two-digit forms for the UI thread.
	 */
	private int hour = 0;
	private int min = 0;
	private int sec = 0;
	private String sec_text;
	private String min_text;
	private String hour_text;
	private Timer timer;
	/**
	 * Message code the Timer task posts to UI_Handler. It is the only code handleMessage acts on.
	 */
	private final int TIME_UPDATE = 100;
	private Handler UI_Handler;
	/**
	 * Set just before this screen finishes to open the TF record screen, so that onDestroy leaves
	 * the camera's video view attached.
	 */
	private boolean m_entrance_tf_flag = false;
	
	/**
	 * Track nodes collected since the track panel was last opened. PtzOnClick clears the list on
	 * each opening, and on_get_pt_pos_result appends to it.
	 */
	private ArrayList<TRACK_NODE> m_nodes_list = new ArrayList<TRACK_NODE>();
	/**
	 * Marks that the pending get_pt_pos reply is the last node. on_get_pt_pos_result then sends
	 * the track instead of advancing the index.
	 */
	private boolean m_track_complete = false;

	
	private ListView m_switch_list;
	private SwitchListAdapter m_switch_list_adapter = new SwitchListAdapter();
	/**
	 * Null until a get_rf_switch_devices reply succeeds. play_settingAction resets it to null
	 * before each new request, and SwitchListAdapter reads it directly.
	 */
	private ArrayList<get_rf_switch_devices_listener.rf_switch_device_info> m_rf_switch_devices_list = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView; the framework rejects it
		// once content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(  
                WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,  
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );	
		setContentView(R.layout.live);
		
		m_bottom_menu = (LinearLayout) findViewById(R.id.LiveBottomBar);
		m_bottom_menu.setClickable(false);
		LandscapeBottomBar = (LinearLayout) findViewById(R.id.landscape_toolbar);
		record_time = (TextView)findViewById(R.id.record_time);
		record_time.setVisibility(View.GONE);
		
		m_presetting_menu = (RelativeLayout) findViewById(R.id.LiveBottomBarForPtzPresetPosition);
		m_track_menu = (RelativeLayout) findViewById(R.id.LiveBottomBarForPtzTrackCruise);
		
		m_video_view = (IPCamVideoView) findViewById(R.id.LiveVideoView); 
		m_video_view.set_listener(this);

		// An unknown id leaves m_ipcam null. Finishing and returning here skips initWidget and the
		// Handler, and onDestroy checks m_ipcam for this case.
		m_ipcam = IPCamMgr.get_camera(getIntent().getStringExtra("id"));
		if(m_ipcam == null) {
			finish();
			return;
		}
		m_ipcam.add_listener(this);
		m_ipcam.set_video_view(m_video_view);
		m_ipcam.play_video(m_playing_video_stream);
		
		// initWidget reads the camera's current video, audio, speak and alarm state to draw the
		// buttons, so it has to run after the camera lookup.
		initWidget();
		
		// A Handler built with no Looper argument binds to the current thread, here the main
		// thread. Messages the Timer thread posts are therefore handled where record_time can be
		// changed.
		UI_Handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				System.out.println("--------------handleMessage: "+msg.what);
				switch (msg.what) {
					case TIME_UPDATE:
							// The Timer task sets all three *_text fields before it posts, so they
							// are never null when this message arrives.
							record_time.setText(hour_text+":"+min_text+":"+sec_text);
					break;
					default:
					break;
				}
			}
		};

		//视频界面 - 对讲按键 - 按下对讲  
		play_talk = (LinearLayout)findViewById(R.id.linear_talk_2);

		// Push-to-talk: ACTION_DOWN starts speaking and stops camera audio, and ACTION_UP stops
		// speaking and plays audio again. While connected the listener returns false, so the
		// view's click handling still runs. While disconnected it returns true, which consumes the
		// gesture without sending anything.
		play_talk.setOnTouchListener(new OnTouchListener() { 
		    @Override
		    public boolean onTouch(View v, MotionEvent event) { 
		        Log.e("log", "event: " + event.getAction());
		        boolean flag = true; 
					if ( m_ipcam == null
					|| m_ipcam.status() != IPCam.CONN_STATUS.CONNECTED) {
				flag = true;
			} else {
				switch (event.getAction()) { 
			        case MotionEvent.ACTION_DOWN:
			   
			        	m_ipcam.start_speak();
			        m_ipcam.stop_audio();

			            break; 
			        case MotionEvent.ACTION_UP:
			   
			        	m_ipcam.stop_speak();
			          m_ipcam.play_audio();
			            
			            break;
			        default: 
			        	break;
		        }
				flag = false;
			} 
		        return flag; 
		    }
		});

	}
	
	
	/**
	 * Finds the bottom-bar and PTZ panel views, wires them to the shared listeners, then draws
	 * each button from the camera's current state. It depends on m_ipcam being non-null.
	 */
	private void initWidget()
	{
		// One BottomClickListener instance serves all bottom-bar buttons and dispatches on the
		// view id.
		LiveActivity.BottomClickListener btn_click_listener = new LiveActivity.BottomClickListener();
		play_start = (ImageView)findViewById(R.id.play_start);
		play_start.setOnClickListener(btn_click_listener);
		play_voice = (ImageView)findViewById(R.id.play_voice);
		play_voice.setOnClickListener(btn_click_listener);
		play_talk = (LinearLayout)findViewById(R.id.linear_talk_2);
		play_talk.setOnClickListener(btn_click_listener);
		play_talk_image = (ImageView)findViewById(R.id.talk_2);
		play_photograph = (LinearLayout)findViewById(R.id.linear_snapshot_2);
		play_photograph.setOnClickListener(btn_click_listener);
		play_record = (LinearLayout)findViewById(R.id.linear_record_2);
		play_record.setOnClickListener(btn_click_listener);
		play_record_image = (ImageView)findViewById(R.id.record_2);
		play_cahe = (ImageView)findViewById(R.id.play_cahe);
		play_cahe.setOnClickListener(btn_click_listener);
		play_speed = (ImageView)findViewById(R.id.play_speed);
		play_speed.setOnClickListener(btn_click_listener);
		play_tf_record = (ImageView)findViewById(R.id.play_tf_record);
		play_tf_record.setOnClickListener(btn_click_listener);
		play_change_screen = (LinearLayout)findViewById(R.id.play_change_screen);
		play_change_screen.setOnClickListener(btn_click_listener);
		play_setting = (ImageView)findViewById(R.id.play_setting);
		play_setting.setOnClickListener(btn_click_listener);
		play_alarm = (ImageView)findViewById(R.id.play_alarm);
		play_alarm.setVisibility(View.GONE);
		m_alarm_info = (MarqueeText)findViewById(R.id.alarm_info);
		m_alarm_info.setVisibility(View.GONE);
		
		// ptz 
		TextView preset_complete = (TextView)findViewById(R.id.preset_complete);
		// Each PTZ panel button gets its own PtzOnClick instance. The class holds no state of its
		// own, so the instances behave alike.
		preset_complete.setOnClickListener(new PtzOnClick());
		TextView preset_cancel = (TextView)findViewById(R.id.preset_cancel);
		preset_cancel.setOnClickListener(new PtzOnClick());
		TextView preset_back_home = (TextView)findViewById(R.id.preset_back_home);
		preset_back_home.setOnClickListener(new PtzOnClick());
		TextView track_complete = (TextView)findViewById(R.id.track_complete);
		track_complete.setOnClickListener(new PtzOnClick());
		TextView track_cancel = (TextView)findViewById(R.id.track_cancel);
		track_cancel.setOnClickListener(new PtzOnClick());
		TextView track_next_node = (TextView)findViewById(R.id.track_next_node);
		track_next_node.setOnClickListener(new PtzOnClick());
		init_track_time_spinner();
		
		// These calls draw the initial icons. Later changes are redrawn through the on_* callbacks
		// that call the same methods.
		alarm_status(m_ipcam);
		play_video_status();
		play_audio_status();
		play_talk_status();
		play_record_status();
		play_change_screen_status();
		play_tf_status();
	}
	
	
	/**
	 * Shows the stop icon while the video is PLAYING and the start icon in every other state.
	 */
	private void play_video_status()
	{
		if(m_ipcam.video_status() == IPCam.PLAY_STATUS.PLAYING)
		{
			play_start.setImageResource(R.drawable.play_stop);
		}
		else
		{
			play_start.setImageResource(R.drawable.play_start);
		}
	}
	
	private void play_audio_status()
	{
		if(m_ipcam.audio_status() == IPCam.PLAY_STATUS.PLAYING)
		{
			play_voice.setImageResource(R.drawable.play_voice_active);
		}
		else
		{
			play_voice.setImageResource(R.drawable.play_voice);
		}
	}
	
	/**
	 * Besides swapping the icon, this opens the talk popup while the camera reports speaking and
	 * closes it otherwise.
	 */
	private void play_talk_status()
	{		
		if(m_ipcam.speak_status() == IPCam.PLAY_STATUS.PLAYING)
		{
			play_talk_image.setBackgroundResource(R.drawable.play_talk_active);
			play_SpeakAction();
		}
		else
		{
			play_talk_image.setBackgroundResource(R.drawable.play_talk);
			// play_speakView and play_speakWindow are created together in init_speakWindow. A
			// non-null view therefore means the window exists and can be dismissed.
			if (null != play_speakView) {
				play_speakWindow.dismiss();
			}
		}
	}
	
	private void play_record_status()
	{
		if(m_recording)
		{
			play_record_image.setBackgroundResource(R.drawable.play_record_active);
		}
		else
		{
			play_record_image.setBackgroundResource(R.drawable.play_record);
		}
	}

	private void play_tf_status()
	{		
	}
	
	/**
	 * Highlight flags for the six patrol buttons in the settings popup. ptzClickListener sets
	 * them, and play_ptz_status paints the icons from them.
	 */
	private boolean cache_v = false;
	private boolean cache_v_stop = false; 
	private boolean cache_h = false;
	private boolean cache_h_stop = false; 
	private boolean cache_t = false;
	private boolean cache_t_stop = false; 
	
	/**
	 * Paints the patrol icons from the cache_* flags. The blocks run in order, so a later true
	 * flag overwrites what an earlier block painted. The horizontal and vertical flags do not
	 * clear each other: pressing horizontal go and then vertical go leaves cache_h and cache_v
	 * both true, and both go icons show active. The track flags clear all the others, so track go
	 * shows only its own icon as active.
	 */
	private void play_ptz_status()
	{
		if(cache_v){
			play_cache_v.setBackgroundResource(R.drawable.ptz_go_active);
			play_cache_v_stop.setBackgroundResource(R.drawable.ptz_stop);
			play_cache_t.setBackgroundResource(R.drawable.ptz_go);
			play_cache_t_stop.setBackgroundResource(R.drawable.ptz_stop);
			
		}
		if(cache_v_stop){ 
			play_cache_v.setBackgroundResource(R.drawable.ptz_go);
			play_cache_v_stop.setBackgroundResource(R.drawable.ptz_stop_active);
			play_cache_t.setBackgroundResource(R.drawable.ptz_go);
			play_cache_t_stop.setBackgroundResource(R.drawable.ptz_stop);
		}
		if(cache_h){
			play_cache_h.setBackgroundResource(R.drawable.ptz_go_active);
			play_cache_h_stop.setBackgroundResource(R.drawable.ptz_stop); 
			play_cache_t.setBackgroundResource(R.drawable.ptz_go);
			play_cache_t_stop.setBackgroundResource(R.drawable.ptz_stop);
		}
		if(cache_h_stop){
			play_cache_h.setBackgroundResource(R.drawable.ptz_go);
			play_cache_h_stop.setBackgroundResource(R.drawable.ptz_stop_active);
			play_cache_t.setBackgroundResource(R.drawable.ptz_go);
			play_cache_t_stop.setBackgroundResource(R.drawable.ptz_stop);
		}
		if(cache_t){
			play_cache_h.setBackgroundResource(R.drawable.ptz_go);
			play_cache_h_stop.setBackgroundResource(R.drawable.ptz_stop); 
			play_cache_v.setBackgroundResource(R.drawable.ptz_go);
			play_cache_v_stop.setBackgroundResource(R.drawable.ptz_stop);
			play_cache_t.setBackgroundResource(R.drawable.ptz_go_active);
			play_cache_t_stop.setBackgroundResource(R.drawable.ptz_stop);
		}
		 
		if(cache_t_stop){
			play_cache_h.setBackgroundResource(R.drawable.ptz_go);
			play_cache_h_stop.setBackgroundResource(R.drawable.ptz_stop); 
			play_cache_v.setBackgroundResource(R.drawable.ptz_go);
			play_cache_v_stop.setBackgroundResource(R.drawable.ptz_stop);
			play_cache_t.setBackgroundResource(R.drawable.ptz_go);
			play_cache_t_stop.setBackgroundResource(R.drawable.ptz_stop_active); 
		}
		
	}
	
	/**
	 * Shows the marquee text and the animated icon for any alarm other than NONE, and hides both
	 * for NONE. The RF alarm kinds prefix the text with ipcam.alarm_name() in parentheses.
	 * on_camera_alarm_changed requests that name separately, and this method runs again when the
	 * name arrives.
	 */
	private void alarm_status(IPCam ipcam)
	{
		ALARM alarm = ipcam.alarm();
		if (alarm == ALARM.NONE) {
			play_alarm.setVisibility(View.GONE);
			m_alarm_info.setVisibility(View.GONE);
		} else {
			m_alarm_info.setVisibility(View.VISIBLE);
			if (alarm == ALARM.MOTION_DETECT) {
				m_alarm_info.setText(getResources().getString(R.string.alarm_dected));
			} else if (alarm == ALARM.TRIGGER_DETECT) {
				m_alarm_info.setText(getResources().getString(R.string.alarm_trigger));
			}else if (alarm == ALARM.SOUND_DETECT) {
				m_alarm_info.setText(getResources().getString(R.string.alarm_sound));
			}else if (alarm == ALARM.RF_EMERGENCY) {
				m_alarm_info.setText("("+ipcam.alarm_name()+")"+getResources().getString(R.string.emergency_alarm));
			}else if (alarm == ALARM.RF_MAGNETIC) {
				m_alarm_info.setText("("+ipcam.alarm_name()+")"+getResources().getString(R.string.magentic_contacts));
			}else if (alarm == ALARM.RF_PIR) { 
				m_alarm_info.setText("("+ipcam.alarm_name()+")"+getResources().getString(R.string.infrared_alarm));
			}else if (alarm == ALARM.RF_SMOKE) {
				m_alarm_info.setText("("+ipcam.alarm_name()+")"+getResources().getString(R.string.smog_alarm));
			}else if (alarm == ALARM.RF_GAS) {
				m_alarm_info.setText("("+ipcam.alarm_name()+")"+getResources().getString(R.string.gas_alarm));
			}else if (alarm == ALARM.RF_LOW_VOLTAGE) {
				m_alarm_info.setText("("+ipcam.alarm_name()+")"+getResources().getString(R.string.low_voltage_alarm));
			}else if (alarm == ALARM.UNKNOWN) {
				m_alarm_info.setText(getResources().getString(R.string.unknown_alarm));
			}
			m_alarm_info.setSelected(true);//设置跑马灯获取焦点

			
			
			play_alarm.setVisibility(View.VISIBLE);
			// The cast below only succeeds if this drawable resource is an AnimationDrawable. The
			// animation is restarted on every call that finds an alarm.
			play_alarm.setImageResource(R.drawable.animation_alarm);//设置动画
			AnimationDrawable animationDrawable = (AnimationDrawable)play_alarm.getDrawable();//播放动画
			animationDrawable.start();
		}
	}
	
	/**
	 * Colours the two stream labels and the button background from m_playing_video_stream. Values
	 * other than 0 and 1 leave them unchanged. The label TextViews are looked up again on each
	 * call.
	 */
	@SuppressLint("NewApi")
	private void play_change_screen_status()
	{
		play_change_screen_st =  (TextView)findViewById(R.id.play_change_screen_st);
		play_change_screen_hi =  (TextView)findViewById(R.id.play_change_screen_hi);
		if(m_playing_video_stream == 0){
			play_change_screen.setBackgroundDrawable(getResources().getDrawable(R.drawable.play_change_screen2)); 
			play_change_screen_st.setTextColor(Color.parseColor("#ffffffff"));
			play_change_screen_hi.setTextColor(Color.parseColor("#ff000000"));
		}
		if(m_playing_video_stream == 1){
			play_change_screen.setBackgroundDrawable(getResources().getDrawable(R.drawable.play_change_screen)); 
			play_change_screen_st.setTextColor(Color.parseColor("#ff000000"));
			play_change_screen_hi.setTextColor(Color.parseColor("#ffffffff"));
		}
	}
		
	/**
	 * Replaces the list and refreshes the switch ListView only on NO_ERROR. On any error the list
	 * stays null as play_settingAction left it, so the switch menu entry shows the no-device
	 * toast.
	 */
	@Override
	public void on_get_rf_switch_devices_result(IPCam ipcam, ERROR error, ArrayList<rf_switch_device_info> rf_switch_devices_list)
	{
		if (error == ERROR.NO_ERROR)
		{
			m_rf_switch_devices_list = rf_switch_devices_list;
			m_switch_list_adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Resets the counters and starts a fresh Timer that ticks once per second, with the first tick
	 * at delay 0. Each tick advances the seconds, carries into minutes and hours, formats each
	 * part as two digits and posts TIME_UPDATE. Because the first tick runs at once, the display
	 * moves from the 00:00:00 set by on_local_record_result straight to 00:00:01. After 3661 ticks
	 * it reads 01:01:01. Hours are padded only below 10, so 100 hours shows three digits.
	 */
	private void StartTimerTask()
	{
		sec = 0;
		min = 0;
		hour = 0;
		sec_text = null;
		min_text = null;
		hour_text = null;
		timer = new Timer();

		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				sec++;
				// Seconds wrap before the minutes are checked, so 00:59:59 rolls over to 01:00:00
				// in a single tick.
				if (sec == 60) {
					sec = 0;
					min++;
				}
				if (min == 60) {
					min = 0;
					hour++;
				}
				if (hour < 10) {
					hour_text = "0" + hour;
				} else {
					hour_text = "" + hour;
				}
				if (min < 10) {
					min_text = "0" + min;
				} else {
					min_text = "" + min;
				}
				if (sec < 10) {
					sec_text = "0" + sec;
				} else {
					sec_text = "" + sec;
				}
				Message message = new Message();
				message.what = TIME_UPDATE;
				// The counters change here on the Timer thread, but record_time itself is changed
				// only when UI_Handler handles this message on the main thread.
				UI_Handler.sendMessage(message);
			}
		}, 0, 1000);
	}
	
	/**
	 * timer is null until the first StartTimerTask, the only place it is assigned. A cancelled
	 * Timer cannot be scheduled again, which is why StartTimerTask builds a new one each time.
	 */
	private void StopTimerTask()
	{
		sec = 0;
		min = 0;
		hour = 0;
		if(timer != null)
			timer.cancel();
		record_time.setText("00:00:00");
	}
	
	/**
	 * Opens the settings popup on its main menu zone and builds it on first use.
	 * initPlay_settingWindow must run first because it assigns the four zone layouts used just
	 * below. Each opening also asks the camera for its flip and power-frequency values and for a
	 * fresh RF switch list, and both answers arrive later through listeners.
	 */
	private void play_settingAction() 
	{
		if (null == play_settingView) {
			initPlay_settingWindow();
		}
		
		m_menu_zone_layout.setVisibility(View.VISIBLE);
		m_ptz_zone_layout.setVisibility(View.GONE);
		m_sensor_zone_layout.setVisibility(View.GONE);
		m_switch_zone_layout.setVisibility(View.GONE);
		
		// With Gravity.CENTER the offsets are taken from the centre, so a y offset of -35 places
		// the popup slightly above the middle of the video view.
		play_settingWindow.showAtLocation(m_video_view, Gravity.CENTER, 0, -35);
		
		// 查询图像翻转和电源频率
		class GET_SENSOR_PARAMS_LISTENER implements get_sensor_params_listener
		{
			@Override
			public void on_result(IPCam ipcam, ERROR error, SENSOR_PARAMS params) {
				// flip is read as two bits, 1 for mirror and 2 for inversion, the same encoding
				// set_mirror_and_inversion sends. Any value outside 0..3 leaves both checkboxes as
				// they were.
				if(params.flip == 0){
					set_mirror.setChecked(false);
					set_inversion.setChecked(false);
				}
				if(params.flip == 1){
					set_mirror.setChecked(true);
					set_inversion.setChecked(false);
				}
				if(params.flip == 2){
					set_mirror.setChecked(false);
					set_inversion.setChecked(true);
				}
				if(params.flip == 3){
					set_mirror.setChecked(true);
					set_inversion.setChecked(true);
				}
				// Spinner positions and camera values are in a different order: value 1 selects
				// position 0, value 0 selects position 1, and value 2 selects position 2.
				// frequency_itemSelectedListenerImpl applies the same pairs in the other
				// direction.
				if(params.power_frequency == 1)
					spinner_frequency.setSelection(0);
				
				if(params.power_frequency == 0)
					spinner_frequency.setSelection(1);
				
				if(params.power_frequency == 2)
					spinner_frequency.setSelection(2);
			
			}
		}
		m_ipcam.get_sensor_params(new GET_SENSOR_PARAMS_LISTENER());

		// 查询交换机
		m_rf_switch_devices_list = null;
		// Because the list was cleared just before, the switch menu entry reports no devices until
		// a successful reply arrives, even if an earlier opening had found devices.
		m_switch_list_adapter.notifyDataSetChanged();
		m_ipcam.get_rf_switch_devices(this);
	}
	
	/**
	 * Shows the talk popup centred on the video view, creating it on the first call.
	 */
	private void play_SpeakAction()
	{
		if (null == play_speakView) {
			init_speakWindow();
		}

		play_speakWindow.showAtLocation(m_video_view, Gravity.CENTER, 0, 0);
	}	
	
	/**
	 * Builds the talk popup once. Its running animation starts here, and the same drawable is kept
	 * for every later showing.
	 */
	private void init_speakWindow()
	{
		play_speakView = LayoutInflater.from(this).inflate(
				R.layout.dialog_camera_speak,null);

		m_imageview_speak_running = (ImageView)play_speakView.findViewById(R.id.speak_running);
		m_imageview_speak_running.setImageResource(R.drawable.speak_animation);
		m_animation_speak_running = (AnimationDrawable)m_imageview_speak_running.getDrawable();
		
		play_speakWindow = new PopupWindow(play_speakView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		play_speakWindow.setFocusable(true);
		play_speakWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		m_animation_speak_running.start();
	}
	
	/**
	 * Builds the speed popup on first use and reuses it afterwards. A non-null play_speedView
	 * serves as the built flag.
	 */
	private void play_speedAction()
	{
		if (null == play_speedView) {
			initPlay_speedWindow();
		}
		
		play_speedWindow.showAtLocation(m_video_view, Gravity.CENTER, 0, 0);
	}

	/**
	 * The cache popup is reused after its first build. Its seek bar position and label are
	 * therefore taken from m_ipcam.cache() only at build time, and after that they follow the
	 * user's changes.
	 */
	private void play_caheAction()
	{
		if (null == play_caheView) {
			initPlay_cacheWindow();
		}
		
		play_caheWindow.showAtLocation(m_video_view, Gravity.CENTER, 0, 0);
	}
	
	/**
	 * Handles the preset and track panels. Opening either panel hides the bottom bars and sets a
	 * showing flag that blocks the tap-to-toggle in on_touch_event until the panel is closed.
	 */
	private class PtzOnClick implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			switch(view.getId())
			{
			case R.id.preset_select:
				// preset_select and track_select live inside the settings popup, so the popup is
				// closed before the panel slides in.
				play_settingWindow.dismiss();
				if(m_menu_showing)
				{
					m_menu_showing = false;
					m_bottom_menu.setVisibility(View.INVISIBLE);
					LandscapeBottomBar.setVisibility(View.INVISIBLE);
				}
				m_presetting_menu.startAnimation(show_down_anim());
				m_presetting_menu.setVisibility(View.VISIBLE);
				m_menu_preset_showing = true;
				break;
			case R.id.track_select:
				play_settingWindow.dismiss();
				if(m_menu_showing)
				{
					m_menu_showing = false;
					m_bottom_menu.setVisibility(View.INVISIBLE);
					LandscapeBottomBar.setVisibility(View.INVISIBLE);
				}
				m_track_menu.startAnimation(show_down_anim());
				m_track_menu.setVisibility(View.VISIBLE);
				m_menu_track_showing = true;
				// Each opening of the track panel starts a new track: the node index returns to 1
				// and any nodes collected earlier are dropped.
				m_track_complete = false;
				track_current_node_index = 1;
				m_nodes_list.clear();
				set_node_text_num();
				break;
			// Closing a panel does not bring the bottom bars back. m_menu_showing stays false, so
			// the next tap on the video shows them.
			case R.id.preset_back_home:
				m_menu_preset_showing = false;
				m_presetting_menu.startAnimation(hide_up_anim());
				m_presetting_menu.setVisibility(View.GONE);
				break;
			case R.id.preset_cancel:
				// The button is made unclickable only when the request was sent, and
				// on_clear_boot_preset_result enables it again. If the call fails at once, a toast
				// is shown and the button stays enabled.
				if(ERROR.NO_ERROR == m_ipcam.clear_boot_preset(LiveActivity.this))
					view.setClickable(false);
				else
					Tools.showShortToast(LiveActivity.this, getString(R.string.boot_preset_failed));
				break;
			case R.id.preset_complete:
				if(ERROR.NO_ERROR == m_ipcam.set_boot_preset(LiveActivity.this))
					view.setClickable(false);
				else
					Tools.showShortToast(LiveActivity.this, getString(R.string.boot_preset_failed));
				break;
			case R.id.track_cancel:
				m_menu_track_showing = false;
				m_track_menu.startAnimation(hide_up_anim());
				m_track_menu.setVisibility(View.GONE);
				break;
			case R.id.track_next_node:
				// 16 is the highest node number. Once it is reached, only complete can be pressed.
				if (track_current_node_index == 16)
				{
					Tools.showShortToast(LiveActivity.this, getString(R.string.track_error_prompt2));
				}
				else
					do_next_node();
				break;
			case R.id.track_complete:
				// At index 1 no node has been stored yet, so complete is refused. At 16, fifteen
				// nodes are stored and the track is sent as it is. Otherwise the current position
				// is fetched as one more node and on_get_pt_pos_result sends the track. For
				// example, pressing complete at index 3 stores node 3 and sends three nodes.
				if (track_current_node_index == 1)
				{
					Tools.showShortToast(LiveActivity.this, getString(R.string.track_error_prompt));
				}
				else if (track_current_node_index == 16)
				{
					do_set_track();
				}
				else
				{
					m_track_complete = true;
					do_next_node();
				}
				break;
				default:
					break;
			}
		}
	}
		
	/**
	 * Builds the flip value as a sum of two bits, 1 for mirror and 2 for inversion. Mirror alone
	 * gives 1, inversion alone gives 2, and both give 3.
	 */
	private void set_mirror_and_inversion()
	{
		int mirror = 0;
		if(set_mirror.isChecked())
			mirror += 1;
		int inversion = 0;
		if(set_inversion.isChecked())
			inversion += 2;
		
		m_ipcam.sensor_control(SENSOR_CMD.FLIP,mirror + inversion);
	}
	
	/**
	 * Builds the settings popup once: patrol buttons, preset and track entries, flip checkboxes,
	 * power-frequency spinner, switch list, and the three menu entries that swap the visible zone.
	 * The zone layouts are looked up last. The menu-entry listeners read them only when clicked,
	 * and by then they are assigned.
	 */
	private void initPlay_settingWindow()
	{
		play_settingView = LayoutInflater.from(this).inflate(
				R.layout.dialog_play_setting_set, null); 
		play_cache_h = (ImageView)play_settingView.findViewById(R.id.play_cache_h);
		play_cache_h_stop = (ImageView)play_settingView.findViewById(R.id.play_cache_h_stop);
		play_cache_v = (ImageView)play_settingView.findViewById(R.id.play_cache_v);
		play_cache_v_stop = (ImageView)play_settingView.findViewById(R.id.play_cache_v_stop);
		play_cache_t = (ImageView)play_settingView.findViewById(R.id.play_cache_t);
		play_cache_t_stop = (ImageView)play_settingView.findViewById(R.id.play_cache_t_stop);
		
		ptzClickListener ptz_click_listener = new ptzClickListener();
		play_cache_h.setOnClickListener(ptz_click_listener);
		play_cache_h_stop.setOnClickListener(ptz_click_listener);
		play_cache_v.setOnClickListener(ptz_click_listener);
		play_cache_v_stop.setOnClickListener(ptz_click_listener);
		play_cache_t.setOnClickListener(ptz_click_listener);
		play_cache_t_stop.setOnClickListener(ptz_click_listener);
		TextView preset_select = (TextView)play_settingView.findViewById(R.id.preset_select);
		preset_select.setOnClickListener(new PtzOnClick());
		TextView track_select = (TextView)play_settingView.findViewById(R.id.track_select);
		track_select.setOnClickListener(new PtzOnClick());
		
		set_mirror = (MyCheckBox)play_settingView.findViewById(R.id.set_mirror);
		set_inversion = (MyCheckBox)play_settingView.findViewById(R.id.set_inversion);
		set_mirror.setonClick(new com.sylania.ui.common.MyCheckBox.ICoallBack() {	
			@Override
			public void onClickButton() {
				set_mirror_and_inversion();
			}
		});
		set_inversion.setonClick(new com.sylania.ui.common.MyCheckBox.ICoallBack() {		
			@Override
			public void onClickButton() {
					set_mirror_and_inversion();
			}
		});
		// Both start unchecked. play_settingAction then asks the camera, and its reply sets the
		// real flip state.
		set_mirror.setChecked(false);
		set_inversion.setChecked(false);
		
		play_settingWindow = new PopupWindow(play_settingView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		play_settingWindow.setAnimationStyle(R.anim.zoomout);
		play_settingWindow.setFocusable(true);
		play_settingWindow.setOutsideTouchable(true);
		play_settingWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		play_settingWindow.setAnimationStyle(R.style.popwin_anim_style);
		play_settingWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				play_settingWindow.dismiss();
			}
		});
		
		// A touch that reaches the popup as ACTION_CANCEL closes it and is consumed. All other
		// events pass on to the popup's own handling.
		play_settingWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					play_settingWindow.dismiss();
					return true;
				}
				return false;
			}
		});
		   
		
		spinner_frequency = (Spinner)play_settingView.findViewById(R.id.spinner_frequency);
		String[] frequencyStringArray = getResources().getStringArray(R.array.frequency_arry);
		ArrayAdapter<String> AdapterFrequency = new ArrayAdapter<String>(play_settingView.getContext(), 
				R.drawable.my_spinner, frequencyStringArray);
		AdapterFrequency.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_frequency.setAdapter(AdapterFrequency);
		spinner_frequency.setOnItemSelectedListener(new frequency_itemSelectedListenerImpl());
		m_switch_list = (ListView)play_settingView.findViewById(R.id.switch_listView);
		m_switch_list.setAdapter(m_switch_list_adapter);

		m_ptz_setting_textview = (TextView)play_settingView.findViewById(R.id.ptz_setting);
		// Switching to the PTZ zone repaints all six patrol icons as idle. The cache_* flags keep
		// their values until the next patrol button press.
		m_ptz_setting_textview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				m_menu_zone_layout.setVisibility(View.GONE);
				m_ptz_zone_layout.setVisibility(View.VISIBLE);
				play_cache_h.setBackgroundResource(R.drawable.ptz_go);
				play_cache_h_stop.setBackgroundResource(R.drawable.ptz_stop); 
				play_cache_v.setBackgroundResource(R.drawable.ptz_go);
				play_cache_v_stop.setBackgroundResource(R.drawable.ptz_stop);
				play_cache_t.setBackgroundResource(R.drawable.ptz_go);
				play_cache_t_stop.setBackgroundResource(R.drawable.ptz_stop);
			}
		});

		m_sensor_setting_textview = (TextView)play_settingView.findViewById(R.id.sensor_setting);
		m_sensor_setting_textview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				m_menu_zone_layout.setVisibility(View.GONE);
				m_sensor_zone_layout.setVisibility(View.VISIBLE);
			}
		});

		m_switch_setting_textview = (TextView)play_settingView.findViewById(R.id.switch_setting);
		m_switch_setting_textview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The switch zone opens only when the last reply listed at least one device. A
				// null list, meaning no reply yet or a failed one, shows the same toast as an
				// empty list.
				if (m_rf_switch_devices_list != null && !m_rf_switch_devices_list.isEmpty()) {
					m_menu_zone_layout.setVisibility(View.GONE);
					m_switch_zone_layout.setVisibility(View.VISIBLE);
				} else {
					Tools.showShortToast(LiveActivity.this, getResources().getString(R.string.no_external_device));
				}
			}
		});

		m_menu_zone_layout = (LinearLayout)play_settingView.findViewById(R.id.menu_zone);
		m_ptz_zone_layout = (LinearLayout)play_settingView.findViewById(R.id.ptz_zone);
		m_sensor_zone_layout = (LinearLayout)play_settingView.findViewById(R.id.sensor_zone);
		m_switch_zone_layout = (LinearLayout)play_settingView.findViewById(R.id.switch_zone);
	}
	
	/**
	 * Builds the speed popup around a three-step bar (0 to 2) showing video_performance_mode. The
	 * listener is attached after the progress is set, so building the popup sends no mode. After
	 * that, every progress change, from touch or not, calls set_video_performance_mode with the
	 * bar value.
	 */
	private void initPlay_speedWindow()
	{
		play_speedView = LayoutInflater.from(this).inflate(
				R.layout.dialog_play_speed_set, null);
		SeekBar play_speed_value = (SeekBar)play_speedView.findViewById(R.id.quality_speed);
		final TextView go_value = (TextView)play_speedView.findViewById(R.id.go_quality_speed_value);
		play_speed_value.setMax(2);
		// The later setProgress overrides this default. SeekBar clamps a mode outside 0..2 into
		// that range.
		play_speed_value.setProgress(1);
		go_value.setText("");
		play_speed_value.setProgress(m_ipcam.video_performance_mode());
		play_speed_value.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				m_ipcam.set_video_performance_mode(progress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});
		
		play_speedWindow = new PopupWindow(play_speedView,
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		play_speedWindow.setAnimationStyle(R.anim.zoomout);
		play_speedWindow.setFocusable(true);
		play_speedWindow.setOutsideTouchable(true);
		play_speedWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		play_speedWindow.setAnimationStyle(R.style.popwin_anim_style);
		play_speedWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				play_speedWindow.dismiss();
			}
		});
		
		play_speedWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					play_speedWindow.dismiss();
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Returns the label for a cache step from 0 to 5, and an empty string for any other step.
	 * Combined with get_cache_rlevel it turns milliseconds into a label: 200 gives step 3, which
	 * gives "200ms".
	 */
	private String get_cache_level(int value) 
	{
		String level = "";
		if (value == 0) 
			level = "0";
		if (value == 1) 
			level = "50ms";
		if (value == 2) 
			level = "100ms";
		if (value == 3) 
			level = "200ms";
		if (value == 4) 
			level = "500ms";
		if (value == 5) 
			level = "1s";
		return level;
	}

	/**
	 * Maps the six millisecond values used by get_cache_ms back to steps 0..5. Any other value,
	 * such as 300, maps to step 0.
	 */
	private int get_cache_rlevel(int value) 
	{
		int level = 0;
		if (value == 0) 
			level = 0;
		if (value == 50) 
			level = 1;
		if (value == 100) 
			level = 2;
		if (value == 200) 
			level = 3;
		if (value == 500) 
			level = 4;
		if (value == 1000) 
			level = 5;
		return level;
	}

	/**
	 * Converts a step of the non-P2P cache bar to milliseconds: step 4 gives 500, and steps
	 * outside 0..5 give 0.
	 */
	private int get_cache_ms(int value) 
	{
		int level = 0;
		if (value == 0) 
			level = 0;
		if (value == 1) 
			level = 50;
		if (value == 2) 
			level = 100;
		if (value == 3) 
			level = 200;
		if (value == 4) 
			level = 500;
		if (value == 5) 
			level = 1000;
		return level;
	}

	private boolean connectTypeIsP2P(IPCam cam) 
	{
		return cam.ip().equals("127.0.0.1");
	}

	/**
	 * P2P connections get an eight-step bar in whole seconds, where progress p means (p + 1) ×
	 * 1000 ms. A 3000 ms cache shows progress 2 and the label "3s". A cache under 1000 ms gives
	 * -1, which SeekBar clamps to 0. Other connections use the six steps of get_cache_ms. The
	 * listener is attached after the initial setProgress, so opening the popup sends nothing.
	 * After each change the label is re-read from m_ipcam.cache().
	 */
	private void initPlay_cacheWindow()
	{
		play_caheView = LayoutInflater.from(this).inflate(R.layout.dialog_play_cahe_set, null);
		SeekBar play_cache_value = (SeekBar) play_caheView.findViewById(R.id.play_cache_value);
		final TextView go_value = (TextView) play_caheView.findViewById(R.id.go_value);
		go_value.setText("");
		if (connectTypeIsP2P(m_ipcam)) {
			play_cache_value.setMax(7);
			go_value.setText(m_ipcam.cache() / 1000 + "s");
			play_cache_value.setProgress(m_ipcam.cache() / 1000 - 1);
		}else {
			play_cache_value.setMax(5);
			go_value.setText(get_cache_level(get_cache_rlevel(m_ipcam.cache())));
			play_cache_value.setProgress(get_cache_rlevel(m_ipcam.cache()));
		}
		play_cache_value.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{	
				if(connectTypeIsP2P(m_ipcam)){
					m_ipcam.set_cache((progress + 1) * 1000);
					go_value.setText(m_ipcam.cache() / 1000 + "s");
				}else{
					m_ipcam.set_cache(get_cache_ms(progress));
					go_value.setText(get_cache_level(get_cache_rlevel(m_ipcam.cache())));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		play_caheWindow = new PopupWindow(play_caheView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		play_caheWindow.setAnimationStyle(R.anim.zoomout);
		play_caheWindow.setFocusable(true);
		play_caheWindow.setOutsideTouchable(true);
		play_caheWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		play_caheWindow.setAnimationStyle(R.style.popwin_anim_style);
		play_caheWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				play_caheWindow.dismiss();
			}
		});
		play_caheWindow.setTouchInterceptor(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_CANCEL) {
					play_caheWindow.dismiss();
					return true;
				}
				return false;
			}
		});
	}
	
	private ImageView play_cache_t;
	private ImageView play_cache_t_stop;
	private ImageView play_cache_h;
	private ImageView play_cache_h_stop;
	private ImageView play_cache_v;
	private ImageView play_cache_v_stop;
	/**
	 * While the camera is connected, sends start (1) or stop (0) for pan patrol, tilt patrol or
	 * track patrol, then updates the highlight flags and repaints. A press while disconnected does
	 * nothing, and no toast is shown.
	 */
	private class ptzClickListener implements View.OnClickListener 
	{
		/**
		 * Read again on every click. It is held in a field only as a scratch value.
		 */
		CONN_STATUS conn_status;
		@Override
		public void onClick(View v)
		{
			conn_status = m_ipcam.status();	
			switch (v.getId()) 
			{
			        case R.id.play_cache_h:
			        	if(conn_status == IPCam.CONN_STATUS.CONNECTED){
							m_ipcam.ptz_control(IPCam.PTZ_CMD.P_PATROL, 1);
							cache_h = true;
							cache_h_stop = false;
							cache_t = false;
							cache_t_stop = false;
							play_ptz_status(); 
			        	}
			        	break;
			        case R.id.play_cache_h_stop: 
			        	if(conn_status == IPCam.CONN_STATUS.CONNECTED){
							m_ipcam.ptz_control(IPCam.PTZ_CMD.P_PATROL, 0); 
							cache_h = false;
							cache_h_stop = true;
							cache_t = false;
							cache_t_stop = false;
							play_ptz_status(); 
			        	}
			        	break;
			        case R.id.play_cache_v:
			        	if(conn_status == IPCam.CONN_STATUS.CONNECTED){
							m_ipcam.ptz_control(IPCam.PTZ_CMD.T_PATROL, 1);
							cache_v = true;
							cache_v_stop = false;
							cache_t = false;
							cache_t_stop = false;
							play_ptz_status(); 
			        	} 
			        	break;
			        case R.id.play_cache_v_stop:
			        	if(conn_status == IPCam.CONN_STATUS.CONNECTED){
							m_ipcam.ptz_control(IPCam.PTZ_CMD.T_PATROL, 0);
							cache_v = false;
							cache_v_stop = true;
							cache_t = false;
							cache_t_stop = false;
							play_ptz_status(); 
			        	}
			        	break;
			        case R.id.play_cache_t:
			        	if(conn_status == IPCam.CONN_STATUS.CONNECTED){
							m_ipcam.ptz_control(IPCam.PTZ_CMD.TRACK_PATROL, 1);
							cache_t = true;
							cache_t_stop = false;
							cache_v = false;
							cache_v_stop = false;
							cache_h = false;
							cache_h_stop = false;
							play_ptz_status(); 
			        	}
			        	break;
			        case R.id.play_cache_t_stop:
			        	if(conn_status == IPCam.CONN_STATUS.CONNECTED){
							m_ipcam.ptz_control(IPCam.PTZ_CMD.TRACK_PATROL, 0); 
							cache_t = false;
							cache_t_stop = true;
							cache_h = false;
							cache_h_stop = false;
							cache_v = false;
							cache_v_stop = false; 
							play_ptz_status();
						}	
						break;
				default:
					break;
			} 
		}
	}

	/**
	 * Dispatches every bottom-bar button by view id. Several branches only send a request and rely
	 * on the later on_* callbacks to redraw the icons. play_start also redraws at once.
	 */
	class BottomClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			switch (v.getId()) {
			// Stops the video if it is playing and otherwise plays the current stream, then
			// redraws the icon from video_status().
			case R.id.play_start:
				if (m_ipcam.video_status() == IPCam.PLAY_STATUS.PLAYING) 
				{
					m_ipcam.stop_video();
				} 
				else 
				{
					m_ipcam.play_video(m_playing_video_stream);
				}
				play_video_status();
				break;
			// The voice icon is not redrawn here. on_audio_status_changed redraws it when the
			// camera reports the change.
			case R.id.play_voice:
				if(m_ipcam.audio_status() == IPCam.PLAY_STATUS.PLAYING)
					m_ipcam.stop_audio();
				else
					m_ipcam.play_audio();
				break;
			case R.id.play_cahe:
				play_caheAction();
				break;
			case R.id.play_speed:
				// The speed popup opens only when the camera reports that video performance can be
				// set. Otherwise a hint toast is shown.
				if (m_ipcam.can_set_video_performance()) {
					play_speedAction();
				} else {
					Tools.showShortToast(LiveActivity.this, getString(R.string.speed_button_hint));
				}
				break;
			case R.id.play_change_screen:
				// Changing streams restarts playback: stop, then play with the other index, moving
				// between 0 and 1. The labels are recoloured afterwards.
				if(m_playing_video_stream == 0)
				{
					//切换到高清
					m_playing_video_stream = 1;
					//停止视频播放
					m_ipcam.stop_video();
					//恢复视频播放
					m_ipcam.play_video(m_playing_video_stream);
				}
				else
				{
					//切换到标清
					m_playing_video_stream = 0;
					//停止视频播放
					m_ipcam.stop_video();
					//恢复视频播放
					m_ipcam.play_video(m_playing_video_stream);
				}
				play_change_screen_status();
				break;
			case R.id.play_tf_record:
				// With no card or a card error, only a toast is shown. Otherwise any active local
				// recording is closed; speaking, audio and video are stopped and the view is
				// cleared. RecordActivity is then opened with this camera's id, and this screen
				// finishes.
				if(m_ipcam.tf_status() == TF_STATUS.ERROR ||
						m_ipcam.tf_status() == TF_STATUS.NONE)
				{
					Tools.showShortToast(LiveActivity.this, getString(R.string.tf_button_hint));
				}
				else
				{
					if(m_recording)
					{
						m_ipcam.stop_local_record();
						m_recording = false;
						play_record_status();
						StopTimerTask();
						Tools.add_media(LiveActivity.this, m_local_record_filepath);
					}
					m_ipcam.stop_speak();
					m_ipcam.stop_audio();
					m_ipcam.stop_video();
					m_video_view.clear();
					Intent it = new Intent(LiveActivity.this, RecordActivity.class);
					it.putExtra("id", m_ipcam.id());
					it.putExtra("record", 0);
					startActivity(it);
					m_entrance_tf_flag = true;
					finish();
				}
				break;
			case R.id.play_setting:
				play_settingAction();
				break;
			case R.id.linear_record_2:
				// Stopping is immediate here and completes in this branch. Starting takes two
				// steps: the path returned now only means the request was accepted, and
				// on_local_record_result later either starts the timer or rolls m_recording back.
				if(m_recording)
				{
					m_ipcam.stop_local_record();
					m_recording = false;
					play_record_status();
					record_time.setVisibility(View.GONE);
					StopTimerTask();
					Tools.add_media(LiveActivity.this, m_local_record_filepath);
					Tools.showShortToast(LiveActivity.this, getResources().getString(R.string.record_stopped));
				}
				else
				{
					m_local_record_filepath = m_ipcam.start_local_record();
					Log.e("obnolor record","--------m_local_record_filepath----------"+m_local_record_filepath);
					// A null path means the recording could not start. m_recording stays false and
					// no timer runs.
					if(m_local_record_filepath == null)
					{
						Tools.showShortToast(LiveActivity.this, getString(R.string.record_failed));
					}
					else
					{
						m_recording = true;
						play_record_status();
					}
				}
				break;
			
			case R.id.linear_snapshot_2:
				// snapshot returns the saved file path, or null on failure. A returned path is
				// passed to Tools.add_media.
				String filepath = m_ipcam.snapshot();
				if(filepath == null)
				{
					Tools.showShortToast(LiveActivity.this, getResources().getString(R.string.failed_snapshot));
				}
				else
				{
					Tools.showShortToast(LiveActivity.this, getResources().getString(R.string.snapshot_ok));
					Tools.add_media(LiveActivity.this, filepath);
				}
				break;
			default:
					break;
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		// m_video_view is assigned before the camera lookup in onCreate, so it is non-null here
		// even when the id did not resolve. Clearing its listener stops further on_touch_event
		// calls.
		m_video_view.set_listener(null);
		if(m_ipcam != null)
			m_ipcam.remove_listener(this);
		// This is skipped when leaving for the TF record list, because that activity already
		// exists by the time this runs, and for an unknown camera.
		if(!m_entrance_tf_flag && m_ipcam != null)
			m_ipcam.set_video_view(null);
		m_video_view.clear();
		Tools.cancelToast();
		
		super.onDestroy();
	}
	
	/**
	 * Leaving the foreground ends any local recording and stops speaking, audio and video.
	 * onResume does not start them again.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		if(m_recording)
		{
			m_ipcam.stop_local_record();
			m_recording = false;
			play_record_status();
			record_time.setVisibility(View.GONE);
			StopTimerTask();
			Tools.add_media(LiveActivity.this, m_local_record_filepath);
		}
		m_ipcam.stop_speak();
		m_ipcam.stop_audio();
		m_ipcam.stop_video();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// When IPCamMgr reports that a restart is needed, this screen closes instead of resuming.
		if(IPCamMgr.need_restart())
			finish();
	}
	
	@Override
	public void on_alias_changed(IPCam ipcam)
	{ 
	
	}
	
	@Override
	public void on_cover_changed(IPCam ipcam) 
	{
		
	}
	
	/**
	 * A status change away from CONNECTED shows the dialog. The flag limits it to one dialog per
	 * screen.
	 */
	private boolean m_exit = false;
	@Override
	public void on_status_changed(IPCam ipcam)
	{
		if(!m_exit && ipcam.status() != CONN_STATUS.CONNECTED)
		{
			m_exit = true;
			new CameraDisconnectedDialog(this).show();
		}
	}
	
	/**
	 * When the video is reported as STOPPED, any active local recording also ends, with the same
	 * cleanup and toast as the record button.
	 */
	@Override
	public void on_video_status_changed(IPCam ipcam)
	{
		play_video_status();
		if(ipcam.video_status() == PLAY_STATUS.STOPPED)
		{
			if(m_recording)
			{
				ipcam.stop_local_record();
				m_recording = false;
				StopTimerTask();
				record_time.setVisibility(View.GONE);
				play_record_status();
				Tools.add_media(LiveActivity.this, m_local_record_filepath);
				Tools.showShortToast(LiveActivity.this, getResources().getString(R.string.record_stopped));
			}
		}
	}
	
	@Override
	public void on_audio_status_changed(IPCam ipcam)
	{
		Log.e("sylania","------on_audio_status_changed------------::" +ipcam.audio_status()); 
		play_audio_status();
	}
	
	@Override
	public void on_speak_status_changed(IPCam ipcam)
	{
		Log.e("sylania","------on_speak_status_changed------------::" +ipcam.speak_status());
		play_talk_status();
	}
	
	/**
	 * Reply to start_local_record. On success it shows the zeroed time and starts the per-second
	 * timer. On failure it clears the m_recording flag that was set when the request was sent.
	 */
	@Override
	public void on_local_record_result(IPCam ipcam, ERROR error){
		if(error == ERROR.NO_ERROR)
		{ 
			Tools.showShortToast(LiveActivity.this, getString(R.string.record_started));
			record_time.setText("00:00:00");
			StartTimerTask();
			record_time.setVisibility(View.VISIBLE);
		}
		else
		{
			m_recording = false;
			play_record_status();
			Tools.showShortToast(LiveActivity.this, getString(R.string.record_failed));
		}
	}
	
	@Override
	public void on_tf_record_status_changed(IPCam ipcam){
		
	}
		
	@Override
	public void on_camera_tf_changed(IPCam ipcam)
	{
		
	}
	
	@Override
	public void on_camera_wifi_changed(IPCam ipcam)
	{
	
	}
	
	/**
	 * Redraws first with whatever name the camera already holds. Then, for every alarm other than
	 * NONE, MOTION_DETECT and SOUND_DETECT, it asks for the device name, and
	 * on_get_alarm_name_result redraws when the name arrives. TRIGGER_DETECT and UNKNOWN are asked
	 * too, although their text does not include the name.
	 */
	@Override
	public void on_camera_alarm_changed(IPCam ipcam){

		alarm_status(ipcam);
		
		ALARM alarm = ipcam.alarm();
		if (alarm != ALARM.NONE && !(alarm == ALARM.MOTION_DETECT) &&
				!(alarm == ALARM.SOUND_DETECT)) {
			// 查询告警设备名称
			ipcam.get_alarm_name(LiveActivity.this);
		}
	}

	/**
	 * The alarm_name argument is not used here. alarm_status reads the name through
	 * ipcam.alarm_name() when it redraws.
	 */
	@Override
	public void on_get_alarm_name_result(IPCam ipcam, ERROR error, String alarm_name) {
		alarm_status(ipcam);
	}

	@Override
	public void on_camera_recording_changed(IPCam ipcam)
	{
	
	}
	
	@Override
	public void on_camera_can_upgrade(IPCam ipcam)
	{
			
	}
	
	@Override
	public void on_tf_record_event(IPCam ipcam, boolean new_record, int record_id, boolean error)
	{
		
	}
	
	@Override
	public void on_statistic(IPCam ipcam)
	{
		
	}
	
	@Override
	public void on_can_set_video_performance(IPCam ipcam)
	{
		
	}
	
	@Override
	public void on_camera_temperature_changed(IPCam ipcam)
	{
		
	}
	
	@Override
	public void on_camera_meijing_play_changed(IPCam ipcam)
	{
		
	}
	
	@Override
	public void on_camera_meijing_led_changed(IPCam ipcam)
	{
		
	}
	
	/**
	 * These builders slide a panel by its own height over 500 ms. hide_up ends one height lower
	 * (fromY 0 to 1), and hide_down ends one height higher. show_up starts one height higher, and
	 * show_down starts one height lower; both end in place.
	 */
	private TranslateAnimation hide_up_anim()
	{
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 1);
		anim.setDuration(500);
		return anim;
	}
	
	private TranslateAnimation hide_down_anim()
	{
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, -1);
		anim.setDuration(500);
		return anim;
	}
	
	private TranslateAnimation show_up_anim()
	{
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, -1, 
				Animation.RELATIVE_TO_SELF, 0);
		anim.setDuration(500);
		return anim;
	}
	
	private TranslateAnimation show_down_anim()
	{
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 0, 
				Animation.RELATIVE_TO_SELF, 1, 
				Animation.RELATIVE_TO_SELF, 0);
		anim.setDuration(500);
		return anim;
	}
	
	/**
	 * A tap toggles both bottom bars unless the preset or track panel is open. Each swipe event
	 * sends one PTZ command with the value 20; up maps to UP and down to DOWN.
	 */
	@Override
	public void on_touch_event(IPCamVideoView_Listener.TOUCH_EVENT event){

		switch (event) {
		case CLICK:
			if (!m_menu_preset_showing && !m_menu_track_showing) {
				if (m_menu_showing) {
					m_menu_showing = false;
					LandscapeBottomBar.setVisibility(View.INVISIBLE);
					m_bottom_menu.setVisibility(View.INVISIBLE);
				} else {
					m_menu_showing = true;
					LandscapeBottomBar.setVisibility(View.VISIBLE);
					m_bottom_menu.setVisibility(View.VISIBLE);
				}
			}
			break;
		
		case MOVE_UP:
			m_ipcam.ptz_control(PTZ_CMD.UP, 20);
			break;
		
		case MOVE_DOWN:
			m_ipcam.ptz_control(PTZ_CMD.DOWN, 20);
			break;
		
		case MOVE_LEFT: 
			m_ipcam.ptz_control(PTZ_CMD.RIGHT, 20);
			break;
		
		case MOVE_RIGHT: 
			m_ipcam.ptz_control(PTZ_CMD.LEFT, 20);
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * Sends the power frequency only while the camera is connected: position 0 sends 1, position 1
	 * sends 0 and position 2 sends 2. Any other position sends nothing.
	 */
	private class frequency_itemSelectedListenerImpl implements OnItemSelectedListener 
	{
	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	    {
	    	CONN_STATUS conn_status = m_ipcam.status();
	    	if( conn_status== IPCam.CONN_STATUS.CONNECTED){
	 	    	if(position == 0){
	 	    		m_ipcam.sensor_control(SENSOR_CMD.POWER_FREQUENCY, 1);	 
	 	    	}
	 	    	if(position == 1){
	 	    		m_ipcam.sensor_control(SENSOR_CMD.POWER_FREQUENCY, 0);	
	 	    	}
	 	    	if(position == 2){
	 	    		m_ipcam.sensor_control(SENSOR_CMD.POWER_FREQUENCY, 2);	
	 	    	} 
	    	}
	 	}

		@Override
	    public void onNothingSelected(AdapterView<?> parent)
	    {
	    }
	}
	
	/**
	 * Requests the current pan/tilt position as the next node. While the request is pending, both
	 * track buttons and the dwell spinner are unclickable, and on_get_pt_pos_result enables them
	 * again. If the call fails at once, only a toast is shown and nothing is locked.
	 */
	private void do_next_node()
	{
		if (ERROR.NO_ERROR != m_ipcam.get_pt_pos(this))
		{
			Tools.showShortToast(LiveActivity.this, getString(R.string.node_set_failed));
		}
		else
		{
			TextView track_complete = (TextView)findViewById(R.id.track_complete);
			track_complete.setClickable(false);
			TextView track_next_node = (TextView)findViewById(R.id.track_next_node);
			track_next_node.setClickable(false);
			spinner_track_times.setClickable(false);
		}
	}
	
	/**
	 * Sends the collected nodes as the track and locks the same controls until
	 * on_set_track_result. When called from on_get_pt_pos_result, it locks the controls that reply
	 * had just unlocked.
	 */
	private void do_set_track()
	{
		if (ERROR.NO_ERROR != m_ipcam.set_track(m_nodes_list, this))
		{
			Tools.showShortToast(LiveActivity.this, getString(R.string.track_set_failed));
		}
		else
		{
			TextView track_complete = (TextView)findViewById(R.id.track_complete);
			track_complete.setClickable(false);
			TextView track_next_node = (TextView)findViewById(R.id.track_next_node);
			track_next_node.setClickable(false);
			spinner_track_times.setClickable(false);
		}
	}

	/**
	 * Makes the complete button clickable again after PtzOnClick disabled it, then reports the
	 * outcome in a toast.
	 */
	@Override
	public void on_set_boot_preset_result(IPCam ipcam, ERROR error)
	{
		TextView preset_complete = (TextView)findViewById(R.id.preset_complete);
		preset_complete.setClickable(true);
		if (ERROR.NO_ERROR == error)
			Tools.showShortToast(LiveActivity.this, getString(R.string.boot_preset_succeed));
		else
			Tools.showShortToast(LiveActivity.this, getString(R.string.boot_preset_failed));
	}
	
	/**
	 * Same as the set reply, but for preset_cancel. Both replies use the same success and failure
	 * strings.
	 */
	@Override
	public void on_clear_boot_preset_result(IPCam ipcam, ERROR error)
	{
		TextView preset_cancel = (TextView)findViewById(R.id.preset_cancel);
		preset_cancel.setClickable(true);
		if (ERROR.NO_ERROR == error)
			Tools.showShortToast(LiveActivity.this, getString(R.string.boot_preset_succeed));
		else
			Tools.showShortToast(LiveActivity.this, getString(R.string.boot_preset_failed));
	}
	
	/**
	 * Unlocks the controls first, so a failed reply still leaves the panel usable. On success the
	 * node gets the position and a dwell of spinner position × 1000 ms, so position 2 gives 2000
	 * ms. Then either the index advances and the label updates, or, if complete was pressed, the
	 * track is sent. m_track_complete is cleared at the end in every case, so a failed last node
	 * needs another press of complete.
	 */
	@Override
	public void on_get_pt_pos_result(IPCam ipcam, ERROR error, int pos)
	{
		TextView track_complete = (TextView)findViewById(R.id.track_complete);
		track_complete.setClickable(true);
		TextView track_next_node = (TextView)findViewById(R.id.track_next_node);
		track_next_node.setClickable(true);
		spinner_track_times.setClickable(true);
		if (ERROR.NO_ERROR == error)
		{
			TRACK_NODE node = new TRACK_NODE();
			node.pos = pos;
			node.ms = spinner_track_times.getSelectedItemPosition() * 1000;
			m_nodes_list.add(node);
			if (!m_track_complete)
			{
				track_current_node_index++;
				set_node_text_num();
			}
			else
			{
				do_set_track();
			}
		}
		else
		{
			Tools.showShortToast(LiveActivity.this, getString(R.string.node_set_failed));
		}
		m_track_complete = false;
	}
	
	/**
	 * On success the track panel slides away and its showing flag is cleared. On failure the panel
	 * stays open and the collected nodes are kept.
	 */
	@Override
	public void on_set_track_result(IPCam ipcam, ERROR error)
	{
		TextView track_complete = (TextView)findViewById(R.id.track_complete);
		track_complete.setClickable(true);
		TextView track_next_node = (TextView)findViewById(R.id.track_next_node);
		track_next_node.setClickable(true);
		spinner_track_times.setClickable(true);
		if (ERROR.NO_ERROR == error)
		{
			Tools.showShortToast(LiveActivity.this, getString(R.string.track_set_succeed));
			m_menu_track_showing = false;
			m_track_menu.startAnimation(hide_up_anim());
			m_track_menu.setVisibility(View.GONE);
		}
		else
		{
			Tools.showShortToast(LiveActivity.this, getString(R.string.track_set_failed));
		}
		m_track_complete = false;
	}
	
	/**
	 * Selection changes need no action here. The dwell time is read from the spinner's selected
	 * position when each node is stored.
	 */
	private class track_times_itemSelectedListenerImpl implements OnItemSelectedListener 
	{
	    @Override
	    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	    {
	 	}

		@Override
	    public void onNothingSelected(AdapterView<?> parent)
	    {
	    }
	}
	
	/**
	 * Renders both the closed dwell spinner and its drop-down rows from the given string array,
	 * with white text.
	 */
	private class TrackTimesArrayAdapter extends ArrayAdapter<String>
	{
		private Context mContext;
		private String[] mStringArray;
		
		public TrackTimesArrayAdapter(Context context,String[] stringArray)
		{
			super(context, android.R.layout.simple_spinner_item, stringArray);
			mContext = context;
			mStringArray = stringArray;
		}
		
		@Override  
		  public View getDropDownView(int position, View convertView, ViewGroup parent) 
		  {  
		    if (convertView == null)
		    {
		      LayoutInflater inflater = LayoutInflater.from(mContext);
		      convertView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
		      // The height of 60 is in pixels, since LayoutParams sizes are pixel values. It is
		      // set only when a row is first inflated; recycled rows already carry it.
		      ViewGroup.LayoutParams linearParams = convertView.getLayoutParams();
		      linearParams.height = 60;//控件的高强制设成60
		      convertView.setLayoutParams(linearParams);
		    }
		    
		    TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
		    tv.setText(mStringArray[position]);
		    tv.setTextColor(Color.WHITE);
		    
		    return convertView;
		  }
		
		@Override  
		  public View getView(int position, View convertView, ViewGroup parent)
		  {
		    if (convertView == null)
		    {
		      LayoutInflater inflater = LayoutInflater.from(mContext);
		      convertView = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
		    }
		    
			    TextView tv = (TextView)convertView.findViewById(android.R.id.text1);
		    tv.setText(mStringArray[position]);
		    tv.setTextColor(Color.WHITE);
		    
		    return convertView;
		  }
	}
	
	/**
	 * Called from initWidget, so the spinner exists before any node can be stored or locked.
	 */
	private void init_track_time_spinner()
	{
		spinner_track_times = (Spinner)findViewById(R.id.track_times_spinner);
		String[] TrackTimesArray = getResources().getStringArray(R.array.track_time_array);
		
		ArrayAdapter<String> AdapterTrackTimes = new TrackTimesArrayAdapter(this, TrackTimesArray);
		AdapterTrackTimes.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner_track_times.setAdapter(AdapterTrackTimes);
		spinner_track_times.setOnItemSelectedListener(new track_times_itemSelectedListenerImpl());
	}

	/**
	 * Shows track_current_node_index, the number of the node being recorded.
	 */
	private void set_node_text_num()
	{
		TextView cur_node_text = (TextView)findViewById(R.id.track_cur_node);
		cur_node_text.setText(""+track_current_node_index);
	}

	/**
	 * Lists RF switches from m_rf_switch_devices_list. getItem returns null, and getView reads
	 * rows straight from the list by position instead.
	 */
	private class SwitchListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return (m_rf_switch_devices_list == null) ? 0 : m_rf_switch_devices_list.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.switch_list_item, null);
			}
			// getView is only asked for positions below getCount, which is 0 while the list is
			// null.
			rf_switch_device_info switch_device = m_rf_switch_devices_list.get(position);
			
			TextView switch_name = (TextView)convertView.findViewById(R.id.switch_name);
			switch_name.setText(switch_device.name);
			
			MyCheckBox switch_status = (MyCheckBox)convertView.findViewById(R.id.switch_status);
			switch_status.setChecked(switch_device.switch_status != 0);
			// The row position is passed as the tag and read back in the callback. The toggle
			// flips 0 to 1 and any non-zero status to 0. The stored status changes only when the
			// request call returns NO_ERROR.
			switch_status.setonClick2(new com.sylania.ui.common.MyCheckBox.ICoallBack2() {
					
				@Override
				public	void onClickButton(Object tag)
				{
					int position = (Integer)tag;
					rf_switch_device_info switch_device = m_rf_switch_devices_list.get(position);
					int status = switch_device.switch_status == 0 ? 1 : 0;
					if (ERROR.NO_ERROR == m_ipcam.switch_rf_device(switch_device.addr, status, LiveActivity.this))
					{
						switch_device.switch_status = status;
					}
				}
			}, position);
			
			return convertView;
		}
	}

	@Override
	public void on_switch_rf_device_result(IPCam ipcam, ERROR error)
	{
		
	}
	
	@Override
	public void on_camera_bell_changed(IPCam ipcam)
	{
		
	}
	
	@Override
	public void on_camera_powerdown_changed(IPCam ipcam)
	{
		
	}
		
	@Override
	public void on_camera_arm_changed(IPCam ipcam)
	{
		
	}
	
	@Override
	public void on_camera_dijia_status_changed(IPCam ipcam)
	{
		
	}

	@Override
	public void on_camera_dijia_mute_changed(IPCam ipcam)
	{
		
	}
	
	@Override
	public void on_camera_dijia_speed_changed(IPCam ipcam)
	{
		
	}
	
	@Override
	public void on_camera_dijia_power_changed(IPCam ipcam)
	{
		
	}
	
	@Override
	public void on_camera_ewig_status_changed(IPCam ipcam)
	{
		
	}
	
	@Override
	public void on_camera_sylania_sessions_changed(IPCam ipcam)
	{
		
	}
	
	@Override
	public void on_camera_disk_size_changed(IPCam ipcam)
	{
		
	}
	
	@Override
	public void on_camera_jy_light_changed(IPCam ipcam)
	{
		
	}
}
