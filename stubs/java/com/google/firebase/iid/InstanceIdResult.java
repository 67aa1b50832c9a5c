// Stand-in for Firebase's InstanceIdResult (com.google.firebase.iid.InstanceIdResult), which needs
// Google Play services.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getId();

    String getToken();
}
