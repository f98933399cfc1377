package com.global;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receives the verification SMS that Play services' SMS Retriever picked up for this app and hands its text to
 * the screen waiting for it.
 */
public class SmsReceiver extends BroadcastReceiver {

	public interface Listener {
		void onSmsReceived(String message);
	}

	private static Listener listener;

	public static void setListener(Listener smsListener) {
		listener = smsListener;
	}

	public static void removeListener() {
		listener = null;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || extras == null || listener == null) return;
		Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
		if (status != null && status.getStatusCode() == CommonStatusCodes.SUCCESS)
			listener.onSmsReceived(extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE));
	}
}
