/*
 * Robolectric tests of the album screens, run against real files on disk. setUp writes one JPEG
 * snapshot and one clip file into the album folder of a single camera id, and makes the clip older
 * than the snapshot. The tests then drive AlbumActivity, which lists albums, and
 * AlbumFileListActivity, which lists one album's files. They check row counts and text, the view
 * intent for a picture, and deletion by long press plus dialog confirmation. Each test gets a
 * fresh pair of files from setUp.
 */
package com.sylania.mainframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolor.storage.Storage;
import com.sylania.R;
import com.sylania.Screens;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AlbumTabTest {
	private File m_snapshot, m_clip;

	@Before
	public void setUp() throws Exception {
		// Storage is initialised on the Robolectric application before any folder is asked for, so
		// every test starts with this one album.
		Storage.init(RuntimeEnvironment.getApplication());
		String folder = Storage.get_album_folder("CAM-100001-AAAAA");
		m_snapshot = new File(folder, "snap1.jpg");
		FileOutputStream out = new FileOutputStream(m_snapshot);
		// The snapshot is a real 64x48 JPEG at quality 80, while the clip below is only 1000 zero
		// bytes; the tests look at the clip's name and existence, not its contents.
		Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		m_clip = new File(folder, "clip1.mjpg");
		out = new FileOutputStream(m_clip);
		out.write(new byte[1000]);
		out.close();
		// The clip is set 5000 ms older than the snapshot, and the tests expect snap1.jpg at row 0
		// with clip1.mjpg after it, so this gap fixes which file the list shows first.
		m_clip.setLastModified(m_snapshot.lastModified() - 5000);
	}

	/**
	 * Looks up a ListView by id; the caller must pass the id of a view that really is a ListView,
	 * or the cast fails.
	 */
	private ListView list(android.app.Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	/**
	 * Returns the text of child view id inside the list row at position, going through the Screens
	 * helpers.
	 */
	private String text(ListView list, int position, int id) {
		return Screens.text(Screens.row(list, position), id);
	}

	/**
	 * Calls the long-click listener directly, with a null view and the position also passed as the
	 * row id, then presses OK on the newest dialog, so one call both opens and confirms a delete.
	 */
	private void long_press(ListView list, int position) {
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.ok).performClick();
	}

	@Test
	public void album_shows_snapshots_and_clips_and_opens_a_picture() {
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
		ListView albums = list(album, R.id.album_list);
		assertEquals(1, albums.getAdapter().getCount());
		assertEquals("CAM-100001-AAAAA", text(albums, 0, R.id.album_name));
		assertEquals("2 files", text(albums, 0, R.id.album_count));

		// Clicking album row 0 must start AlbumFileListActivity, and that very intent builds the
		// next activity, so whatever extras AlbumActivity set are what the file list receives.
		albums.performItemClick(null, 0, 0);
		Intent open = shadowOf(album).getNextStartedActivity();
		assertEquals(AlbumFileListActivity.class.getName(), open.getComponent().getClassName());
		AlbumFileListActivity files = Robolectric.buildActivity(AlbumFileListActivity.class, open).setup().get();
		ListView rows = list(files, R.id.album_file_list);
		assertEquals(2, rows.getAdapter().getCount());
		assertEquals("snap1.jpg", text(rows, 0, R.id.album_file_name));

		rows.performItemClick(null, 0, 0);
		Intent view = shadowOf(files).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("image/jpeg", view.getType());
		// The picture is opened by a view intent whose data is the file URI of the snapshot
		// written in setUp.
		assertEquals(Uri.fromFile(m_snapshot), view.getData());
	}

	@Test
	public void deleting_a_picture_and_a_clip_removes_them() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AlbumFileListActivity.class);
		// The "id" extra names the album, here the camera id used in setUp.
		intent.putExtra("id", "CAM-100001-AAAAA");
		AlbumFileListActivity files = Robolectric.buildActivity(AlbumFileListActivity.class, intent).setup().get();
		ListView rows = list(files, R.id.album_file_list);

		long_press(rows, 0);
		// The dialog title tells which kind of file was deleted; after the snapshot goes, the clip
		// moves up to row 0, which is why the second long press also uses position 0.
		assertEquals(files.getString(R.string.delete_image),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.delete_album_title)).getText().toString());
		assertFalse(m_snapshot.exists());
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("clip1.mjpg", text(rows, 0, R.id.album_file_name));

		long_press(rows, 0);
		assertEquals(files.getString(R.string.delete_clip),
				((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.delete_album_title)).getText().toString());
		assertFalse(m_clip.exists());
		assertEquals(0, rows.getAdapter().getCount());
	}

	@Test
	public void deleting_the_album_removes_it() {
		AlbumActivity album = Robolectric.buildActivity(AlbumActivity.class).setup().get();
		ListView albums = list(album, R.id.album_list);
		long_press(albums, 0);
		// Deleting the album removes its camera id from Storage's album list, removes its files
		// from disk and empties the list.
		assertTrue(Storage.get_album_camera_ids().isEmpty());
		assertFalse(m_snapshot.exists());
		assertEquals(0, albums.getAdapter().getCount());
	}
}
