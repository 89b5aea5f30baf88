package com.veldetia.smpl.registration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.veldetia.smpl.interaction.InteractionEvents;
import com.veldetia.smpl.pojo.RFReport;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;

/**
 * Reads the 5-digit registration code from an incoming SMS and posts it as CodeEntered, which
 * fills the code screen and submits the code.
 */
public class SmsCodeReceiver extends BroadcastReceiver
{
	private static final Pattern CODE = Pattern.compile("(?<!\\d)(\\d{5})(?!\\d)");

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		if (!Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction()))
		{
			return;
		}
		final SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
		if (messages == null)
		{
			return;
		}
		final StringBuilder body = new StringBuilder();
		for (SmsMessage message : messages)
		{
			if (message != null && message.getMessageBody() != null)
			{
				body.append(message.getMessageBody());
			}
		}
		final String code = findCode(body.toString());
		if (code != null)
		{
			EventBus.getDefault().post(new RFReport(RFReport.Type.SMS_RECEIVED));
			EventBus.getDefault().post(new InteractionEvents.CodeEntered(code));
		}
	}

	/**
	 * The first group of exactly five digits, or null.
	 */
	static String findCode(final String text)
	{
		final Matcher matcher = CODE.matcher(text);
		return matcher.find() ? matcher.group(1) : null;
	}
}
