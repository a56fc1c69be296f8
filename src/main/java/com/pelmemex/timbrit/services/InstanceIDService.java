/*
 * Re-registers the device whenever Firebase refreshes its token. It uses the current
 * Professional's id if there is one, else the current User's, else null, which registerDevice
 * turns into "anonymous".
 */
package com.pelmemex.timbrit.services;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.User;

public class InstanceIDService extends FirebaseInstanceIdService {

  @Override
  public void onTokenRefresh() {
      String userId = null;
    if (Professional.getCurrent() != null)
        userId = Professional.getCurrent().getId().toString();
    else if (User.getCurrent() != null)
        userId = User.getCurrent().getId().toString();
    InstallationService.registerDevice(this, userId);
  }
}
