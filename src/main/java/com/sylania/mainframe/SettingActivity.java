/*
 * Shows the settings screen and handles its buttons: opening the user-info web page, toggling
 * push, opening the APK upgrade dialog and cancelling auto-login. The push switch updates the
 * stored push mode and MessagePush in the same way MainFrame does at start-up, and cancelling
 * login ends the session through MainFrame.instance before LoginActivity opens.
 */
package com.sylania.mainframe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylania.APKUpgradeDialog;
import com.sylania.LoginActivity;
import com.sylania.R;
import com.sylania.ObnoLorApplication;
import com.sylania.WebViewActivity;
import com.sylania.jpush.MessagePush;
import com.obnolor.storage.Storage;
import com.obnolor.util.Tools;
import com.obnolor.webservice.WebService;

@SuppressLint("NewApi")
public class SettingActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_settings_fragment);
        
        TextView txt = (TextView) this.findViewById(R.id.ivTitleName);
        txt.setText(getString(R.string.setting));
        
        String currentVersion = Tools.GetCurrentVersion(this);
        TextView cur_ver = (TextView) this.findViewById(R.id.current_version_number);
        cur_ver.setText(currentVersion);
        
        // The push switch keeps its layout image unless the app is online with push mode ALWAYS,
        // in which case it shows select_on.
        if(ObnoLorApplication.g_offline_mode == false && Storage.push_mode() == Storage.PUSH_MODE.ALWAYS){
        	((ImageView)this.findViewById(R.id.push_message_button)).setImageResource(R.drawable.select_on);
        }
    }
    
	@Override
    public void onClick(View v) {
        switch (v.getId()){
        	case R.id.manage_user_infomation:
        	case R.id.set_user_info_onclick:
			{				
				String url = WebService.get_current_user_info_url();
				// An empty URL shows the must-logon toast and breaks out of the switch without
				// opening the page.
				if(url.equals("")){
					Tools.showLongToast(this, this.getString(R.string.must_logon));
					break;
				}
				
				// An empty result from check_language selects zh_cn and any other value selects
				// en; both append apk_id as the m parameter.
				if (Tools.check_language().equals("")) {
					url += "&lng=zh_cn&m=" + WebService.apk_id;
                } else {
                	url += "&lng=en&m=" + WebService.apk_id;
                }
				
				Log.e("obnolor", "-----set_user_info_onclick---------url----" + url);
				
				//联网.
				Intent intent = new Intent(this, WebViewActivity.class);
    			intent.putExtra("url", url);
    			startActivity(intent);
				
			}
            	break;
            
            case R.id.push_message_button:
            	// Offline, tapping the switch does nothing; online, it flips the stored mode,
            	// stops or resumes push to match, and tags push with the user id when turning it
            	// on.
            	if(ObnoLorApplication.g_offline_mode == false){
	            	ImageView bt = (ImageView) this.findViewById(R.id.push_message_button);
	                if (Storage.push_mode() == Storage.PUSH_MODE.ALWAYS) {
	                    bt.setImageResource(R.drawable.select_off);
	                    Storage.set_push_mode(Storage.PUSH_MODE.NEVER);
	                    MessagePush.stopPush(getApplicationContext());
	                }else{
	                	bt.setImageResource(R.drawable.select_on);
	                	Storage.set_push_mode(Storage.PUSH_MODE.ALWAYS);
	                	MessagePush.resumePush(getApplicationContext());
	                	MessagePush.setTag(getApplicationContext(), Storage.get_current_user_id());
	                }
            	}
                break;
            
            case R.id.update_version_onclick:
            case R.id.apk_verstion_update:
            	// Opens APKUpgradeDialog with empty download URL, changelog URL and version,
            	// unlike MainFrame, which passes the server's values.
            	APKUpgradeDialog dialog = new APKUpgradeDialog(this, "", "", "");
                dialog.show();
            break;
            case R.id.cancel_login:
                //取消自动登录并退出
            	Storage.clear_user_latest();
            	
                // Needs MainFrame.instance to be set; exit() there logs out and tears down the
                // managers before LoginActivity opens.
                MainFrame.instance.exit();
                MainFrame.instance.finish();
                
                Intent intent = new Intent(SettingActivity.this, LoginActivity.class);
    			startActivity(intent);
        		finish();
                break;
            default:
                break;
        }
    }

}
