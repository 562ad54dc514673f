/*
 * Server reply whose response_data is a single run.
 */
package com.ixvorix.pacer.networking;

import com.ixvorix.pacer.model.Run;

public class GetRunResponse extends BaseResponse {
    public Run response_data;
}
