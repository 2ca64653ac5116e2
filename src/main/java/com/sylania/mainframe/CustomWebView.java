package com.sylania.mainframe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.sylania.R;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.util.HttpClient;
import com.obnolor.util.Tools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

// This class supports the native view for activity of custom web page.

@SuppressLint("JavascriptInterface")
public class CustomWebView extends Activity {
    /**
     * Message codes sent to m_handle; onCreate picks one from the intent's "type" extra, and
     * handleMessage picks the page to load from it.
     */
    final int ALARM = 1;
    final int PTZ = 4;
    final int RECORD = 5;
    final int IP = 7;
    final int OUTSWITCH = 9;
    final int WIFISET = 12;

    private WebView mwebView;
    private ProgressBar my_progress;

    private Handler m_handle;
    private ImageView loadView;
    private AnimationDrawable animationDrawable;
    private HandlerThread m_handlerThread = null;
    /**
     * Set once in onCreate from the "ipcam_id" extra; camera_info reads it on the handler thread,
     * the UI thread and bridge threads.
     */
    private IPCam m_ipcam;

    @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.custom_web_view);

        loadView = (ImageView) findViewById(R.id.web_loding);
        animationDrawable = (AnimationDrawable) loadView.getDrawable();
        animationDrawable.start();

        mwebView = (WebView) this.findViewById(R.id.my_web_view);

        // initial the web view.
        WebSettings webSettings = mwebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Exposes this activity to page scripts as "jscalljava"; only the @JavascriptInterface
        // methods getQueryString and exitWeb are callable.
        mwebView.addJavascriptInterface(this, "jscalljava");

        my_progress = (ProgressBar) this.findViewById(R.id.web_progressBar);

        // An unmatched type leaves msg at 0, which handleMessage sends to its default case, so no
        // page is loaded.
        int msg = 0;
        String type = getIntent().getExtras().getString("type");
        if (type.equals("alarming")) {
            msg = ALARM;
        } else if (type.equals("ptz")) {
            msg = PTZ;
        } else if (type.equals("record")) {
            msg = RECORD;
        } else if (type.equals("ip")) {
            msg = IP;
        } else if (type.equals("outswitch")) {
            msg = OUTSWITCH;
        } else  if (type.equals("wifi_set")) {
            msg = WIFISET;
        }

        String ipcam_id = getIntent().getExtras().getString("ipcam_id");
        m_ipcam = IPCamMgr.get_camera(ipcam_id);
        mwebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.e("web_loading", url);
                if (url.indexOf("getjson=") != -1) // handle the json ajax.
                {
                    // s starts at "getjson=", and skipping its 8 characters leaves the mark, so
                    // "...&getjson=abc" gives mark "abc", which is echoed back to the page with
                    // the result.
                    String s = url.substring(url.indexOf("getjson="));
                    if (s.contains("getjson=")) {

                        String mark = s.substring(8);
                        int url_len = url.length();
                        // The request URL drops the last 14 characters of the link and appends
                        // "&json=1".
                        String des_url = url.substring(0, url_len - 14) + "&json=1";
                        RequestThread load_thread = new RequestThread(des_url, mark);
                        load_thread.start();

                        return true;
                    }
                }
                // non-http urls are loaded directly in the web view
                else if(url.contains("http://")==false && url.contains("https://")==false){
                        loadweb(url);
                }
                else {
                    RequestThread load_thread = new RequestThread(url, "");
                    load_thread.start();
                }

                // Every branch returns true, so the WebView never navigates by itself; pages
                // change only through loadweb or loadUrl.
                return true;
            }
        });

        mwebView.setWebChromeClient(new WebChromeClient() {

            public void onProgressChanged(WebView view, int progress) {
                my_progress.setProgress(progress);
                // The progress bar disappears at 100%, but the loading animation is hidden as soon
                // as progress reaches 50%.
                if (progress == 100) {
                    my_progress.setVisibility(View.GONE);
                }
                if (progress >= 50) {
                    loadView.setVisibility(View.GONE);
                }
            }
        });

        m_handlerThread = new HandlerThread("webset");
        m_handlerThread.start();
        m_handle = new Handler(m_handlerThread.getLooper()) {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case ALARM: {
                        Log.e("socam","----------advance---------alarm-------");
                        loadweb(get_alarm_url());
                    }
                    break;
                    case PTZ: {
                        loadweb(get_ptz_url());
                    }
                    break;
                    case RECORD: {
                        loadweb(get_record_url());
                    }
                    break;
                    case IP: {
                        loadweb(get_ip_url());
                    }
                    break;
                    case OUTSWITCH: {
                        loadweb(get_outswitch_url());
                    }
                    break;
                    case WIFISET: {
                        loadweb(get_wifi_set_url());
                    }
                    break;
                    default:
                        break;
                }
                // Quits the looper after the first message, so the thread handles exactly one page
                // load and then ends.
                getLooper().quit();
            }
        };
        // Runs on the "webset" thread rather than inline; loadweb then posts the actual load back
        // to the UI thread.
        m_handle.sendEmptyMessage(msg);
    }

    /**
     * WebView.loadUrl must run on the UI thread, and this method is called from the handler thread
     * and from the WebViewClient.
     */
    private void loadweb(String des_url) {
        this.runOnUiThread(new Runnable() {
            public void run() { mwebView.loadUrl(des_url); }
        });
    }

    protected void onDestroy() {
        // The thread has usually quit by now after its one message; this stops it if the activity
        // closes before that message was handled.
        if (m_handlerThread != null && m_handlerThread.isAlive()) {
            m_handlerThread.quit();
        }
        super.onDestroy();
    }

    // api 17 should use the annotation "@JavascriptInterface"
    // executes in workerthread, so don't use toast in this function
    @JavascriptInterface
    public String getQueryString() {
        // Returns the same query string that the page URLs carry, so a script can read the camera
        // settings without parsing its own location.
        return camera_info();
    }

    //js 调用退出
    @JavascriptInterface
    public void exitWeb() {
        finish();
    }

    private String get_alarm_url() {
        return "file:///android_asset/app/alarming.html?" + camera_info();
    }

    private String get_ptz_url()
    {
        return "file:///android_asset/app/ptz.html?" + camera_info();
    }

    private String get_record_url() {
        return "file:///android_asset/app/record.html?" + camera_info();
    }

    private String get_ip_url() {
        return "file:///android_asset/app/ip.html?" + camera_info();
    }

    private String get_outswitch_url() {
        return "file:///android_asset/app/outswitch.html?" + camera_info();
    }

    private String get_wifi_set_url() {
        String url = "file:///android_asset/app/wifi.html?" + camera_info();
        Log.e("helpcam", "------get_wifi_set_url---------");
        return url;
    }

    /**
     * URL-encodes user and password, so "a b&c" becomes "a+b%26c". If UTF-8 encoding throws, the
     * raw values are used. ssl is 1 or 0 from https(), and lng comes from Tools.check_language.
     */
    private String camera_info() {
        String user = null;
        String pwd = null;

        try {
            user = URLEncoder.encode(m_ipcam.user(), "UTF-8");
            pwd  = URLEncoder.encode(m_ipcam.pwd(), "UTF-8");
        } catch (UnsupportedEncodingException e) { // ignore utf-8 is not supported here
            user = m_ipcam.user();
            pwd  = m_ipcam.pwd();
        }

        return "host=" + m_ipcam.ip() + "&port=" + m_ipcam.port() + "&user=" + user
                + "&pwd=" + pwd + "&ssl=" + (m_ipcam.https()?1:0) + "&sys=0" + "&lng=" + Tools.check_language();
    }

    private void operation_succeed(final JSONObject obj, final String mark) {
        // enqueue a runnable into main_looper's queue
        CustomWebView.this.runOnUiThread(new Runnable() {
            public void run() {
                Log.e("web_loading 3", obj.toString() + ", " + mark);

                String data="";
                try {
                    // URLEncoder turns spaces into '+' and a literal '+' into "%2B", so the
                    // replaceAll that follows changes only the spaces, to "%20".
                    data = URLEncoder.encode(obj.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e1) {
                    e1.printStackTrace();
                }
                data=data.replaceAll("\\+","%20");
                // The first argument is '1' for success; the mark goes through js_string so that
                // it cannot break out of the quoted script argument.
                String url = "javascript:get_resultsbyjava('1','" + js_string(mark) + "','" + data + "')";
                mwebView.loadUrl(url);

            }
        });

    }
    private void operation_failed(final String mark) {
        // enqueue a runnable into main_looper's queue
        CustomWebView.this.runOnUiThread(new Runnable() {
            public void run() {
                Log.e("web_loading 4", "url failed, " + mark);
                String data = null;
                // The null data is concatenated as the text null, so the page receives '0', the
                // mark and 'null'.
                String url = "javascript:get_resultsbyjava('0','" + js_string(mark) + "','" + data +"')";  //失败 0
                mwebView.loadUrl(url);
            }
        });
    }

    // writes a value as the content of a javascript string literal, escaping all but letters, digits and '_'
    private static String js_string(String s) {
        if (s == null)
            return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_') {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int k = hex.length(); k < 4; k++)
                    sb.append('0');
                sb.append(hex);
            }
        }
        return sb.toString();
    }
    // class that executes internet operation in a new thread
    public class RequestThread extends Thread {
        String m_url = null;
        String m_mark = null;
        public RequestThread(String url, String mark) {
            this.m_url  = url;
            this.m_mark = mark;
        }
        public void run() {
            Log.e("web_loading 2", m_url);
            // A null result, an "error" value other than 0, or a missing "error" key (a
            // JSONException) all end in operation_failed with the same mark.
            JSONObject ret = HttpClient.get_json(m_url, 180000);
            try {
                if (ret != null && ret.getInt("error") == 0) {
                    operation_succeed(ret, this.m_mark);
                }
                else
                    operation_failed(this.m_mark);

            } catch (JSONException e1) {
                e1.printStackTrace();
                operation_failed(this.m_mark);
            }
        }
    }
}
