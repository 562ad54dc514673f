/*
 * Server reply whose response_data is a list of users.
 */
package com.ixvorix.pacer.networking;

import com.ixvorix.pacer.model.User;

import java.util.List;

public class MyFriendsResponse extends BaseResponse {
    public List<User> response_data;
}
