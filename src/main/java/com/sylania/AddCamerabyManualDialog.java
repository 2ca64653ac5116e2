/*
 * Walks the user through adding a camera by its id: it connects with user "admin", then sets a new
 * password or takes the entered one, asks for a name, and registers the camera with the web
 * service or, in offline mode, locally only. The single IPCam instance reports progress through
 * listener callbacks, chiefly on_status_changed and on_result. Those callbacks and the button
 * handlers move m_state forward, and show_view redraws the dialog from it. Error screens are shown
 * with show_error and then replaced two seconds later by delay_show_view or delay_dismiss.
 * Dismissal unhooks the listener, stops the connection, and finishes the parent activity once a
 * camera has been stored.
 */
package com.sylania;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.rcipcam3x.DISCOVERED_CAMERA_INFO;
import com.obnolor.storage.CAMERA_INFO;
import com.obnolor.storage.Storage;
import com.obnolor.util.Tools;
import com.obnolor.webservice.WebService;

import java.util.LinkedHashMap;

/**
 * The dialog is its own listener for the camera connection, password reset, unregister, re-login
 * and server add requests, so every asynchronous reply comes back into this object.
 */
public class AddCamerabyManualDialog extends AlertDialog implements IPCam.IPCam_Listener,
        IPCam.reset_pwd_listener,
        IPCam.unregister_from_obnolor_listener,
        WebService.add_camera_listener,
        IPCam.relogin_to_obnolor_listener {
    /**
     * The view fields are assigned in onCreate, so hide_all, show_view and show_error must not run
     * before the dialog is created.
     */
    private TextView m_textview_prompt;
    private EditText m_edittext_pwd;
    private LinearLayout m_layout_connect_camera;
    private Button m_button_connect_camera;
    private ImageView m_imageview_running;
    private AnimationDrawable m_animation_running;
    private TextView m_textview_error_detail;

    private LinearLayout m_layout_reset_pwd;
    private EditText m_edittext_pwd1;
    private EditText m_edittext_pwd2;
    private TextView m_textview_pwd_level;
    private Button m_button_reset_pwd;

    private LinearLayout m_layout_set_name;
    private EditText m_edittext_name;
    private Button m_button_set_name;

    private LinearLayout m_layout_unregister;
    private Button m_button_unregister;

    /**
     * Supplies the camera id and default alias, and resources for the formatted error text; it is
     * finished on dismissal when m_finish_parent is set.
     */
    private AddCameraByManualActivity m_parent;
    private IPCam m_ipcam = new IPCam();
    private String m_camera_name = "";

    /**
     * Set only after the camera has been stored locally, so a failed or cancelled run dismisses
     * the dialog but leaves the parent activity open.
     */
    private boolean m_finish_parent = false;
    /**
     * Password used for the connection and later stored with the camera; it is empty on the first
     * attempt, and an empty password on a successful connect routes to the reset-password step.
     */
    private String m_pwd;
    /**
     * True until the first BAD_AUTH, so the first connect tries an empty password before the user
     * is asked for one.
     */
    private boolean m_first_retry_default_pwd = true;

    /**
     * Limit of consecutive failed server add replies; with 2, the add request is sent at most
     * twice before the dialog gives up.
     */
    private static int MAX_ERROR_TIMES = 2;
    /**
     * Counts failed server add replies in the current attempt and is reset before each fresh
     * add_camera_to_server chain.
     */
    private int m_error_times = 0;
    DISCOVERED_CAMERA_INFO m_cam;

    /**
     * Only inflates the layout here; view lookups and the first connect attempt happen in
     * onCreate, after the dialog is shown.
     */
    public AddCamerabyManualDialog(AddCameraByManualActivity context, DISCOVERED_CAMERA_INFO cam) {
        super(context);
        m_parent = context;
        m_cam = cam;
        m_ipcam.add_listener(this);

        // The name box is prefilled from the parent's alias, and this value is overwritten by
        // whatever the user confirms in the name step.
        m_camera_name = m_parent.alias;
        setTitle("");
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View group = inflater.inflate(R.layout.dialog_add_camera_bycable, null, false);
        setView(group);
    }

    /**
     * Resets the dialog to a blank state and stops the spinner, so each screen shows only the
     * widgets it turns back on.
     */
    private void hide_all() {
        m_animation_running.stop();
        m_imageview_running.setVisibility(View.GONE);
        m_textview_prompt.setVisibility(View.GONE);
        m_edittext_pwd.setVisibility(View.GONE);
        m_layout_connect_camera.setVisibility(View.GONE);
        m_textview_error_detail.setVisibility(View.GONE);
        m_layout_reset_pwd.setVisibility(View.GONE);
        m_layout_set_name.setVisibility(View.GONE);
        m_layout_unregister.setVisibility(View.GONE);
    }

    /**
     * Draws one screen per state; busy states (connecting, setting, adding, unregistering) start
     * the spinner, and input states show their layout with no spinner.
     */
    private void show_view() {
        hide_all();
        switch (m_state) {
            case ENTER_CAMERA_PWD:
                m_textview_prompt.setText(R.string.input_camera_pwd_prompt);
                m_textview_prompt.setVisibility(View.VISIBLE);
                m_edittext_pwd.setVisibility(View.VISIBLE);
                m_layout_connect_camera.setVisibility(View.VISIBLE);
                break;
            case CONNECT_CAMERA:
                m_animation_running.start();
                m_imageview_running.setVisibility(View.VISIBLE);
                m_textview_prompt.setText(R.string.connecting_camera);
                m_textview_prompt.setVisibility(View.VISIBLE);
                break;
            case RESET_CAMERA_PWD:
                m_textview_prompt.setText(R.string.reset_camera_pwd_prompt);
                m_textview_prompt.setVisibility(View.VISIBLE);
                m_layout_reset_pwd.setVisibility(View.VISIBLE);
                break;
            case SET_CAMERA:
                m_animation_running.start();
                m_imageview_running.setVisibility(View.VISIBLE);
                m_textview_prompt.setText(R.string.setting_camera);
                m_textview_prompt.setVisibility(View.VISIBLE);
                break;
            case ENTER_CAMERA_NAME:
                m_textview_prompt.setText(R.string.input_camera_name_prompt);
                m_textview_prompt.setVisibility(View.VISIBLE);
                // Refills the name box each time this screen is drawn, so after an empty-name
                // error the last confirmed name (still empty) reappears.
                m_edittext_name.setText(m_camera_name);
                m_layout_set_name.setVisibility(View.VISIBLE);
                break;
            case ADD_CAMERA_TO_SERVER:
                m_animation_running.start();
                m_imageview_running.setVisibility(View.VISIBLE);
                m_textview_prompt.setText(R.string.adding_camera);
                m_textview_prompt.setVisibility(View.VISIBLE);
                break;
            case IS_UNREGISTER_CAMERA:
                m_textview_prompt.setText(R.string.failed_add_camera);
                m_textview_prompt.setVisibility(View.VISIBLE);
                m_textview_error_detail.setText(R.string.unregister_camera_prompt);
                m_textview_error_detail.setVisibility(View.VISIBLE);
                m_layout_unregister.setVisibility(View.VISIBLE);
                break;
            case UNREGISTER_CAMERA:
                m_animation_running.start();
                m_imageview_running.setVisibility(View.VISIBLE);
                m_textview_prompt.setText(R.string.unregistering_camera);
                m_textview_prompt.setVisibility(View.VISIBLE);
                break;
            default:
                break;

        }
    }

    /**
     * Posts show_view two seconds ahead on a Handler tied to the calling thread's looper; the
     * error stays visible for that time and then the screen for the current m_state is redrawn.
     */
    private void delay_show_view() {
        Runnable task = new Runnable() {
            public void run() {
                show_view();
            }
        };
        Handler handler = new Handler();
        long delay_ms = 2 * 1000;
        long time = SystemClock.uptimeMillis() + delay_ms;
        handler.postAtTime(task, time);
    }

    /**
     * Replaces the whole view with one message; the caller decides whether to return to a state
     * with delay_show_view or close with delay_dismiss.
     */
    private void show_error(int error_id) {
        hide_all();
        m_textview_prompt.setText(error_id);
        m_textview_prompt.setVisibility(View.VISIBLE);
    }

    private void show_error(int error_id, String error_detail) {
        hide_all();
        m_textview_prompt.setText(error_id);
        m_textview_prompt.setVisibility(View.VISIBLE);
        m_textview_error_detail.setText(error_detail);
        m_textview_error_detail.setVisibility(View.VISIBLE);
    }

    /**
     * Closes the dialog after a two-second pause; dismissal fires the OnDismissListener set in
     * onCreate, which does the cleanup.
     */
    private void delay_dismiss() {
        Runnable task = new Runnable() {
            public void run() {
                dismiss();
            }
        };
        Handler handler = new Handler();
        long delay_ms = 2 * 1000;
        long time = SystemClock.uptimeMillis() + delay_ms;
        handler.postAtTime(task, time);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The animation drawable is taken from the image view after setting it, so the busy states
        // can start and stop the same instance.
        m_imageview_running = (ImageView) findViewById(R.id.imageview_running);
        m_imageview_running.setImageResource(R.drawable.animation_connect);
        m_animation_running = (AnimationDrawable) m_imageview_running.getDrawable();

        Log.e("sylania", "----m_parent--id--" + m_parent.id);

        m_textview_prompt = (TextView) findViewById(R.id.textview_prompt);
        m_textview_error_detail = (TextView) findViewById(R.id.textview_error_detail);

        // 输入设备密码
        m_edittext_pwd = (EditText) findViewById(R.id.edittext_pwd);

        m_layout_connect_camera = (LinearLayout) findViewById(R.id.layout_connect_camera);
        m_button_connect_camera = (Button) findViewById(R.id.button_connect_camera);
        m_button_connect_camera.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                connect_camera();
            }
        });

        // 设置设备密码
        m_layout_reset_pwd = (LinearLayout) findViewById(R.id.layout_reset_pwd);
        m_edittext_pwd1 = (EditText) findViewById(R.id.edittext_pwd1);
        // Recomputes the strength label on every keystroke in the first password box; the second
        // box only takes part in the match check on submit.
        m_edittext_pwd1.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                passwordStrength(s + "");
            }
        });
        m_textview_pwd_level = (TextView) findViewById(R.id.textview_pwd_level);
        m_textview_pwd_level.setTextColor(0xFFFF9966);

        m_edittext_pwd2 = (EditText) findViewById(R.id.edittext_pwd2);

        // Both boxes must match and hold at least 8 characters; for example, a 7-character pair
        // shows pwd_error2 for two seconds, and the reset screen then returns unchanged because
        // m_state is still RESET_CAMERA_PWD.
        m_button_reset_pwd = (Button) findViewById(R.id.button_reset_pwd);
        m_button_reset_pwd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String pwd1 = m_edittext_pwd1.getText().toString();
                String pwd2 = m_edittext_pwd2.getText().toString();

                // 判断两次输入密码是否一致
                if (!pwd1.equals(pwd2)) {
                    show_error(R.string.pwd_error1);
                    delay_show_view();
                    return;
                }
                if (pwd1.length() < 8) {
                    show_error(R.string.pwd_error2);
                    delay_show_view();
                    return;
                }
                m_pwd = pwd1;
                set_camera();
            }
        });

        // 设备名称
        m_layout_set_name = (LinearLayout) findViewById(R.id.layout_set_name);
        m_edittext_name = (EditText) findViewById(R.id.edittext_name);
        m_button_set_name = (Button) findViewById(R.id.button_set_name);
        // An empty name is rejected with a two-second error; any non-empty text proceeds to
        // storing the camera.
        m_button_set_name.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                m_camera_name = m_edittext_name.getText().toString();
                if (m_camera_name.length() == 0) {
                    show_error(R.string.camera_name_error);
                    delay_show_view();
                    return;
                }
                add_camera();
            }
        });

        // 请求注销设备
        m_layout_unregister = (LinearLayout) findViewById(R.id.layout_unregister);
        m_button_unregister = (Button) findViewById(R.id.button_unregister);
        m_button_unregister.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A NO_ERROR return only means the request was sent; its outcome arrives in
                // on_result while m_state is UNREGISTER_CAMERA.
                if (IPCam.ERROR.NO_ERROR == m_ipcam.unregister_from_obnolor(AddCamerabyManualDialog.this)) {
                    m_state = STATE.UNREGISTER_CAMERA;
                    show_view();
                } else {
                    show_error(R.string.failed_unregister_camera);
                    delay_dismiss();
                }
            }
        });

        // 添加监听器
        setOnDismissListener(new OnDismissListener() {
            // Runs for every dismissal path, whether success, error or user cancel, so the
            // listener is removed and the connection stopped before any later callback can touch
            // this dialog.
            public void onDismiss(DialogInterface dialog) {
                m_ipcam.remove_listener(AddCamerabyManualDialog.this);
                m_ipcam.stop_connect();
                if (m_finish_parent) {
                    // Cleared before finishing so a repeated dismissal does not finish the parent
                    // twice.
                    m_finish_parent = false;
                    m_parent.finish();

                }

            }
        });

        {
            // The first connect always starts with an empty password; a camera already known to
            // IPCamMgr is refused before any connection is opened.
            m_first_retry_default_pwd = true;
            if (IPCamMgr.get_camera(m_parent.id) != null) {
                show_error(R.string.device_added_before);
                delay_dismiss();
            } else {
                connect_camera();
            }
        }

    }

    /**
     * Sends the new password to the connected camera; on success, completion comes through
     * on_result while m_state is SET_CAMERA.
     */
    private void set_camera() {
        if (IPCam.ERROR.NO_ERROR == m_ipcam.reset_pwd(m_pwd, this)) {
            m_state = STATE.SET_CAMERA;
            show_view();
        } else {
            show_error(R.string.failed_set_camera);
            delay_dismiss();
        }

    }


    /**
     * Maps the Tools score to a label and ARGB color: 0, 3, 4 and 5 each have their own label, and
     * every other score, such as 1 or 2, falls to the level-1 label in green.
     */
    private void passwordStrength(String s) {
        switch (Tools.passwordStrength(s)) {
            case 0:
                m_textview_pwd_level.setText(R.string.pwd_level_0);
                m_textview_pwd_level.setTextColor(0xFFFF9966);
                break;
            case 5:
                m_textview_pwd_level.setText(R.string.pwd_level_5);
                m_textview_pwd_level.setTextColor(0xFFFF0000);
                break;
            case 4:
                m_textview_pwd_level.setText(R.string.pwd_level_4);
                m_textview_pwd_level.setTextColor(0xFFFF3300);
                break;
            case 3:
                m_textview_pwd_level.setText(R.string.pwd_level_3);
                m_textview_pwd_level.setTextColor(0xFF33FF00);
                break;
            default:
                m_textview_pwd_level.setText(R.string.pwd_level_1);
                m_textview_pwd_level.setTextColor(0xFF009966);
                break;
        }
    }

    /**
     * Current step of the flow, read by show_view and by the callbacks to decide whether an
     * incoming event applies.
     */
    private STATE m_state;

    private enum STATE {
        ENTER_CAMERA_PWD,
        CONNECT_CAMERA,
        RESET_CAMERA_PWD,
        SET_CAMERA,
        ENTER_CAMERA_NAME,
        ADD_CAMERA_TO_SERVER,
        IS_UNREGISTER_CAMERA,
        UNREGISTER_CAMERA;
    }

    /**
     * Chooses the password by attempt (empty on the first, the typed text afterwards), then stops
     * any live connection so the new id and password take effect.
     */
    private void connect_camera() {
        if (m_first_retry_default_pwd) {
            m_pwd = "";
        } else {
            m_pwd = m_edittext_pwd.getText().toString();
        }
        if (m_ipcam.status() != IPCam.CONN_STATUS.IDLE) {
            m_ipcam.stop_connect();
        }
        // Connects without HTTPS and with model 0 by default; a LAN entry below may override the
        // address and HTTPS flag.
        m_ipcam.set_https(false);
        m_ipcam.set_id(m_parent.id);
        m_ipcam.model = 0;
        m_ipcam.set_pwd(m_pwd);
        m_ipcam.set_user("admin");

        {
            LinkedHashMap<String, DISCOVERED_CAMERA_INFO> discovered_cameras =
                    IPCamMgr.get_discovered_cameras_list();
            DISCOVERED_CAMERA_INFO cam = discovered_cameras.get(m_parent.id);
            if (cam != null && !cam.current_ip.equals("0.0.0.0")) {
                Log.e("sylania", "-----Add----Maunal-----11111");
                m_ipcam.update_lan_status(true, cam.current_ip, cam.port, cam.https);
            }
        }
        Log.e("sylania", "-----Add----Maunal-----2222");
        // Success here only starts the attempt; CONNECTED or IDLE is reported later through
        // on_status_changed.
        if (IPCam.ERROR.NO_ERROR == m_ipcam.start_connect(false, 0)) {
            Log.e("sylania", "-----Add----Maunal-----333");
            m_state = STATE.CONNECT_CAMERA;
            show_view();
        } else {
            show_error(R.string.failed_connect_camera);
            delay_dismiss();
        }
    }

    /**
     * Callbacks that do nothing are required by the listener interface; this flow only reacts to
     * status changes and operation results.
     */
    @Override
    public void on_alias_changed(final IPCam cam) {

    }

    @Override
    public void on_cover_changed(final IPCam cam) {
    }

    /**
     * Ignored outside CONNECT_CAMERA, so status changes caused by the later reset, add or stop
     * steps do not restart the flow; intermediate statuses that are neither CONNECTED nor IDLE are
     * also ignored.
     */
    @Override
    public void on_status_changed(final IPCam cam) {
        Log.e("sylania", "-----Add----Maunal-----4444" + m_state);
        if (m_state == STATE.CONNECT_CAMERA) {
            IPCam.CONN_STATUS status = cam.status();
            Log.e("sylania", "-----Add----Maunal-----555" + status);
            if (status == IPCam.CONN_STATUS.CONNECTED) {
                // Connecting with the empty first-attempt password means the camera has no
                // password yet, so the user must set one; otherwise the typed password is kept and
                // only the name is asked.
                if (m_pwd.equals("")) {
                    m_state = STATE.RESET_CAMERA_PWD;
                    show_view();
                } else {
                    m_state = STATE.ENTER_CAMERA_NAME;
                    show_view();
                }
            } else if (status == IPCam.CONN_STATUS.IDLE) {
                IPCam.ERROR error = cam.error();
                if (error == IPCam.ERROR.BAD_AUTH) {
                    // No retries left: the message is formatted with the camera's wait delay and
                    // the dialog closes instead of asking again.
                    if (cam.times_of_retry_auth() == 0) {
                        String format = m_parent.getResources().getString(R.string.badauth_detail2);
                        String error_detail = String.format(format, cam.delay_of_retry_auth());
                        show_error(R.string.failed_connect_camera, error_detail);
                        delay_dismiss();
                        return;
                    }
                    // The first BAD_AUTH only proves the empty password was wrong, so the password
                    // screen appears with no error; for example, a second wrong password with 2
                    // retries left shows badauth_detail1 formatted with 2, then the password
                    // screen after two seconds.
                    if (m_first_retry_default_pwd) {
                        m_first_retry_default_pwd = false;
                        m_state = STATE.ENTER_CAMERA_PWD;
                        show_view();
                    } else {
                        String format = m_parent.getResources().getString(R.string.badauth_detail1);
                        String error_detail = String.format(format, cam.times_of_retry_auth());
                        show_error(R.string.failed_connect_camera, error_detail);
                        // The state is set before the delayed redraw so that, once the two seconds
                        // pass, show_view draws the password screen.
                        m_state = STATE.ENTER_CAMERA_PWD;
                        delay_show_view();
                    }
                } else {
                    show_error(R.string.failed_connect_camera);
                    delay_dismiss();
                    return;
                }
            }
        }
    }

    @Override
    public void on_video_status_changed(final IPCam cam) {

    }

    @Override
    public void on_audio_status_changed(final IPCam cam) {

    }

    @Override
    public void on_speak_status_changed(final IPCam cam) {

    }

    @Override
    public void on_local_record_result(final IPCam cam, final IPCam.ERROR error) {

    }

    @Override
    public void on_tf_record_status_changed(IPCam cam) {

    }

    @Override
    public void on_tf_record_event(final IPCam cam, final boolean new_record, final int record_id,
                                   final boolean error) {

    }

    @Override
    public void on_camera_tf_changed(final IPCam cam) {

    }

    @Override
    public void on_camera_wifi_changed(IPCam cam) {

    }

    @Override
    public void on_camera_alarm_changed(final IPCam cam) {

    }

    @Override
    public void on_camera_recording_changed(IPCam cam) {

    }

    @Override
    public void on_camera_can_upgrade(final IPCam cam) {

    }

    @Override
    public void on_statistic(final IPCam cam) {

    }

    @Override
    public void on_can_set_video_performance(final IPCam cam) {

    }

    @Override
    public void on_camera_temperature_changed(final IPCam cam) {

    }

    @Override
    public void on_camera_meijing_play_changed(IPCam cam) {

    }

    @Override
    public void on_camera_meijing_led_changed(IPCam cam) {

    }

    /**
     * One callback serves both the password reset and the unregister request, so m_state tells
     * which of the two has finished.
     */
    @Override
    public void on_result(IPCam cam, IPCam.ERROR error) {
        if (m_state == STATE.SET_CAMERA) {
            if (error == IPCam.ERROR.NO_ERROR) {
                m_state = STATE.ENTER_CAMERA_NAME;
                show_view();
            } else {
                show_error(R.string.failed_set_camera);
                delay_dismiss();
            }
        } else if (m_state == STATE.UNREGISTER_CAMERA) {
            if (error == IPCam.ERROR.NO_ERROR) {
                // After unregistering, the counter is reset so the repeated server add gets its
                // full MAX_ERROR_TIMES budget.
                m_error_times = 0;
                add_camera_to_server();
            } else {
                show_error(R.string.failed_unregister_camera);
                delay_dismiss();
            }
        }
    }

    /**
     * Offline mode skips the web service and stores the camera with an empty server object id.
     */
    private void add_camera() {
        if (ObnoLorApplication.g_offline_mode) {
            add_camera_local(null);
        } else {
            m_error_times = 0;
            add_camera_to_server();
        }
    }

    /**
     * WebService.add_camera sends the name URL-encoded as UTF-8.
     */
    private void add_camera_to_server() {
        // When the request cannot be sent the flow ends; otherwise the dialog is made
        // non-cancelable until on_add_camera_result restores it.
        if (WebService.ERROR.NO_ERROR !=
                WebService.add_camera(m_camera_name, m_ipcam.id(), m_ipcam.https(), m_ipcam.model, this)) {
            show_error(R.string.failed_add_camera);
            delay_dismiss();
        } else {
            cancelable(false);
            m_state = STATE.ADD_CAMERA_TO_SERVER;
            show_view();
        }
    }

    /**
     * A null obj_id (offline path) is stored as an empty string; the camera is written to Storage
     * and saved before it is added to the live IPCamMgr list.
     */
    private void add_camera_local(String obj_id) {
        CAMERA_INFO add_cam = new CAMERA_INFO();
        if (obj_id == null) {
            obj_id = "";
        }
        add_cam.setObj_id(obj_id);
        add_cam.setAlias(m_camera_name);
        add_cam.setId(m_ipcam.id());
        add_cam.setUser(m_ipcam.user());
        add_cam.setPwd(m_ipcam.pwd());
        add_cam.setHttps(m_ipcam.https());
        add_cam.setModel(m_ipcam.model);
        Storage.add_camera(add_cam);
        Storage.save_cameras();

        IPCam ipcam = IPCamMgr.add_camera(m_camera_name, m_ipcam.id(),
                m_ipcam.user(), m_ipcam.pwd(), m_ipcam.https());
        // Server id and model are copied only when IPCamMgr returned an instance.
        if (ipcam != null) {
            ipcam.id_4_obnolor = obj_id;
            ipcam.model = m_ipcam.model;
        }
        // Marks success so the dismissal two seconds later also finishes the parent activity.
        m_finish_parent = true;
        show_error(R.string.add_camera_ok);
        delay_dismiss();
    }

    @Override
    public void on_add_camera_result(final com.obnolor.webservice.WebService.ERROR error,
                                     String obj_id) {
        // Cancelling is allowed again on every reply, including the retry path, which turns it off
        // again when the next request goes out.
        cancelable(true);
        if (WebService.ERROR.NO_ERROR == error) {
            // Stores the camera locally with the server's object id, then has the camera log in
            // again.
            add_camera_local(obj_id);

            // 通知设备要设上云了
            m_ipcam.relogin_to_obnolor(this);
        } else if (WebService.ERROR.REGISTERED_BY_OTHERS == error) {
            m_state = STATE.IS_UNREGISTER_CAMERA;
            show_view();
        } else {
            // Other errors retry: with MAX_ERROR_TIMES 2, the first failure raises the count to 1
            // and resends, and the second raises it to 2 and gives up.
            m_error_times++;
            if (m_error_times >= MAX_ERROR_TIMES) {
                show_error(R.string.failed_add_camera);
                delay_dismiss();
            } else {
                add_camera_to_server();
            }
        }
    }

    /**
     * Controls both the back key and touches outside the dialog, so a pending server request
     * cannot be abandoned by either.
     */
    private void cancelable(boolean val) {
        setCancelable(val);
        setCanceledOnTouchOutside(val);

    }

    /**
     * Not used by this flow; the connection state and operation results alone drive the dialog's
     * steps.
     */
    @Override
    public void on_camera_bell_changed(final IPCam cam) {

    }

    @Override
    public void on_camera_powerdown_changed(IPCam cam) {

    }

    @Override
    public void on_camera_arm_changed(IPCam cam) {

    }

    @Override
    public void on_camera_dijia_status_changed(IPCam cam) {

    }

    @Override
    public void on_camera_dijia_mute_changed(IPCam cam) {

    }

    @Override
    public void on_camera_dijia_speed_changed(IPCam cam) {

    }

    @Override
    public void on_camera_dijia_power_changed(IPCam cam) {

    }

    @Override
    public void on_camera_ewig_status_changed(IPCam cam) {

    }

    @Override
    public void on_camera_sylania_sessions_changed(IPCam cam) {

    }

    @Override
    public void on_camera_disk_size_changed(IPCam cam) {

    }

    @Override
    public void on_camera_jy_light_changed(IPCam cam) {

    }
}
