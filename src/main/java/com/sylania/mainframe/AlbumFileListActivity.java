/*
 * Loads one camera's album list from Storage once in onCreate and keeps it in m_items, which backs
 * the rows. Images get a downscaled thumbnail decoded from their file each time a row is drawn,
 * while clips get a fixed icon. DeleteAlbumFileDialog is given both the item and its row position,
 * the value that delete expects.
 */
package com.sylania.mainframe;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sylania.R;
import com.obnolor.storage.ALBUM_ITEM;
import com.obnolor.storage.Storage;

import java.io.File;
import java.util.ArrayList;

/**
 * The snapshots and clips of one camera's album (extra "id"). A tap opens one in the phone's
 * viewer, a long press offers to delete it.
 */
public class AlbumFileListActivity extends Activity {
	private ArrayList<ALBUM_ITEM> m_items = new ArrayList<ALBUM_ITEM>();
	private BaseAdapter m_adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_file_list);

		m_items = Storage.get_local_records_list(getIntent().getStringExtra("id"));

		ListView list = (ListView) findViewById(R.id.album_file_list);
		m_adapter = new BaseAdapter() {
			public int getCount() {
				return m_items.size();
			}

			public Object getItem(int position) {
				return m_items.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) {
					view = getLayoutInflater().inflate(R.layout.album_file_item, parent, false);
				}
				ALBUM_ITEM item = m_items.get(position);
				ImageView thumb = (ImageView) view.findViewById(R.id.album_file_thumb);
				Bitmap bitmap = null;
				if (item.getImage()) {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// inSampleSize 4 decodes at a quarter of the width and height, a sixteenth of
					// the pixels, which is enough for a thumbnail and keeps memory use low.
					options.inSampleSize = 4;
					bitmap = BitmapFactory.decodeFile(item.getPath(), options);
				}
				// A missing or unreadable image file leaves bitmap null and shows camera_defaut;
				// clips always show album_clip.
				if (bitmap != null) {
					thumb.setImageBitmap(bitmap);
				} else {
					thumb.setImageResource(item.getImage() ? R.drawable.camera_defaut : R.drawable.album_clip);
				}
				((TextView) view.findViewById(R.id.album_file_name)).setText(new File(item.getPath()).getName());
				return view;
			}
		};
		list.setAdapter(m_adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ALBUM_ITEM item = m_items.get(position);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The MIME type tells the system which viewer to offer: JPEG for snapshots, any
				// video type for clips.
				intent.setDataAndType(Uri.fromFile(new File(item.getPath())), item.getImage() ? "image/jpeg" : "video/*");
				startActivity(intent);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				new DeleteAlbumFileDialog(AlbumFileListActivity.this, m_items.get(position), position).show();
				return true;
			}
		});
	}

	/** Takes a deleted file off the list. */
	public void delete(int position) {
		// position must still match the row that was long-pressed; removal shifts later rows up by
		// one, e.g. deleting row 2 of 5 leaves 4 rows with the old row 3 at 2.
		m_items.remove(position);
		m_adapter.notifyDataSetChanged();
	}
}
