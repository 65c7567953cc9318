/*
 * Request body replying to an invitation, sent under the keys state and invitation_id. The enum is
 * stored as its integer: accept as 1 and reject as 2.
 */
package com.vr.deer.fetch.models;

public class InvitationReply {
   private Integer state;
   private Integer invitation_id;

   /**
    * state must not be null, since its value is read directly.
    */
   public InvitationReply(Integer id, State state){
       this.state = state.value;
       this.invitation_id = id;
   }

    public enum State {
        accept(1),
        reject(2);
        private Integer value;
        private State(Integer val){
            this.value = val;
        }
    }
}
