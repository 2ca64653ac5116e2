/*
 * Shows three views of alarm data in one ListView, switched by m_level; the adapter picks the
 * list, the row layout and the view type from that level. Each level is loaded by its own
 * WebService request, and every callback drops its answer when the activity is gone or the user is
 * on another level, so a late reply cannot fill the wrong list. Pictures and thumbnails go through
 * image, which fetches only what is neither in memory nor on disk.
 */
package com.sylania.mainframe;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sylania.R;
import com.sylania.jpush.MessagePush;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.storage.Storage;
import com.obnolor.util.Tools;
import com.obnolor.webservice.WebService;
import com.obnolor.webservice.WebService.get_alarm_detail_list_listener.ALARM_DETAIL;
import com.obnolor.webservice.WebService.get_alarm_image_info_list_listener.ALARM_IMAGE_INFO;
import com.obnolor.webservice.WebService.get_cameras_alarm_list_listener.CAMERA_ALARM_INFO;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The alarm tab, one list on three levels: the cameras with their unread and total alarms, one
 * camera's alarms, one alarm's pictures. Back (or the back button) goes a level up. Pictures are
 * fetched once and kept as files in the alarm folder.
 */
public class CamAlarmListActivity extends Activity implements WebService.get_cameras_alarm_list_listener,
		WebService.get_alarm_detail_list_listener, WebService.get_alarm_image_info_list_listener,
		WebService.get_alarm_image_listener {

	/**
	 * The levels double as adapter view types, so they must stay 0, 1 and 2 to fit
	 * getViewTypeCount.
	 */
	private static final int LEVEL_CAMERAS = 0;
	private static final int LEVEL_ALARMS = 1;
	private static final int LEVEL_PICTURES = 2;

	// alarm type n is the n-th value of IPCam.ALARM; 0 and unknown types show unknown_alarm
	private static final int[] ALARM_TYPES = { R.string.unknown_alarm, R.string.alarm_dected, R.string.alarm_sound,
			R.string.alarm_trigger, R.string.emergency_alarm, R.string.magentic_contacts, R.string.infrared_alarm,
			R.string.smog_alarm, R.string.gas_alarm, R.string.low_voltage_alarm, R.string.shake_alarm,
			R.string.glass_broken_alarm };

	private int m_level = LEVEL_CAMERAS;
	private ArrayList<CAMERA_ALARM_INFO> m_cameras = new ArrayList<CAMERA_ALARM_INFO>();
	private ArrayList<ALARM_DETAIL> m_alarms = new ArrayList<ALARM_DETAIL>();
	private ArrayList<ALARM_IMAGE_INFO> m_pictures = new ArrayList<ALARM_IMAGE_INFO>();
	/**
	 * m_camera_name and m_alarm are set when going down a level and are read by show_level for the
	 * title.
	 */
	private String m_camera_name = "";
	private ALARM_DETAIL m_alarm = null;

	// pictures by cache file name, and the names being fetched (or failed)
	private HashMap<String, Bitmap> m_images = new HashMap<String, Bitmap>();
	private HashSet<String> m_fetching = new HashSet<String>();

	private SimpleDateFormat m_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private TextView m_title;
	private View m_back;
	private AlarmAdapter m_adapter;
	/**
	 * Set in onDestroy and checked by every callback, so answers arriving after the screen closed
	 * touch no views.
	 */
	private boolean m_destroyed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_list);

		m_title = (TextView) findViewById(R.id.alarm_title);
		m_back = findViewById(R.id.alarm_back);
		m_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				go_up();
			}
		});

		ListView list = (ListView) findViewById(R.id.alarm_list);
		m_adapter = new AlarmAdapter(this);
		list.setAdapter(m_adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (m_level == LEVEL_CAMERAS) {
					open_camera(m_cameras.get(position));
				} else if (m_level == LEVEL_ALARMS) {
					open_alarm(m_alarms.get(position));
				}
			}
		});

		// The level is shown before the camera list is requested, so the callback's level check
		// passes when the answer arrives.
		show_level(LEVEL_CAMERAS);
		WebService.get_cameras_alarm_list(this);

		// opening the tab clears the push message's mark
		MessagePush.isAlarmed = false;
		if (MainFrame.instance != null) {
			// MainFrame.instance is checked because it can be null; the flag is cleared either
			// way.
			MainFrame.instance.restore_alarm_button_status();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// m_destroyed makes every callback return early, and the two cancels end the picture list
		// and image requests still pending.
		m_destroyed = true;
		WebService.cancel_get_alarm_image_info_list_tasks();
		WebService.cancel_get_alarm_image_tasks();
	}

	@Override
	public void onBackPressed() {
		// Back leaves the activity only from the camera level; below it, it behaves like the
		// on-screen back view.
		if (m_level == LEVEL_CAMERAS) {
			super.onBackPressed();
		} else {
			go_up();
		}
	}

	private void go_up() {
		if (m_level == LEVEL_PICTURES) {
			// Cancelling matters: a slow picture list for this alarm could otherwise pass the
			// level check after another alarm is opened. The alarm list is kept, so going up shows
			// it without a reload.
			WebService.cancel_get_alarm_image_info_list_tasks();
			show_level(LEVEL_ALARMS);
		} else if (m_level == LEVEL_ALARMS) {
			// the counts have changed with the alarms read
			show_level(LEVEL_CAMERAS);
			// The old camera list stays on screen until the new one arrives.
			WebService.get_cameras_alarm_list(this);
		}
	}

	private void show_level(int level) {
		m_level = level;
		// The back view is hidden only at the top level, where there is nothing to go up to.
		m_back.setVisibility(level == LEVEL_CAMERAS ? View.GONE : View.VISIBLE);
		if (level == LEVEL_CAMERAS) {
			m_title.setText("");
		} else if (level == LEVEL_ALARMS) {
			m_title.setText(m_camera_name);
		} else {
			// m_alarm is read here, so it must be set before the picture level is shown, as
			// open_alarm does.
			m_title.setText(m_camera_name + " " + m_date_format.format(m_alarm.date));
		}
		m_adapter.notifyDataSetChanged();
	}

	private String camera_name(String id) {
		IPCam cam = IPCamMgr.get_camera(id);
		return cam == null || cam.alias().equals("") ? id : cam.alias();
	}

	private void open_camera(CAMERA_ALARM_INFO camera) {
		m_camera_name = camera_name(camera.id);
		// The previous camera's alarms are cleared so they do not appear under the new title while
		// the request runs.
		m_alarms.clear();
		show_level(LEVEL_ALARMS);
		WebService.get_alarm_detail_list(camera.obj_id, this);
	}

	private void open_alarm(ALARM_DETAIL alarm) {
		m_alarm = alarm;
		m_pictures.clear();
		show_level(LEVEL_PICTURES);
		// A request that cannot start is reported as needing logon and leaves the alarm unread;
		// the level has already changed to an empty picture list.
		if (WebService.get_alarm_image_info_list(alarm.aid, this) != WebService.ERROR.NO_ERROR) {
			Tools.showLongToast(this, getString(R.string.must_logon));
			return;
		}
		// The alarm is marked read locally once its pictures are requested, which hides its unread
		// marker when the user goes back.
		alarm.read = true;
	}

	private void show_error(WebService.ERROR error) {
		if (error == WebService.ERROR.NETWORK_ERROR) {
			Tools.showLongToast(this, getString(R.string.net_error));
		} else {
			Tools.showLongToast(this, getString(R.string.alarm_load_failed));
		}
	}

	@Override
	public void on_get_cameras_alarm_list_result(WebService.ERROR error, ArrayList<CAMERA_ALARM_INFO> cameras_alarm_list) {
		// Answers for a level the user has left are dropped; go_up asks for the camera list again
		// on return.
		if (m_destroyed || m_level != LEVEL_CAMERAS) {
			return;
		}
		if (error != WebService.ERROR.NO_ERROR) {
			show_error(error);
			return;
		}
		m_cameras = cameras_alarm_list;
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public void on_get_alarm_detail_list_result(WebService.ERROR error, ArrayList<ALARM_DETAIL> alarm_detail_list) {
		// Example: the user opens a camera and goes back before the reply; the level is then
		// LEVEL_CAMERAS, so the alarms are dropped.
		if (m_destroyed || m_level != LEVEL_ALARMS) {
			return;
		}
		if (error != WebService.ERROR.NO_ERROR) {
			show_error(error);
			return;
		}
		m_alarms = alarm_detail_list;
		m_adapter.notifyDataSetChanged();
	}

	@Override
	public void on_get_alarm_image_info_list_result(WebService.ERROR error, ArrayList<ALARM_IMAGE_INFO> alarm_image_info_list) {
		if (m_destroyed || m_level != LEVEL_PICTURES) {
			return;
		}
		if (error != WebService.ERROR.NO_ERROR) {
			show_error(error);
			return;
		}
		m_pictures = alarm_image_info_list;
		m_adapter.notifyDataSetChanged();
	}

	/** A picture from the alarm folder, else null while it is fetched. */
	private Bitmap image(String name, String url) {
		// Lookup order is memory, then the in-flight set, then the file in the alarm folder, then
		// the network; a name is never in both m_images and m_fetching.
		Bitmap bitmap = m_images.get(name);
		if (bitmap == null && !m_fetching.contains(name)) {
			File file = new File(Storage.get_alarm_folder(), name);
			if (file.exists()) {
				// A file that cannot be decoded puts null in the map, so it is read again on the
				// next draw.
				bitmap = BitmapFactory.decodeFile(file.getPath());
				m_images.put(name, bitmap);
			} else {
				m_fetching.add(name);
				// The name doubles as the image id, which comes back in on_get_alarm_image_result
				// as the file name to write.
				WebService.get_alarm_image(name, url, this);
			}
		}
		return bitmap;
	}

	@Override
	public void on_get_alarm_image_result(String image_id, byte[] data) {
		// a failed picture stays in m_fetching and is not asked for again
		if (m_destroyed || data == null) {
			return;
		}
		try {
			// The file is written before the bitmap is cached, so a later visit finds it on disk
			// even after the activity is recreated.
			FileOutputStream out = new FileOutputStream(new File(Storage.get_alarm_folder(), image_id));
			out.write(data);
			out.close();
		} catch (Exception e) {
		}
		m_fetching.remove(image_id);
		m_images.put(image_id, BitmapFactory.decodeByteArray(data, 0, data.length));
		m_adapter.notifyDataSetChanged();
	}

	private class AlarmAdapter extends BaseAdapter {
		private LayoutInflater m_inflater;

		public AlarmAdapter(Context context) {
			m_inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			if (m_level == LEVEL_CAMERAS) {
				return m_cameras.size();
			}
			return m_level == LEVEL_ALARMS ? m_alarms.size() : m_pictures.size();
		}

		@Override
		public Object getItem(int position) {
			if (m_level == LEVEL_CAMERAS) {
				return m_cameras.get(position);
			}
			return m_level == LEVEL_ALARMS ? m_alarms.get(position) : m_pictures.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Three view types, one per level, so the list never hands a row built for one level
			// to another level's branch of getView.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			return m_level;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (m_level == LEVEL_CAMERAS) {
				if (view == null) {
					view = m_inflater.inflate(R.layout.alarm_camera_item, parent, false);
				}
				CAMERA_ALARM_INFO camera = m_cameras.get(position);
				((TextView) view.findViewById(R.id.alarm_camera_name)).setText(camera_name(camera.id));
				((TextView) view.findViewById(R.id.alarm_camera_count)).setText(
						getString(R.string.alarm_count, camera.unread, camera.total));
			} else if (m_level == LEVEL_ALARMS) {
				if (view == null) {
					view = m_inflater.inflate(R.layout.alarm_detail_item, parent, false);
				}
				ALARM_DETAIL alarm = m_alarms.get(position);
				// Types outside the table fall back to index 0, e.g. alarm_type 12 or -1 shows
				// unknown_alarm.
				int type = alarm.alarm_type >= 0 && alarm.alarm_type < ALARM_TYPES.length ? alarm.alarm_type : 0;
				((TextView) view.findViewById(R.id.alarm_type)).setText(ALARM_TYPES[type]);
				((TextView) view.findViewById(R.id.alarm_date)).setText(m_date_format.format(alarm.date));
				view.findViewById(R.id.alarm_unread).setVisibility(alarm.read ? View.INVISIBLE : View.VISIBLE);
				// Thumbnails are cached under the alarm id plus "_s", e.g. aid "a1" gives
				// a1_s.jpg, apart from that alarm's full pictures.
				Bitmap thumb = image(file_name(alarm.aid + "_s"), alarm.thumb_url);
				set_image((ImageView) view.findViewById(R.id.alarm_thumb), thumb);
			} else {
				if (view == null) {
					view = m_inflater.inflate(R.layout.alarm_image_item, parent, false);
				}
				ALARM_IMAGE_INFO picture = m_pictures.get(position);
				((TextView) view.findViewById(R.id.alarm_image_date)).setText(m_date_format.format(picture.date));
				// Pictures are named by alarm id and position, e.g. the third picture of alarm a1
				// is a1_2.jpg, so the cache relies on the server keeping the picture order.
				Bitmap bitmap = image(file_name(m_alarm.aid + "_" + position), picture.url);
				set_image((ImageView) view.findViewById(R.id.alarm_image), bitmap);
			}
			return view;
		}

		private void set_image(ImageView view, Bitmap bitmap) {
			if (bitmap == null) {
				view.setImageResource(R.drawable.camera_defaut);
			} else {
				view.setImageBitmap(bitmap);
			}
		}
	}

	/** A file name that URL encoding leaves as it is (WebService hands back the encoded id). */
	private static String file_name(String name) {
		// Every character other than letters, digits, _, . and - becomes _, e.g. "a:1/2_s" gives
		// "a_1_2_s.jpg".
		return name.replaceAll("[^A-Za-z0-9_.-]", "_") + ".jpg";
	}
}
