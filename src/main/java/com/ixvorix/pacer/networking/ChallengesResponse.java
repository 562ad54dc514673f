/*
 * Server reply whose response_data is a list of challenges.
 */
package com.ixvorix.pacer.networking;

import com.ixvorix.pacer.model.Challenge;

import java.util.List;

public class ChallengesResponse extends BaseResponse {
    public List<Challenge> response_data;
}
