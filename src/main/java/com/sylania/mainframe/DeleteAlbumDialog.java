/*
 * Confirmation dialog for removing an album. The constructor sets the inflated layout as the
 * dialog view, and onCreate then finds its widgets, which exist only once the dialog content is
 * created. Pressing OK calls Storage.delete_local_records_list with the album id, refreshes the
 * parent through update(), and closes the dialog.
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
import com.obnolor.storage.Storage;

public class DeleteAlbumDialog extends AlertDialog {
    String m_id="";
    String m_alias = "";
    AlbumActivity m_parent;

    private Button ok;
    private TextView delete_album_title;

    public DeleteAlbumDialog(AlbumActivity parent, String id, String alias) {
        super(parent);

        m_parent = parent;
        m_id = id;
        m_alias = alias;

        this.setTitle("");
        LayoutInflater factory = (LayoutInflater)parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View group = factory.inflate(R.layout.album_delete_dialog, null, false);

        this.setView(group);

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        delete_album_title = (TextView)findViewById(R.id.delete_album_title);
        // The album alias is substituted into the delete_album format string.
        delete_album_title.setText(String.format(m_parent.getString(R.string.delete_album), m_alias));

        ok = (Button)findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Storage is changed before the parent refreshes, so update() already sees the
                // album gone.
                Storage.delete_local_records_list(m_id);
                m_parent.update();
                dismiss();
            }
        });

    }
}
