/*
 * Runs the login screen. On creation it does one of three things: it finishes at once if a user is
 * already valid, it auto-logs in the stored user marked latest and opens MainFrame, or it builds
 * the login form. Account logins and QQ/Facebook authorizations both end in a WebService login
 * call. The result comes back through on_login_status_changed, which either saves the user and
 * opens MainFrame or shows an error. The m_login_* fields carry the pending credentials from the
 * request to that callback, and the ObnoLorApplication flags are shared with the rest of the app.
 */
package com.sylania;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sylania.jpush.MessagePush;
import com.sylania.mainframe.MainFrame;
import com.sylania.sharesdk.ShareSDKConfiguration;
import com.obnolor.storage.Storage;
import com.obnolor.storage.USER_INFO;
import com.obnolor.util.Tools;
import com.obnolor.webservice.WebService;
import com.obnolor.webservice.WebService.ERROR;
import com.obnolor.webservice.WebService.LOGIN_TYPE;

import java.util.ArrayList;

/**
 * 登陆界面
 * 
 */
public class LoginActivity extends Activity implements             
						WebService.Login_Listener {
	
	private EditText user_text;// 用户名
	private EditText pwd_text; // 登陆密码

	/**
	 * Whether the saved-user dropdown is open. onClick and the adapter's row click keep it in step
	 * with the tipsPic arrow image and the list's visibility.
	 */
	private boolean users_list_view_show = false;
	/**
	 * Holds only stored users with a non-empty name, in Storage order. It is filled in onCreate
	 * before initWidgets, which prefills the fields from it, and it backs UsersListAdapter.
	 */
	private ArrayList<USER_INFO> users_list = new ArrayList<USER_INFO>(); // 当前用户列表
	
	private EditText verify_code_text;
	private WebView verify_code;
	private ImageView gray_line;
	private RelativeLayout verify_code_layout;

	private CustomProgressDialog progressDialog = null;
	private ListView user_list_view;

	private UsersListAdapter usersListAdapter;
	private ImageView tipsPic = null;
	
	/**
	 * Pending login type, using the same codes as the stored user type read in onCreate: 1
	 * account, 2 QQ, 3 Facebook. It is written to Storage together with m_login_id and
	 * m_login_token when the login succeeds.
	 */
	private int m_login_type = 1;
	private String m_login_id = "";
	private String m_login_token = "";
	
	private int web_apk_id = 10;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		Log.e("ipcamvendor","login create !!!!!" + ObnoLorApplication.g_current_user_valid);
		
		// 防止多次进入登录页面
		if (ObnoLorApplication.g_current_user_valid == false) {
			// Stops a second login screen: if a user is already valid, this instance closes
			// without a layout.
			setContentView(R.layout.activity_login);
		} else {
			finish();
			return;
		}
		
		// Both flags are reset before the stored-user scan, which sets them again only when it
		// finds a latest user.
		ObnoLorApplication.g_offline_mode = false;
		ObnoLorApplication.g_current_user_valid = false;

		// Init ShareSDK
		ShareSDKConfiguration.init(this);
		ShareSDKConfiguration.set_authorization_listener(new authorization_listener());
		
		// Init storage
		Storage.init(this);
		
		// Init WebService
		WebService.set_apk_id(web_apk_id);

		// Scans stored users and auto-logs in the first one flagged latest. Type 0 only sets
		// offline mode, types 1 to 3 start a network login, and each of these marks the user
		// current and opens MainFrame. Any other type leaves the loop, so the form shows only the
		// users collected up to that point.
		for (USER_INFO user_info : Storage.get_users_info()) {
			if (user_info.getName().equals("") == false) {
				users_list.add(user_info);
			}
			// login with latest user
			if (user_info.getLatest() == true) {
				int user_type = user_info.getUserType();
				if (user_type == 0) {
					ObnoLorApplication.g_offline_mode = true;
				} else if (user_type == 1) {
					WebService.login_with_account(user_info.getName(), user_info.getPwd(), "", false);
				} else if (user_type == 2) {
					WebService.login_with_authorization(LOGIN_TYPE.QQ, user_info.getOpenID(), user_info.getAccessToken(), false);
				} else if (user_type == 3) {
					WebService.login_with_authorization(LOGIN_TYPE.FACEBOOK, user_info.getOpenID(), user_info.getAccessToken(), false);
				} else {
					break;
				}
				Storage.set_current_user(user_info.getId());
				ObnoLorApplication.g_current_user_valid = true;
				
				// Jump to mainframe
				Intent intent = new Intent(this, MainFrame.class);
				startActivity(intent);
				finish();
				return;
			}
			
		}

		if (MessagePush.isPushStopped(getApplicationContext())){
		} else {
			MessagePush.setTag(getApplicationContext(), "");
		}
		
		// Registered only when the form is shown, since every auto-login path returns above.
		// onDestroy removes it.
		WebService.add_login_listener(LoginActivity.this);
		
		// Must run after users_list is filled, because it prefills the fields from the list. It
		// also creates progressDialog, which the click handlers use.
		initWidgets();
	}

	/**
	 * Dispatches clicks by view id. Tapping the main area only closes an open dropdown, while the
	 * arrow image toggles it.
	 */
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.main_login:
			if (users_list_view_show == true) {
				tipsPic.setImageResource(R.drawable.tip_down);
				users_list_view_show = false;
				user_list_view.setVisibility(View.GONE);
			}
			break;
		case R.id.user_list_image:
			if (users_list_view_show == true) {
				tipsPic.setImageResource(R.drawable.tip_down);
				users_list_view_show = false;
				user_list_view.setVisibility(View.GONE);
			} else {
				tipsPic.setImageResource(R.drawable.tip_up);
				users_list_view_show = true;
				user_list_view.setVisibility(View.VISIBLE);
			}
			break;
		// Clears the typed code and loads a new verification image.
		case R.id.verify_code_image:
			verify_code_text.setText("");
			verify_code.loadUrl(WebService.get_vetification_code_image_url());
			break;
		case R.id.login_btn: {
				String user_name = user_text.getText().toString();
				String user_pwd = pwd_text.getText().toString();
				String user_verify = verify_code_text.getText().toString();

				// An empty password is allowed through; only the user name is checked. The pending
				// fields are set before the request so that on_login_status_changed can save them.
				if (user_name.equals("")) {
					Toast.makeText(this, getResources().getString(R.string.user_name_toast),Toast.LENGTH_SHORT).show();
				} else {
					progressDialog.show();
					m_login_type = 1;
					m_login_id = user_name;
					m_login_token = user_pwd;
					WebService.login_with_account(user_name, user_pwd, user_verify, true);
				}
			}
			break;
		case R.id.offline_login_btn: {
				// Saves and selects a fixed local user with type 0, the code that onCreate treats
				// as offline.
				Storage.update_user("local@localhost", "", "", 0, "");
				Storage.set_current_user("local@localhost");
				
				ObnoLorApplication.g_offline_mode = true;
				ObnoLorApplication.g_current_user_valid = true;
				
				// Jump to mainframe
				Intent intent = new Intent(LoginActivity.this, MainFrame.class);
				startActivity(intent);
				finish();
			}
			break;
		case R.id.forget_user_pwd: {
				String forget_pwd_url = "http://www.ipcamvendor.example/mobile_forget.html";
				// Chooses the page language from Tools.check_language(): an empty result selects
				// zh_cn, anything else en. The apk id is appended as m.
				if (Tools.check_language().equals("")) {
					forget_pwd_url += "?lng=zh_cn&m=" + WebService.apk_id;
				} else {
					forget_pwd_url += "?lng=en&m=" + WebService.apk_id;
				}
				Log.e("ipcamvendor","-----forget_user_pwd---------url----" + forget_pwd_url);
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("url", forget_pwd_url);
				startActivity(intent);
			}
			break;
		case R.id.new_user: {
				String new_user_url = "http://www.ipcamvendor.example/mobile_register.html";
				if (Tools.check_language().equals("")) {
					new_user_url += "?lng=zh_cn&m=" + WebService.apk_id;
				} else {
					new_user_url += "?lng=en&m=" + WebService.apk_id;
				}
				Log.e("ipcamvendor","-----new_user--------url----" + new_user_url);
				Intent intent = new Intent(this, WebViewActivity.class);
				intent.putExtra("url", new_user_url);
				startActivity(intent);
			}
			break;
		// The progress dialog stays up until authorization_listener reports a cancel or error, or
		// until the login callback dismisses it.
		case R.id.qq_login: {
				progressDialog.show();
				ShareSDKConfiguration.get_login_authorization(LOGIN_TYPE.QQ);
			}
			break;
		case R.id.facebook_login: {
				progressDialog.show();
				ShareSDKConfiguration.get_login_authorization(LOGIN_TYPE.FACEBOOK);
			}
			break;
		}
	}

	/**
	 * Receives ShareSDK authorization results. Cancel and error only dismiss the progress dialog.
	 * On completion it records type 2 for QQ or 3 for Facebook plus the open id and token, then
	 * starts the server login. If the platform is neither, m_login_type keeps its previous value.
	 */
	public class authorization_listener implements ShareSDKConfiguration.platform_action_listener
	{
		@Override
		public void onError() {
			progressDialog.dismiss();
		}

		@Override
		public void onComplete(LOGIN_TYPE login_type, String open_id, String token_id) {
			if (login_type == LOGIN_TYPE.QQ) {
				m_login_type = 2;
			} else if (login_type == LOGIN_TYPE.FACEBOOK) {
				m_login_type = 3;
			}
			m_login_id = open_id;
			m_login_token = token_id; 
			System.out.println("---open_id: " + open_id);
			WebService.login_with_authorization(login_type, m_login_id, m_login_token, true);
		}

		@Override
		public void onCancel() {
			progressDialog.dismiss();
		}
	}
	
	
	/**
	 * Reacts to WebService.login_status. IDLE is treated as a failed attempt and branches on
	 * WebService.error. LOGGED_ON saves the user and opens MainFrame. Any other status is ignored.
	 */
	@Override
	public void on_login_status_changed() {
		switch (WebService.login_status) {
		case IDLE:
			progressDialog.dismiss();
			if (WebService.error == ERROR.BAD_AUTH) {
				Tools.showShortToast(this, getString(R.string.pwd_user_error));
				//check申请验证码
				if (WebService.locked_badauth) {
					gray_line.setVisibility(View.GONE);
					verify_code_layout.setVisibility(View.GONE);
					Tools.showShortToast(this, getString(R.string.svr_badauth_detail2));
				} else if (WebService.retry_times_badauth == 4) {
					gray_line.setVisibility(View.GONE);
					verify_code_layout.setVisibility(View.GONE);
					Tools.showShortToast(this, 
							String.format(getString(R.string.svr_badauth_detail1), 
										WebService.retry_times_badauth));
				} else {
					gray_line.setVisibility(View.VISIBLE);
					verify_code_layout.setVisibility(View.VISIBLE);
					verify_code.loadUrl(WebService.get_vetification_code_image_url());
					Tools.showShortToast(this, String.format(getString(R.string.svr_badauth_detail1), 
										WebService.retry_times_badauth));
				}
			} else if (WebService.error == ERROR.NEED_VERTIFICATION) {
				Tools.showShortToast(this, getString(R.string.verify_error)); 
				gray_line.setVisibility(View.VISIBLE);
				verify_code_layout.setVisibility(View.VISIBLE);
				verify_code.loadUrl(WebService.get_vetification_code_image_url());
			} else if(WebService.error == ERROR.NO_ACTIVATED) {
				ActivateAccountDialog dlg = new ActivateAccountDialog(this, WebService.activate_user_type, WebService.activate_auth_code);
				dlg.show();
			} else {
				Tools.showShortToast(this, getString(R.string.net_error));
			}
			break;
		case LOGGED_ON:
			progressDialog.dismiss();
			// update user info
			Storage.update_user(WebService.user_id,
								m_login_id, 
								m_login_token,
								m_login_type, 
								WebService.user_alias);
			// saving user id
			Storage.set_current_user(WebService.user_id);
			Storage.merge_cameras(WebService.cameras);
			Storage.merge_collections(WebService.collections);
			
			ObnoLorApplication.g_current_user_valid = true;
			
			// Jump to mainframe
			Intent intent = new Intent(LoginActivity.this, MainFrame.class);
			startActivity(intent);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Clearing the user name also clears the password, while clearing the password leaves the
	 * name.
	 */
	public void onDelete(View v) {
		switch (v.getId()) {
		case R.id.clear_user:
			user_text.setText("");
			pwd_text.setText("");
			break;
		case R.id.clear_pwd:
			pwd_text.setText("");
			break;
		default:
			break;
		}
	}

	private void initWidgets() {
		
		verify_code_layout = (RelativeLayout) findViewById(R.id.verify_code);
		gray_line = (ImageView) findViewById(R.id.line_gray_1);

		((TextView)findViewById(R.id.new_user)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		((TextView)findViewById(R.id.forget_user_pwd)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		user_text = (EditText) findViewById(R.id.user_name);

		user_text.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				ImageView clear_delete = (ImageView) findViewById(R.id.clear_user);
				// The clear icon shows only while the field has focus and holds text.
				if (hasFocus && (!user_text.getText().toString().equals(""))) {
					clear_delete.setVisibility(View.VISIBLE);
				} else {
					clear_delete.setVisibility(View.GONE);
				}
			}
		});

		user_text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				ImageView clear_delete = (ImageView) findViewById(R.id.clear_user);
				// Guesses the clear icon state from the change shape. A change at position 0 that
				// adds nothing hides the icon. A bulk insert into an empty field hides it; for
				// example, the prefill of "abc" gives start 0, before 0, count 3. A
				// single-character insert shows it. Other changes, such as deleting at position 3,
				// leave it as it was.
				if (start == 0 && count == 0) {				
					clear_delete.setVisibility(View.GONE);
				} else if (count > 1 && start == 0 && before == 0){
					clear_delete.setVisibility(View.GONE);
				} else if (count == 1){				
					clear_delete.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		pwd_text = (EditText) findViewById(R.id.pwd_text);
		pwd_text.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				ImageView clear_delete = (ImageView) findViewById(R.id.clear_pwd);
				// Same focus rule as the user-name field, applied to the password clear icon.
				if (hasFocus && !pwd_text.getText().toString().equals("")) {
					clear_delete.setVisibility(View.VISIBLE);
				} else {
					clear_delete.setVisibility(View.GONE);
				}
			}
		});

		pwd_text.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				ImageView clear_delete = (ImageView) findViewById(R.id.clear_pwd);
				// Same change-shape rules as the user-name watcher, applied to the password clear
				// icon.
				if (start == 0 && count == 0) {				
					clear_delete.setVisibility(View.GONE);
				} else if (count > 1 && start == 0 && before == 0){
					clear_delete.setVisibility(View.GONE);
				} else if (count == 1){				
					clear_delete.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
 
		tipsPic = (ImageView) findViewById(R.id.user_list_image);
		verify_code_text = (EditText) findViewById(R.id.verify_code_edit);
		verify_code = (WebView) findViewById(R.id.verify_code_image);
		verify_code.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {
				// Reloads the image when a touch ends. Returning false leaves the event
				// unconsumed, so the WebView still handles it.
				case MotionEvent.ACTION_UP:
					verify_code.loadUrl(WebService.get_vetification_code_image_url());
					break;
				default:
					break;
				}
				return false;
			}
		});
		
		progressDialog = CustomProgressDialog.createDialog(this);
		// Because outside touches cannot close the dialog, only the key listener below can react
		// to cancelling.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnKeyListener(new DialogOnKeyListener());

		user_list_view = (ListView) findViewById(R.id.user_list_view);
		usersListAdapter = new UsersListAdapter(this);
		user_list_view.setAdapter(usersListAdapter);
		
		if (users_list.size() != 0) {
			// Prefills the form with the last entry of users_list.
			USER_INFO latest_user = users_list.get(users_list.size()-1);
			user_text.setText(latest_user.getName());
			pwd_text.setText(latest_user.getPwd());
		}
		
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Push resume and pause calls are paired with this activity's foreground lifetime.
		MessagePush.onResumePush(getApplicationContext());
	}

	@Override
	protected void onPause() {
		super.onPause();
		MessagePush.onPausePush(getApplicationContext());
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		WebService.remove_login_listener(LoginActivity.this);
		Log.e("ipcamvendor","login destroy !!!!!");
	}

	public class DialogOnKeyListener implements DialogInterface.OnKeyListener {
		// 对dialog设置监听事件Dialog.OnKeyListener
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK // 拦截了dialog的BACK键
					&& event.getRepeatCount() == 0)// KEY的次数（目的只拦截一次）
			{
				// Aborts the pending login. Returning false below lets the dialog's default back
				// handling still run.
				WebService.logout();
			}
			return false;
		}
	}

	/**
	 * Lists saved users. Each row's name and delete views carry their USER_INFO as a tag, so the
	 * click handlers read the user from the tag rather than from the position.
	 */
	private class UsersListAdapter extends BaseAdapter {
		
		public class ViewHolder {
			public TextView Username;
			public ImageView Userdelete;
		}

		private Context mContext;
		private LayoutInflater mInflater;

		public UsersListAdapter(Context context) {
			super();
			mContext = context;
			mInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			// get size of the name list 
			return users_list.size();
		}

		/**
		 * Returns null; getView reads users_list directly.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			USER_INFO user_info = users_list.get(position);
			ViewHolder holder;
			// Reuses recycled rows through the ViewHolder tag. Tags and listeners are set again on
			// every call, so a reused row acts on its new user.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.login_users_item, null);
				holder = new ViewHolder();
				holder.Username = (TextView) convertView.findViewById(R.id.user_item);
				holder.Userdelete = (ImageView) convertView.findViewById(R.id.user_item_delete);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.Username.setTag(user_info);
			holder.Username.setText(user_info.getName());

			holder.Userdelete.setTag(user_info);
			holder.Username.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					USER_INFO user_info = (USER_INFO) v.getTag();
					user_text.setText(user_info.getName());
					pwd_text.setText(user_info.getPwd());
					tipsPic.setImageResource(R.drawable.tip_down);
					users_list_view_show = false;
					user_list_view.setVisibility(View.GONE);
				}
			});
			holder.Userdelete.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Asks for confirmation before removing the user. If the name field shows this
					// user, both fields are cleared; the user is then removed from the list and
					// from Storage, and the list is refreshed.
					final USER_INFO user_info = (USER_INFO)v.getTag();

					// alert dialog
					AlertDialog.Builder builder = new AlertDialog.Builder(
							LoginActivity.this);
					builder.setTitle(getString(R.string.tip));
					builder.setMessage(getString(R.string.delete_tips));
					builder.setPositiveButton(getString(R.string.sure),
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {

									if ((user_text.getText().toString()).equals(user_info.getName()))
									{
										user_text.setText("");
										pwd_text.setText("");
									}

									users_list.remove(user_info);
									Storage.remove_user(user_info.getId());

									usersListAdapter.notifyDataSetChanged();
								}

							});
					builder.show();
				}

			});

			return convertView;
		}
	}

}
