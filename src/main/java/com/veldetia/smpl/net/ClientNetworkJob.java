/*
 * Turns each client-server operation into a background job: the static scheduling methods
 * serialize an optional payload into job extras and hand them to JobScheduler, and onRunJob later
 * rebuilds the request and runs it on the job thread. Before dispatching, a run checks the
 * account's registration state, builds a Retrofit client whose interceptors carry reg info, and
 * skips a type whose RequestStatusUtil status says it is still in progress. Each branch either
 * calls the API synchronously and reports the outcome through EventDispatcher, or delegates to
 * NetworkRequestHandler. The per-type status in RequestStatusUtil is the shared state: for most
 * types STARTED is recorded before the branch runs, and markDone records DONE.
 */
package com.veldetia.smpl.net;

import android.content.Context;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import bo.com.viva.comptelfwd.smpl.R;

import com.veldetia.smpl.config.ConfigurationManager;
import com.veldetia.smpl.config.TermsAndConditionsManager;
import com.veldetia.smpl.core.AppInitializer;
import com.veldetia.smpl.manager.DataSyncManager;
import com.veldetia.smpl.data.RegInfoStore;
import com.veldetia.smpl.event.AppEvent;
import com.veldetia.smpl.event.StickyEvents;
import com.veldetia.smpl.interaction.Account;
import com.veldetia.smpl.interaction.EventDispatcher;
import com.veldetia.smpl.interaction.PendingInteractions;
import com.veldetia.smpl.interaction.UserSettings;
import com.veldetia.smpl.interaction.DeviceInfoRequest;
import com.veldetia.smpl.interaction.ErrorEvent;
import com.veldetia.smpl.interaction.PhaseOneRequest;
import com.veldetia.smpl.interaction.events.PhaseTwoRequest;
import com.veldetia.smpl.interaction.events.PhaseTwoResultEvent;
import com.veldetia.smpl.interaction.events.PurchaseRequest;
import com.veldetia.smpl.interaction.events.RedeemShareRequest;
import com.veldetia.smpl.interaction.events.RegIdEmptyEvent;
import com.veldetia.smpl.interaction.TecHashRequest;
import com.veldetia.smpl.interaction.TopUpRequest;
import com.veldetia.smpl.jobs.JobScheduler;
import com.veldetia.smpl.net.interceptor.ApiKeyInterceptor;
import com.veldetia.smpl.net.interceptor.DeviceInfoInterceptor;
import com.veldetia.smpl.net.interceptor.ErrorInterceptor;
import com.veldetia.smpl.net.interceptor.LocaleInterceptor;
import com.veldetia.smpl.net.interceptor.RegInfoInterceptor;
import com.veldetia.smpl.net.restapi.RequestAPI;
import com.veldetia.smpl.pojo.Balance;
import com.veldetia.smpl.pojo.ClientEvents;
import com.veldetia.smpl.pojo.RegInfo;
import com.veldetia.smpl.pojo.RegisterPhaseTwoResponse;
import com.veldetia.smpl.pojo.SyncInfo;
import com.veldetia.smpl.pojo.TermsAndConditionsHash;
import com.veldetia.smpl.pojo.UselessEmptyPojo;
import com.veldetia.smpl.registration.RegistrationCleaner;
import com.veldetia.smpl.registration.RegistrationFlow;
import com.veldetia.smpl.util.ConfigParseException;
import com.veldetia.smpl.util.JsonUtil;
import com.veldetia.smpl.util.RequestStatusUtil;
import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * Runs every client request type from one job class. The REQUEST_TYPE extra picks the branch, and
 * REQUEST_INFO carries a JSON payload for the types that need one. buildJobRequest writes the
 * extras and onRunJob reads them back, so both must agree on keys and payload classes.
 */
public final class ClientNetworkJob extends Job
{
	/**
	 * Extras keys. Types without a payload never write REQUEST_INFO, and onRunJob reads a missing
	 * value as an empty string, which each payload branch treats as nothing to send while still
	 * returning SUCCESS.
	 */
	private static final String REQUEST_TYPE = "com.veldetia.smpl.net.ClientNetworkJob.REQUEST_TYPE";
	private static final String REQUEST_INFO = "com.veldetia.smpl.net.ClientNetworkJob.REQUEST_INFO";

	/**
	 * Each type string is used three ways: as the REQUEST_TYPE value, as the tag handed to the
	 * scheduler, and as the key under which RequestStatusUtil tracks progress, so renaming one
	 * changes all three.
	 */
	public static final String TYPE_DEVICE_INFO_UPDATE    = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_DEVICE_INFO_UPDATE";
	public static final String TYPE_TEC_HASH_UPDATE_CHECK = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_TEC_HASH_UPDATE_CHECK";
	public static final String TYPE_TEC_HASH_UPDATE       = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_TEC_HASH_UPDATE";
	public static final String TYPE_TEC_GET_HASH          = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_TEC_GET_HASH";
	public static final String TYPE_REDEEM_SHARE          = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_REDEEM_SHARE";
	public static final String TYPE_GET_SHARE_CODE        = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_GET_SHARE_CODE";
	public static final String TYPE_TOP_UP                = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_TOP_UP";
	public static final String TYPE_BALANCE               = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_BALANCE";
	public static final String TYPE_HISTORY               = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_HISTORY";
	public static final String TYPE_RESET_SOFT            = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_SOFT";
	public static final String TYPE_RESET_HARD            = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_HARD";
	public static final String TYPE_RESET_PURCHASES       = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_RESET_PURCHASES";
	public static final String TYPE_UNREG                 = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UNREG";
	public static final String TYPE_UNREG_CLIENT          = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UNREG_CLIENT";
	public static final String TYPE_SEND_CLIENT_EVENTS    = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_SEND_CLIENT_EVENTS";
	public static final String TYPE_PURCHASE              = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_PURCHASE";
	public static final String TYPE_SYNC                  = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_SYNC";
	public static final String TYPE_FULL_SYNC             = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_FULL_SYNC";
	public static final String TYPE_UPLOAD_LOGS           = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS";
	public static final String TYPE_UPLOAD_LOGS_NOW       = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_UPLOAD_LOGS_NOW";
	public static final String TYPE_REG_PHASE_ONE         = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_REG_PHASE_ONE";
	public static final String TYPE_REG_PHASE_TWO         = "com.veldetia.smpl.net.ClientNetworkJob.TYPE_REG_PHASE_TWO";

	/**
	 * isClientJobType answers from this list, so a new type must be added here as well as to the
	 * switch in onRunJob and the one in buildJobRequest.
	 */
	private static List<String> jobTypes = Arrays.asList(TYPE_DEVICE_INFO_UPDATE, TYPE_TEC_HASH_UPDATE_CHECK,
		TYPE_TEC_HASH_UPDATE, TYPE_TEC_GET_HASH, TYPE_REDEEM_SHARE, TYPE_GET_SHARE_CODE, TYPE_TOP_UP, TYPE_BALANCE,
		TYPE_HISTORY, TYPE_RESET_SOFT, TYPE_RESET_HARD, TYPE_RESET_PURCHASES, TYPE_UNREG, TYPE_UNREG_CLIENT,
		TYPE_SEND_CLIENT_EVENTS, TYPE_PURCHASE, TYPE_SYNC, TYPE_FULL_SYNC, TYPE_UPLOAD_LOGS, TYPE_UPLOAD_LOGS_NOW,
		TYPE_REG_PHASE_ONE, TYPE_REG_PHASE_TWO);

	/**
	 * Set at the start of each run, only after the API client has been built; both fields are
	 * still unset while the early checks in onRunJob run.
	 */
	private com.google.gson.Gson gson;
	/**
	 * The product resource string, passed with each request call and each handler method that
	 * takes it.
	 */
	private String product;
	
	/**
	 * Order of work: initialize, reject a registered account that has no reg id, reject
	 * unregistering when unregistered, build the API, skip a duplicate, mark STARTED, then run the
	 * branch. FAILURE comes from these rejections, from an unparseable payload and from an
	 * unhandled type; the sync and log branches return the handler's result, and the other
	 * branches return SUCCESS even when the request failed, reporting that failure as an event
	 * instead.
	 */
	@Override
	protected final Job.Result onRunJob(Job.Params params)
	{
		final PersistableBundleCompat jobBundle = params.getExtras();
		final String requestType = jobBundle.getString(REQUEST_TYPE, "");

		final Context context = this.getContext().getApplicationContext();
		// A job can be started by the system in a process where nothing else has run yet, so
		// initialization happens here, ahead of every Account and handler lookup below.
		AppInitializer.init(context);

		// earlyExit becomes true only for a registered account whose reg info is null or whose reg
		// id is null or empty; an unregistered account passes through to the type checks.
		boolean earlyExit = false;
		if (Account.getInstance(context).isRegistered())
		{
			earlyExit = Account.getInstance(context).regInfo == null ||
				Account.getInstance(context).regInfo.getRegid() == null ||
				Account.getInstance(context).regInfo.getRegid().isEmpty();
			if (earlyExit)
			{
				// The broken registration is dropped locally and listeners receive REG_ID_EMPTY,
				// then the job fails without any network call.
				NetworkRequestHandler.getInstance(context).unregisterClient();
				org.greenrobot.eventbus.EventBus.getDefault().post(new RegIdEmptyEvent(RegIdEmptyEvent.Reason.REG_ID_EMPTY));
			}
		}
		
		if (earlyExit)
		{
			return Job.Result.FAILURE;
		}

		// Unregistering needs an existing registration, so both unregister types stop here with
		// FAILURE when there is none; every other type falls out of this switch untouched.
		switch (requestType)
		{
			case TYPE_UNREG: // fall-through
			case TYPE_UNREG_CLIENT:
			{
				if (!Account.getInstance(context).isRegistered())
				{
					return Job.Result.FAILURE;
				}
			}
		}
		
		// Built from the account's current reg info; the phase-two branch builds a second client
		// from its own RegInfo. A null result means building raised a RuntimeException, which
		// createApi has already posted as an ErrorEvent.
		final RequestAPI api = createApi(context);
		if (api == null)
		{
			return Job.Result.FAILURE;
		}

		// product and gson are set only once the API exists, so none of the checks above may use
		// them.
		this.product = context.getString(R.string.product);
		this.gson = new com.google.gson.Gson();

		// both log upload types count as running when either of them is in progress
		final boolean running = (TYPE_UPLOAD_LOGS.equals(requestType) || TYPE_UPLOAD_LOGS_NOW.equals(requestType) ? RequestStatusUtil.isInProgress(TYPE_UPLOAD_LOGS) || RequestStatusUtil.isInProgress(TYPE_UPLOAD_LOGS_NOW) : RequestStatusUtil.isInProgress(requestType));
        // A duplicate run ends with SUCCESS, so the job library does not reschedule it while the
        // earlier run is still doing the work.
        if (running)
		{
			return Job.Result.SUCCESS;
		}

		// Every type except SEND_CLIENT_EVENTS is marked STARTED here, so event batches are never
		// held back by the in-progress check through a status set in this method. Only some
		// branches below call markDone.
		switch (requestType)
		{
			case TYPE_SEND_CLIENT_EVENTS: break;
			default: RequestStatusUtil.setStatus(requestType, "com.veldetia.smpl.util.RequestStatus.STARTED");
		}

		switch (requestType)
		{
			// Phase two authenticates with the short code from phase one rather than with the
			// account: the request goes out with reg id '#' plus the short code, so short code
			// 4821 gives reg id #4821, along with a fixed reg key. The RegInfo in the response is
			// then stored, encrypted when possible.
			case TYPE_REG_PHASE_TWO:
			{
				final String requestInfo = jobBundle.getString(REQUEST_INFO, "");
				if (!requestInfo.isEmpty())
				{
					try
					{
						final PhaseTwoRequest request = JsonUtil.fromJson(this.gson, requestInfo, PhaseTwoRequest.class);

						String shortCode = request.shortCode;
						RegInfo info = new RegInfo();
						// the short code is sent as a '#'-prefixed reg id
						info.setRegid("#" + shortCode);
						info.setRegkey("REG_KEY_PLACEHOLDER");

						// A separate client is needed because the job-wide api was built from the
						// account's or the default reg info, not from this short-code RegInfo.
						RequestAPI phaseTwoApi = createApiForRegInfo(context, info);

						NetworkRequestHandler handler = NetworkRequestHandler.getInstance(context);
						try
						{
							new StringBuilder("phase2, short code: ").append(request.shortCode);
							String token = RegistrationFlow.getInstance(handler.context).token;
							// The request is posted to the dispatcher before the network call is
							// made.
							EventDispatcher.post(request);
							// execute runs synchronously on the job thread. Any exception from
							// here to the save, including a NullPointerException at getReginfo
							// when the body is null, lands in the catch below and posts
							// CONNECTION_FAILED just as a network error would.
							RegisterPhaseTwoResponse response = phaseTwoApi.registerPhaseTwo(this.product,
								new UselessEmptyPojo(), request.authCode, token).execute().body();
							// The callback carries the response's reg info and sync info and
							// travels with the save request to the store.
							NetworkRequestHandler.PhaseTwoCallback callback = handler.new PhaseTwoCallback(response.getReginfo(), response.getSyncinfo());
							RegInfoStore store = handler.regInfoStore;
							RegInfoStore.SaveRequest saveRequest = new RegInfoStore.SaveRequest(response.getReginfo().copy(),
								"com.veldetia.smpl.net.NetworkRequestHandler.REGISTER_PHASE_TWO_CODE", callback);
							NetworkRequestHandler handlerInstance = NetworkRequestHandler.instance;
							RegInfo plainInfo = saveRequest.regInfo.copy();
							try
							{
								Context storeContext = store.context;
								RegInfo storedInfo;
								// When both id and key are already encrypted, the pair is stored
								// as it is, keeping its existing salt.
								if (plainInfo.isRegIdUsingEncryption() && plainInfo.isRegKeyUsingEncryption())
								{
									storedInfo = plainInfo.copy();
								}
								else
								{
									// re-encrypt id and key with a fresh salt, decrypting already encrypted values first
									String salt = EncryptionUtil.generateSalt();
									// Example: the id is encrypted under old salt S1 and the key
									// is plain. The id is decrypted with S1 and the secret, then
									// id and key are both encrypted with the new salt S2, and S2
									// replaces S1, so a single salt covers both fields.
									String secret = Account.getInstance(storeContext).encryptionSecret;
									String regId = EncryptionUtil.encrypt(plainInfo.isRegIdUsingEncryption()
										? EncryptionUtil.decrypt(plainInfo.getRegid(), plainInfo.getSalt(), secret) : plainInfo.getRegid(),
										salt, secret);
									String regKey = EncryptionUtil.encrypt(plainInfo.isRegKeyUsingEncryption()
										? EncryptionUtil.decrypt(plainInfo.getRegkey(), plainInfo.getSalt(), secret)
										: plainInfo.getRegkey(), salt, secret);
									storedInfo = plainInfo.copy();
									storedInfo.setRegid(regId);
									storedInfo.setRegkey(regKey);
									storedInfo.setSalt(salt);
								}
								new StringBuilder("phase2, unencrypted id: ").append(saveRequest.regInfo.getRegid())
									.append(", encrypted id: ").append(storedInfo.getRegid());
								store.save(store.new SaveTask(storedInfo, saveRequest.code, saveRequest.callback), handlerInstance);
							}
							catch (EncryptionException encryptionError)
							{
								new StringBuilder("phase2, encryption of regId failed : ").append(encryptionError);
								// If encryption fails the reg info is still saved, unencrypted, so
								// the registration result is kept rather than lost.
								store.save(store.new SaveTask(plainInfo, saveRequest.code, saveRequest.callback), handlerInstance);
							}
						}
						catch (Exception connectionError)
						{
							new StringBuilder("phase2, conn error: ").append(connectionError.getMessage());
							EventDispatcher.post(new PhaseTwoResultEvent(PhaseTwoResultEvent.Status.CONNECTION_FAILED));
						}
						// Reached after a successful save and after a connection failure, but not
						// when the payload fails to parse.
						this.markDone(TYPE_REG_PHASE_TWO);
					}
					catch (ConfigParseException ignored)
					{
						return Job.Result.FAILURE;
					}
				}
				return Job.Result.SUCCESS;
			}
	
			case TYPE_REG_PHASE_ONE:
			{
				final String requestInfo = jobBundle.getString(REQUEST_INFO, "");
				if (!requestInfo.isEmpty())
				{
					try
					{
						// Only the side effect of getInstance is used and its result is discarded;
						// the static method is then called on the class. The other delegating
						// branches below follow the same pattern.
						NetworkRequestHandler.getInstance(context);
						NetworkRequestHandler.registerPhaseOne(api, this.product, JsonUtil.fromJson(this.gson, requestInfo, PhaseOneRequest.class));
					}
					catch (ConfigParseException ignored)
					{
						return Job.Result.FAILURE;
					}
				}
				return Job.Result.SUCCESS;
			}
	
			// TYPE_SYNC passes false and TYPE_FULL_SYNC passes true; both branches return the
			// handler's own result instead of a fixed SUCCESS.
			case TYPE_SYNC:
			{
				return NetworkRequestHandler.getInstance(context).sync(api, this.product, false);
			}
	
			case TYPE_FULL_SYNC:
			{
				return NetworkRequestHandler.getInstance(context).sync(api, this.product, true);
			}
	
			// An exception and an invalid response are handled alike: after an exception syncInfo
			// is null, isValidSyncInfo rejects it and BUY_FAILED is posted. A valid result is
			// saved through the data sync manager with a callback holding the packet duration and
			// the user's purchase option.
			case TYPE_PURCHASE:
			{
				final String requestInfo = jobBundle.getString(REQUEST_INFO, "");
				if (!requestInfo.isEmpty())
				{
					try
					{
						NetworkRequestHandler handler = NetworkRequestHandler.getInstance(context);
						final PurchaseRequest request = JsonUtil.fromJson(this.gson, requestInfo, PurchaseRequest.class);
						SyncInfo syncInfo;
						try
						{
							syncInfo = api.purchase(this.product, request.paymentMethod, request.packet.getId()).execute().body();
						}
						catch (Exception connectionError)
						{
							new StringBuilder("Purchase conn error: ").append(connectionError.getMessage());
							syncInfo = null;
						}
						if (!NetworkRequestHandler.isValidSyncInfo(syncInfo))
						{
							EventDispatcher.post(new AppEvent(AppEvent.AppEventType.BUY_FAILED));
						}
						else
						{
							NetworkRequestHandler.PurchaseCallback callback = handler.new PurchaseCallback(request.packet.getDuration(),
								UserSettings.getInstance(handler.context).getPurchaseOption());
							handler.dataSyncManager.save(new DataSyncManager.SaveRequest(syncInfo,
								"com.veldetia.smpl.net.NetworkRequestHandler.PURCHASE_CODE", callback), NetworkRequestHandler.instance,
								handler.interactionManager);
						}
						this.markDone(TYPE_PURCHASE);
					}
					catch (ConfigParseException ignored)
					{
						return Job.Result.FAILURE;
					}
				}
				return Job.Result.SUCCESS;
			}
	
			// Both log types share one in-progress check above; the flag passed to uploadLogs is
			// false here and true for TYPE_UPLOAD_LOGS_NOW.
			case TYPE_UPLOAD_LOGS:
			{
				return NetworkRequestHandler.getInstance(context).uploadLogs(context, api, this.product, false);
			}
	
			case TYPE_UPLOAD_LOGS_NOW:
			{
				return NetworkRequestHandler.getInstance(context).uploadLogs(context, api, this.product, true);
			}
	
			// Registered accounts report to the regular endpoint, others to the pre-registration
			// one. In either case a failed upload keeps the batch in PendingInteractions instead
			// of dropping it. This type never had STARTED set, and no markDone follows.
			case TYPE_SEND_CLIENT_EVENTS:
			{
				final String requestInfo = jobBundle.getString(REQUEST_INFO, "");
				if (!requestInfo.isEmpty())
				{
					try
					{
						if (Account.getInstance(context).isRegistered())
						{
							NetworkRequestHandler handler = NetworkRequestHandler.getInstance(context);
							ClientEvents events = JsonUtil.fromJson(this.gson, requestInfo, ClientEvents.class);
							try
							{
								api.report(this.product, events).execute();
							}
							catch (Exception uploadError)
							{
								new StringBuilder("Uploading Client Events error: ").append(uploadError.getMessage());
								PendingInteractions.getInstance(handler.context).store(events);
							}
						}
						else
						{
							NetworkRequestHandler handler = NetworkRequestHandler.getInstance(context);
							ClientEvents events = JsonUtil.fromJson(this.gson, requestInfo, ClientEvents.class);
							try
							{
								api.preRegReport(this.product, events).execute();
							}
							catch (Exception uploadError)
							{
								new StringBuilder("Uploading Client Events error: ").append(uploadError.getMessage());
								PendingInteractions.getInstance(handler.context).store(events);
							}
						}
					}
					catch (ConfigParseException ignored)
					{
						return Job.Result.FAILURE;
					}
				}
				return Job.Result.SUCCESS;
			}
	
			// Local unregistration only; the server is not contacted, and the guard near the top
			// has already confirmed that a registration exists.
			case TYPE_UNREG_CLIENT:
			{
				NetworkRequestHandler.getInstance(context).unregisterClient();
				return Job.Result.SUCCESS;
			}

			// The server call comes first, so a connection failure leaves all local registration
			// state untouched and posts UNREG_FAILED. On success local state is cleared in a fixed
			// order: client unregister, sticky unregister notice, success event, then registration
			// cleanup. The status is marked done in both cases.
			case TYPE_UNREG:
			{
				NetworkRequestHandler handler = NetworkRequestHandler.getInstance(context);
				try
				{
					api.unRegister(this.product).execute();
					handler.unregisterClient();
					StickyEvents.postSticky(handler.context, "com.veldetia.smpl.event.StickyEvent.KEY_NOTIFY_UNREG");
					EventDispatcher.post(new AppEvent(AppEvent.AppEventType.UNREG_SUCCESS));
					RegistrationCleaner.getInstance(handler.context).clear();
				}
				catch (Exception connectionError)
				{
					new StringBuilder("Unregister conn error: ").append(connectionError.getMessage());
					EventDispatcher.post(new AppEvent(AppEvent.AppEventType.UNREG_FAILED));
				}
				this.markDone(TYPE_UNREG);
				return Job.Result.SUCCESS;
			}

			// Fully delegated; returns SUCCESS whatever the reset does.
			case TYPE_RESET_HARD:
			{
				NetworkRequestHandler.getInstance(context);
				NetworkRequestHandler.resetHard();
				return Job.Result.SUCCESS;
			}

			// This branch and TYPE_RESET_PURCHASES differ only in the flag: reset(false) here,
			// reset(true) there.
			case TYPE_RESET_SOFT:
			{
				NetworkRequestHandler.getInstance(context);
				NetworkRequestHandler.reset(false);
				return Job.Result.SUCCESS;
			}

			case TYPE_RESET_PURCHASES:
			{
				NetworkRequestHandler.getInstance(context);
				NetworkRequestHandler.reset(true);
				return Job.Result.SUCCESS;
			}

			// Skipped without any event when the account is unregistered or balance is disabled,
			// though the status is still marked done. A null body and an exception both post
			// BALANCE_FAILED.
			case TYPE_BALANCE:
			{
				NetworkRequestHandler handler = NetworkRequestHandler.getInstance(context);
				if (Account.getInstance(handler.context).isRegistered()
					&& !Account.getInstance(handler.context).isBalanceDisabled())
				{
					Balance balance;
					try
					{
						balance = api.balance(this.product).execute().body();
					}
					catch (Exception connectionError)
					{
						new StringBuilder("Balance conn error: ").append(connectionError.getMessage());
						balance = null;
					}
					if (balance != null)
					{
						EventDispatcher.post(balance);
					}
					else
					{
						EventDispatcher.post(new AppEvent(AppEvent.AppEventType.BALANCE_FAILED));
					}
				}
				this.markDone(TYPE_BALANCE);
				return Job.Result.SUCCESS;
			}
	
			// History and share-code fetches are fully delegated and return SUCCESS without
			// calling markDone here.
			case TYPE_HISTORY:
			{
				NetworkRequestHandler.getInstance(context);
				NetworkRequestHandler.fetchHistory(api, this.product);
				return Job.Result.SUCCESS;
			}
	
			case TYPE_GET_SHARE_CODE:
			{
				NetworkRequestHandler.getInstance(context);
				NetworkRequestHandler.fetchShareCode(api, this.product);
				return Job.Result.SUCCESS;
			}
	
			// Unlike TYPE_TEC_HASH_UPDATE_CHECK, this asks the server for the current hash and
			// then runs the same local check on it; a failure posts TEC_GET_HASH_FAILED and
			// changes no local state.
			case TYPE_TEC_GET_HASH:
			{
				NetworkRequestHandler handler = NetworkRequestHandler.getInstance(context);
				TermsAndConditionsHash tecHash;
				try
				{
					tecHash = api.tecHash(this.product).execute().body();
				}
				catch (Exception connectionError)
				{
					new StringBuilder("Get tec hash conn error: ").append(connectionError.getMessage());
					tecHash = null;
				}
				if (tecHash != null)
				{
					TermsAndConditionsManager.getInstance(handler.context).checkAndUpdateHash(tecHash.getTchash());
					EventDispatcher.post(new AppEvent(AppEvent.AppEventType.TEC_GET_HASH_SUCCESS));
				}
				else
				{
					EventDispatcher.post(new AppEvent(AppEvent.AppEventType.TEC_GET_HASH_FAILED));
				}
				this.markDone(TYPE_TEC_GET_HASH);
				return Job.Result.SUCCESS;
			}
	
			// The parsed request and the api go to updateTecHash; parsing is the only step done
			// here.
			case TYPE_TEC_HASH_UPDATE:
			{
				final String requestInfo = jobBundle.getString(REQUEST_INFO, "");
				if (!requestInfo.isEmpty())
				{
					try
					{
						NetworkRequestHandler.getInstance(context);
						NetworkRequestHandler.updateTecHash(api, this.product, JsonUtil.fromJson(this.gson, requestInfo, TecHashRequest.class));
					}
					catch (ConfigParseException ignored)
					{
						return Job.Result.FAILURE;
					}
				}
				return Job.Result.SUCCESS;
			}
	
			// No network request: the hash comes from the payload and only the local check runs,
			// although the API client was still built above.
			case TYPE_TEC_HASH_UPDATE_CHECK:
			{
				final String requestInfo = jobBundle.getString(REQUEST_INFO, "");
				if (!requestInfo.isEmpty())
				{
					try
					{
						final TecHashRequest request = JsonUtil.fromJson(this.gson, requestInfo, TecHashRequest.class);
						TermsAndConditionsManager.getInstance(context).checkAndUpdateHash(request.hash);
					}
					catch (ConfigParseException ignored)
					{
						return Job.Result.FAILURE;
					}
				}
				return Job.Result.SUCCESS;
			}
	
			// Parsed here and handed to topUp together with the api.
			case TYPE_TOP_UP:
			{
				final String requestInfo = jobBundle.getString(REQUEST_INFO, "");
				if (!requestInfo.isEmpty())
				{
					try
					{
						NetworkRequestHandler.getInstance(context);
						NetworkRequestHandler.topUp(api, this.product, JsonUtil.fromJson(this.gson, requestInfo, TopUpRequest.class));
					}
					catch (ConfigParseException ignored)
					{
						return Job.Result.FAILURE;
					}
				}
				return Job.Result.SUCCESS;
			}

			// Once the server accepts the code, a sync job is scheduled with exponential backoff
			// before the success event is posted; a failure posts SHARE_REDEEM_FAILED and
			// schedules nothing.
			case TYPE_REDEEM_SHARE:
			{
				final String requestInfo = jobBundle.getString(REQUEST_INFO, "");
				if (!requestInfo.isEmpty())
				{
					try
					{
						NetworkRequestHandler handler = NetworkRequestHandler.getInstance(context);
						final RedeemShareRequest request = JsonUtil.fromJson(this.gson, requestInfo, RedeemShareRequest.class);
						try
						{
							api.referrerUpdate(this.product, request.shareCode, new UselessEmptyPojo()).execute();
							scheduleWithBackoff(handler.context, TYPE_SYNC);
							EventDispatcher.post(new AppEvent(AppEvent.AppEventType.SHARE_REDEEM_SUCCESS));
						}
						catch (Exception connectionError)
						{
							new StringBuilder("Referrer code conn error: ").append(connectionError.getMessage());
							EventDispatcher.post(new AppEvent(AppEvent.AppEventType.SHARE_REDEEM_FAILED));
						}
						this.markDone(TYPE_REDEEM_SHARE);
					}
					catch (ConfigParseException ignored)
					{
						return Job.Result.FAILURE;
					}
				}
				return Job.Result.SUCCESS;
			}

			// Parsed here and handed to updateDeviceInfo together with the api.
			case TYPE_DEVICE_INFO_UPDATE:
			{
				final String requestInfo = jobBundle.getString(REQUEST_INFO, "");
				if (!requestInfo.isEmpty())
				{
					try
					{
						NetworkRequestHandler.getInstance(context);
						NetworkRequestHandler.updateDeviceInfo(api, this.product, JsonUtil.fromJson(this.gson, requestInfo, DeviceInfoRequest.class));
					}
					catch (ConfigParseException ignored)
					{
						return Job.Result.FAILURE;
					}
				}
				return Job.Result.SUCCESS;
			}
		}

		// Reached only for a type that no case above handles.
		return Job.Result.FAILURE;
	}

	/**
	 * An unsupported type or a payload that fails to serialize gives null extras, and then nothing
	 * is scheduled and the caller gets no error. A payload of the wrong class for its type throws
	 * ClassCastException from buildJobRequest.
	 */
	public static void schedule(final Context context, final String jobType, final Object payload)
	{
		final PersistableBundleCompat extras = buildJobRequest(jobType, payload);
		if (extras == null)
		{
			return;
		}
		JobScheduler.getInstance(context);
		JobScheduler.scheduleJobWithExtras(jobType, extras);
	}

	/**
	 * Schedules a periodic job with no payload every intervalMs, clamped by JobScheduler. Nothing is
	 * added if a job of this type is already scheduled with that interval.
	 */
	public static void scheduleAt(final Context context, long intervalMs, final String jobType)
	{
		final PersistableBundleCompat extras = buildJobRequest(jobType, null);
		if (extras == null)
		{
			return;
		}
		JobScheduler.getInstance(context);
		// The clamped value is used both for the duplicate check and for the job itself, so an
		// out-of-range request matches a job already scheduled at the clamped interval.
		intervalMs = JobScheduler.clampIntervalMs(intervalMs);
		if (JobScheduler.isScheduledAt(jobType, intervalMs)) return;

		// Flex equals the interval, so the library may run each period at any point within it.
		final JobRequest.Builder job = new JobRequest.Builder(jobType)
			.setPeriodic(intervalMs, intervalMs)
			.setExtras(extras);
		// Replaces an existing job with the same tag instead of adding a second one.
		job.setUpdateCurrent(true);
		job.build().schedule();
	}

	/**
	 * Convenience method for scheduling a job with an exponential backoff.
	 */
	public static void scheduleWithBackoff(final Context context, final String jobType)
	{
		final PersistableBundleCompat extras = buildJobRequest(jobType, null);
		if (extras == null)
		{
			return;
		}
		JobScheduler.getInstance(context);
		// With the EXPONENTIAL policy the library lengthens the wait before each retry of this
		// job.
		JobScheduler.scheduleJobWithBackoff(jobType, extras, JobRequest.BackoffPolicy.EXPONENTIAL);
	}

	/**
	 * Runs a job type that needs no payload right away.
	 */
	public static void runNow(final Context context, final String jobType)
	{
		schedule(context, jobType, null);
	}

	/**
	 * Matching is by string equality against the declared type constants, so any other job tag
	 * gives false.
	 */
	public static boolean isClientJobType(final String jobType)
	{
		return jobTypes.contains(jobType);
	}

	/**
	 * Build a job request.
	 * @return the job extras, or null for an unsupported type or a payload that cannot be serialized
	 */
	private static PersistableBundleCompat buildJobRequest(final String jobType, final Object payload)
	{
		// Type-only cases put just REQUEST_TYPE; payload cases also put JSON under REQUEST_INFO,
		// serialized with the class that onRunJob parses it back into. A serialization failure
		// leaves request null. A null jobType throws NullPointerException from the string switch.
		PersistableBundleCompat request = null;
		final com.google.gson.Gson gson = new com.google.gson.Gson();

		switch (jobType)
		{
			case TYPE_UNREG:
			{
				request = new PersistableBundleCompat();
				request.putString(REQUEST_TYPE, TYPE_UNREG);
				break;
			}

			case TYPE_UNREG_CLIENT:
			{
				request = new PersistableBundleCompat();
				request.putString(REQUEST_TYPE, TYPE_UNREG_CLIENT);
				break;
			}

			case TYPE_RESET_HARD:
			{
				request = new PersistableBundleCompat();
				request.putString(REQUEST_TYPE, TYPE_RESET_HARD);
				break;
			}

			case TYPE_RESET_SOFT:
			{
				request = new PersistableBundleCompat();
				request.putString(REQUEST_TYPE, TYPE_RESET_SOFT);
				break;
			}

			case TYPE_RESET_PURCHASES:
			{
				request = new PersistableBundleCompat();
				request.putString(REQUEST_TYPE, TYPE_RESET_PURCHASES);
				break;
			}

			case TYPE_SYNC:
			{
				request = new PersistableBundleCompat();
				request.putString(REQUEST_TYPE, TYPE_SYNC);
				break;
			}

			case TYPE_FULL_SYNC:
			{
				request = new PersistableBundleCompat();
				request.putString(REQUEST_TYPE, TYPE_FULL_SYNC);
				break;
			}

			case TYPE_PURCHASE:
			{
				// The cast throws ClassCastException when the caller passes another class; this
				// holds for every payload case except device info.
				final PurchaseRequest purchaseRequest = (PurchaseRequest) payload;
				try
				{
					String requestInfo = JsonUtil.toJson(gson, purchaseRequest, PurchaseRequest.class);

					request = new PersistableBundleCompat();
					request.putString(REQUEST_TYPE, TYPE_PURCHASE);
					request.putString(REQUEST_INFO, requestInfo);
				}
				catch (ConfigParseException ignored)
				{
				}
				break;
			}

			case TYPE_BALANCE:
			{
				request = new PersistableBundleCompat();
				request.putString(REQUEST_TYPE, TYPE_BALANCE);
				break;
			}

			case TYPE_TEC_GET_HASH:
			{
				request = new PersistableBundleCompat();
				request.putString(REQUEST_TYPE, TYPE_TEC_GET_HASH);
				break;
			}

			case TYPE_HISTORY:
			{
				request = new PersistableBundleCompat();
				request.putString(REQUEST_TYPE, TYPE_HISTORY);
				break;
			}

			case TYPE_GET_SHARE_CODE:
			{
				request = new PersistableBundleCompat();
				request.putString(REQUEST_TYPE, TYPE_GET_SHARE_CODE);
				break;
			}

			case TYPE_REDEEM_SHARE:
			{
				final RedeemShareRequest redeemShareRequest = (RedeemShareRequest) payload;
				try
				{
					String requestInfo = JsonUtil.toJson(gson, redeemShareRequest, RedeemShareRequest.class);

					request = new PersistableBundleCompat();
					request.putString(REQUEST_TYPE, TYPE_REDEEM_SHARE);
					request.putString(REQUEST_INFO, requestInfo);
				}
				catch (ConfigParseException ignored)
				{
				}
				break;
			}

			case TYPE_TOP_UP:
			{
				final TopUpRequest topUpRequest = (TopUpRequest) payload;
				try
				{
					String requestInfo = JsonUtil.toJson(gson, topUpRequest, TopUpRequest.class);

					request = new PersistableBundleCompat();
					request.putString(REQUEST_TYPE, TYPE_TOP_UP);
					request.putString(REQUEST_INFO, requestInfo);
				}
				catch (ConfigParseException ignored)
				{
				}
				break;
			}

			case TYPE_DEVICE_INFO_UPDATE:
			{
				try
				{
					// Device info is the one payload that is not cast first; it goes to toJson as
					// a plain Object with DeviceInfoRequest as the target type.
					String requestInfo = JsonUtil.toJson(gson, payload, DeviceInfoRequest.class);

					request = new PersistableBundleCompat();
					request.putString(REQUEST_TYPE, TYPE_DEVICE_INFO_UPDATE);
					request.putString(REQUEST_INFO, requestInfo);
				}
				catch (ConfigParseException ignored)
				{
				}
				break;
			}

			case TYPE_TEC_HASH_UPDATE_CHECK:
			{
				final TecHashRequest tecHashRequest = (TecHashRequest) payload;
				try
				{
					String requestInfo = JsonUtil.toJson(gson, tecHashRequest, TecHashRequest.class);

					request = new PersistableBundleCompat();
					request.putString(REQUEST_TYPE, TYPE_TEC_HASH_UPDATE_CHECK);
					request.putString(REQUEST_INFO, requestInfo);
				}
				catch (ConfigParseException ignored)
				{
				}
				break;
			}

			case TYPE_TEC_HASH_UPDATE:
			{
				final TecHashRequest tecHashRequest = (TecHashRequest) payload;
				try
				{
					String requestInfo = JsonUtil.toJson(gson, tecHashRequest, TecHashRequest.class);

					request = new PersistableBundleCompat();
					request.putString(REQUEST_TYPE, TYPE_TEC_HASH_UPDATE);
					request.putString(REQUEST_INFO, requestInfo);
				}
				catch (ConfigParseException ignored)
				{
				}
				break;
			}

			case TYPE_UPLOAD_LOGS:
			{
				request = new PersistableBundleCompat();
				request.putString(REQUEST_TYPE, TYPE_UPLOAD_LOGS);
				break;
			}

			case TYPE_UPLOAD_LOGS_NOW:
			{
				request = new PersistableBundleCompat();
				request.putString(REQUEST_TYPE, TYPE_UPLOAD_LOGS_NOW);
				break;
			}

			case TYPE_REG_PHASE_TWO:
			{
				PhaseTwoRequest phaseTwoRequest = (PhaseTwoRequest) payload;
				try
				{
					String requestInfo = JsonUtil.toJson(gson, phaseTwoRequest, PhaseTwoRequest.class);
					request = new PersistableBundleCompat();
					request.putString(REQUEST_TYPE, TYPE_REG_PHASE_TWO);
					request.putString(REQUEST_INFO, requestInfo);
				}
				catch (ConfigParseException ignored)
				{
				}
				break;
			}

			case TYPE_REG_PHASE_ONE:
			{
				PhaseOneRequest phaseOneRequest = (PhaseOneRequest) payload;
				try
				{
					String requestInfo = JsonUtil.toJson(gson, phaseOneRequest, PhaseOneRequest.class);
					request = new PersistableBundleCompat();
					request.putString(REQUEST_TYPE, TYPE_REG_PHASE_ONE);
					request.putString(REQUEST_INFO, requestInfo);
				}
				catch (ConfigParseException ignored)
				{
				}
				break;
			}

			case TYPE_SEND_CLIENT_EVENTS:
			{
				// onRunJob parses this JSON back into ClientEvents before choosing between the
				// regular and the pre-registration endpoint.
				ClientEvents events = (ClientEvents) payload;
				try
				{
					String requestInfo = JsonUtil.toJson(gson, events, ClientEvents.class);
					request = new PersistableBundleCompat();
					request.putString(REQUEST_TYPE, TYPE_SEND_CLIENT_EVENTS);
					request.putString(REQUEST_INFO, requestInfo);
				}
				catch (ConfigParseException ignored)
				{
				}
				break;
			}
		}

		return request;
	}
	
	/**
	 * Chooses the reg info for the client: the account's, passed through
	 * NetworkReset.createRegistration, when registered; otherwise, or when that raises
	 * EncryptionException, a fixed app reg id and key. Any RuntimeException while building is
	 * posted as an ErrorEvent on the default EventBus and turned into null.
	 */
	private static RequestAPI createApi(final Context context)
	{
		RegInfo info = Account.getInstance(context).getRegInfo();

		RequestAPI api;
		try
		{
			try
			{
				if (Account.getInstance(context).isRegistered())
				{
					api = createApiForRegInfo(context, NetworkReset.createRegistration(context, info).regInfo);
				}
				else
				{
					RegInfo defaultInfo = new RegInfo();
					defaultInfo.setRegid("APP_REG_ID_PLACEHOLDER");
					defaultInfo.setRegkey("REG_KEY_PLACEHOLDER");
					api = createApiForRegInfo(context, defaultInfo);
				}
			}
			catch (EncryptionException ignored)
			{
				RegInfo defaultInfo = new RegInfo();
				defaultInfo.setRegid("APP_REG_ID_PLACEHOLDER");
				defaultInfo.setRegkey("REG_KEY_PLACEHOLDER");
				api = createApiForRegInfo(context, defaultInfo);
			}

			// Checked on every API build, so a tracking opt-out takes effect on the next job run;
			// tracking is only ever switched off here, never on.
			if (UserSettings.getInstance(context).isTrackingDisabled())
			{
				com.adjust.sdk.Adjust.setEnabled(false);
			}

			return api;
		}
		catch (RuntimeException ex)
		{
			org.greenrobot.eventbus.EventBus.getDefault().post(new ErrorEvent(Thread.currentThread().getName(), ex));
			return null;
		}
	}
	
	/**
	 * Each call builds a new OkHttp client and Retrofit instance, so nothing is shared between
	 * jobs or between the two clients of a phase-two run.
	 */
	private static RequestAPI createApiForRegInfo(final Context context, final RegInfo info)
	{
		final Context appContext = context.getApplicationContext();
		String server = (String) ConfigurationManager.getInstance(context).getResourceValue(R.string.server, ConfigurationManager.ValueType.string);
		Retrofit.Builder builder = new Retrofit.Builder();
		
		// ensure a final '/'
		builder.baseUrl(server + "/");

		// Both timeouts come from configuration as Integer milliseconds and are widened to long.
		final long connectionTimeout = ((Integer) ConfigurationManager.getInstance(appContext).getResourceValue(R.integer.timeout_connection_ms, ConfigurationManager.ValueType.integer)).intValue();
		final long readTimeout = ((Integer) ConfigurationManager.getInstance(appContext).getResourceValue(R.integer.timeout_read_ms, ConfigurationManager.ValueType.integer)).intValue();
		SSLSocketFactory sslFactory = SslConfigurer.createSslSocketFactory(appContext);
		X509TrustManager trustManager = SslConfigurer.createTrustManager(appContext);

		OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
		httpClient.connectTimeout(connectionTimeout, TimeUnit.MILLISECONDS);
		httpClient.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
		// OkHttp runs application interceptors in the order they are added on the way out, so
		// ErrorInterceptor, added last, sits nearest the network and sees each response first.
		httpClient.addInterceptor(new DeviceInfoInterceptor(appContext));
		httpClient.addInterceptor(new ApiKeyInterceptor(appContext));
		httpClient.addInterceptor(new RegInfoInterceptor(info));
		httpClient.addInterceptor(new LocaleInterceptor(appContext));
		httpClient.addInterceptor(new ErrorInterceptor(appContext));
		
		// The custom SSL setup is applied only when both the factory and the trust manager exist;
		// otherwise the client keeps OkHttp's default TLS handling.
		if (sslFactory != null && trustManager != null)
		{
			httpClient.sslSocketFactory(sslFactory, trustManager);
		}
		builder.client(httpClient.build());
		
		builder.addCallAdapterFactory(new ErrorHandlingCallAdapterFactory());
		
		// Retrofit tries converter factories in the order they are added, so
		// NullOnEmptyBodyConverterFactory gets each response body before Gson does.
		builder.addConverterFactory(new NullOnEmptyBodyConverterFactory());
		builder.addConverterFactory(GsonConverterFactory.create(new com.google.gson.Gson()));
		
		return builder.build().create(RequestAPI.class);
	}

	/**
	 * Sets the status that the in-progress check in onRunJob reads for jobType.
	 */
	public static void markDone(final String jobType)
	{
		RequestStatusUtil.setStatus(jobType, "com.veldetia.smpl.util.RequestStatus.DONE");
	}

}
