/*
 * Response shape whose response_data holds a list of NameValue entries.
 */
package com.ixvorix.pacer.networking;

import com.ixvorix.pacer.model.NameValue;

import java.util.List;

public class RunsIdResponse extends BaseResponse {
    public List<NameValue> response_data;
}
