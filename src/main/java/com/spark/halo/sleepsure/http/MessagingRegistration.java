/*
 * A Firebase messaging service subclass that adds no behavior to its base.
 */
package com.spark.halo.sleepsure.http;

import com.google.firebase.messaging.FirebaseMessagingService;

public class MessagingRegistration extends FirebaseMessagingService {
}
