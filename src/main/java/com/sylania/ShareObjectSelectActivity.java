/*
 * Has no screen of its own: it turns the share id and URL into one text message, opens the chooser
 * and finishes straight away, so it is not left behind when the chooser closes.
 */
package com.sylania;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Hands the extras "share_id" and "share_url" to the system's share chooser, then closes. */
public class ShareObjectSelectActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String share_id = getIntent().getStringExtra("share_id");
		String share_url = getIntent().getStringExtra("share_url");

		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
		send.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, share_id, share_url));
		startActivity(Intent.createChooser(send, getString(R.string.share_to_friend)));
		finish();
	}
}
