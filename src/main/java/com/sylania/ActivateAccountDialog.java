/*
 * Prompts the user to activate their account and offers a button that opens a verification page
 * inside the app. The constructor keeps the user type and auth code and inflates the layout.
 * onCreate binds the views and sets the prompt text. The click handler builds the URL, passes it
 * to WebViewActivity as the "url" extra and closes the dialog.
 */
package com.sylania;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolor.util.Tools;

public class ActivateAccountDialog extends AlertDialog{
	private Button m_button_connect_camera;
	private TextView m_textview_prompt;
	private LinearLayout m_layout_connect_camera;
	private String m_user_type;
	private String m_auth_code;
	private Activity m_parent;

	/**
	 * Protected, so only the same package or subclasses can build it.
	 */
	protected ActivateAccountDialog(Activity activity, String user_type, String auth_code){
		super(activity);
		m_user_type = user_type;
		m_auth_code = auth_code;
		m_parent = activity;
		
		setTitle("");
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.dialog_activate_account, null, false);
		setView(view);
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		m_textview_prompt = (TextView) findViewById(R.id.textview_prompt);
		m_layout_connect_camera = (LinearLayout) findViewById(R.id.layout_connect_camera);
		m_button_connect_camera = (Button) findViewById(R.id.button_connect_camera);
		m_button_connect_camera.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// An empty check_language result selects lng=zh_cn, anything else lng=en. For
				// example, user type "u" and code "c" give the base URL plus
				// "?lng=en&user_type=u&authcode=c", with both values appended as they stand.
				String url = "https://www.camvendor.example/mobile_verify.html";
				if (Tools.check_language().equals(""))
					url += "?lng=zh_cn";
				else
					url += "?lng=en";
				url = url + "&user_type=" + m_user_type + "&authcode=" + m_auth_code;
				
				Intent intent = new Intent(m_parent, WebViewActivity.class);
				intent.putExtra("url", url);
				m_parent.startActivity(intent);
				dismiss();				
			}
		});
		m_textview_prompt.setText(R.string.activate_account_prompt);
	}

}
