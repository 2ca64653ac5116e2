/*
 * Keeps two parallel lists, camera ids and file counts, where position n of each describes row n.
 * update rebuilds both from Storage on every resume, so the counts follow deletions made
 * elsewhere. Rows show the camera's alias, falling back to the id when the camera is unknown or
 * its alias is empty.
 */
package com.sylania.mainframe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sylania.R;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.storage.Storage;

import java.util.ArrayList;

/**
 * The album tab: one entry per camera whose album holds snapshots or clips, with their count.
 * A tap opens the album, a long press offers to delete it.
 */
public class AlbumActivity extends Activity {
	private ArrayList<String> m_ids = new ArrayList<String>();
	private ArrayList<Integer> m_counts = new ArrayList<Integer>();
	private BaseAdapter m_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);

		ListView list = (ListView) findViewById(R.id.album_list);
		m_adapter = new BaseAdapter() {
			public int getCount() {
				return m_ids.size();
			}

			public Object getItem(int position) {
				return m_ids.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View view, ViewGroup parent) {
				// A row view handed back by the list is reused, and only its texts are set again.
				if (view == null) {
					view = getLayoutInflater().inflate(R.layout.album_item, parent, false);
				}
				((TextView) view.findViewById(R.id.album_name)).setText(alias(m_ids.get(position)));
				((TextView) view.findViewById(R.id.album_count)).setText(
						getString(R.string.album_count, m_counts.get(position)));
				return view;
			}
		};
		list.setAdapter(m_adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(AlbumActivity.this, AlbumFileListActivity.class);
				intent.putExtra("id", m_ids.get(position));
				startActivity(intent);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				String camera_id = m_ids.get(position);
				// Returning true consumes the long press, so the tap listener does not also open
				// the album.
				new DeleteAlbumDialog(AlbumActivity.this, camera_id, alias(camera_id)).show();
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// files may have been deleted in an album
		update();
	}

	/**
	 * Example: an unknown id "cam01" shows as "cam01", while a camera aliased "Door" shows as
	 * "Door".
	 */
	private String alias(String id) {
		IPCam cam = IPCamMgr.get_camera(id);
		return cam == null || cam.alias().equals("") ? id : cam.alias();
	}

	/** Reads the albums again. */
	public void update() {
		// m_ids is replaced rather than filled, and m_counts is rebuilt from it in the same order
		// before the adapter is told.
		m_ids = Storage.get_album_camera_ids();
		m_counts.clear();
		for (String id : m_ids) {
			m_counts.add(Storage.get_local_records_list(id).size());
		}
		m_adapter.notifyDataSetChanged();
	}
}
