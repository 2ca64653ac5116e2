/*
 * Shows an upgrade prompt for the app. It either uses a version, changelog URL and download URL
 * passed in, or asks WebService for the latest version and shows a running animation while it
 * waits. The result callback either switches to the changelog WebView with an upgrade button, or
 * shows a message and closes itself two seconds later. The view fields are bound only in onCreate,
 * so every show method depends on the dialog having been created first.
 */
package com.sylania;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolor.util.Tools;
import com.obnolor.webservice.WebService;

/**
 * Registers itself as the listener in check_latest_apk, so WebService reports back through
 * on_check_latest_verion_result.
 */
public class APKUpgradeDialog extends AlertDialog
	implements WebService.check_latest_version_listener{
	/**
	 * CHECK_UPGRADE shows the animation and the checking text; WAIT_UPGRADE shows the version, the
	 * changelog and the upgrade button.
	 */
	private enum STATE{
		CHECK_UPGRADE,
		WAIT_UPGRADE
	}
	private Button m_button_upgrade;
	private STATE m_state;
	private AnimationDrawable m_animation_running;
	private ImageView m_imageview_running;
	private TextView m_textview_prompt;	
	private WebView m_webview;
	private LinearLayout m_layout_upgrade;
	private Activity m_parent;
	
	/**
	 * These start as the constructor arguments and are overwritten when the query reports a newer
	 * version.
	 */
	private String m_bin_url;
	private String m_changelog_url;
	private String m_version;
	
	/**
	 * Stops the animation and sets every switchable view to GONE, so each show method starts from
	 * a blank layout and turns on only what it needs.
	 */
	private void hide_all(){
		m_animation_running.stop();
		m_imageview_running.setVisibility(View.GONE);
		m_textview_prompt.setVisibility(View.GONE);
		m_webview.setVisibility(View.GONE);
		m_layout_upgrade.setVisibility(View.GONE);
	}
	private void show_view(){
		hide_all();
		switch (m_state) {
		case CHECK_UPGRADE:
		{
			m_animation_running.start();
			m_imageview_running.setVisibility(View.VISIBLE);	
			m_textview_prompt.setText(R.string.checking_upgrade);
			m_textview_prompt.setVisibility(View.VISIBLE);
		}
			break;
		case WAIT_UPGRADE:
		{
			// The can_upgrade text is followed directly by m_version, with no separator added
			// here.
			m_textview_prompt.setText(m_parent.getResources().getString(R.string.can_upgrade) + m_version);
			m_textview_prompt.setVisibility(View.VISIBLE);
			m_webview.setVisibility(View.VISIBLE);
			m_webview.loadUrl(m_changelog_url);
			m_layout_upgrade.setVisibility(View.VISIBLE);
		}
			break;
		default:
			break;
		}
		
	}
	/**
	 * id is a string resource id, not literal text.
	 */
	private void show_error(int id){
		hide_all();
		m_textview_prompt.setText(id);
		m_textview_prompt.setVisibility(View.VISIBLE);
	}
	// Closes the dialog two seconds from now.
	private void delay_dismiss(){
		Runnable runnable = new Runnable(){
			@Override
			public void run() {
				dismiss();
			}
		};
		Handler handler = new Handler();
		// postAtTime is measured on the uptimeMillis clock, so the current uptime plus 2000 ms
		// falls two seconds from now.
		handler.postAtTime(runnable, SystemClock.uptimeMillis() + 2000);
	}
	
	public APKUpgradeDialog(Activity parent, 
			String bin_url, 
			String changelog_url,
			String version){
		super(parent);
		m_parent = parent;
		m_bin_url = bin_url;
		m_changelog_url = changelog_url;
		m_version = version;
		
		setTitle("");
		LayoutInflater inflater = (LayoutInflater) parent.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent; setView hands it to the AlertDialog, and findViewById can only
		// reach its children from onCreate on.
		View view = inflater.inflate(R.layout.dialog_apk_upgrade, null, false);
		setView(view);
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		m_imageview_running = (ImageView) findViewById(R.id.imageview_running);
		m_imageview_running.setImageResource(R.drawable.animation_connect);
		m_animation_running = (AnimationDrawable) m_imageview_running.getDrawable();
		m_textview_prompt = (TextView) findViewById(R.id.textview_prompt);
		m_webview = (WebView) findViewById(R.id.webview);
		m_layout_upgrade = (LinearLayout) findViewById(R.id.layout_upgrade);
		m_button_upgrade = (Button) findViewById(R.id.button_upgrade);
		// Opens m_bin_url with ACTION_VIEW so the system picks the handler, then closes the
		// dialog.
		m_button_upgrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(m_bin_url));
				m_parent.startActivity(i);
				dismiss();
			}
		});

		// An empty version means the latest version still has to be queried.
		if (m_version.equals("")){
			check_upgrade();
		} else {
			m_state = STATE.WAIT_UPGRADE;
			show_view();
		}
	}
	private void check_upgrade(){
		String version = Tools.GetCurrentVersion(m_parent);
		// Sends the installed version so the service can compare it.
		WebService.check_latest_apk(version, this);
		
		m_state = STATE.CHECK_UPGRADE;
		show_view();
	}
	@Override
	public void on_check_latest_verion_result(ERROR error, 
			String version,
			String changelog_url, 
			String download_url) {
		// NO_LATEST_VERSION and every unlisted error both end in a message and a delayed dismiss.
		// Only LATEST_VERSION_AVAIABLE stores the new URLs, which the upgrade button then uses.
		switch (error) {
		case NO_LATEST_VERSION:
			show_error(R.string.no_upgrade);
			delay_dismiss();
			break;
		case LATEST_VERSION_AVAIABLE:
			this.m_bin_url = download_url;
			this.m_changelog_url = changelog_url;
			this.m_version = version;
			m_state = STATE.WAIT_UPGRADE;
			show_view();
			break;
		default:
			show_error(R.string.failed_check_upgrade);
			delay_dismiss();
			break;
		}		
	}

}
