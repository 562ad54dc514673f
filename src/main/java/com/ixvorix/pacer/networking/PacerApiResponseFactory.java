/*
 * Turns a parsed JsonResponseFactory into an error message or null. It returns a descriptive
 * message when the map is missing or has no response_code. It returns null when the code equals
 * 0000, and otherwise returns the code itself.
 */
package com.ixvorix.pacer.networking;

public class PacerApiResponseFactory{

    public static String checkError(JsonResponseFactory jsonResponseFactory) {
        String errorMessage;
        if(jsonResponseFactory.map==null){
            errorMessage = "Internal Error: response = ["+jsonResponseFactory.response+"]";
        }else {
            if(jsonResponseFactory.map.containsKey("response_code")){
                // The response code is returned as the message, so a caller sees a code such as
                // 1001 rather than text.
                errorMessage = (String)jsonResponseFactory.map.get("response_code");
                if(errorMessage.equalsIgnoreCase("0000"))
                    errorMessage=null;
            }else{
                errorMessage ="Response format is error: response = ["+jsonResponseFactory.response+"]";
            }
        }
        return errorMessage;
    }
}
