/*
 * Lets the user add a camera by typing its id, prefilled from a scanned code passed in the
 * "QrcodeID" extra. The scan icon opens QrcodeCaptureActivity and closes this screen. Save checks
 * the id against five accepted formats and, on a match, opens AddCamerabyManualDialog. A blank id
 * or an id in another format only shows a toast.
 */
package com.sylania;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sylania.qrcode.QrcodeCaptureActivity;
import com.obnolor.rcipcam3x.DISCOVERED_CAMERA_INFO;
import com.obnolor.util.Tools;

public class AddCameraByManualActivity extends Activity {
	EditText aliasEdit, pwdEdit,idEdit;
	Button saveBtn;	
	ImageView QrcodeScan;
	String QrcodeID;
	String[] ResID;
	String user = "";
	String alias = "";
	String pwd = "";
	String id = "";
	private DISCOVERED_CAMERA_INFO m_discovered_camera;
	private static int MAX_ERROR_TIMES = 2;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manual_add);
		initView();
	}
	private void initView() {
		aliasEdit = (EditText) findViewById(R.id.alias);
		pwdEdit = (EditText) findViewById(R.id.pwd);
		idEdit = (EditText) findViewById(R.id.id);

		// The launching intent must carry an extras bundle; getExtras() returns null otherwise and
		// this line would throw.
		QrcodeID = this.getIntent().getExtras().getString("QrcodeID");
		alias = this.getIntent().getExtras().getString("alias");
		// The scanned code carries the camera id after "//"; a code without it fills nothing.
		if(QrcodeID!=null && QrcodeID.contains("//")){
			// For "x//RCAM-123456-ABCDE", ResID[1] is "RCAM-123456-ABCDE"; with more than one
			// "//", only the text between the first two is used.
			ResID = QrcodeID.split("//", -1);			
			idEdit.setText(ResID[1]);	
			id = ResID[1];
		}
		QrcodeScan = (ImageView) findViewById(R.id.qrcode_scan);
		QrcodeScan.setOnClickListener(onClick);
		saveBtn = (Button) findViewById(R.id.save_btn);
		saveBtn.setOnClickListener(onClick);

		TextView ivTitleName = (TextView) findViewById(R.id.ivTitleName);
		ivTitleName.setText(R.string.add_camera_title);
	}
	/**
	 * One listener serves both the scan icon and the save button, and it tells them apart by view
	 * id.
	 */
	private View.OnClickListener onClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
            case R.id.qrcode_scan:
            	Intent addByTwodimensionCode_intent = new Intent(
    					AddCameraByManualActivity.this,
    					QrcodeCaptureActivity.class);
            	addByTwodimensionCode_intent.putExtra("FromCollect",
    					false);
    			AddCameraByManualActivity.this.startActivity(addByTwodimensionCode_intent);
    			// This screen is finished rather than left beneath the scanner.
    			AddCameraByManualActivity.this.finish();
            	break;
			case R.id.save_btn:
				saveAction();
				break;
			}
		}
	};

	/**
	 * The field values replace whatever was loaded from the intent, and user is always "admin".
	 */
	private void saveAction(){
		alias = aliasEdit.getText().toString();
		user = "admin";
		id = idEdit.getText().toString();
		if(id.equals("")){
			Tools.showLongToast(
					AddCameraByManualActivity.this,
	    				AddCameraByManualActivity.this.getString(R.string.input_id_tip));
		}else{
			Log.e("sylania","------id.matches(^RTEST-\\d{6}-[A-Z]{5}$)---------"+id.matches("^RTEST-\\d{6}-[A-Z]{5}$"));
			// An id must be one of the five prefixes, a hyphen, exactly six digits, a hyphen and
			// five uppercase letters. "RCAM-123456-ABCDE" passes, while "RCAM-12345-ABCDE" and
			// "rcam-123456-ABCDE" fail.
			if((id.matches("^RTEST-\\d{6}-[A-Z]{5}$"))||id.matches("^RCAM-\\d{6}-[A-Z]{5}$")
					|| id.matches("^SOSO-\\d{6}-[A-Z]{5}$")
					|| id.matches("^LCAM-\\d{6}-[A-Z]{5}$")
					|| id.matches("^YSTC-\\d{6}-[A-Z]{5}$")){
				Log.e("ipc300","--manual---add---id---is---:" + id);
				new AddCamerabyManualDialog(AddCameraByManualActivity.this,m_discovered_camera).show();
			}else{
				Tools.showLongToast(
					AddCameraByManualActivity.this,
	    			   AddCameraByManualActivity.this.getString(R.string.invalid_id_tip));
			}
		}
	}
}
