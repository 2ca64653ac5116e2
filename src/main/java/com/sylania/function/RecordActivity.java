/*
 * Lists a camera's stored recordings and plays the tapped one in this screen's video view.
 * onCreate binds that view to the camera and asks for the list; on_get_records_result keeps the
 * RECORD_INFO list in step with the adapter's rows. Running video is stopped before a new record
 * starts and when the activity pauses, and the view is detached from the camera on destroy.
 */
package com.sylania.function;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcam.IPCam.ERROR;
import com.obnolor.ipcam.IPCam.get_records_listener;
import com.obnolor.ipcam.IPCamVideoView;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.util.Tools;
import com.sylania.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The TF card records of the camera chosen by the "id" extra ("record" 0: the card's records,
 * the only kind there is). A tap plays one into this screen's own video view; leaving stops it.
 */
public class RecordActivity extends Activity implements get_records_listener {

	private IPCam m_ipcam;
	private IPCamVideoView m_video_view;
	/**
	 * Same order as the adapter rows, so a tapped position indexes the record directly.
	 */
	private ArrayList<RECORD_INFO> m_records = new ArrayList<RECORD_INFO>();
	private ArrayAdapter<String> m_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record);
		m_ipcam = IPCamMgr.get_camera(getIntent().getStringExtra("id"));
		if (m_ipcam == null) {
			finish();
			return;
		}
		m_video_view = (IPCamVideoView) findViewById(R.id.record_video_view);
		m_ipcam.set_video_view(m_video_view);

		m_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.record_list);
		list.setAdapter(m_adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				m_ipcam.stop_video();
				if (m_ipcam.play_record(m_records.get(position).id) != ERROR.NO_ERROR)
					Tools.showShortToast(RecordActivity.this, getString(R.string.live_records_failed));
			}
		});

		if (m_ipcam.get_records(this) != ERROR.NO_ERROR)
			Tools.showShortToast(this, getString(R.string.live_records_failed));
	}

	@Override
	public void on_get_records_result(IPCam ipcam, ERROR error, ArrayList<RECORD_INFO> records) {
		if (error != ERROR.NO_ERROR || records == null) {
			Tools.showShortToast(this, getString(R.string.live_records_failed));
			return;
		}
		m_records = records;
		// start is taken as seconds and multiplied by 1000 for Date; each row reads the local
		// start time, two spaces, then the length, e.g. a length of 30 ends the row with "30 s".
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		m_adapter.clear();
		for (RECORD_INFO record : records)
			m_adapter.add(format.format(new Date(record.start * 1000)) + "  " + record.length + " s");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// m_ipcam can be null here because onCreate finishes early for an unknown camera, and
		// onPause and onDestroy still run then.
		if (m_ipcam != null)
			m_ipcam.stop_video();
	}

	@Override
	protected void onDestroy() {
		if (m_ipcam != null)
			m_ipcam.set_video_view(null);
		Tools.cancelToast();
		super.onDestroy();
	}
}
