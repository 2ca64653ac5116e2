/*
 * Shows every camera known to IPCamMgr as a list that starts with an add-camera row, and sends
 * taps to live view, password, status or settings screens. onCreate registers the activity with
 * IPCamMgr, and initWidget copies each camera into list and registers on it; onDestroy removes
 * both registrations and empties list. The inner adapter binds rows straight from list, so list
 * order is row order. Camera and manager callbacks keep list in step and call notifyDataSetChanged
 * to redraw. Each row's settings buttons carry their adapter position as a tag, which onClick uses
 * to pick the camera from list and open the matching dialog or screen.
 */
package com.sylania.mainframe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sylania.AlarmSettingDialog;
import com.sylania.CameraStatusDialog;
import com.sylania.CameraTypeMenu;
import com.sylania.DeleteCameraDialog;
import com.sylania.InputPwdDialog;
import com.sylania.R;
import com.sylania.RecordSettingDialog;
import com.sylania.ResetPwdDialog;
import com.sylania.ShareActivity;
import com.sylania.ObnoLorApplication;
import com.sylania.WifiLinkPromptActivity;
import com.sylania.WifiSettingbyCableDialog;
import com.sylania.function.LiveActivity;
import com.sylania.ui.common.MarqueeText;
import com.obnolor.ipcam.IPCam;
import com.obnolor.ipcammgr.IPCamMgr;
import com.obnolor.rcipcam3x.DISCOVERED_CAMERA_INFO;
import com.obnolor.storage.Storage;
import com.obnolor.util.Tools;
import com.obnolor.webservice.WebService;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class CamListActivity extends Activity implements IPCamMgr.IPCamMgr_Listener,IPCam.IPCam_Listener,IPCam.get_alarm_name_listener,View.OnClickListener {
    /**
     * Cameras in row order: adapter position i is list.get(i), and ListView position i + 1,
     * because the header view takes position 0. Only initWidget, on_camera_added,
     * on_camera_deleted, on_cameras_cleared and onDestroy change it.
     */
    private ArrayList<IPCam> list = new ArrayList<IPCam>();
    private ArrayList<DISCOVERED_CAMERA_INFO> list_ipcam = new ArrayList<DISCOVERED_CAMERA_INFO>();
    private ListView camListView;
    private CamListAdapter camListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camlist);
        // Manager-level callbacks (on_camera_added, on_camera_deleted, on_cameras_cleared) arrive
        // through this registration. Per-camera callbacks need the add_listener calls in
        // initWidget and on_camera_added.
        IPCamMgr.add_listener(this);
        initWidget();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initWidget() {
        // This row is added as a header, so it takes ListView position 0 and shifts every camera
        // row down by one.
        View camlist_add = getLayoutInflater().inflate(R.layout.add_cam_item, null);
        camListView = (ListView) findViewById(R.id.camlist);
        camListView.addHeaderView(camlist_add);
        // The adapter reads list lazily through getCount and getView, so filling list after
        // setAdapter still shows every camera.
        camListAdapter = new CamListAdapter(this);
        camListView.setAdapter(camListAdapter);

        // Each camera is added to list and gets this activity as listener, so its state changes
        // trigger a redraw; onDestroy undoes both.
        for (IPCam cam : IPCamMgr.get_cameras_list().values()) {
            list.add(cam);
            cam.add_listener(this);

        }

        camListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressLint("NewApi") @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // Position 0 is the add-camera header. Adding needs logon unless the app is in
                // offline mode; otherwise a toast is shown and nothing opens.
                if(position==0){
                    if (!ObnoLorApplication.g_offline_mode && WebService.login_status != WebService.LOGIN_STATUS.LOGGED_ON) {
                        Tools.showLongToast(CamListActivity.this, getResources().getString(R.string.must_logon));
                        return ;
                    }
                    Intent i = new Intent(CamListActivity.this,CameraTypeMenu.class);
                    i.putExtra("fromlistadd", true);
                    CamListActivity.this.startActivity(i);
                }else {
                    // Camera rows subtract one for the header, e.g. ListView position 3 is list
                    // index 2.
                    if(list.size() > 0) {
                        connectAction(position -1);
                    }
                }
            }

        });

    }

    /**
     * position is a list index; LiveActivity receives the camera id under the extra "id".
     */
    private void ActionLive(int position) {
        Intent i = new Intent(this, LiveActivity.class);
        i.putExtra("id", list.get(position).id());
        startActivity(i);
    }


    /**
     * Picks the action for a tapped row from the camera's connection state. Connected with an
     * empty password opens ResetPwdDialog, and connected otherwise opens live view. Idle after
     * BAD_AUTH asks for the password, and any other state shows CameraStatusDialog.
     */
    private void connectAction(final int position) {
        IPCam cam = list.get(position);
        IPCam.CONN_STATUS conn_status = cam.status();
        if (conn_status == IPCam.CONN_STATUS.CONNECTED) {
            if (cam.pwd().equals("")) {
                new ResetPwdDialog(this,cam).show();
            } else {
                ActionLive(position);
            }
        }else if(conn_status == IPCam.CONN_STATUS.IDLE){
            if(cam.error()== IPCam.ERROR.BAD_AUTH){
                new InputPwdDialog(this, cam).show();
            }else {
                new CameraStatusDialog(this,cam).show();
            }
            }
        else {
            new CameraStatusDialog(this,cam).show();

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.printf("CamListActivity %s\n","this onDestory method is invoked" );
        // Unregisters from the manager and from every camera in list, matching the registrations
        // made in onCreate, initWidget and on_camera_added, then empties list.
        IPCamMgr.remove_listener(this);
        for (IPCam cam : list) {
            cam.remove_listener(this);
        }
        list.clear();
        Tools.cancelToast();
    }

    /**
     * Binds one row per entry in list, using the ViewHolder pattern. expanded_position is the adapter
     * position of the single expanded row, or -1 when none is expanded.
     */
    private class CamListAdapter extends BaseAdapter {


        private Context mContext;
        private LayoutInflater mInflater;
        /**
         * Holds only the most recently started row animation; each start in procStatus or getView
         * overwrites it, and earlier animations stay on their own views.
         */
        private AnimationDrawable animationDrawable;
        private int expanded_position = -1;
        public CamListAdapter(Context context) {
            this.mContext = context;
            mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Counts camera rows only; the ListView adds the header itself, so it is not part of
            // this count.
            return (list != null) ? list.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (list != null) ? list.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are positions, so they change when cameras are added or removed.
            return position;
        }

        /**
         * Shows the camera's cover bitmap, or the default camera drawable when none is set. An
         * IllegalArgumentException while setting the cover is printed and not rethrown, so binding
         * goes on.
         */
        private void procCover(final ViewHolder holder, IPCam cam) {
            if (cam.cover == null) {
                Bitmap mBitmap = BitmapFactory.decodeResource(getResources(),
                        R.drawable.camera_defaut);
                holder.img.setImageBitmap(mBitmap);
            } else {
                try {
                    holder.img.setImageBitmap(cam.cover);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        }

        private boolean connectTypeIsP2P(IPCam cam) {
            if (cam.ip().equals("127.0.0.1")) {
                return true;
            } else {
                return false;
            }

        }


        /**
         * With connect false, every status icon and info text is hidden. With connect true, the
         * alarm, disk, wifi and update icons are shown and each is set from the camera's current
         * state. The online count, alarm text and disk text appear only when their state calls for
         * them.
         */
        private void procStatus(ViewHolder holder, IPCam cam, boolean connect) {

            if (!connect) {
                holder.alarmStatus.setVisibility(View.GONE);
                holder.diskStatus.setVisibility(View.GONE);
                holder.wifiStatus.setVisibility(View.GONE);
                holder.alarm_info.setVisibility(View.GONE);
                holder.updateStatus.setVisibility(View.GONE);
                holder.online_layout.setVisibility(View.GONE);
                holder.online_info.setVisibility(View.GONE);
                holder.disk_info.setVisibility(View.GONE);
            } else {
                holder.alarmStatus.setVisibility(View.VISIBLE);
                holder.diskStatus.setVisibility(View.VISIBLE);
                holder.wifiStatus.setVisibility(View.VISIBLE);
                holder.updateStatus.setVisibility(View.VISIBLE);


                // The online count appears only for a nonzero session count, e.g. 2 shows "2".
                if(cam.get_sylania_sessions()!=0){
                    holder.online_layout.setVisibility(View.VISIBLE);
                    holder.online_info.setVisibility(View.VISIBLE);
                    holder.online_info.setText(""+cam.get_sylania_sessions());
                }else{
                    holder.online_layout.setVisibility(View.GONE);
                    holder.online_info.setVisibility(View.GONE);
                }
                // For NONE the static alarm icon is shown and the text hidden. For any other alarm
                // the text names the type, RF types prefixed with alarm_name() in parentheses, and
                // the alarm icon animates.
                IPCam.ALARM alarm = cam.alarm();
                if (alarm == IPCam.ALARM.NONE) {
                    holder.alarmStatus
                            .setImageResource(R.drawable.alarm_one);
                    holder.alarm_info.setVisibility(View.GONE);
                }else{
                	holder.alarm_info.setVisibility(View.VISIBLE);
                	if(alarm == IPCam.ALARM.MOTION_DETECT){
                		holder.alarm_info.setText(getResources().getString(
                                R.string.alarm_dected));
                	}else if(alarm == IPCam.ALARM.SOUND_DETECT){
                		holder.alarm_info.setText(getResources().getString(
                                R.string.alarm_sound));
                	}else if(alarm == IPCam.ALARM.TRIGGER_DETECT){
                		holder.alarm_info.setText(getResources().getString(
                                R.string.alarm_trigger));
                	}else if(alarm==IPCam.ALARM.RF_EMERGENCY){
                     // on_camera_alarm_changed requests the alarm name for these types, and
                     // on_get_alarm_name_result redraws the list, so this text is rebuilt from
                     // alarm_name().
                     holder.alarm_info.setText("("+cam.alarm_name()+")"+getResources().getString(
                                R.string.emergency_alarm));
                    }else if(alarm==IPCam.ALARM.RF_MAGNETIC){
                        holder.alarm_info.setText("("+cam.alarm_name()+")"+getResources().getString(
                                R.string.magentic_contacts));
                    }else if(alarm==IPCam.ALARM.RF_PIR){
                        holder.alarm_info.setText("("+cam.alarm_name()+")"+getResources().getString(
                                R.string.infrared_alarm));
                    }else if(alarm==IPCam.ALARM.RF_SMOKE){
                        holder.alarm_info.setText("("+cam.alarm_name()+")"+getResources().getString(
                                R.string.smog_alarm));
                    }else if(alarm==IPCam.ALARM.RF_GAS){
                        holder.alarm_info.setText("("+cam.alarm_name()+")"+getResources().getString(
                                R.string.gas_alarm));
                    }else if(alarm==IPCam.ALARM.RF_LOW_VOLTAGE){
                        holder.alarm_info.setText("("+cam.alarm_name()+")"+getResources().getString(
                                R.string.low_voltage_alarm));
                    }else if(alarm==IPCam.ALARM.RF_SHAKE){
                        holder.alarm_info.setText("("+cam.alarm_name()+")"+getResources().getString(
                                R.string.shake_alarm));
                    }else if(alarm==IPCam.ALARM.RF_GLASS_BROKEN){
                        holder.alarm_info.setText("("+cam.alarm_name()+")"+getResources().getString(
                                R.string.glass_broken_alarm));
                    }else if(alarm == IPCam.ALARM.UNKNOWN){
                        holder.alarm_info.setText(getResources().getString(
                                R.string.unknown_alarm));
                    }
                	holder.alarm_info.setSelected(true);
                    holder.alarmStatus.setImageResource(R.drawable.animation_alarm_camlist);
                    animationDrawable = (AnimationDrawable) holder.alarmStatus.getDrawable();
                    // An AnimationDrawable does not play by itself; start is needed for its frames
                    // to run.
                    animationDrawable.start();
                }

                // Only READY shows the TF-on icon and the disk text. NONE, ERROR and FULL hide the
                // text, and ERROR and FULL share the error icon. While the camera is recording,
                // the READY icon is replaced by the recording animation.
                IPCam.TF_STATUS tf = cam.tf_status();
                if (tf == IPCam.TF_STATUS.NONE) {
                	holder.diskStatus
                            .setImageResource(R.drawable.status_tf_off);
                	holder.disk_info.setVisibility(View.GONE);
                } else if (tf == IPCam.TF_STATUS.READY) {
                    holder.diskStatus.setImageResource(R.drawable.status_tf_on);
                    holder.disk_info.setVisibility(View.VISIBLE);
                    // Text is set only when a disk size is known; getDiskInfo turns tf_free and
                    // the size into used/total gigabytes.
                    if(cam.get_disk_size() != 0){
                    	  String disk_information = getDiskInfo(cam.tf_free(), cam.get_disk_size());
                          holder.disk_info.setText(disk_information);
                    }
                    if (cam.camera_recording()) {
                        holder.diskStatus.setImageResource(R.drawable.animation_record);
                        
                        animationDrawable = (AnimationDrawable) holder.diskStatus.getDrawable();
                        animationDrawable.start();
                    }
                } else if (tf == IPCam.TF_STATUS.ERROR) {
                	holder.diskStatus
                            .setImageResource(R.drawable.status_tf_error);
                	holder.disk_info.setVisibility(View.GONE);
                } else if (tf == IPCam.TF_STATUS.FULL) {
                	holder.diskStatus
                            .setImageResource(R.drawable.status_tf_error);
                	holder.disk_info.setVisibility(View.GONE);
                }
                // Maps signal level to an icon: 0 shows the plain online icon, below 30 one bar,
                // 30 to 49 two, 50 to 79 three, 80 and up four. For example, 45 gives wifi_two and
                // 80 gives wifi_four.
                int wifi_signal_level = cam.wifi_power();
                if (wifi_signal_level == 0) {
                    holder.wifiStatus
                            .setImageResource(R.drawable.status_on_line);
                } else if (wifi_signal_level < 30) {
                    holder.wifiStatus
                            .setImageResource(R.drawable.wifi_one);

                } else if (wifi_signal_level < 50 && wifi_signal_level >= 30) {
                    holder.wifiStatus
                            .setImageResource(R.drawable.wifi_two);
                } else if (wifi_signal_level < 80 && wifi_signal_level >= 50) {
                    holder.wifiStatus
                            .setImageResource(R.drawable.wifi_three);
                } else {
                    holder.wifiStatus
                            .setImageResource(R.drawable.wifi_four);
                }
                // An upgradable camera shows the animated upgrade icon; otherwise the static off
                // icon is shown.
                if (cam.can_upgrade()) {
                    holder.updateStatus.setImageResource(R.drawable.animation_upgrade);
                    animationDrawable = (AnimationDrawable) holder.updateStatus.getDrawable();
                    animationDrawable.start();
                } else {
                    holder.updateStatus
                            .setImageResource(R.drawable.status_update_off);
                }
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // position here is an adapter position with no header offset, so it indexes list
            // directly.
            IPCam cam = list.get(position);
            ViewHolder holder=null;
            // Inflating and looking up views runs only for a new row; recycled rows reuse the
            // ViewHolder stored in the view's tag. The seven settings buttons get the activity as
            // their click listener once, here.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.camera_list_item,
                        null);
                  holder = new ViewHolder();
                   holder.img = (ImageView) convertView
                        .findViewById(R.id.camlist_item_img);
                holder.name = (TextView) convertView
                        .findViewById(R.id.camlist_item_name);
                holder.id = (TextView) convertView
                        .findViewById(R.id.camlist_item_info);

                holder.online_layout = (RelativeLayout) convertView.findViewById(R.id.camlist_online_info);
                holder.online_info = (TextView) convertView.findViewById(R.id.online_count);
                holder.camStatus = (ImageView) convertView
                        .findViewById(R.id.camlist_camera_status);
                holder.alarmStatus = (ImageView) convertView
                        .findViewById(R.id.camlist_alarm_status);

                holder.diskStatus = (ImageView) convertView
                        .findViewById(R.id.camlist_disk_status);
                holder.disk_info = (TextView) convertView.findViewById(R.id.camlist_disk_info);
                holder.wifiStatus = (ImageView) convertView
                        .findViewById(R.id.camlist_wifi_status);
                holder.updateStatus = (ImageView) convertView
                        .findViewById(R.id.camlist_update_status);
                holder.alarm_info = (MarqueeText) convertView.findViewById(R.id.alarm_info);
                holder.eventLayout = (FrameLayout) convertView.findViewById(R.id.camlist_item_more);
                holder.extension_setting = (LinearLayout) convertView.findViewById(R.id.extension_setting);
                holder.itemMore = (ImageView) convertView.findViewById(R.id.item_more);
                holder.itemMore.setImageResource(R.drawable.list_show);

                holder.rb_wifi_setting = (RadioButton) convertView.findViewById(R.id.rb_wifi_setting);
                holder.rb_alarm_setting = (RadioButton) convertView.findViewById(R.id.rb_alarm_setting);
                holder.rb_record_setting = (RadioButton) convertView.findViewById(R.id.rb_record_setting);
                holder.rb_switch_setting = (RadioButton) convertView.findViewById(R.id.rb_switch_setting);
                holder.rb_share_setting = (RadioButton) convertView.findViewById(R.id.rb_share_setting);
                holder.rb_delete = (RadioButton) convertView.findViewById(R.id.rb_delete);
                holder.rb_advanced_setting = (RadioButton) convertView.findViewById(R.id.rb_advanced_setting);



                holder.rb_wifi_setting.setOnClickListener(CamListActivity.this);
                holder.rb_alarm_setting.setOnClickListener(CamListActivity.this);
                holder.rb_record_setting.setOnClickListener(CamListActivity.this);
                holder.rb_switch_setting.setOnClickListener(CamListActivity.this);
                holder.rb_share_setting.setOnClickListener(CamListActivity.this);
                holder.rb_delete.setOnClickListener(CamListActivity.this);
                holder.rb_advanced_setting.setOnClickListener(CamListActivity.this);

                convertView.setTag(holder);

            }else {
            	holder = (ViewHolder) convertView.getTag();
            }

            // Tags are reset on every bind because a recycled row may have served another
            // position; onClick reads this tag to find the camera.
            holder.rb_wifi_setting.setTag(position);
            holder.rb_alarm_setting.setTag(position);
            holder.rb_record_setting.setTag(position);
            holder.rb_switch_setting.setTag(position);
            holder.rb_share_setting.setTag(position);
            holder.rb_delete.setTag(position);
            holder.rb_advanced_setting.setTag(position);

            // Only the row at expanded_position may show its extension panel. A recycled view that was
            // expanded for another position is collapsed here.
            if(expanded_position!=position){
                if(holder.extension_setting.getVisibility()==LinearLayout.VISIBLE){
                    holder.extension_setting.setVisibility(LinearLayout.GONE);
                }
                holder.itemMore.setImageResource(R.drawable.list_show);
            }else {
                if(holder.extension_setting.getVisibility()==LinearLayout.GONE){
                    holder.extension_setting.setVisibility(LinearLayout.VISIBLE);
                }
                holder.itemMore.setImageResource(R.drawable.list_hide);
            }
            if (holder != null) {
                holder.name.setText(cam.alias());
                holder.id.setText(cam.id());

                IPCam.CONN_STATUS conn_status = cam.status();
                // Made visible first because the idle, non-BAD_AUTH branch below hides it, and a
                // recycled row may still be hidden from an earlier bind.
                holder.camStatus.setVisibility(View.VISIBLE);
                // Connected rows show relay, direct P2P or plain online icons and full status
                // details; idle after BAD_AUTH shows the error icon, other idle rows hide the
                // icon, and every other row's details are hidden.
                if (conn_status == IPCam.CONN_STATUS.CONNECTED) {
                    if (connectTypeIsP2P(cam)) {
                        if (cam.p2p_relay()) {
                            holder.camStatus.setImageResource(R.drawable.camera_online_change);
                        } else {
                            holder.camStatus.setImageResource(R.drawable.camera_online_p2p);
                        }
                    } else {
                        holder.camStatus.setImageResource(R.drawable.camera_online);
                    }
                    procStatus(holder, cam, true);
                } else if (conn_status == IPCam.CONN_STATUS.IDLE) {
                    if(cam.error()== IPCam.ERROR.BAD_AUTH){
                        holder.camStatus.setImageResource(R.drawable.camera_error);
                        procStatus(holder,cam, false);
                    }else {
                        holder.camStatus.setVisibility(View.GONE);
                        procStatus(holder,cam, false);
                    }
                    
                } else if (conn_status == IPCam.CONN_STATUS.P2P_CONNECTING || conn_status == IPCam.CONN_STATUS.CONNECTING || conn_status == IPCam.CONN_STATUS.AUTHING) {
                    // Connecting, P2P connecting and authorising all show the same animated icon
                    // and hide the status details.
                    holder.camStatus.setImageResource(R.drawable.animation_connect);
                    animationDrawable = (AnimationDrawable) holder.camStatus.getDrawable();
                    animationDrawable.start();
                    procStatus(holder,cam, false);

                } else {
                    holder.camStatus.setImageResource(R.drawable.camera_error);
                    procStatus(holder,cam, false);
                }
                procCover(holder, cam);
 
                // The holder is stored on the click target so the listener can reach the row's
                // views. A new listener is set on every bind, so the captured position matches the
                // row's current position.
                holder.eventLayout.setTag(holder);
                holder.eventLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final ViewHolder holder = (ViewHolder) v.getTag();
                        if(holder.extension_setting.getVisibility()!=LinearLayout.VISIBLE){
                            holder.extension_setting.setVisibility(LinearLayout.VISIBLE);
                            holder.itemMore.setImageResource(R.drawable.list_hide);
                            // The redraw runs after this handler returns, so expanded_position is
                            // already updated when rows rebind. Any other expanded row then
                            // collapses.
                            camListAdapter.notifyDataSetChanged();
                            expanded_position = position;
                        }else {
                            holder.extension_setting.setVisibility(LinearLayout.GONE);
                            holder.itemMore.setImageResource(R.drawable.list_show);
                            expanded_position = -1;
                        }

                    }
                });
            }
            return convertView;
        }


        public final class ViewHolder {
            public ImageView img;
            public TextView name;
            public TextView id;
            public RelativeLayout online_layout;
            public TextView online_info;
            public ImageView wifiStatus;
            public ImageView updateStatus;
            public ImageView alarmStatus;
            public ImageView camStatus;
            public ImageView diskStatus;
            public TextView  disk_info;
            public MarqueeText alarm_info;
            public FrameLayout eventLayout;
            public LinearLayout extension_setting;
            public ImageView itemMore;

            public RadioButton rb_wifi_setting;
            public RadioButton rb_alarm_setting;
            public RadioButton rb_record_setting;
            public RadioButton rb_switch_setting;
            public RadioButton rb_share_setting;
            public RadioButton rb_delete;
            public RadioButton rb_advanced_setting;
        }

    }


    @Override
    public void onClick(View v) {
        // The button's tag is its adapter position, set in getView, so it indexes list directly;
        // the cast needs an Integer tag on the clicked view.
        final IPCam ipcam = list.get((Integer)v.getTag());
        switch (v.getId()){
            case R.id.rb_wifi_setting:
                IPCam.CONN_STATUS conn_status=ipcam.status();
                if(conn_status==IPCam.CONN_STATUS.CONNECTED){
                    String fw_version=ipcam.fw_version();
                    // Takes the part after the last dot of the firmware version as an integer. For
                    // example, "x.y.29" and "x.y.5" open the cable dialog, while "x.y.30" opens
                    // the web view. That part must be digits. Otherwise parseInt throws.
                    int last_dot=fw_version.lastIndexOf('.');
                    String fw_last_int=fw_version.substring(last_dot+1);

                    if((Integer.parseInt(fw_last_int))<=29){
                        new WifiSettingbyCableDialog(this,ipcam).show();
                    }else{
                        Intent intent=new Intent(this,CustomWebView.class);
                        intent.putExtra("type","wifi_set");
                        intent.putExtra("ipcam_id",ipcam.id());
                        startActivity(intent);
                    }
                }else{
                    // Without a connection, the link prompt opens for model_0 with an empty
                    // IPCamID, not for this camera.
                    Intent intent=new Intent(this,WifiLinkPromptActivity.class);
                    intent.putExtra("CameraType", CameraTypeMenu.CameraType.model_0);
                    intent.putExtra("IPCamID","");
                    startActivity(intent);
                }
                break;
            case R.id.rb_alarm_setting:
                // Alarm and switch settings open only for a connected camera; otherwise the tap
                // does nothing.
                if(ipcam.status()==IPCam.CONN_STATUS.CONNECTED){
                    new AlarmSettingDialog(this,ipcam).show();
                }
                break;
            case R.id.rb_record_setting:
                if(ipcam.status()==IPCam.CONN_STATUS.CONNECTED){
                    // NONE and BUSY show a hint toast; READY, ERROR, FULL and any other card state
                    // open the record dialog.
                    if(ipcam.tf_status()== IPCam.TF_STATUS.NONE){
                        Tools.showLongToast(this,getString(R.string.tf_button_hint));
                    }else if(ipcam.tf_status()== IPCam.TF_STATUS.BUSY){
                        Tools.showLongToast(this,getString(R.string.tf_button_busy));
                    }else {
                        new RecordSettingDialog(this,ipcam).show();
                    }
                }
                break;
            case R.id.rb_switch_setting:
                if(ipcam.status()==IPCam.CONN_STATUS.CONNECTED){
                    Intent intent=new Intent(this,CustomWebView.class);
                    intent.putExtra("type","outswitch");
                    intent.putExtra("ipcam_id",ipcam.id());
                    startActivity(intent);
                }
                break;
            case R.id.rb_share_setting:
                // Sharing needs logon unless offline; the early return skips the connection check,
                // and a camera that is not connected opens nothing.
                if (!ObnoLorApplication.g_offline_mode && WebService.login_status != WebService.LOGIN_STATUS.LOGGED_ON) {
                    Tools.showLongToast(this, getString(R.string.must_logon));
                    return;
                }
                if(ipcam.status()==IPCam.CONN_STATUS.CONNECTED){
                    Intent share=new Intent(this,ShareActivity.class);
                    share.putExtra("ipcam_id",ipcam.id());
                    startActivity(share);
                }
                break;
            case R.id.rb_delete:
                // Deletion needs logon unless offline but no connection, and the dialog gets only
                // the camera id.
                if (!ObnoLorApplication.g_offline_mode && WebService.login_status != WebService.LOGIN_STATUS.LOGGED_ON) {
                    Tools.showLongToast(this, getResources().getString(R.string.must_logon));
                    return ;
                }
                new DeleteCameraDialog(this, ipcam.id()).show();
                break;
            case R.id.rb_advanced_setting:
                // Advanced settings open in any connection state.
                new AdvancedSettingDialog(this,ipcam).show();
                break;

        }
    }

    /**
     * Treats diskfree as percent free and counts 1024 units of disktotal as one G. Example:
     * disktotal 8192 and diskfree 25 give total 8.0 and used 0.75 × 8.0 = 6.0, so "6.0/8.0G".
     * String.format uses the default locale, so the decimal separator can differ.
     */
    private String getDiskInfo(int diskfree,int disktotal){
    	double sd_total = disktotal / 1024.0;
    	double  sd_used = (100-diskfree) * 0.01 * sd_total;
    	String sd_Info=String.format("%.1f",sd_used) ;
    	return sd_Info+"/"+String.format("%.1f",sd_total)+"G";
    }

    /**
     * Dialog button handler that asks IPCamMgr to reset, by id, the camera it was built with; it
     * ignores which button was pressed.
     */
    class ResetCameraListener implements DialogInterface.OnClickListener {

        private IPCam cam;

        public ResetCameraListener(IPCam c) {
            cam = c;
        }


        @Override
        public void onClick(DialogInterface arg0, int arg1) {
            IPCamMgr.reset_camera(cam.id());
        }

    }


    /**
     * This callback and the other empty ones below take no action, so those changes do not redraw
     * the list.
     */
    @Override
    public void on_video_status_changed(IPCam ipcam) {

    }

    @Override
    public void on_audio_status_changed(IPCam ipcam) {

    }

    @Override
    public void on_speak_status_changed(IPCam ipcam) {

    }

    @Override
    public void on_local_record_result(IPCam ipcam, IPCam.ERROR err) {

    }

    @Override
    public void on_tf_record_status_changed(IPCam ipcam) {

    }

    @Override
    public void on_tf_record_event(IPCam ipcam, boolean success,
                                   int start_end, boolean on_off) {

    }

    @Override
    public void on_camera_wifi_changed(IPCam ipcam) {
        // Each callback that calls notifyDataSetChanged makes the ListView rebind its visible
        // rows, so getView and procStatus reread the camera's state.
        camListAdapter.notifyDataSetChanged();
    }

    @Override
    public void on_camera_tf_changed(IPCam ipcam) {
        camListAdapter.notifyDataSetChanged();
    }

    @Override
    public void on_camera_alarm_changed(IPCam ipcam) {
        camListAdapter.notifyDataSetChanged();
        IPCam.ALARM alarm = ipcam.alarm();

        // For alarm types other than NONE, MOTION_DETECT and SOUND_DETECT, the camera is asked for
        // the alarm's name; on_get_alarm_name_result then redraws, so the RF alarm text can
        // include it.
        if(alarm!=IPCam.ALARM.NONE&&alarm!=IPCam.ALARM.MOTION_DETECT&&alarm!=IPCam.ALARM.SOUND_DETECT){
            ipcam.get_alarm_name(this);
        }

    }

    @Override
    public void on_camera_recording_changed(IPCam ipcam) {
        camListAdapter.notifyDataSetChanged();
    }

    @Override
    public void on_camera_can_upgrade(IPCam ipcam) {
        camListAdapter.notifyDataSetChanged();
    }

    @Override
    public void on_camera_added(String id) {
        // The new camera is registered and appended, so it becomes the last row.
        IPCam cam = IPCamMgr.get_camera(id);
        cam.add_listener(this);
        list.add(cam);
        camListAdapter.notifyDataSetChanged();
    }

    @Override
    public void on_camera_deleted(String id) {
        // The loop stops right after the removal, because continuing an ArrayList for-each after
        // remove would throw ConcurrentModificationException. Only the first camera with a
        // matching id is removed.
        for (IPCam cam : list) {
            if (cam.id().equals(id)) {
                cam.remove_listener(this);
                list.remove(cam);
                break;
            }
        }
        camListAdapter.notifyDataSetChanged();
    }

    @Override
    public void on_cameras_cleared() {
        // Listeners are removed before clearing, so the dropped cameras no longer call back into
        // this activity.
        for (IPCam cam : list) {
            cam.remove_listener(this);
        }
        list.clear();
        camListAdapter.notifyDataSetChanged();
    }

    @Override
    public void on_alias_changed(IPCam ipcam) {
        camListAdapter.notifyDataSetChanged();
    }

    @Override
    public void on_cover_changed(IPCam ipcam) {
        camListAdapter.notifyDataSetChanged();
        // Only a non-null cover is stored and the camera list saved; a null cover just redraws
        // with the default image.
        if (ipcam.cover != null) {
            Storage.update_camera_cover(ipcam.id(), ipcam.cover);
            Storage.save_cameras();
        }

    }

    @Override
    public void on_status_changed(IPCam ipcam) {
        camListAdapter.notifyDataSetChanged();
    }

    @Override
    public void on_get_alarm_name_result(IPCam ipcam,
                                         com.obnolor.ipcam.IPCam.ERROR err, String alarm_name) {

        // err and alarm_name are not read here; the redraw rebuilds the alarm text from
        // cam.alarm_name().
        camListAdapter.notifyDataSetChanged();
    }

    @Override
    public void on_statistic(IPCam ipcam) {

    }

    @Override
    public void on_can_set_video_performance(IPCam ipcam) {

    }

    @Override
    public void on_camera_temperature_changed(IPCam ipcam) {

    }

	@Override
	public void on_camera_meijing_play_changed(IPCam ipcam) {
		
		
	}

	@Override
	public void on_camera_meijing_led_changed(IPCam ipcam) {
		
		
	}

	@Override
	public void on_camera_bell_changed(IPCam ipcam) {
		
		
	}

	@Override
	public void on_camera_powerdown_changed(IPCam ipcam) {
		
		
	}

	@Override
	public void on_camera_arm_changed(IPCam ipcam) {
		
		
	}

	@Override
	public void on_camera_dijia_status_changed(IPCam ipcam) {

		
	}

	@Override
	public void on_camera_dijia_mute_changed(IPCam ipcam) {

		
	}

	@Override
	public void on_camera_dijia_speed_changed(IPCam ipcam) {

		
	}
	
	
	@Override
	public void on_camera_dijia_power_changed(IPCam ipcam) {
		
		
	}
	
	@Override
	public void on_camera_ewig_status_changed(IPCam ipcam) {
		
		
	}

	@Override
	public void on_camera_sylania_sessions_changed(IPCam ipcam) {
		// Logs the new session count, then redraws so the online count set in procStatus is
		// updated.
		Log.e("sylania", "-------cam.get_sylania_sessions()------"+ipcam.get_sylania_sessions());
		camListAdapter.notifyDataSetChanged();
		
	}

	@Override
	public void on_camera_disk_size_changed(IPCam ipcam) {
		
		
	}

	@Override
	public void on_camera_jy_light_changed(IPCam ipcam) {
		
		
	}
	
	
}
