package com.pellavo.paythunderexpress.model.responses;

/**
 * Response object for AddLoyaltyCard service.
 */
public class AddLoyaltyCardResponse extends BaseResponse {
}
