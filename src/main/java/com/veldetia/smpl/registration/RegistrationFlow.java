package com.veldetia.smpl.registration;

import android.content.Context;
import android.content.Intent;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.MainActivity;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.InteractionEvents;
import com.veldetia.smpl.interaction.PacketManager;
import com.veldetia.smpl.interaction.events.PhaseTwoRequest;
import com.veldetia.smpl.interaction.events.PhaseTwoResultEvent;
import com.veldetia.smpl.net.ClientNetworkJob;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The registration state machine behind the screens: number submitted (phase one), code submitted
 * (phase two), then completed or reset. It submits codes typed on the keypad or read from the SMS,
 * turns a failed phase two into a FAILURE response for the code screen, and tells the screens to
 * close with REGISTRATION_FLOW_INTERRUPTED or REGISTRATION_FLOW_COMPLETED.
 */
public final class RegistrationFlow
{
	private static final int CODE_DIGITS = 5;

	private static volatile RegistrationFlow instance;

	public final Context context;
	/**
	 * Identifies this registration attempt towards the server (phase two).
	 */
	public String token;
	public boolean numberSubmitted;
	private String submittedCode;

	private RegistrationFlow(final Context context)
	{
		this.context = context.getApplicationContext();
		token = RegistrationStorage.getInstance(this.context).getToken();
		numberSubmitted = RegistrationStorage.getInstance(this.context).getMsisdn() != null;
		EventBus.getDefault().register(this);
	}

	public static RegistrationFlow getInstance(final Context context)
	{
		if (instance == null)
		{
			synchronized (RegistrationFlow.class)
			{
				if (instance == null)
				{
					instance = new RegistrationFlow(context);
				}
			}
		}
		return instance;
	}

	/**
	 * The number phase one was sent for: the one confirmed by phase one, else the stored phone
	 * number.
	 */
	public String getMsisdn()
	{
		final String msisdn = RegistrationStorage.getInstance(context).getMsisdn();
		return msisdn != null ? msisdn : Account.getInstance(context).phoneNumber;
	}

	/**
	 * Sends the code for phase two, once per code: the SMS auto-fill and the keypad may both
	 * deliver the same code.
	 */
	public synchronized void submitCode(final String code)
	{
		if (code == null || code.length() < CODE_DIGITS || code.equals(submittedCode))
		{
			return;
		}
		submittedCode = code;
		final PacketManager packetManager = PacketManager.getInstance(context);
		packetManager.errorCode = "";
		packetManager.errorMessage = "";
		ClientNetworkJob.schedule(context, ClientNetworkJob.TYPE_REG_PHASE_TWO, new PhaseTwoRequest(getMsisdn(), code));
	}

	/**
	 * Back from the code screen: the number may be changed and any code sent again.
	 */
	public synchronized void onBack()
	{
		submittedCode = null;
		numberSubmitted = false;
	}

	/**
	 * Abandons the registration: the screens of the flow close.
	 */
	public void reset()
	{
		clearState();
		EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.REGISTRATION_FLOW_INTERRUPTED));
	}

	/**
	 * Ends a successful registration: the screens of the flow close and the main screen opens.
	 */
	public void complete()
	{
		clearState();
		EventBus.getDefault().post(new AppEvent(AppEvent.AppEventType.REGISTRATION_FLOW_COMPLETED));
		context.startActivity(new Intent(context, MainActivity.class)
			.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
	}

	/**
	 * Forgets the attempt without telling the screens; a new attempt gets a new token.
	 */
	synchronized void clearState()
	{
		submittedCode = null;
		numberSubmitted = false;
		RegistrationStorage.getInstance(context).clear();
		token = RegistrationStorage.getInstance(context).getToken();
	}

	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onPhaseOne(final InteractionEvents.PhaseEvent event)
	{
		if (event.state == InteractionEvents.PhaseEvent.PhaseState.SUCCESS && event.number != null)
		{
			RegistrationStorage.getInstance(context).setMsisdn(event.number);
			numberSubmitted = true;
			submittedCode = null;
		}
	}

	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onCodeEntered(final InteractionEvents.CodeEntered event)
	{
		if (numberSubmitted && !Account.getInstance(context).isRegistered())
		{
			submitCode(event.code);
		}
	}

	/**
	 * Any phase-two failure reaches the code screen as FAILURE; a failure without a server error
	 * code is reported as err_unknown. The same code may then be sent again.
	 */
	@Subscribe(threadMode = ThreadMode.POSTING)
	public void onPhaseTwoResult(final PhaseTwoResultEvent event)
	{
		if (PhaseTwoResultEvent.Status.SUCCESS.equals(event.status))
		{
			return;
		}
		synchronized (this)
		{
			submittedCode = null;
		}
		final PacketManager packetManager = PacketManager.getInstance(context);
		if (packetManager.errorCode == null || packetManager.errorCode.isEmpty())
		{
			packetManager.errorCode = context.getResources().getResourceEntryName(R.string.err_unknown);
			packetManager.errorMessage = context.getString(R.string.err_unknown);
		}
		EventBus.getDefault().post(new InteractionEvents.PhaseTwoResponse(InteractionEvents.PhaseTwoResponse.Status.FAILURE));
	}
}
