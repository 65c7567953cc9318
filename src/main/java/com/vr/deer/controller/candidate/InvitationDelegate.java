/*
 * Callbacks for accepting or removing an invitation list item.
 */
package com.vr.deer.controller.candidate;

public interface InvitationDelegate {
    void acceptInvitation(InvitationListItem invitation);
    void removeInvitation(InvitationListItem invitation);
}
