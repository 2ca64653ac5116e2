/*
 * Reacts only to the SDK's custom message action and ignores any other broadcast it receives. The
 * flag is set before the message and its extras are sent again under MainFrame's own action and
 * keys, so a receiver of that broadcast already sees isAlarmed set.
 */
package com.sylania.jpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.sylania.mainframe.MainFrame;

/**
 * Declared in the manifest for the push SDK's message broadcast: marks the alarm and passes the
 * message on to MainFrame.
 */
public class PushMessageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			MessagePush.isAlarmed = true;
			Intent msg = new Intent(MainFrame.MESSAGE_RECEIVED_ACTION);
			msg.putExtra(MainFrame.KEY_MESSAGE, intent.getStringExtra(JPushInterface.EXTRA_MESSAGE));
			msg.putExtra(MainFrame.KEY_EXTRAS, intent.getStringExtra(JPushInterface.EXTRA_EXTRA));
			context.sendBroadcast(msg);
		}
	}
}
