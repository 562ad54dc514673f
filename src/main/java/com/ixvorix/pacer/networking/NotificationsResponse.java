/*
 * Server reply whose response_data is a list of notifications.
 */
package com.ixvorix.pacer.networking;

import com.ixvorix.pacer.model.Notification;

import java.util.List;

public class NotificationsResponse extends BaseResponse {
    public List<Notification> response_data;
}
