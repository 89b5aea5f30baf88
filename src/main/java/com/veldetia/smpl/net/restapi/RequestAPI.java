/*
 * Retrofit builds the implementation from these annotations: each method fills the {product}
 * segment and the query parameters into a URL relative to the base URL and returns an unexecuted
 * Call, so nothing is sent until execute or enqueue runs it.
 */
package com.veldetia.smpl.net.restapi;

import com.veldetia.smpl.pojo.Balance;
import com.veldetia.smpl.pojo.ClientEvents;
import com.veldetia.smpl.pojo.DeviceInfo;
import com.veldetia.smpl.pojo.HistoryPackets;
import com.veldetia.smpl.pojo.RegisterPhaseTwoResponse;
import com.veldetia.smpl.pojo.ShareCode;
import com.veldetia.smpl.pojo.SyncInfo;
import com.veldetia.smpl.pojo.TermsAndConditionsHash;
import com.veldetia.smpl.pojo.UselessEmptyPojo;

import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * The operator's subscriber API. The first argument of every call is the product path segment
 * (R.string.product); the reg id and key travel in the RegInfoInterceptor headers.
 */
public interface RequestAPI
{
	@POST("{product}/registration/phase-one")
	Call<Void> registerPhaseOne(@Path("product") String product, @Body DeviceInfo deviceInfo, @Query("msisdn") String msisdn);

	/**
	 * The body is a UselessEmptyPojo while code and token go in the query string; the reply
	 * carries both the new RegInfo and the first SyncInfo.
	 */
	@POST("{product}/registration/phase-two")
	Call<RegisterPhaseTwoResponse> registerPhaseTwo(@Path("product") String product, @Body UselessEmptyPojo body, @Query("code") String authCode, @Query("token") String token);

	/**
	 * Retrofit writes the boolean and the int as text, e.g. force=true&tz=-240, and leaves view
	 * out when packetViewPref is null.
	 */
	@GET("{product}/sync")
	Call<SyncInfo> sync(@Path("product") String product, @Query("force") boolean forceRequest, @Query("tz") int timeZoneOffset, @Query("view") String packetViewPref);

	/**
	 * Has no body; like sync, it replies with a whole SyncInfo.
	 */
	@POST("{product}/purchase")
	Call<SyncInfo> purchase(@Path("product") String product, @Query("payment") String paymentMethod, @Query("packet") String packetId);

	@POST("{product}/report")
	Call<Void> report(@Path("product") String product, @Body ClientEvents events);

	/**
	 * Same event batch as report, posted under the prereg path.
	 */
	@POST("{product}/prereg/report")
	Call<Void> preRegReport(@Path("product") String product, @Body ClientEvents events);

	/**
	 * The RequestBody is sent as given, with its own content type.
	 */
	@POST("{product}/logs")
	Call<Void> upload(@Path("product") String product, @Body RequestBody body);

	@POST("{product}/prereg/logs")
	Call<Void> preRegUpload(@Path("product") String product, @Body RequestBody body);

	@DELETE("{product}/registration")
	Call<Void> unRegister(@Path("product") String product);

	@GET("{product}/balance")
	Call<Balance> balance(@Path("product") String product);

	@GET("{product}/history")
	Call<HistoryPackets> history(@Path("product") String product);

	@GET("{product}/share")
	Call<ShareCode> share(@Path("product") String product);

	@POST("{product}/share/redeem")
	Call<Void> referrerUpdate(@Path("product") String product, @Query("code") String shareCode, @Body UselessEmptyPojo body);

	@GET("{product}/terms")
	Call<TermsAndConditionsHash> tecHash(@Path("product") String product);

	@POST("{product}/terms")
	Call<Void> tecHashUpdate(@Path("product") String product, @Query("hash") String hash, @Body UselessEmptyPojo body);

	/**
	 * The float amount goes into the query through its string form, e.g. 12.5f gives amount=12.5.
	 */
	@POST("{product}/topup")
	Call<Balance> topUp(@Path("product") String product, @Query("msisdn") String msisdn, @Query("amount") float amount, @Query("voucher") String voucher);

	@PUT("{product}/device")
	Call<Void> deviceInfoUpdate(@Path("product") String product, @Body DeviceInfo info);
}
