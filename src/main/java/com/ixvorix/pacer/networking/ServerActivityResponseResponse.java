/*
 * Response shape whose response_data holds a list of ServerActivity entries.
 */
package com.ixvorix.pacer.networking;

import com.ixvorix.pacer.model.ServerActivity;

import java.util.List;

public class ServerActivityResponseResponse extends BaseResponse {

    public List<ServerActivity> response_data;
}
