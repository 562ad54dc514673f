/*
 * Server reply wrapping the model login payload as response_data.
 */
package com.ixvorix.pacer.networking;

public class LoginResponse extends BaseResponse {
    public com.ixvorix.pacer.model.LoginResponse response_data;
}
