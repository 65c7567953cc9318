/*
 * Callbacks a past-invitation row sends to its host: invite clicks and countdown state.
 */
package com.vr.deer.controller.pastInvitations;

import android.view.View;

public interface PastInvitationDelegate {
    void onItemClick(View view, int position);

    void invitationIsCounting(boolean isCounting);
}
