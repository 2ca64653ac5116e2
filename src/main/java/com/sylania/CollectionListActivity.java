/*
 * Shows Storage's collection list through an adapter and keeps it in step with the web service. An
 * add or remove goes to WebService, only its result callback changes Storage, and update then
 * reloads the list. Covers are fetched lazily on Tools.threadpool and cached by url in m_covers,
 * which only the UI thread changes. m_adding_id carries the share id from add to
 * on_add_collection_result, since that result returns only the alias and cover url.
 */
package com.sylania;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolor.storage.Storage;
import com.obnolor.util.HttpClient;
import com.obnolor.util.Tools;
import com.obnolor.webservice.WebService;
import com.sylania.qrcode.QrcodeCaptureActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The collection tab: the cameras other users share that this user keeps, with alias and cover.
 * One is added by its share id, typed or scanned, and removed by a long press.
 */
public class CollectionListActivity extends Activity implements WebService.add_collection_listener,
		WebService.remove_collection_listener {
	private ArrayList<WebService.SERVICE_COLLECTION_INFO> m_collections = new ArrayList<WebService.SERVICE_COLLECTION_INFO>();
	// covers by url; null while one is fetched or when it failed
	private HashMap<String, Bitmap> m_covers = new HashMap<String, Bitmap>();
	private BaseAdapter m_adapter;
	private EditText m_share_id;
	private String m_adding_id = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.collection_list);

		m_share_id = (EditText) findViewById(R.id.collection_share_id);
		findViewById(R.id.collection_add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// trim drops surrounding spaces, so an id of only spaces counts as empty.
				add(m_share_id.getText().toString().trim());
			}
		});

		findViewById(R.id.collection_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(CollectionListActivity.this, QrcodeCaptureActivity.class);
				intent.putExtra("FromCollect", true);
				startActivity(intent);
			}
		});

		ListView list = (ListView) findViewById(R.id.collection_list);
		m_adapter = new BaseAdapter() {
			public int getCount() {
				return m_collections.size();
			}

			public Object getItem(int position) {
				return m_collections.get(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View view, ViewGroup parent) {
				if (view == null) {
					// A recycled row is reused, and every field is set again below, so no old
					// value stays.
					view = getLayoutInflater().inflate(R.layout.collection_item, parent, false);
				}
				WebService.SERVICE_COLLECTION_INFO collection = m_collections.get(position);
				((TextView) view.findViewById(R.id.collection_alias)).setText(collection.alias);
				ImageView cover = (ImageView) view.findViewById(R.id.collection_cover);
				// The cover is null while it is loading, after it failed, or when it is absent.
				// The default picture stands in until a fetch redraws the list.
				Bitmap bitmap = cover(collection.cover_url);
				if (bitmap == null) {
					cover.setImageResource(R.drawable.camera_defaut);
				} else {
					cover.setImageBitmap(bitmap);
				}
				return view;
			}
		};
		list.setAdapter(m_adapter);
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning true consumes the press, so no item click follows.
				confirm_remove(m_collections.get(position));
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// a scanned collection is added by the scanner
		update();
	}

	private void update() {
		// Replaces the list with Storage's current one, so adds, removes and scanner changes all
		// show after this.
		m_collections = Storage.get_collections();
		m_adapter.notifyDataSetChanged();
	}

	/** The cover of a collection once fetched; the first call starts fetching it. */
	private Bitmap cover(final String url) {
		// containsKey comes first, so a url already fetched, being fetched or failed is never
		// fetched again. A null or empty url has no cover and gets null.
		if (m_covers.containsKey(url) || url == null || url.equals("")) {
			return m_covers.get(url);
		}
		// The null marker is set before the fetch starts, so a second getView for the same row
		// does not start another fetch.
		m_covers.put(url, null);
		Tools.threadpool.execute(new Runnable() {
			public void run() {
				byte[] data = HttpClient.get_binary(url, 20000);
				// decodeByteArray returns null for data that is not an image, which then stays as
				// a failed cover.
				final Bitmap bitmap = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);
				// The map and adapter are only touched on the UI thread, and the redraw makes
				// getView pick up the new bitmap.
				runOnUiThread(new Runnable() {
					public void run() {
						m_covers.put(url, bitmap);
						m_adapter.notifyDataSetChanged();
					}
				});
			}
		});
		return null;
	}

	private void add(String share_id) {
		if (share_id.equals("")) {
			Tools.showShortToast(this, getString(R.string.collection_input_share_id));
			return;
		}
		// Any error from the call itself is shown as not logged on.
		if (WebService.add_collection(share_id, this) != WebService.ERROR.NO_ERROR) {
			Tools.showLongToast(this, getString(R.string.must_logon));
			return;
		}
		m_adding_id = share_id;
	}

	@Override
	public void on_add_collection_result(WebService.ERROR result, String alias, String cover_url) {
		switch (result) {
		case NO_ERROR:
			// Clears the input and reloads, so the new collection shows at once.
			Storage.add_collection(m_adding_id, alias, cover_url);
			m_share_id.setText("");
			update();
			break;
		case INVALID_SHARE_ID:
			Tools.showLongToast(this, getString(R.string.collection_invalid_share_id));
			break;
		case SHARE_ID_EXISTS:
			Tools.showLongToast(this, getString(R.string.collection_share_id_exists));
			break;
		case NETWORK_ERROR:
			Tools.showLongToast(this, getString(R.string.net_error));
			break;
		default:
			Tools.showLongToast(this, getString(R.string.collection_add_failed));
			break;
		}
	}

	private void confirm_remove(final WebService.SERVICE_COLLECTION_INFO collection) {
		// The alias is formatted into collection_remove. Storage changes only when the result
		// arrives.
		new AlertDialog.Builder(this)
			.setMessage(getString(R.string.collection_remove, collection.alias))
			.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (WebService.remove_collection(collection.collection_id, CollectionListActivity.this) != WebService.ERROR.NO_ERROR) {
						Tools.showLongToast(CollectionListActivity.this, getString(R.string.must_logon));
					}
				}
			})
			.setNegativeButton(R.string.collection_cancel, null)
			.show();
	}

	@Override
	public void on_remove_collection_result(WebService.ERROR result, String share_id) {
		if (result == WebService.ERROR.NO_ERROR) {
			// share_id comes back url-encoded, so the list's own id is looked up
			for (WebService.SERVICE_COLLECTION_INFO collection : m_collections) {
				// Example: an id of "a b" comes back as "a+b", URLEncoder's form for a space.
				// Every collection with a matching id is removed.
				if (share_id.equals(encode(collection.collection_id))) {
					Storage.remove_collection(collection.collection_id);
				}
			}
			update();
		} else if (result == WebService.ERROR.NETWORK_ERROR) {
			Tools.showLongToast(this, getString(R.string.net_error));
		} else {
			Tools.showLongToast(this, getString(R.string.collection_remove_failed));
		}
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}
}
