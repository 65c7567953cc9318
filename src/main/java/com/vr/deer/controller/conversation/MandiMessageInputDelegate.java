package com.vr.deer.controller.conversation;

/**
 * Callbacks for input actions: adding attachments, starting a recording, finishing or canceling a
 * recording, and submitting text.
 */
public interface MandiMessageInputDelegate {
    void onAddAttachments();

    void onStartRecording();

    void onFinishRecording(boolean canceled);

    boolean onSubmit(CharSequence input);
}
