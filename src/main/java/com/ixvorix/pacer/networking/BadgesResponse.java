/*
 * Server reply whose response_data is a list of badges.
 */
package com.ixvorix.pacer.networking;

import com.ixvorix.pacer.model.Badge;

import java.util.List;

public class BadgesResponse extends BaseResponse {
    public List<Badge> response_data;
}
