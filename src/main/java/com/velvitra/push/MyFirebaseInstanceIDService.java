/*
 * Receives instance-ID token refreshes; the new token is fetched and written only to the verbose
 * log, with nothing else done with it.
 */
package com.velvitra.push;

import com.velvitra.utils.Logger;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Logger.logVerbose("MyFirebaseIIDService", "Refreshed token: " + refreshedToken);
    }
}
