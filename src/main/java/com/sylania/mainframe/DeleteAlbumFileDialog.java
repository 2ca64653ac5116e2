/*
 * Confirmation dialog for deleting one album entry, either an image or a clip. The layout is
 * inflated and set in the constructor, and its widgets are found in onCreate, after the dialog
 * content exists. The title text depends on m_item.getImage(). OK deletes the file by its path
 * through Storage, then tells the parent to remove the list row at m_position, and closes the
 * dialog.
 */
package com.sylania.mainframe;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.sylania.R;
import com.obnolor.storage.ALBUM_ITEM;
import com.obnolor.storage.Storage;

public class DeleteAlbumFileDialog extends AlertDialog {
    private ALBUM_ITEM            m_item;
    private int                   m_position;
    private AlbumFileListActivity m_parent;

    private Button ok;
    private TextView delete_album_title;

    public DeleteAlbumFileDialog(AlbumFileListActivity parent, ALBUM_ITEM item, int position) {
        super(parent);

        m_parent = parent;
        m_item   = item;
        // The adapter position the item had when the dialog was built; it is passed unchanged to
        // m_parent.delete.
        m_position = position;

        this.setTitle("");
        LayoutInflater factory = (LayoutInflater)parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View group = factory.inflate(R.layout.album_delete_dialog, null, false);

        this.setView(group);

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        delete_album_title = (TextView)findViewById(R.id.delete_album_title);
        if (m_item.getImage())
            delete_album_title.setText(R.string.delete_image);
        else
            delete_album_title.setText(R.string.delete_clip);

        ok = (Button)findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Storage.delete_local_records_list_file(m_item.getPath());
                // The file is removed from Storage before the parent drops row m_position.
                m_parent.delete(m_position);
                dismiss();
            }
        });

    }

}
