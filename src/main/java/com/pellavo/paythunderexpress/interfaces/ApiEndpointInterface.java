/*
 * Declares the app's HTTP API for Retrofit 1, which builds an implementation at runtime from these
 * annotations, so each method's path, query, body and field annotations become one request.
 * Methods ending in a Callback are asynchronous: Retrofit later calls the callback's success or
 * failure, on Android by default on the main thread. The three methods with a return type block
 * the calling thread and throw RetrofitError on failure, so they must run off the main thread.
 * Most bodies are caller-built TypedInput payloads; the last four endpoints send one form field
 * instead.
 */
package com.pellavo.paythunderexpress.interfaces;

import com.pellavo.paythunderexpress.model.ChangePasswordHttpModel;
import com.pellavo.paythunderexpress.model.ChatMessage;
import com.pellavo.paythunderexpress.model.CountryModel;
import com.pellavo.paythunderexpress.model.RespHttpGetImageCard;
import com.pellavo.paythunderexpress.model.ResponseCardList;
import com.pellavo.paythunderexpress.model.responses.ActionListResponse;
import com.pellavo.paythunderexpress.model.responses.ActivateFingerprintResponse;
import com.pellavo.paythunderexpress.model.responses.AddLoyaltyCardResponse;
import com.pellavo.paythunderexpress.model.responses.BaseResponse;
import com.pellavo.paythunderexpress.model.responses.CancelPayResponse;
import com.pellavo.paythunderexpress.model.responses.CardsListResponse;
import com.pellavo.paythunderexpress.model.responses.CardsTemplatesListResponse;
import com.pellavo.paythunderexpress.model.responses.CheckAwardResponse;
import com.pellavo.paythunderexpress.model.responses.CommonResponse;
import com.pellavo.paythunderexpress.model.responses.ConfirmRegisterResponse;
import com.pellavo.paythunderexpress.model.responses.DirectionResponse;
import com.pellavo.paythunderexpress.model.responses.GeocodeResponse;
import com.pellavo.paythunderexpress.model.responses.GetCardNFCResponse;
import com.pellavo.paythunderexpress.model.responses.GetDataTemplateNFC;
import com.pellavo.paythunderexpress.model.responses.GetKeysResponse;
import com.pellavo.paythunderexpress.model.responses.GetOpResponse;
import com.pellavo.paythunderexpress.model.responses.GetProfileResponse;
import com.pellavo.paythunderexpress.model.responses.KeysListResponse;
import com.pellavo.paythunderexpress.model.responses.LoginResponse;
import com.pellavo.paythunderexpress.model.responses.ManageMPIN_1Response;
import com.pellavo.paythunderexpress.model.responses.ManageMPIN_2Response;
import com.pellavo.paythunderexpress.model.responses.MenusListResponse;
import com.pellavo.paythunderexpress.model.responses.MerchantOffersResponse;
import com.pellavo.paythunderexpress.model.responses.MerchantsListResponse;
import com.pellavo.paythunderexpress.model.responses.MyCouponsResponse;
import com.pellavo.paythunderexpress.model.responses.MyOperationListResponse;
import com.pellavo.paythunderexpress.model.responses.MyRecentOperationResponse;
import com.pellavo.paythunderexpress.model.responses.OperationListResponse;
import com.pellavo.paythunderexpress.model.responses.OrderTaxiResponse;
import com.pellavo.paythunderexpress.model.responses.PayResponse;
import com.pellavo.paythunderexpress.model.responses.PaymentDataResponse;
import com.pellavo.paythunderexpress.model.responses.QuieroResponse;
import com.pellavo.paythunderexpress.model.responses.RegisterResponse;
import com.pellavo.paythunderexpress.model.responses.SaveProfileResponse;
import com.pellavo.paythunderexpress.model.responses.ServiceStatusResponse;
import com.pellavo.paythunderexpress.model.responses.SimpleResponse;
import com.pellavo.paythunderexpress.model.responses.StartChatResponse;
import com.pellavo.paythunderexpress.model.responses.StartChatWebResponse;
import com.pellavo.paythunderexpress.model.responses.TaxiListResponse;
import com.pellavo.paythunderexpress.model.responses.TransferFundsResponse;
import com.pellavo.paythunderexpress.model.responses.ValueURLResponse;
import com.pellavo.paythunderexpress.model.responses.ViewEnrolledFriendsResponse;

import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.mime.TypedInput;

/**
 * Paths carry no host; each resolves against the endpoint of the RestAdapter that creates the
 * implementation, so the /json and /alpha calls reach whatever server that adapter names.
 */
public interface ApiEndpointInterface {
	
	/**
	 * Retrofit keeps the fixed sensor=true from the path and appends latlng after it, giving
	 * /json?sensor=true&latlng= followed by params; the value is URL-encoded, so the caller passes
	 * it raw.
	 */
	@GET("/json?sensor=true")
	void createGetAddressRequest(@Query("latlng") String params, Callback<GeocodeResponse> cb);

	/**
	 * Blocking form of the call above with the same URL; it returns the parsed GeocodeResponse or
	 * throws RetrofitError instead of using a callback.
	 */
	@GET("/json?sensor=true")
	GeocodeResponse createSyncGetAddressRequest(@Query("latlng") String params);

	/**
	 * mode=driving is fixed by the path; origin, destination and key are appended in parameter
	 * order, and any of them passed as null is left out by Retrofit.
	 */
	@GET("/json?mode=driving")
	void createDirecctionTimeRequest(@Query("origin") String params, @Query("destination") String params2, @Query("key") String params3, Callback<DirectionResponse> cb);

    /**
     * The converter builds the generic List<CountryModel> from the callback's declared type, so
     * the response body must be an array it can map.
     */
    @GET("/alpha")
    void createGetDefaultLocationRequest(@Query("codes") String params, Callback<List<CountryModel>> cb);

    /**
     * Synchronous form of the codes lookup; the list comes straight from the converter, and errors
     * surface as a thrown RetrofitError.
     */
    @GET("/alpha")
    List<CountryModel> createSyncGetDefaultLocationRequest(@Query("codes") String params);

    /**
     * bin travels in the query string because this GET has no body.
     */
    @GET("/getCardImg")
    void createGetImageRequest(@Query("bin") String params, Callback<RespHttpGetImageCard> cb);

    /**
     * As with every TypedInput body here, the bytes and mime type of params are sent unchanged and
     * the converter is bypassed, so the caller must encode the payload itself.
     */
    @POST("/preregister")
    void createRegisterRequest(@Body TypedInput params, Callback<RegisterResponse> cb);

    @POST("/getProfileS")
    void createGetProfileRequest(@Body TypedInput params, Callback<GetProfileResponse> cb);

    @POST("/updateProfileS")
    void createSaveProfileRequest(@Body TypedInput params, Callback<SaveProfileResponse> cb);

    /**
     * Shares ConfirmRegisterResponse with the next method; only the path differs.
     */
    @POST("/confirm.Mobile")
    void createConfirmMobileRequest(@Body TypedInput params, Callback<ConfirmRegisterResponse> cb);

    @POST("/confirmUser.Mobile")
    void createConfirmRegisterRequest(@Body TypedInput params, Callback<ConfirmRegisterResponse> cb);

    @POST("/validate.Mobile")
    void createValidateMobileRequest(@Body TypedInput params, Callback<RegisterResponse> cb);

    @POST("/activate.fingerprint")
    void createFingerprintRequest(@Body TypedInput params, Callback<ActivateFingerprintResponse> cb);

    @POST("/login")
    void createLoginRequest(@Body TypedInput params, Callback<LoginResponse> cb);

    @POST("/orderTaxi")
    void createOrderTaxiRequest(@Body TypedInput params, Callback<OrderTaxiResponse> cb);

    @POST("/startChat")
    void createStartChatRequest(@Body TypedInput params, Callback<StartChatResponse> cb);

    @POST("/viewChatWeb")
    void createStartChatWebRequest(@Body TypedInput params, Callback<StartChatWebResponse> cb);

    /**
     * Same /sendMessage path as the synchronous method below, but here the caller supplies
     * already-encoded bytes.
     */
    @POST("/sendMessage")
    void createAsyncChatMessageRequest(@Body TypedInput params, Callback<CommonResponse> cb);

    /**
     * Unlike the async variant, the ChatMessage object is serialized by the adapter's converter,
     * so its wire format depends on that converter rather than the caller; this call blocks and
     * throws RetrofitError on failure.
     */
    @POST("/sendMessage")
    CommonResponse createSyncChatMessageRequest(@Body ChatMessage params);

    @POST("/listTaxies")
    void createTaxiesListRequest(@Body TypedInput params, Callback<TaxiListResponse> cb);

    @POST("/sendRating")
    void createRatingTaxiRequest(@Body TypedInput params, Callback<CommonResponse> cb);

    @POST("/list")
    void createLoadMerchantsListRequest(@Body TypedInput params, Callback<MerchantsListResponse> cb);

    @POST("/getMenus")
    void createGetMenusRequest(@Body TypedInput params, Callback<MenusListResponse> cb);

    @POST("/addFavorito")
    void createADDFavRequest(@Body TypedInput params, Callback<BaseResponse> cb);

    @POST("/deleteFavorito")
    void createDELFavRequest(@Body TypedInput params, Callback<BaseResponse> cb);

    @POST("/currentOP")
    void createGetRecentOperationRequest(@Body TypedInput params, Callback<MyRecentOperationResponse> cb);

    @POST("/getOP")
    void createGetOperationRequest(@Body TypedInput params, Callback<GetOpResponse> cb);

    @POST("/listCS")
    void createLoadCardsListRequest(@Body TypedInput params, Callback<CardsListResponse> cb);

    @POST("/set.Mpin.1")
    void createManageMPIN_1Request(@Body TypedInput params, Callback<ManageMPIN_1Response> cb);

    @POST("/set.Mpin.2")
    void createManageMPIN_2Request(@Body TypedInput params, Callback<ManageMPIN_2Response> cb);

    /**
     * Shares /pt_auth with createPayCancelRequest, so only the request body tells the server which
     * action is meant; here the reply is parsed as PayResponse.
     */
    @POST("/pt_auth")
    void createPayRequest(@Body TypedInput params, Callback<PayResponse> cb);

    @POST("/quiero")
    void createQuieroRequest(@Body TypedInput params, Callback<QuieroResponse> cb);

    @POST("/listActions")
    void createGetActionsRequest(@Body TypedInput params, Callback<ActionListResponse> cb);

    @POST("/serviceStatusCli")
    void createStatusServiceRequest(@Body TypedInput params, Callback<ServiceStatusResponse> cb);

    @POST("/clienteCancelaServicio")
    void createCancelServiceRequest(@Body TypedInput params, Callback<BaseResponse> cb);

    @POST("/listOfertas")
    void createGetMerchantOffersRequest(@Body TypedInput params, Callback<MerchantOffersResponse> cb);

    @POST("/enrollFriends")
    void createEnrollFriendsRequest(@Body TypedInput params, Callback<BaseResponse> cb);
    
    @POST("/viewEnrolledFriends")
    void createViewEnrolledFriendsRequest(@Body TypedInput params, Callback<ViewEnrolledFriendsResponse> cb);

    @POST("/checkCode")
    void createCheckAwardRequest(@Body TypedInput params, Callback<CheckAwardResponse> cb);

    @POST("/addLoyalty")
    void createAddLoyaltyCardRequest(@Body TypedInput params, Callback<AddLoyaltyCardResponse> cb);

    @POST("/getOperations")
    void createGetOperationsDoneRequest(@Body TypedInput params, Callback<MyOperationListResponse> cb);

    @POST("/listOperations")
    void createGetOperationsRequest(@Body TypedInput params, Callback<OperationListResponse> cb);

    /**
     * Same reply type as the next call; the two differ only in path.
     */
    @POST("/listT")
    void createLoadTemplateCardsListRequest(@Body TypedInput params, Callback<CardsTemplatesListResponse> cb);

    @POST("/listTtype")
    void createLoadTemplateLoyaltyCardsListRequest(@Body TypedInput params, Callback<CardsTemplatesListResponse> cb);

    @POST("/listCoupons")
    void createGetMyCouponsRequest(@Body TypedInput params, Callback<MyCouponsResponse> cb);

    @POST("/listKeys")
    void createLoadKeysListRequest(@Body TypedInput params, Callback<KeysListResponse> cb);

    /**
     * The endpoint name comes entirely from the caller: id replaces {id}, and whatever that path
     * answers is mapped to ValueURLResponse; id must not be null, since Retrofit rejects null path
     * values.
     */
    @POST("/{id}")
    void createValueRequest(@Path("id") String path, @Body TypedInput params, Callback<ValueURLResponse> json);

    @POST("/reset.fingerprint")
    void createResetFingerprintRequest(@Body TypedInput params, Callback<BaseResponse> json);

    @POST("/reset.mpin")
    void createResetMPINRequest(@Body TypedInput params, Callback<BaseResponse> resp);

    @POST("/AppProcessPaymentRequest")
    void createPaymentDataRequest(@Body TypedInput params, Callback<PaymentDataResponse> resp);

    @POST("/updateRegID")
    void createUpdateRegIDRequest(@Body TypedInput params, Callback<SimpleResponse> resp);

    /**
     * Shares the CancelPayResponse reply type with the cancel call below.
     */
    @POST("/pt_vinc")
    void createPairingRequest(@Body TypedInput params, Callback<CancelPayResponse> resp);

    /**
     * Same path as createPayRequest but parsed as CancelPayResponse, so a cancel reply's fields
     * are only readable through this method.
     */
    @POST("/pt_auth")
    void createPayCancelRequest(@Body TypedInput params, Callback<CancelPayResponse> resp);

    @POST("/sendMoney")
    void createTransferFundsRequest(@Body TypedInput params, Callback<TransferFundsResponse> resp);

    @POST("/vinculaServilletero")
    void createLink4PayRequest(@Body TypedInput params, Callback<SimpleResponse> resp);

    @POST("/cardNFC")
    void createGetCardNFCRequest(@Body TypedInput params, Callback<GetCardNFCResponse> resp);

    @POST("/keysNFC")
    void createGetKeysRequest(@Body TypedInput params, Callback<GetKeysResponse> resp);

    @POST("/templateNFC")
    void createGetDataTemplateNFCRequest(@Body TypedInput params, Callback<GetDataTemplateNFC> resp);

    /**
     * Form-encoded: data is sent URL-encoded as the single field m with Content-Type
     * application/x-www-form-urlencoded, and a null data leaves the field out.
     */
    @FormUrlEncoded
    @POST("/default")
    void createDefaultRequest(@Field("m") String data, Callback<ResponseCardList> resp);

    /**
     * Same single-field form as the call above, also answered with a ResponseCardList.
     */
    @FormUrlEncoded
    @POST("/delete")
    void createDeleteRequest(@Field("m") String data, Callback<ResponseCardList> resp);

    @FormUrlEncoded
    @POST("/forgotpass")
    void createRecoverPassRequest(@Field("m") String data, Callback<BaseResponse> resp);

    @FormUrlEncoded
    @POST("/changepass")
    void createChangePassRequest(@Field("m") String data, Callback<ChangePasswordHttpModel> resp);

}
