package com.ixvorix.pacer.networking;

/**
 * Wraps the model SocialLoginResponse in the standard response envelope.
 */
public class SocialLoginResponse extends BaseResponse {
    public com.ixvorix.pacer.model.SocialLoginResponse response_data;
}
