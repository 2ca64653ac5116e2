/*
 * Wraps the camera cloud web service as static calls that each build a GET URL, run an AsyncTask
 * on Tools.threadpool, read the JSON reply through HttpClient.get_json and report back on the UI
 * thread. One long-lived LoginTask logs in, loads the camera and collection lists, then sends a
 * keep-alive every five minutes and logs in again when the session is rejected. Its progress and
 * its end are copied into the public static fields and announced to every Login_Listener. Most
 * other calls read the session id m_sid that login stored, so they refuse to start unless
 * login_status is LOGGED_ON, and each hands its outcome to the listener passed in. set_apk_id
 * should run before any call, because apk_id picks the host that every URL starts with.
 */
package com.obnolor.webservice;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.obnolor.rcipcam3x.RCIPCam3X;
import com.obnolor.util.HttpClient;
import com.obnolor.util.Tools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class has only static members, so all session state lives in its static fields and is shared
 * by every caller and every running task.
 */
@SuppressLint("NewApi")
public class WebService {
	
	//服务器接口地址
	private static String CLIENT_WEBSERVIVE_URL_HEAD = null;
	
	//自动检测版本更新接口地址
	
	private static String CHECK_LATEST_VERSION_URL_HEAD = null;
	
	//设置APK标识，决定使用的服务器地址
	
	public static void set_apk_id(int web_apk_id){
		    // apk_id is read again each time a URL is built, so a change affects every request
		    // built afterwards, including those of a task already running.
		    apk_id = web_apk_id;
		    	
		    }
	
	/**
	 * Rewrites the shared CLIENT_WEBSERVIVE_URL_HEAD on every call and returns it. apk_id 7 gives
	 * one host, and every other value, including the default 0, gives the other; each request
	 * method then appends its own ?act=... query to this head.
	 */
	private static String get_client_webservice_url_head(int apk_id){
		if(apk_id == 7)
			CLIENT_WEBSERVIVE_URL_HEAD = "https://webservices.brand-two.example/api/client.php";
		else
			CLIENT_WEBSERVIVE_URL_HEAD = "https://webservices.brand-one.example/api/client.php";
		
		// Logs the chosen head at error level once per request built.
		Log.e("client_test", "-----current- webservice-url head is ::::" +CLIENT_WEBSERVIVE_URL_HEAD);
		return CLIENT_WEBSERVIVE_URL_HEAD;
	}
	
	/**
	 * 登录接口，接口返回，所有成员更新接口
	 * 
	 * 登录状态
	 * 
	 * 错误类弄
	 * 
	 * 登录用户ID
	 *
	 * 登录用户别名
	 * 
	 * 被锁定登录
	 * 
	 * 剩余登录次数
	 * 
	 * 激活用户类属
	 * 
	 * 激活验证码
	 * 
	 * 登录账号对应的摄像机列表信息
	 * 
	 * 登录账号对应的收藏列表信息
	 */
	
	public enum LOGIN_STATUS {
		/**
		 * IDLE moves to LOGGING_IN when a login call starts the task, and to LOGGED_ON when the
		 * task publishes its lists. It goes back to LOGGING_IN when a keep-alive fails and the
		 * task logs in again, and to IDLE when the task ends or logout runs.
		 */
		IDLE, LOGGING_IN, LOGGED_ON
	}
	
	/**
	 * Shared result code for the login task and the per-request listeners. BAD_STATUS is also
	 * returned at once when a call is made in the wrong login_status, before any request starts.
	 */
	public enum ERROR {
		NO_ERROR, 
		BAD_STATUS, 
		NETWORK_ERROR, 
		SVR_ERROR, 
		BAD_AUTH, 
		NEED_VERTIFICATION, 
		NO_ACTIVATED, 
		REGISTERED_BY_OTHERS, 
		INVALID_SHARE_ID, 
		SHARE_ID_EXISTS
	}
	
	/**
	 * One camera as read from the getobjs reply. This code sets only obj_id, alias, id, https,
	 * user, pwd and model; every other field stays null.
	 */
	public static class SERVICE_CAMERA_INFO {
	    public String obj_id;
		public String alias;
		public String id;
		/**
		 * True only when the reply's ssl field is exactly the string 1.
		 */
		public boolean https;
		public String user;
		public String pwd;
		public String model;
		public String ddns_host;
		public String ddns_port;
		public String relogin;
		public String mode;
		public String weixin;
		public String type;
		public String relay;
		public String webui_ver;
		public String firmware_ver;
		public String ssl;
		public String email;
		public String alarm_lv;
		public String synctime;
		public String push;
	}
	
	/**
	 * One collection from the share get reply; collection_id holds the reply's share_id.
	 */
	public static class SERVICE_COLLECTION_INFO {
		public String collection_id;
		public String alias;
		public String cover_url;
	}
	
	/**
	 * Written by the login calls, logout and the LoginTask callbacks. The guarded request calls
	 * compare it with LOGGED_ON before they use m_sid.
	 */
	public static LOGIN_STATUS login_status = LOGIN_STATUS.IDLE;
	
	/**
	 * Holds the reason the last login task ended. It is reset to NO_ERROR whenever the task
	 * publishes progress or logout runs.
	 */
	public static ERROR error = ERROR.NO_ERROR;
	
	public static String user_id = "";
	
	public static String user_alias = "";
	
	/**
	 * Set only from a ret -2 login reply and overwritten at every task end, so it describes only
	 * the latest ending.
	 */
	public static boolean locked_badauth = false;
	
	/**
	 * Count taken from the reply's loginfailed field when the server rejects the id or token, and
	 * 0 after any other ending.
	 */
	public static int retry_times_badauth = 0;
	
	/**
	 * This field and activate_auth_code are copied from a ret -4 reply's user_type and authcode,
	 * and are empty after any other ending.
	 */
	public static String activate_user_type = "";
	
	public static String activate_auth_code = "";
	
	/**
	 * Session id that the server sends with a ret -3 reply. get_vetification_code_image_url puts
	 * it in the image URL, and login_with_account sends it back with the typed code, so both use
	 * the same value.
	 */
	private static String m_vertification_code_sid = "";
	
	/**
	 * Replaced by the list the login task built, not filled in place. It is cleared on relogin, at
	 * task end and by logout.
	 */
	public static ArrayList<SERVICE_CAMERA_INFO> cameras = new ArrayList<WebService.SERVICE_CAMERA_INFO>();
	
	public static ArrayList<SERVICE_COLLECTION_INFO> collections = new ArrayList<WebService.SERVICE_COLLECTION_INFO>();
	
	/**
	 * Raw session id from the login reply. Request builders percent-encode their own copy before
	 * putting it in a URL, so it must stay unencoded here. It is empty whenever login_status is
	 * not LOGGED_ON.
	 */
	private static String m_sid = "";
	
	/**
	 * The default 0 picks the hosts used for every value other than 7.
	 */
	public static int apk_id = 0;
	
	/**
	 * Appended unchanged as the version value of the login URL.
	 */
	public static String apk_version = "";
	
	public static interface Login_Listener {		
		public abstract void on_login_status_changed();
	}
	
	/**
	 * Listeners are called in the order they were added.
	 */
	private static ArrayList<Login_Listener> m_login_listener_list = new ArrayList<WebService.Login_Listener>();
	
	public static void add_login_listener(Login_Listener listener) {
		// contains compares with equals, so adding the same listener twice leaves one entry and
		// one callback per change.
		if (!m_login_listener_list.contains(listener)) {
			m_login_listener_list.add(listener);
		}
	}
	
	public static void remove_login_listener(Login_Listener listener) {
		// onProgressUpdate and the login calls walk the live list, so removal should happen
		// outside on_login_status_changed. The one exception is a notification from onPostExecute,
		// which walks a copy.
		m_login_listener_list.remove(listener);
	}
	
	public static enum LOGIN_TYPE {
		ACCOUNT, QQ, FACEBOOK
	}
	
	private static class LoginTaskParams {
		/**
		 * When true, the first network failure ends the task with NETWORK_ERROR; when false, the
		 * task retries every 10 seconds. It is reset to false after the first full login, so a
		 * later relogin always retries.
		 */
		public boolean exit_on_failed = false;
		/**
		 * ACCOUNT sends the id and token as username and password, while QQ and FACEBOOK send them
		 * as openid and access_token.
		 */
		public LOGIN_TYPE type = LOGIN_TYPE.ACCOUNT;
		/**
		 * The login calls have already percent-encoded id and token, and LoginTask appends them
		 * unchanged.
		 */
		public String id = "";
		public String token = "";
		/**
		 * An empty string means no code. When a code is set, it and sid are sent together.
		 */
		public String vertification_code = "";
		public String sid = "";
	}
	
	/**
	 * One instance is reused for every publishProgress of a task. The camera and collection lists
	 * are replaced with new objects on each fetch, so a list already installed in WebService is
	 * not refilled by a later round.
	 */
	private static class LoginTaskProgress {
		public LOGIN_STATUS status = LOGIN_STATUS.IDLE;
		public String uid = "";
		public String alias = "";
		/**
		 * Holds the unencoded session id, copied before the task encodes its local sid.
		 */
		public String sid = "";
		public ArrayList<SERVICE_CAMERA_INFO> cameras_list = new ArrayList<WebService.SERVICE_CAMERA_INFO>();
		public ArrayList<SERVICE_COLLECTION_INFO> collections_list = new ArrayList<WebService.SERVICE_COLLECTION_INFO>();
	}
	
	/**
	 * Read only in onPostExecute, once the task has ended. The fields other than error are set
	 * only by the matching refusal replies.
	 */
	private static class LoginTaskResult {
		public ERROR error = ERROR.NO_ERROR;
		public boolean locked = false;
		public int can_retry_auth_times = 0;
		public String activate_user_type = "";
		public String activate_auth_code = "";
		public String sid = "";
	}
	
	/**
	 * Runs a loop of four states until it is cancelled or an error ends it. LOGIN, GET_CAMERAS and
	 * GET_COLLECTIONS run once each per login, and then KEEP_ALIVE repeats every five minutes,
	 * falling back to LOGIN when the server rejects the session.
	 */
	private static class LoginTask extends AsyncTask<LoginTaskParams, LoginTaskProgress, LoginTaskResult> {
		
		private enum STATE {
			LOGIN,
			GET_CAMERAS,
			GET_COLLECTIONS,
			KEEP_ALIVE
		}

		@Override
		protected LoginTaskResult doInBackground(LoginTaskParams... params) {
			// result keeps NO_ERROR while the loop runs. Any case that breaks out of the switch
			// first sets the error that onPostExecute will publish.
			LoginTaskResult result = new LoginTaskResult();
			LoginTaskProgress progress = new LoginTaskProgress();
			
			String url = null;
			JSONObject json = null;
			// Earliest uptime, in milliseconds, for the next request; 0 lets the first step run at
			// once.
			long tick = 0;
			
			STATE state = STATE.LOGIN;
			// Local session id: raw until login succeeds, then percent-encoded for every later
			// request.
			String sid = "";
			
			// Cancellation is checked once per pass, so a wait below ends within about one second
			// of cancel.
			while (!isCancelled()) {
				// The wait is made of one-second sleeps, not one long sleep, so isCancelled is
				// checked often. For example, a failure at uptime 50000 sets tick to 60000, and
				// about ten passes sleep before the request is retried.
				if (SystemClock.uptimeMillis() < tick) {
					SystemClock.sleep(1000);
					continue;
				}
				
				
				// Inside the switch, continue starts the next loop pass. break only leaves the
				// switch, reaching the break after it that ends the loop and the task.
				switch (state) {
				case LOGIN:
					// Every branch starts again from the head, because url still holds the
					// previous request.
					if (params[0].type == LOGIN_TYPE.ACCOUNT)
					{
						url = get_client_webservice_url_head(apk_id);
					    url+="?act=login";					  
						url+="&username=" + params[0].id;
						url+="&password=" + params[0].token;
						// The code and the sid saved from the ret -3 reply are only sent as a
						// pair.
						if (!params[0].vertification_code.equals("")) {
							url+="&code=" + params[0].vertification_code;
							url+="&sid=" + params[0].sid;
						}
					}
					else if (params[0].type == LOGIN_TYPE.QQ)
					{
						url = get_client_webservice_url_head(apk_id);
					    url+="?act=login_oauth&type=qq";
						url+="&openid=" + params[0].id;
						url+="&access_token=" + params[0].token;
					}
					else if (params[0].type == LOGIN_TYPE.FACEBOOK)
					{
						url = get_client_webservice_url_head(apk_id);
					    url+="?act=login_oauth&type=facebook";
						url+="&openid=" + params[0].id;
						url+="&access_token=" + params[0].token;
					}
					// Added for all three login types; apk_version is appended as given.
					url+="&m=" + apk_id + "&client=1&version="+apk_version;
					
					Log.e("app_login", "------WebService----------LOGIN--------");
					
					// A null reply is handled as a network failure. It either ends the task or
					// schedules a retry of this same LOGIN step.
					json = HttpClient.get_json(url);
					if (json == null) {
						if (params[0].exit_on_failed) {
							result.error = ERROR.NETWORK_ERROR;
							break;
						} else {
							// state stays LOGIN, so the same request is built again once 10000 ms
							// have passed.
							tick = SystemClock.uptimeMillis() + 10000;
							continue;
						}
					}
					
					try {
						// A negative error field means the server failed; otherwise result decides
						// between success and the refusals below. A missing field throws and lands
						// in the catch as SVR_ERROR.
						if (json.getInt("error") < 0) {
							result.error = ERROR.SVR_ERROR;							
							break;
						} else {
							// Any result other than -1 to -4 counts as success and goes on to read
							// sid.
							int ret = json.getInt("result");
							if (ret == -1) {
								// invalid id/token
								result.error = ERROR.BAD_AUTH;
								result.can_retry_auth_times = json.getInt("loginfailed");								
								break;
							} else if (ret == -2) {
								// too many bad tries and locked now
								result.error = ERROR.BAD_AUTH;
								result.locked = true;								
								break;
							} else if (ret == -3) {
								// need vertification code
								result.error = ERROR.NEED_VERTIFICATION;
								result.sid = json.getString("sid");								
								break;
							} else if (ret == -4) {
								// no activated yet
								result.error = ERROR.NO_ACTIVATED;
								result.activate_user_type = json.getString("user_type");
								result.activate_auth_code = json.getString("authcode");								
								break;
							} 
							// Raw session id; progress gets this value before it is encoded.
							sid = json.getString("sid");
						}
					} catch (Exception e) {
						result.error = ERROR.SVR_ERROR;						
						break;
					}
					
					// Set now but published only after the collections are fetched, so listeners
					// never see LOGGED_ON with partly loaded lists.
					progress.status = LOGIN_STATUS.LOGGED_ON;
					try {
						JSONObject data = json.getJSONObject("data");
						progress.sid = sid;
						progress.uid = data.getString("uid");
						progress.alias = data.getString("name");
						// Falls back to the login name when the display name is empty.
						if (progress.alias.equals("")) {
							progress.alias = data.getString("username");
						}
					} catch (Exception e) {
						result.error = ERROR.SVR_ERROR;						
						break;
					}
					
					state = STATE.GET_CAMERAS;
					
					// the following requests use the url-encoded sid
					try {
						// Encoded only after progress.sid was copied, so m_sid receives the raw
						// value and each later request builder encodes its own copy exactly once.
						// If encoding throws, sid stays raw.
						sid = URLEncoder.encode(sid, "UTF-8");
					} catch (UnsupportedEncodingException e) {
					}
					// No tick is set, so GET_CAMERAS runs on the very next pass.
					continue;
					
				// Reached only after a successful LOGIN in this task, so sid already holds the
				// encoded session id.
				case GET_CAMERAS:
					url = get_client_webservice_url_head(apk_id);
					url+="?act=getobjs";
					url+="&sid=" + sid;
					json = HttpClient.get_json(url);
					// Follows the same retry rule as LOGIN: state stays GET_CAMERAS and the
					// request repeats 10 seconds later, unless exit_on_failed ends the task.
					if (json == null) {
						if (params[0].exit_on_failed) {
							result.error = ERROR.NETWORK_ERROR;
							break;
						}
						tick = SystemClock.uptimeMillis() + 10000;
						continue;
					}
					
					try {
						if (json.getInt("error") < 0) {
							result.error = ERROR.SVR_ERROR;
							break;
						} else {
							JSONArray data_list = json.getJSONArray("data");
							// A fresh list is built each round, because the previous one may
							// already be WebService.cameras and must not be refilled from this
							// thread.
							progress.cameras_list = new ArrayList<WebService.SERVICE_CAMERA_INFO>();
							for (int i = 0; i < data_list.length(); ++i) {
								SERVICE_CAMERA_INFO camera = new SERVICE_CAMERA_INFO();
								JSONObject data = data_list.getJSONObject(i);
								camera.obj_id = data.getString("obj_id");
								camera.alias = data.getString("alias");
								camera.id = data.getString("id");
								camera.https = data.getString("ssl").equals("1");
								camera.user = data.getString("user");
								camera.pwd = data.getString("pwd");
								camera.model = data.getString("model");
								progress.cameras_list.add(camera);
							}
							
							// state advances only after every entry has been parsed. A missing
							// field throws and ends the task with SVR_ERROR.
							state = STATE.GET_COLLECTIONS;
						}
					} catch (Exception e) {
						result.error = ERROR.SVR_ERROR;
						break;
					}
					continue;
					
				case GET_COLLECTIONS:
					url = get_client_webservice_url_head(apk_id);
					url+="?act=share&type=get";
					url+="&sid=" + sid;
					json = HttpClient.get_json(url);
					if (json == null) {
						if (params[0].exit_on_failed) {
							result.error = ERROR.NETWORK_ERROR;
							break;
						}
						tick = SystemClock.uptimeMillis() + 10000;
						continue;
					}
					
					try {
						if (json.getInt("error") < 0) {
							result.error = ERROR.SVR_ERROR;
							break;
						} else {
							// The collections are read from the share array, not from data.
							JSONArray data_list = json.getJSONArray("share");
							progress.collections_list = new ArrayList<WebService.SERVICE_COLLECTION_INFO>();
							for (int i = 0; i < data_list.length(); ++i) {
								SERVICE_COLLECTION_INFO collection = new SERVICE_COLLECTION_INFO();
								JSONObject data = data_list.getJSONObject(i);
								collection.collection_id = data.getString("share_id");
								collection.alias = data.getString("alias");									
								collection.cover_url = data.getString("cover");
								progress.collections_list.add(collection);
							}
							// The only place LOGGED_ON is published. onProgressUpdate then
							// installs uid, alias, both lists and the raw sid.
							publishProgress(progress);
							
							state = STATE.KEEP_ALIVE;	
							// The first keep-alive is sent 5 * 60 * 1000 = 300000 ms after the
							// lists arrive.
							tick = SystemClock.uptimeMillis() + 5 * 60 * 1000;
							
							// Cleared so that a later relogin from KEEP_ALIVE retries network
							// failures and does not resend the one-time code and its sid.
							params[0].exit_on_failed = false;
							params[0].vertification_code = "";
							params[0].sid = "";
						}
					} catch (Exception e) {
						// state is unchanged, so the collections are requested again after 10 seconds
						result.error = ERROR.SVR_ERROR;
						tick = SystemClock.uptimeMillis() + 10000;
						continue;
					}
					continue;
					
				// Runs until the task is cancelled. A network failure here never ends the task; it
				// only retries after 10 seconds.
				case KEEP_ALIVE:
					url = get_client_webservice_url_head(apk_id);
					url+="?act=keeplive";
					url+="&sid=" + sid;
					
					Log.e("cloud webservice", "send keepalive");	
					
					json = HttpClient.get_json(url);
					if (json == null) {
						tick = SystemClock.uptimeMillis() + 10000;
						Log.e("cloud webservice", "send keepalive failed and continue after 10 seconds");
						continue;
					}
					
					try {
						if (json.getInt("error") < 0) {
							// A negative error means the session was rejected. LOGIN runs on the
							// next pass at once, because tick is left in the past, and it reuses
							// the stored params.
							state = STATE.LOGIN;				
							
							// Publishing LOGGING_IN makes onProgressUpdate clear user_id, alias,
							// cameras and m_sid. Guarded request calls then return BAD_STATUS
							// until the relogin publishes LOGGED_ON again.
							progress.status = LOGIN_STATUS.LOGGING_IN;
							publishProgress(progress);
							
							Log.e("cloud webservice", "send keepalive failed with error: " + json.getInt("error") + " , and reloggin");
						} else {
							// The next keep-alive is sent 300000 ms from now.
							tick = SystemClock.uptimeMillis() + 5 * 60 * 1000;
							
							Log.e("cloud webservice", "send keepalive succeed and continue after 5 minutes");
						}
					} catch (Exception e) {
						// A reply whose error field cannot be read is handled like a rejected
						// session.
						state = STATE.LOGIN;				
						
						progress.status = LOGIN_STATUS.LOGGING_IN;
						publishProgress(progress);
						
						Log.e("cloud webservice", "send keepalive failed and reloggin");
					}						
					
					continue;
				}
				// Reached only through a break in a case, after result.error was set.
				break;
			}
			
			return result;
		}

		@Override
		protected void onProgressUpdate(LoginTaskProgress... progress) {
			super.onProgressUpdate(progress);
			// Ignores progress that arrives after logout cancelled the task, so logout's reset is
			// not undone.
			if (isCancelled()) {
				return;
			}
			
			WebService.login_status = progress[0].status;			
			if (WebService.login_status == LOGIN_STATUS.LOGGED_ON) {
				// login status changed to LOGGED ON	
				WebService.error = ERROR.NO_ERROR;
				WebService.user_id = progress[0].uid;
				WebService.user_alias = progress[0].alias;
				WebService.cameras = progress[0].cameras_list;
				WebService.collections = progress[0].collections_list;
				WebService.m_sid = progress[0].sid;				
			} else {
				// login status changed to LOGGING ON
				WebService.error = ERROR.NO_ERROR;
				WebService.user_id = "";
				WebService.user_alias = "";
				// Empties the current list in place; the next successful fetch installs a new list
				// object.
				WebService.cameras.clear();
				WebService.m_sid = "";
			}
			
			// Walks the live list, so a listener must not add or remove listeners from inside this
			// callback.
			for (Login_Listener listener : m_login_listener_list) {
				listener.on_login_status_changed();
			}
		}

		@Override
		protected void onPostExecute(LoginTaskResult result) {
			super.onPostExecute(result);
			// On Android a cancelled task gets onCancelled instead of this call. The check still
			// keeps the reset below from overwriting the state logout set.
			if (isCancelled()) {				
				return;
			}
			
			// Any task end looks like a logout to the listeners: status IDLE, with the reason in
			// error and the refusal details set below.
			WebService.login_status = LOGIN_STATUS.IDLE;
			WebService.error = result.error;
			WebService.user_id = "";
			WebService.user_alias = "";
			WebService.cameras.clear();
			WebService.m_sid = "";			
			
			WebService.locked_badauth = result.locked;
			WebService.retry_times_badauth = result.can_retry_auth_times;			
			// Empty unless the reply was ret -3, so a stale verification sid is dropped after any
			// other ending.
			WebService.m_vertification_code_sid = result.sid;			
			WebService.activate_user_type = result.activate_user_type;
			WebService.activate_auth_code = result.activate_auth_code;
			
			// a copy: MainFrame's exit on IDLE removes it from the list
			for (Login_Listener listener : new ArrayList<Login_Listener>(m_login_listener_list)) {
				listener.on_login_status_changed();
			}
		}
	}	
	
	/**
	 * Holds only the latest task, which logout cancels. The login calls refuse unless IDLE, so at
	 * most one task runs at a time.
	 */
	private static LoginTask m_login_task = null;
	
	public static ERROR login_with_account(String username, String pwd, String vertification_code, boolean exit_on_failed) {
		// A second call while LOGGING_IN or LOGGED_ON returns BAD_STATUS without starting
		// anything.
		if (login_status != LOGIN_STATUS.IDLE) {
			return ERROR.BAD_STATUS;
		}
		
		LoginTaskParams params = new LoginTaskParams();
		params.type = LOGIN_TYPE.ACCOUNT;
		
		try {
			// id and token are percent-encoded here, and LoginTask appends them unchanged. For
			// example, the password "a b&c" is sent as "a+b%26c".
			params.id = URLEncoder.encode(username, "utf-8");
			params.token = URLEncoder.encode(pwd, "utf-8");
			// Pass an empty code for a plain login. A non-empty code also sends the sid saved from
			// the last ret -3 reply.
			if (!vertification_code.equals("")) {
				params.vertification_code = URLEncoder.encode(vertification_code, "utf-8");
				params.sid = URLEncoder.encode(m_vertification_code_sid, "utf-8");
			}
		} catch (Exception e) {
			// If encoding throws, the raw values are sent instead.
			params.id = username;
			params.token = pwd;
			params.vertification_code = vertification_code;
			params.sid = m_vertification_code_sid;
		}
		
		params.exit_on_failed = exit_on_failed;
		m_login_task = new LoginTask();
		// login_status is set right after the task is queued. The task's callbacks are posted to
		// the UI thread and overwrite the status when they run.
		m_login_task.executeOnExecutor(Tools.threadpool, params);
		
		// Listeners are told about LOGGING_IN on the calling thread.
		login_status = LOGIN_STATUS.LOGGING_IN;
		for (Login_Listener listener : m_login_listener_list) {
			listener.on_login_status_changed();
		}
		
		// NO_ERROR only means the task started; the login outcome arrives through the listeners.
		return ERROR.NO_ERROR;
	}
	
	/**
	 * Follows the same flow as login_with_account but sends no verification code. LoginTask picks
	 * the query from type and handles the reply the same way.
	 */
	public static ERROR login_with_authorization(LOGIN_TYPE type, String open_id, String access_token, boolean exit_on_failed) {
		if (login_status != LOGIN_STATUS.IDLE) {
			return ERROR.BAD_STATUS;
		}
		
		LoginTaskParams params = new LoginTaskParams();
		params.type = type;
		
		try {
			params.id = URLEncoder.encode(open_id, "utf-8");
			params.token = URLEncoder.encode(access_token, "utf-8");
		} catch (Exception e) {
			params.id = open_id;
			params.token = access_token;
		}
		
		params.exit_on_failed = exit_on_failed;
		m_login_task = new LoginTask();
		m_login_task.executeOnExecutor(Tools.threadpool, params);
		
		login_status = LOGIN_STATUS.LOGGING_IN;
		for (Login_Listener listener : m_login_listener_list) {
			listener.on_login_status_changed();
		}
		
		return ERROR.NO_ERROR;
	}
	
	public static void logout() {
		// Does nothing when already IDLE. Otherwise m_login_task is the running task, because a
		// non-IDLE status is set only right after a task starts.
		if (login_status != LOGIN_STATUS.IDLE) {
			// cancel(true) interrupts the worker, so a sleep or request in progress may end early.
			// The task's callbacks then return without touching the fields reset below.
			m_login_task.cancel(true);
			
			// logout itself notifies no listener.
			login_status = LOGIN_STATUS.IDLE;
			error = ERROR.NO_ERROR;
			user_id = "";
			user_alias = "";
			cameras.clear();
			m_sid = "";
			return;
		}
	}
	
	/**
	 * Url获取模组
	 * 
	 * 返回用户信息的URL
	 * 
	 * 返回验证码URL
	 */
	public static String get_current_user_info_url() {
		// The empty string is returned unless LOGGED_ON. m_sid is appended without encoding.
		if (login_status != LOGIN_STATUS.LOGGED_ON) {
			return "";
		}
		
		if (apk_id == 7) {
			return "https://www.brand-two.example/mobile_user.html?session=" + m_sid;
		} else {
			return "https://www.brand-one.example/mobile_user.html?session=" + m_sid;
		}
	}
	
	public static String get_vetification_code_image_url() {
		// Uses the sid saved from the last ret -3 login reply, so it matches only after a
		// NEED_VERTIFICATION ending. The same sid is sent back with the typed code.
		if (apk_id == 7) {
			return "https://webservices.brand-two.example/api/verifycode.php?_t=&sid=" + m_vertification_code_sid;
		} else {
			return "https://webservices.brand-one.example/api/verifycode.php?_t=&sid=" + m_vertification_code_sid;
		}
	}
	
	/**
	 * 摄像机添加接口
	 *
	 * 添加摄像机的回馈通知接口
     
     * 添加摄像机异步处理
	 */
		
	public static interface add_camera_listener {
		public void on_add_camera_result(ERROR error, String object_id);
	}
	
	
	public static ERROR add_camera(String alias, String id, boolean https, int model, add_camera_listener listener) {
		// The guard returns before anything is built, so the listener is called only when this
		// method returns NO_ERROR.
		if (login_status != LOGIN_STATUS.LOGGED_ON) {
			return ERROR.BAD_STATUS;
		}
		
		// Local classes keep the params, result and task private to this call. The result carries
		// the listener so that onPostExecute can reach it.
		class AddCameraTaskParams {
			public add_camera_listener listener;
			public String id;
			public String alias;
			public boolean https;
			public int model;
			public String sid;
		}
		class AddCameraTaskResult {
			public add_camera_listener listener;
			public ERROR error = ERROR.NO_ERROR;
			public String object_id = "";
		}
		class AddCameraTask extends AsyncTask<AddCameraTaskParams, Void, AddCameraTaskResult> {
			
			@Override
			protected AddCameraTaskResult doInBackground(AddCameraTaskParams ... params) {
				AddCameraTaskResult result = new AddCameraTaskResult();
				result.listener = params[0].listener;
				
				String url = get_client_webservice_url_head(apk_id);
				url+="?act=bindobj";
				url+="&sid=" + params[0].sid;
				url+="&id=" + params[0].id;
				url+="&alias=" + params[0].alias;
				// A Java boolean appends as the text true or false.
				url+="&ssl=" + params[0].https;				
				url+="&model=" + params[0].model;
				
				// Errors are reported, never thrown: a null reply gives NETWORK_ERROR, and a
				// negative error field or any parse failure gives SVR_ERROR.
				JSONObject json = HttpClient.get_json(url);
				if (json == null) {
					result.error = ERROR.NETWORK_ERROR;
				} else {
					try {
						if (json.getInt("error") < 0) {
							result.error = ERROR.SVR_ERROR;
						} else {						
							int ret = json.getInt("result");	
							// Only result 0 carries the new obj_id; every other outcome leaves
							// object_id empty.
							if (ret == 0) {
								result.error = ERROR.NO_ERROR;
								result.object_id = json.getString("obj_id");
							} else if (ret == -3) {
								// registered by someone else
								result.error = ERROR.REGISTERED_BY_OTHERS;
							} else {
								result.error = ERROR.SVR_ERROR;
							}
						}
					} catch (Exception e) {
						result.error = ERROR.SVR_ERROR;
					}
				}
				
				return result;
			}
			
			protected void onPostExecute(AddCameraTaskResult result) {
				super.onPostExecute(result);
				result.listener.on_add_camera_result(result.error, result.object_id);
			}
		}
		
		AddCameraTaskParams params = new AddCameraTaskParams();
		params.listener = listener;
		params.id = id;
		params.https = https;
		params.alias = alias;
		params.model = model;
		// Copied now, so the request uses the session that was current at the call, even if a
		// relogin replaces m_sid before the task runs.
		params.sid = m_sid;
		
		try {
			// alias and sid are encoded, while id and model go into the URL as given.
			params.alias = URLEncoder.encode(params.alias, "UTF-8");
			params.sid = URLEncoder.encode(params.sid, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		new AddCameraTask().executeOnExecutor(Tools.threadpool, params);	
		
		// NO_ERROR means only that the task was queued; the outcome arrives in
		// on_add_camera_result.
		return ERROR.NO_ERROR;
	}
	
	/**
	 * 摄像机删除接口
	 *
	 * 删除摄像机的回馈通知接口
     
     * 删除摄像机异步处理
	 */
	
	public static interface delete_camera_listener {
		public void on_delete_camera_result(ERROR error);
	}
	
	
	public static ERROR delete_camera(String obj_id, delete_camera_listener listener) {
		if (login_status != LOGIN_STATUS.LOGGED_ON) {
			return ERROR.BAD_STATUS;
		}
		
		class DeleteCameraTaskParams {
			public delete_camera_listener listener;
			public String obj_id;
			public String sid;
		}
		class DeleteCameraTaskResult {
			public delete_camera_listener listener;
			public ERROR error = ERROR.NO_ERROR;
		}
		class DeleteCameraTask extends AsyncTask<DeleteCameraTaskParams, Void, DeleteCameraTaskResult> {
			
			@Override
			protected DeleteCameraTaskResult doInBackground(DeleteCameraTaskParams ... params) {
				DeleteCameraTaskResult result = new DeleteCameraTaskResult();
				result.listener = params[0].listener;
				
				String url = get_client_webservice_url_head(apk_id);
				url+="?act=unbindobj";
				url+="&sid=" + params[0].sid;
				url+="&obj_id=" + params[0].obj_id;
				
				JSONObject json = HttpClient.get_json(url);
				if (json == null) {
					result.error = ERROR.NETWORK_ERROR;
				} else {
					try {
						if (json.getInt("error") < 0) {
							result.error = ERROR.SVR_ERROR;
						} else {
							int ret = json.getInt("result");	
							// Any result other than 0 is reported as SVR_ERROR.
							if (ret == 0) {
								result.error = ERROR.NO_ERROR;
							} else {
								result.error = ERROR.SVR_ERROR;
							}
						}
					} catch (Exception e) {
						result.error = ERROR.SVR_ERROR;
					}
				}
				
				return result;
			}
			
			protected void onPostExecute(DeleteCameraTaskResult result) {
				super.onPostExecute(result);
				result.listener.on_delete_camera_result(result.error);
			}
		}
		
		DeleteCameraTaskParams params = new DeleteCameraTaskParams();
		params.listener = listener;
		params.obj_id = obj_id;
		params.sid = m_sid;
		
		try {
			// The object id and the session id are both encoded before the task starts.
			params.obj_id = URLEncoder.encode(params.obj_id, "UTF-8");
			params.sid = URLEncoder.encode(params.sid, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		new DeleteCameraTask().executeOnExecutor(Tools.threadpool, params);		
		
		return ERROR.NO_ERROR;
	}
	
	/**
	 * 拉去摄像机报警接口
	 *
	 * 拉取摄像机报警的回馈通知接口
     
     * 拉取摄像机报警异步处理
	 */
	
	public static interface get_cameras_alarm_list_listener {
		
		public static class CAMERA_ALARM_INFO {
			public String obj_id = "";
			public String id = "";
			public int unread = 0;
			public int total = 0;
		}
		
		public void on_get_cameras_alarm_list_result(ERROR error, ArrayList<CAMERA_ALARM_INFO> cameras_alarm_list);
	}
		
	/**
	 * Unlike the guarded calls, this one does not check login_status. With no session m_sid is
	 * empty, and the server reply decides the outcome.
	 */
	public static void get_cameras_alarm_list(get_cameras_alarm_list_listener listener) {	
		class GetCamerasAlarmListTaskParams {
			public get_cameras_alarm_list_listener listener;
			public String sid;
		}
		class GetCamerasAlarmListTaskResult {
			public get_cameras_alarm_list_listener listener;
			public ERROR error = ERROR.NO_ERROR;
			public ArrayList<get_cameras_alarm_list_listener.CAMERA_ALARM_INFO> cameras_alarm_list = new ArrayList<get_cameras_alarm_list_listener.CAMERA_ALARM_INFO>();
		}
		class GetCamerasAlarmListTask extends AsyncTask<GetCamerasAlarmListTaskParams, Void, GetCamerasAlarmListTaskResult> {
			
			@Override
			protected GetCamerasAlarmListTaskResult doInBackground(GetCamerasAlarmListTaskParams ... params) {
				GetCamerasAlarmListTaskResult result = new GetCamerasAlarmListTaskResult();
				result.listener = params[0].listener;
				
				String url = get_client_webservice_url_head(apk_id);
				url+="?act=getalarms";
				url+="&sid=" + params[0].sid;
				
				JSONObject json = HttpClient.get_json(url);
				if (json == null) {
					result.error = ERROR.NETWORK_ERROR;
				} else {
					try {
						if (json.getInt("error") < 0) {
							result.error = ERROR.SVR_ERROR;
						} else {
							int ret = json.getInt("result");
							// A non-zero result still yields NO_ERROR, with an empty list.
							if (ret == 0) {								
								JSONArray data_list = json.getJSONArray("data");
								for (int i = 0; i < data_list.length(); ++i) {
									JSONObject data = data_list.getJSONObject(i);
									get_cameras_alarm_list_listener.CAMERA_ALARM_INFO camera_alarm = new get_cameras_alarm_list_listener.CAMERA_ALARM_INFO();
									camera_alarm.id = data.getString("id");
									camera_alarm.obj_id = data.getString("obj_id");
									camera_alarm.unread = data.getInt("unread");
									// total is read from the reply's alarms field.
									camera_alarm.total = data.getInt("alarms");
									result.cameras_alarm_list.add(camera_alarm);
								}
							}
							result.error = ERROR.NO_ERROR;
						}
					} catch (Exception e) {
						result.error = ERROR.SVR_ERROR;
					}
				}
				
				return result;
			}
			
			protected void onPostExecute(GetCamerasAlarmListTaskResult result) {
				super.onPostExecute(result);
				result.listener.on_get_cameras_alarm_list_result(result.error, result.cameras_alarm_list);
			}
		}
		
		GetCamerasAlarmListTaskParams params = new GetCamerasAlarmListTaskParams();
		params.listener = listener;
		params.sid = m_sid;
		
		try {
			params.sid = URLEncoder.encode(params.sid, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		new GetCamerasAlarmListTask().executeOnExecutor(Tools.threadpool, params);
	}
	
	/**
	 * 获取报警详细信息接口
	 *
	 * 获取报警详细信息的回馈通知接口
     
     * 获取报警详细信息异步处理
     
     * 获取报警详细信息
	 */
	
	public static interface get_alarm_detail_list_listener {
		
		/**
		 * This code never sets thumb or thumb_downloading; they start as null and false.
		 */
		public static class ALARM_DETAIL {
			public String aid;
			public int alarm_type;
			public Date date;
			public int image_numbers;
			public boolean read;
			public String thumb_url;
			public byte[] thumb = null;
			public boolean thumb_downloading = false;
		}
		
		public void on_get_alarm_detail_list_result(ERROR error, ArrayList<ALARM_DETAIL> alarm_detail_list);
	}
	
	/**
	 * No login_status check here either; m_sid is sent as it stands.
	 */
	public static void get_alarm_detail_list(String obj_id, get_alarm_detail_list_listener listener) {
		class GetAlarmDetailListTaskParams {
			public get_alarm_detail_list_listener listener;
			public String obj_id;
			public String sid;
		}
		class GetAlarmDetailListTaskResult {
			public get_alarm_detail_list_listener listener;
			public ERROR error = ERROR.NO_ERROR;
			public ArrayList<get_alarm_detail_list_listener.ALARM_DETAIL> alarm_detail_list = new ArrayList<get_alarm_detail_list_listener.ALARM_DETAIL>();
		}
		class GetAlarmDetailListTask extends AsyncTask<GetAlarmDetailListTaskParams, Void, GetAlarmDetailListTaskResult> {
			
			@Override
			protected GetAlarmDetailListTaskResult doInBackground(GetAlarmDetailListTaskParams ... params) {
				GetAlarmDetailListTaskResult result = new GetAlarmDetailListTaskResult();
				result.listener = params[0].listener;
				
				String url = get_client_webservice_url_head(apk_id);
				url+="?act=getalarm";
				url+="&sid=" + params[0].sid;
				url+="&obj_id=" + params[0].obj_id;
				
				JSONObject json = HttpClient.get_json(url);
				if (json == null) {
					result.error = ERROR.NETWORK_ERROR;
				} else {
					try {
						if (json.getInt("error") < 0) {
							result.error = ERROR.SVR_ERROR;
						} else {
							int ret = json.getInt("result");
							if (ret == 0) {								
								JSONArray data_list = json.getJSONArray("data");
								for (int i = 0; i < data_list.length(); ++i) {
									JSONObject data = data_list.getJSONObject(i);
									get_alarm_detail_list_listener.ALARM_DETAIL alarm_detail = new get_alarm_detail_list_listener.ALARM_DETAIL();
									alarm_detail.aid = data.getString("aid");
									// type and files fall back to 0 when they are missing or not
									// numeric, so one bad field does not drop the whole list.
									try {
										alarm_detail.alarm_type = Integer.parseInt(data.getString("type"));
									} catch (Exception e) {
										alarm_detail.alarm_type = 0;
									}
									try {
										alarm_detail.image_numbers = Integer.parseInt(data.getString("files"));
									} catch (Exception e) {
										alarm_detail.image_numbers = 0;
									}
									// True only for the string 1.
									alarm_detail.read = data.getString("read").equals("1");
									// dateline is taken as seconds and scaled to milliseconds; for
									// example, 60 becomes 60000 ms, one minute after the epoch. A
									// missing or non-numeric dateline throws and turns the whole
									// request into SVR_ERROR.
									alarm_detail.date = new Date(Long.parseLong(data.getString("dateline")) * 1000);
									// Only the thumbnail URL is stored; no image is fetched here.
									alarm_detail.thumb_url = data.getString("smallpic");
									result.alarm_detail_list.add(alarm_detail);
								}
							}
							result.error = ERROR.NO_ERROR;
						}
					} catch (Exception e) {
						result.error = ERROR.SVR_ERROR;
					}
				}
				
				return result;
			}
			
			protected void onPostExecute(GetAlarmDetailListTaskResult result) {
				super.onPostExecute(result);
				result.listener.on_get_alarm_detail_list_result(result.error, result.alarm_detail_list);
			}
		}
		
		GetAlarmDetailListTaskParams params = new GetAlarmDetailListTaskParams();
		params.listener = listener;
		params.obj_id = obj_id;
		params.sid = m_sid;
		
		try {
			params.obj_id = URLEncoder.encode(params.obj_id, "UTF-8");
			params.sid = URLEncoder.encode(params.sid, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		new GetAlarmDetailListTask().executeOnExecutor(Tools.threadpool, params);
	}
	
	/**
	 * 获取报警图像信息列表接口
	 *
	 * 获取报警图像信息列表的回馈通知接口
     
     * 获取报警图像信息列表任务异步处理
	 */
	
	public static interface get_alarm_image_info_list_listener {
		
		public static class ALARM_IMAGE_INFO {
			public Date date;
			public String url;
		}
		
		public void on_get_alarm_image_info_list_result(ERROR error, ArrayList<ALARM_IMAGE_INFO> alarm_image_info_list);
	}
	
	private static class GetAlarmImageInfoListTaskParams {
		public get_alarm_image_info_list_listener listener;
		public String aid;
		public String sid;
	}
	
	private static class GetAlarmImageInfoListTaskResult {
		public get_alarm_image_info_list_listener listener;
		ERROR error = ERROR.NO_ERROR;
		ArrayList<get_alarm_image_info_list_listener.ALARM_IMAGE_INFO> alarm_image_info_list = new ArrayList<get_alarm_image_info_list_listener.ALARM_IMAGE_INFO>();
	}
	
	/**
	 * Holds tasks started by get_alarm_image_info_list that have not finished yet, so that
	 * cancel_get_alarm_image_info_list_tasks can stop them all.
	 */
	private static ArrayList<GetAlarmImageInfoListTask> m_get_alarm_image_info_list_tasks_list = new ArrayList<GetAlarmImageInfoListTask>();
	private static class GetAlarmImageInfoListTask extends AsyncTask<GetAlarmImageInfoListTaskParams, Void, GetAlarmImageInfoListTaskResult> {
		
		@Override
		protected GetAlarmImageInfoListTaskResult doInBackground(GetAlarmImageInfoListTaskParams ... params) {
			GetAlarmImageInfoListTaskResult result = new GetAlarmImageInfoListTaskResult();
			result.listener = params[0].listener;
			
			String url = get_client_webservice_url_head(apk_id);
			url+="?act=getalarm_file";
			url+="&sid=" + params[0].sid;
			url+="&aid=" + params[0].aid;
			
			JSONObject json = HttpClient.get_json(url);
			if (json == null) {
				result.error = ERROR.NETWORK_ERROR;
			} else {
				try {
					if (json.getInt("error") < 0) {
						result.error = ERROR.SVR_ERROR;
					} else {
						int ret = json.getInt("result");
						if (ret == 0) {								
							JSONArray data_list = json.getJSONArray("data");
							// A new format is created per task, so no SimpleDateFormat instance is
							// shared between worker threads. It parses in the device's default
							// time zone.
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							for (int i = 0; i < data_list.length(); ++i) {
								JSONObject data = data_list.getJSONObject(i);
								get_alarm_image_info_list_listener.ALARM_IMAGE_INFO image_info = new get_alarm_image_info_list_listener.ALARM_IMAGE_INFO();
								// Any dateline not in yyyy-MM-dd HH:mm:ss form throws, and the
								// whole list fails with SVR_ERROR.
								image_info.date = sdf.parse(data.getString("dateline"));
								image_info.url = data.getString("bigpic");
								result.alarm_image_info_list.add(image_info);
							}
						}
						result.error = ERROR.NO_ERROR;
					}
				} catch (Exception e) {
					result.error = ERROR.SVR_ERROR;
				}
			}
			
			return result;
		}
		
		protected void onPostExecute(GetAlarmImageInfoListTaskResult result) {
			super.onPostExecute(result);
			// A finished task leaves the tracking list here. A cancelled one never reaches
			// onPostExecute; the cancel method's clear drops it instead.
			m_get_alarm_image_info_list_tasks_list.remove(this);			
			result.listener.on_get_alarm_image_info_list_result(result.error, result.alarm_image_info_list);
		}
	}
	
	public static ERROR get_alarm_image_info_list(String aid, get_alarm_image_info_list_listener listener) {
		if (login_status != LOGIN_STATUS.LOGGED_ON) {
			return ERROR.BAD_STATUS;
		}
		
		GetAlarmImageInfoListTaskParams params = new GetAlarmImageInfoListTaskParams();
		params.listener = listener;
		params.aid = aid;
		params.sid = m_sid;
		
		try {
			params.aid = URLEncoder.encode(params.aid, "UTF-8");
			params.sid = URLEncoder.encode(params.sid, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}		
		
		GetAlarmImageInfoListTask task = new GetAlarmImageInfoListTask();
		task.executeOnExecutor(Tools.threadpool, params);
		
		// Added after execute. Its onPostExecute is posted to the UI thread and removes it later,
		// and only the cancel method walks and clears the list.
		m_get_alarm_image_info_list_tasks_list.add(task);
		
		return ERROR.NO_ERROR;
	}
	
	/**
	 * Cancelled tasks skip onPostExecute, so their listeners are never called.
	 */
	public static void cancel_get_alarm_image_info_list_tasks() {
		for (GetAlarmImageInfoListTask task : m_get_alarm_image_info_list_tasks_list) {
			task.cancel(true);
		}
		m_get_alarm_image_info_list_tasks_list.clear();
	}
	
	public static interface get_alarm_image_listener {
		public void on_get_alarm_image_result(String image_id, byte[] data);
	}
	
	private static class GetAlarmImageTaskParams {
		public String image_id;
		public String url;		
		public get_alarm_image_listener listener;
	}
	
	private static class GetAlarmImageTaskResult {
		public String image_id;
		public byte[] data;
		public get_alarm_image_listener listener;
	}
	
	private static ArrayList<GetAlarmImageTask> m_get_alarm_image_tasks_list = new ArrayList<GetAlarmImageTask>();
	private static class GetAlarmImageTask extends AsyncTask<GetAlarmImageTaskParams, Void, GetAlarmImageTaskResult> {
		
		@Override
		protected GetAlarmImageTaskResult doInBackground(GetAlarmImageTaskParams ... params) {
			GetAlarmImageTaskResult result = new GetAlarmImageTaskResult();
			result.image_id = params[0].image_id;
			result.listener = params[0].listener;
			
			// The listener gets whatever get_binary returns, together with image_id, so it can
			// match replies that finish out of order.
			result.data = HttpClient.get_binary(params[0].url, 20000);
			
			return result;
		}
		
		protected void onPostExecute(GetAlarmImageTaskResult result) {
			super.onPostExecute(result);
			m_get_alarm_image_tasks_list.remove(this);				
			result.listener.on_get_alarm_image_result(result.image_id, result.data);
		}
	}
	
	/**
	 * 获取报警图像接口
	 *
	 * 获取报警图像任务异步处理	    
     */
	
	public static void get_alarm_image(String image_id, String url, get_alarm_image_listener listener) {
		GetAlarmImageTaskParams params = new GetAlarmImageTaskParams();
		params.image_id = image_id;
		params.url = url;
		params.listener = listener;
		
		GetAlarmImageTask task = new GetAlarmImageTask();
		task.executeOnExecutor(Tools.threadpool, params);		
		// Tracked so that cancel_get_alarm_image_tasks can stop it; onPostExecute removes it once
		// it finishes.
		m_get_alarm_image_tasks_list.add(task);
	}
	
	/**
	 * 取消所有获取报警图像任务
     */
	
	public static void cancel_get_alarm_image_tasks() {
		for (GetAlarmImageTask task : m_get_alarm_image_tasks_list) {
			task.cancel(true);
		}
		m_get_alarm_image_tasks_list.clear();
	}
	
	/**
	 * 检测最新的版本更新接口
	 *
	 * 获取版本更新接口回馈通知
    
     * 检测版本更新异步处理
	 */
	
	public static interface check_latest_version_listener {
		/**
		 * Separate from WebService.ERROR; inside this interface the name ERROR means this enum.
		 */
		public enum ERROR {
			FAILED,
			NO_LATEST_VERSION,
			LATEST_VERSION_AVAIABLE,
			SVR_RETURN_ERROR,
		}
		public void on_check_latest_verion_result(ERROR error, String latest_version, String changelog_url, String download_url);
	}
	
	private static class CheckLatestVersionTaskParams {
		/**
		 * check_latest_camera_fw uses CAMERA and check_latest_apk uses APK; the value is sent as
		 * the type query parameter.
		 */
		public static final int CAMERA = 1;
		public static final int APK = 6;
		public int type;
		public String current_version;
		public check_latest_version_listener listener;
	}
	
	private static class CheckLatestVersionTaskResult {
		public check_latest_version_listener.ERROR error;
		public String latest_version;
		public String changelog_url;
		public String download_url;
		public check_latest_version_listener listener;
	}
	
	private static class CheckLatestVersionTask extends AsyncTask<CheckLatestVersionTaskParams, Void, CheckLatestVersionTaskResult> {
		
		@Override
		protected CheckLatestVersionTaskResult doInBackground(CheckLatestVersionTaskParams ... params) {
			CheckLatestVersionTaskResult result = new CheckLatestVersionTaskResult();			
			result.listener = params[0].listener;
			// FAILED stays when no reply arrives or it cannot be parsed, because the catch below
			// leaves result untouched.
			result.error = check_latest_version_listener.ERROR.FAILED;
			
			String url = null;
			// Picks the update host by apk_id, as the main web service head does, and also
			// rewrites the shared CHECK_LATEST_VERSION_URL_HEAD.
			if(apk_id == 7)
			{
				CHECK_LATEST_VERSION_URL_HEAD = "https://p.update-two.example/api.php";
				url = CHECK_LATEST_VERSION_URL_HEAD;
				url+="?type=" + params[0].type;
				url+="&version=" + params[0].current_version;
				
			}else
			{				
				CHECK_LATEST_VERSION_URL_HEAD = "https://download.update-one.example/upbin/api.php";
				url = CHECK_LATEST_VERSION_URL_HEAD;
				url+="?type=" + params[0].type;
				url+="&version=" + params[0].current_version;				
			   }
			
			Log.e("client", "CHECK_LATEST_VERSION_URL_HEAD--"+url);
			
			try {				
				JSONObject returnval = HttpClient.get_json(url);
				
				if (returnval != null) {
					// error below 0 is a server failure, and 0 means no newer version. Any
					// positive value means data holds bin, html and version; for example, error 1
					// fills download_url, changelog_url and latest_version.
					int error = returnval.getInt("error");
					if (error < 0) {
						result.error = check_latest_version_listener.ERROR.SVR_RETURN_ERROR;
					} else if (error == 0) {
						result.error = check_latest_version_listener.ERROR.NO_LATEST_VERSION;
					} else {
						JSONObject data_object = returnval.getJSONObject("data");
						result.download_url = data_object.getString("bin");
						result.changelog_url = data_object.getString("html");
						result.latest_version = data_object.getString("version");
						// Set last, so a reply missing one of the three keys keeps FAILED rather
						// than a half-filled LATEST_VERSION_AVAIABLE.
						result.error = check_latest_version_listener.ERROR.LATEST_VERSION_AVAIABLE;
					}
				}
			} catch (Exception e) {
			}
			
			return result;
		}	
		
		@Override
		protected void onPostExecute(CheckLatestVersionTaskResult result) {
			// latest_version and both URLs stay null for every outcome except
			// LATEST_VERSION_AVAIABLE.
			result.listener.on_check_latest_verion_result(result.error, result.latest_version,
					result.changelog_url, result.download_url);
		}
	}
	
	
	
	
	/**
	 * Neither version check needs a login or a session id.
	 */
	public static void check_latest_camera_fw(String current_version, check_latest_version_listener listener) {
		CheckLatestVersionTaskParams params = new CheckLatestVersionTaskParams();
		params.type = CheckLatestVersionTaskParams.CAMERA;
		params.current_version = current_version;
		params.listener = listener;
		new CheckLatestVersionTask().executeOnExecutor(Tools.threadpool, params);
	}
	
	public static void check_latest_apk(String current_version, check_latest_version_listener listener) {
		CheckLatestVersionTaskParams params = new CheckLatestVersionTaskParams();
		params.type = CheckLatestVersionTaskParams.APK;
		params.current_version = current_version;
		params.listener = listener;
		new CheckLatestVersionTask().executeOnExecutor(Tools.threadpool, params);
	}
	
	/**
	 * 更新摄像机接口
	 *
	 * 获取更新摄像机接口回馈通知
     
     * 更新摄像机异步处理
	 */
	
	public static interface update_camera_listener {
		public void on_update_camera_result(ERROR result);
	}
	
	
	public static ERROR update_camera(String obj_id, String params, update_camera_listener listener) {
		if (login_status != LOGIN_STATUS.LOGGED_ON) {
			return ERROR.BAD_STATUS;
		}
		
		class UpdateParams {
			public update_camera_listener listenter;
			public String sid;
			public String obj_id;
			public String params;
		}
		class UpdateCameraResult {
			public update_camera_listener listenter;
			public ERROR result;
		}
		class UpdateCameraTask extends AsyncTask<UpdateParams, Void, UpdateCameraResult> {
			
			@Override
			protected UpdateCameraResult doInBackground(UpdateParams ... params) {
				UpdateCameraResult result = new UpdateCameraResult();
				result.listenter = params[0].listenter;
				
				String url = get_client_webservice_url_head(apk_id);
				url+="?act=setobj&sid=" + params[0].sid;
				url+="&obj_id=" + params[0].obj_id;
				// params is appended unchanged, so it must already be encoded name=value pairs
				// joined by &. For example, a=1&b=2 gives ...&obj_id=X&a=1&b=2.
				url+="&" + params[0].params;
				
				JSONObject json = HttpClient.get_json(url);
				if (json == null) {
					result.result = ERROR.NETWORK_ERROR;
				} else {
					try {
						if (json.getInt("error") < 0) {
							result.result = ERROR.SVR_ERROR;
						} else {
							int ret = json.getInt("result");	
							if (ret == 0) {
								result.result = ERROR.NO_ERROR;
							} else if (ret == -1) {
								// result -1 maps to BAD_AUTH, and every other non-zero value maps
								// to SVR_ERROR.
								result.result = ERROR.BAD_AUTH;
							} else {
								result.result = ERROR.SVR_ERROR;
							}
						}
					} catch (Exception e) {
						result.result = ERROR.SVR_ERROR;
					}
				}
				
				return result;
			}
			
			protected void onPostExecute(UpdateCameraResult result) {
				super.onPostExecute(result);
				result.listenter.on_update_camera_result(result.result);
			}
		}
		
		UpdateParams param = new UpdateParams();
		param.sid = m_sid;
		param.obj_id = obj_id;
		param.params = params;
		param.listenter = listener;		
		
		try {
			param.sid = URLEncoder.encode(param.sid, "UTF-8");
			param.obj_id = URLEncoder.encode(param.obj_id, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		new UpdateCameraTask().executeOnExecutor(Tools.threadpool, param);
		
		return ERROR.NO_ERROR;
	}
	
	/**
	 * 分享接口
	 *
	 * 获取分享摄像机接口回馈通知
     
     * 分享摄像机异步处理
	 */
	
	public static interface share_camera_listener {
		public void on_share_camera_result(ERROR result, String share_id, String share_url, String share_qrcode);
	}
	
	
	public static ERROR share_camera(String obj_id, share_camera_listener listenter) {
		if (login_status != LOGIN_STATUS.LOGGED_ON) {
			return ERROR.BAD_STATUS;
		}
		
		class ShareCamera {
			public share_camera_listener listenter;
			public String sid;
			public String obj_id;
		}
		class ShareCameraResult {
			public share_camera_listener listenter;
			public ERROR result;
			public String share_id;
			public String share_url;
			public String share_qrcode;
		}
		class ShareCameraTask extends AsyncTask<ShareCamera, Void, ShareCameraResult> {
			
			@Override
			protected ShareCameraResult doInBackground(ShareCamera ... params) {
				ShareCameraResult result = new ShareCameraResult();
				result.listenter = params[0].listenter;
				// Starts as NO_ERROR and is overwritten on every path below.
				result.result = ERROR.NO_ERROR;
				
				String url = get_client_webservice_url_head(apk_id);
				url+="?act=share&type=open&sid=" + params[0].sid;
				url+="&obj_id=" + params[0].obj_id;
				
				JSONObject json = HttpClient.get_json(url);
				if (json == null) {
					result.result = ERROR.NETWORK_ERROR;
				} else {
					try {
						if (json.getInt("error") < 0) {
							result.result = ERROR.SVR_ERROR;
						} else {
							int res = json.getInt("result");	
							// Both 0 and -3 count as success, and the reply must then carry
							// share_id, share_url and share_qrcode. Any other result gives
							// BAD_STATUS.
							if (res == 0 || res == -3) {
								result.result = ERROR.NO_ERROR;
								result.share_id = json.getString("share_id");
								result.share_url = json.getString("share_url");
								result.share_qrcode = json.getString("share_qrcode");
							} else {
								result.result = ERROR.BAD_STATUS;
							}
						}
					} catch (Exception e) {
						result.result = ERROR.SVR_ERROR;
					}
				}
				
				return result;
			}
			
			protected void onPostExecute(ShareCameraResult result) {
				result.listenter.on_share_camera_result(result.result, result.share_id, result.share_url, result.share_qrcode);
			}
		}
		
		ShareCamera params = new ShareCamera();
		params.sid = m_sid;
		params.obj_id = obj_id;
		params.listenter = listenter;
		
		try {
			params.sid = URLEncoder.encode(params.sid, "UTF-8");
			params.obj_id = URLEncoder.encode(params.obj_id, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		new ShareCameraTask().executeOnExecutor(Tools.threadpool, params);
		
		return ERROR.NO_ERROR;
	}
	
	/**
	 * 取消分享摄像机接口
	 *
	 * 获取取消分享摄像机接口回馈通知
    
     * 取消分享摄像机异步处理
	 */
		
	public static interface disshare_camera_listener {
		public void on_disshare_camera_result(ERROR result);
	}
	
	
	public static ERROR disshare_camera(String obj_id, disshare_camera_listener listenter) {
		if (login_status != LOGIN_STATUS.LOGGED_ON) {
			return ERROR.BAD_STATUS;
		}
		
		class DisshareCamera {
			public disshare_camera_listener listenter;
			public String sid;
			public String obj_id;
		}
		class DisshareCameraResult {
			public disshare_camera_listener listenter;
			public ERROR result;
		}
		class DisshareCameraTask extends AsyncTask<DisshareCamera, Void, DisshareCameraResult> {
			
			@Override
			protected DisshareCameraResult doInBackground(DisshareCamera ... params) {
				DisshareCameraResult result = new DisshareCameraResult();
				result.listenter = params[0].listenter;
				result.result = ERROR.NO_ERROR;
				
				String url = get_client_webservice_url_head(apk_id);
				url+="?act=share&type=del&sid=" + params[0].sid;
				url+="&obj_id=" + params[0].obj_id;
				
				JSONObject json = HttpClient.get_json(url);
				if (json == null) {
					result.result = ERROR.NETWORK_ERROR;
				} else {
					try {
						if (json.getInt("error") < 0) {
							result.result = ERROR.SVR_ERROR;
						} else {
							int res = json.getInt("result");	
							if (res == 0) {
								result.result = ERROR.NO_ERROR;
							} else {
								// Any non-zero result is reported as BAD_STATUS, not SVR_ERROR.
								result.result = ERROR.BAD_STATUS;
							}
						}
					} catch (Exception e) {
						result.result = ERROR.SVR_ERROR;
					}
				}
				
				return result;
			}
			
			protected void onPostExecute(DisshareCameraResult result) {
				result.listenter.on_disshare_camera_result(result.result);
			}
		}
		
		DisshareCamera params = new DisshareCamera();
		params.sid = m_sid;
		params.obj_id = obj_id;
		params.listenter = listenter;
		
		try {
			params.sid = URLEncoder.encode(params.sid, "UTF-8");
			params.obj_id = URLEncoder.encode(params.obj_id, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		new DisshareCameraTask().executeOnExecutor(Tools.threadpool, params);
		
		return ERROR.NO_ERROR;
	}
	
	/**
	 * 收藏摄像机接口
	 *
	 * 获取收藏摄像机接口回馈通知
    
     * 收藏摄像机异步处理
	 */
	
	public static interface get_collection_camera_listener {
		public void on_get_collection_camera_result(ERROR result, String id, boolean ssl);
	}
	
	
	/**
	 * Works without a login: only share_id is sent, with no session id.
	 */
	public static void get_collection_camera(String share_id, get_collection_camera_listener listenter) {
		class GetCollectionCameraParams {
			public get_collection_camera_listener listenter;
			public String share_id;
		}
		class GetCollectionCameraResult {
			public get_collection_camera_listener listenter;
			public ERROR result;
			public String id;
			public boolean ssl;
		}
		class GetCollectionCameraTask extends AsyncTask<GetCollectionCameraParams, Void, GetCollectionCameraResult> {
			
			@Override
			protected GetCollectionCameraResult doInBackground(GetCollectionCameraParams ... params) {
				GetCollectionCameraResult result = new GetCollectionCameraResult();
				result.listenter = params[0].listenter;
				
				String url = get_client_webservice_url_head(apk_id);
				url+="?act=share&type=check&share_id=" + params[0].share_id;
				
				JSONObject json = HttpClient.get_json(url);
				if (json == null) {
					result.result = ERROR.NETWORK_ERROR;
				} else {
					try {
						if (json.getInt("error") < 0) {
							result.result = ERROR.SVR_ERROR;
						} else {
							int res = json.getInt("result");	
							if (res == 0) {
								result.result = ERROR.NO_ERROR;
								// The reply's id and port are passed to RCIPCam3X.DecryptCameraID,
								// and the returned bytes are read as UTF-8. Any exception on the
								// way is caught below as SVR_ERROR.
								result.id = new String(RCIPCam3X.DecryptCameraID(json.getString("id"), json.getInt("port")), "UTF-8");
								// Any non-zero ssl value means true.
								result.ssl = json.getInt("ssl") != 0;
							} else if (res == -2) {
								result.result = ERROR.INVALID_SHARE_ID;
							} else {
								result.result = ERROR.SVR_ERROR;
							}
						}
					} catch (Exception e) {
						result.result = ERROR.SVR_ERROR;
					}
				}
				
				return result;
			}
			
			protected void onPostExecute(GetCollectionCameraResult result) {
				result.listenter.on_get_collection_camera_result(result.result, result.id, result.ssl);
			}
		}
		
		GetCollectionCameraParams params = new GetCollectionCameraParams();
		params.share_id = share_id;
		params.listenter = listenter;
		
		try {
			params.share_id = URLEncoder.encode(params.share_id, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		new GetCollectionCameraTask().executeOnExecutor(Tools.threadpool, params);
	}
	
	/**
	 * 收藏接口异步处理
	 *
	 * 获取收藏接口回馈通知
    
     * 收藏摄像机异步处理
	 */
	
	public static interface get_collection_listener {
		public void on_get_collection_result(ERROR result, String alias, String cover_url);
	}
	
	
	public static void get_collection(String share_id, get_collection_listener listenter) {
		class GetCollection {
			public get_collection_listener listenter;
			public String share_id;
		}
		class GetCollectionResult {
			public get_collection_listener listenter;
			public ERROR result;
			public String alias;
			public String cover_url;
		}
		class GetCollectionTask extends AsyncTask<GetCollection, Void, GetCollectionResult> {
			
			@Override
			protected GetCollectionResult doInBackground(GetCollection ... params) {
				GetCollectionResult result = new GetCollectionResult();
				result.listenter = params[0].listenter;
				result.result = ERROR.NO_ERROR;
				
				String url = get_client_webservice_url_head(apk_id);
				url+="?act=share&type=get_share&share_id=" + params[0].share_id;
				
				JSONObject json = HttpClient.get_json(url);
				if (json == null) {
					result.result = ERROR.NETWORK_ERROR;
				} else {
					try {
						if (json.getInt("error") < 0) {
							result.result = ERROR.SVR_ERROR;
						} else {
							JSONArray array = json.getJSONArray("data");
							// Every entry overwrites result, so the last one decides. For example,
							// entries with result 0 then -1 report INVALID_SHARE_ID together with
							// the first entry's alias and cover. An empty array leaves NO_ERROR
							// with null alias and cover_url.
							for (int i = 0; i < array.length(); i++) {
								JSONObject obj = array.getJSONObject(i);
								int res = obj.getInt("result");	
								if (res == 0) {
									result.result = ERROR.NO_ERROR;
									result.cover_url = obj.getString("cover");
									result.alias = obj.getString("alias");
								} else {
									result.result = ERROR.INVALID_SHARE_ID;
								}
							}
						}
					} catch (Exception e) {
						result.result = ERROR.SVR_ERROR;
					}
				}
				
				return result;
			}
			
			protected void onPostExecute(GetCollectionResult result) {
				result.listenter.on_get_collection_result(result.result, result.alias, result.cover_url);
			}
		}
		
		GetCollection params = new GetCollection();
		params.share_id = share_id;
		params.listenter = listenter;
		
		try {
			params.share_id = URLEncoder.encode(params.share_id, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		new GetCollectionTask().executeOnExecutor(Tools.threadpool, params);
	}
	
	/**
	 * 收藏接口
	 *
	 * 获取收藏摄像机接口回馈通知
    
     * 收藏摄像机异步处理
	 */
	
	public static interface add_collection_listener {
		public void on_add_collection_result(ERROR result, String alias, String cover_url);
	}
	
	
	public static ERROR add_collection(String share_id, add_collection_listener listenter) {
		if (login_status != LOGIN_STATUS.LOGGED_ON) {
			return ERROR.BAD_STATUS;
		}
		
		class AddCollection {
			public add_collection_listener listenter;
			public String sid;
			public String share_id;
		}
		class AddCollectionResult {
			public add_collection_listener listenter;
			public ERROR result;
			public String alias;
			public String cover_url;
		}
		class AddCollectionTask extends AsyncTask<AddCollection, Void, AddCollectionResult> {
			
			@Override
			protected AddCollectionResult doInBackground(AddCollection ... params) {
				AddCollectionResult result = new AddCollectionResult();
				result.listenter = params[0].listenter;
				
				String url = get_client_webservice_url_head(apk_id);
				url+="?act=share&type=set&sid=" + params[0].sid;
				url+="&share_id=" + params[0].share_id;
				
				JSONObject json = HttpClient.get_json(url);
				if (json == null) {
					result.result = ERROR.NETWORK_ERROR;
				} else {
					try {
						if (json.getInt("error") < 0) {
							result.result = ERROR.SVR_ERROR;
						} else {
							int res = json.getInt("result");	
							// -4 and -5 both map to SHARE_ID_EXISTS, and any other non-zero code
							// gives SVR_ERROR.
							switch (res) {
							case 0:
								result.result = ERROR.NO_ERROR;
								result.alias = json.getString("alias");
								result.cover_url = json.getString("cover");
								break;
							case -2:
								result.result = ERROR.INVALID_SHARE_ID;
								break;
							case -5:
								result.result = ERROR.SHARE_ID_EXISTS;
								break;
							case -4:
								result.result = ERROR.SHARE_ID_EXISTS;
								break;
							default:
								result.result = ERROR.SVR_ERROR;
								break;
							}							
						}
					} catch (Exception e) {
						result.result = ERROR.SVR_ERROR;
					}
				}
				
				return result;
			}
			
			protected void onPostExecute(AddCollectionResult result) {
				result.listenter.on_add_collection_result(result.result, result.alias, result.cover_url);
			}
		}
		
		AddCollection params = new AddCollection();
		params.sid = m_sid;
		params.share_id = share_id;
		params.listenter = listenter;
		
		try {
			params.sid = URLEncoder.encode(params.sid, "UTF-8");
			params.share_id = URLEncoder.encode(params.share_id, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		new AddCollectionTask().executeOnExecutor(Tools.threadpool, params);
		
		return ERROR.NO_ERROR;
	}
	
	/**
	 * 取消收藏接口
	 *
	 * 获取取消收藏摄像机接口回馈通知
    
     * 取消收藏摄像机异步处理
	 */
	
	public static interface remove_collection_listener {
		public void on_remove_collection_result(ERROR result, String share_id);
	}
	
	
	public static ERROR remove_collection(String share_id, remove_collection_listener listenter) {
		if (login_status != LOGIN_STATUS.LOGGED_ON) {
			return ERROR.BAD_STATUS;
		}
		
		class RemoveCollection {
			public remove_collection_listener listenter;
			public String sid;
			public String share_id;
		}
		class RemoveCollectionResult {
			public remove_collection_listener listenter;
			public ERROR result;
			public String share_id;
		}
		class RemoveCollectionTask extends AsyncTask<RemoveCollection, Void, RemoveCollectionResult> {
			
			@Override
			protected RemoveCollectionResult doInBackground(RemoveCollection ... params) {
				RemoveCollectionResult result = new RemoveCollectionResult();
				result.listenter = params[0].listenter;
				// Echoes share_id back to the listener. It is the encoded form built below, which
				// equals the caller's value when that value holds only letters, digits and . - *
				// _.
				result.share_id = params[0].share_id;
				result.result = ERROR.NO_ERROR;
				
				String url = get_client_webservice_url_head(apk_id);
				url+="?act=share&type=del_share&sid=" + params[0].sid;
				url+="&share_id=" + params[0].share_id;
				
				JSONObject json = HttpClient.get_json(url);
				if (json == null) {
					result.result = ERROR.NETWORK_ERROR;
				} else {
					try {
						if (json.getInt("error") < 0) {
							result.result = ERROR.SVR_ERROR;
						} else {
							int res = json.getInt("result");	
							// 0 and -2 both keep the initial NO_ERROR.
							if (res != 0 && res != -2) {
								result.result = ERROR.SVR_ERROR;
							}
						}
					} catch (Exception e) {
						result.result = ERROR.SVR_ERROR;
					}
				}
				
				return result;
			}
			
			protected void onPostExecute(RemoveCollectionResult result) {
				result.listenter.on_remove_collection_result(result.result, result.share_id);
			}
		}
		
		RemoveCollection params = new RemoveCollection();
		params.sid = m_sid;
		params.share_id = share_id;
		params.listenter = listenter;
		
		try {
			params.sid = URLEncoder.encode(params.sid, "UTF-8");
			params.share_id = URLEncoder.encode(params.share_id, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}		
		
		new RemoveCollectionTask().executeOnExecutor(Tools.threadpool, params);
		
		return ERROR.NO_ERROR;
	}
	
}
