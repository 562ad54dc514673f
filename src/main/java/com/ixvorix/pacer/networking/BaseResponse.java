/*
 * Common reply envelope with response_code and response_description, extended by the typed
 * responses.
 */
package com.ixvorix.pacer.networking;

import org.codehaus.jackson.annotate.JsonProperty;

public class BaseResponse {


    @JsonProperty(value = "response_code")
    public String responseCode;
    @JsonProperty(value = "response_description")
    public String responseDescription;
}
