/*
 * A message composer view that swaps the chat library's text field for an emoji-capable one and
 * forwards sends and attachment taps to a MandiMessageInputDelegate. Holding the mic button starts
 * a voice recording, and releasing it finishes the recording, which counts as cancelled when the
 * finger moved more than 50 pixels from where it went down. A one-second RxJava ticker, started
 * with startTimer, shows the elapsed time and blinks a record icon. The touch handler and the
 * ticker share the isRecording flag: release clears it, which also stops the ticker. The delegate
 * must be set with setMessageInputDelegate before any touch, send or attachment tap, since those
 * calls use it without a null check.
 */
package com.vr.deer.controller.conversation.views;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.stfalcon.chatkit.messages.MessageInput;
import com.vr.deer.R;
import com.vr.deer.controller.conversation.MandiMessageInputDelegate;
import com.vr.deer.utils.UiUtils;

import io.reactivex.observers.DisposableObserver;
import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

public class MandiMessageInput extends MessageInput implements View.OnTouchListener, MessageInput.AttachmentsListener, MessageInput.InputListener {

    private boolean isRecording;
    private float startX;
    private float startY;
    private ImageButton mBtnCamera;
    private ImageButton mBtnMic;
    private View mRecordingView;
    private TextView mtvRecordingTime;
    private ImageView mImgRecordIcon;
    /**
     * The current ticker subscription, kept so that startTimer can dispose an earlier one and
     * onComplete can dispose itself.
     */
    private DisposableObserver mTimerDisposableObserver;
    private TextView mtvReleaseCancel;
    private LinearLayout mViewSwipeCancel;
    private MandiMessageInputDelegate mMessageInputDelegate;
    /**
     * Elapsed seconds shown in the timer; reset to 0 when a ticker starts and when it completes.
     */
    private int recordedSec = 0;



    public MandiMessageInput(Context context) {
        super(context);
        initiate(context);
    }

    public MandiMessageInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        initiate(context);
    }

    public MandiMessageInput(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initiate(context);
    }


    public com.vanniktech.emoji.EmojiEditText getEmojiEditText() {
        return (com.vanniktech.emoji.EmojiEditText) messageInput;
    }


    /**
     * Called from each constructor after the base view is built, because it copies attributes from
     * the base class's messageInput.
     */
    private void initiate(Context context){


        setInputListener(this);

        // swap the default input for an emoji-capable one with the same look
        com.vanniktech.emoji.EmojiEditText emojiEditText = new com.vanniktech.emoji.EmojiEditText(context);
        emojiEditText.setLayoutParams(messageInput.getLayoutParams());
        emojiEditText.setMaxLines(messageInput.getMaxLines());
        emojiEditText.setHint(messageInput.getHint());
        emojiEditText.setText(messageInput.getText());
        emojiEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageInput.getTextSize());
        emojiEditText.setTextColor(messageInput.getCurrentTextColor());
        emojiEditText.setHintTextColor(messageInput.getCurrentHintTextColor());
        ViewCompat.setBackground(emojiEditText, messageInput.getBackground());
        // Puts the new view in the old one's place in the layout, then repoints messageInput so
        // base-class code uses it. The text watcher is added again because the freshly created
        // view has none.
        UiUtils.replaceView(messageInput, emojiEditText);
        messageInput = emojiEditText;
        messageInput.addTextChangedListener(this);

        // Routes attachment taps to onAddAttachments below.
        this.setAttachmentsListener(this);
    }

    /**
     * Send taps go to onSubmit, which always returns true here, so the field is cleared after
     * every send; other views keep the base behaviour.
     */
    @Override
    public void onClick(View view){
        if(view.getId() == R.id.messageSendButton){
            if(this.onSubmit(this.messageInput.getText().toString()))
                this.messageInput.setText("");
        }else{
            super.onClick(view);
        }
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        super.onTextChanged(s, start, before, count);
        ifMessageBtnShouldEnable();

    }

    private boolean haveMicPermission(Activity activity){
        if(androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED)
            return false;
        return true;
    }

    private boolean haveFilePermission(Activity activity){
        if(androidx.core.content.ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            return false;
        return true;
    }

   public boolean isExternalStorageWritable(){
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state))
            return true;
        return false;
   }

   public boolean isExternalStorageReadable(){
        String state = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
            return true;
        return false;
   }

    /**
     * Requests only the permissions that are missing, with request code 3 for storage, 2 for audio
     * and 4 for both. The answer arrives later in the activity, so this returns false whenever
     * anything is missing, and the user must press the mic again after granting.
     */
    private boolean haveFileAndMicPermission(Activity activity){
        boolean haveMicPermission = haveMicPermission(activity);
        boolean haveFilePermission = haveFilePermission(activity);

        if(haveMicPermission && haveFilePermission){
            return true;
        } else if(haveMicPermission){
            androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    3);
        }else if(haveFilePermission){
            androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO},
                    2);
        }else{
            androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    4);
        }
        return false;
    }

    /**
     * Returns true for every action so this view keeps receiving the MOVE and UP events of a
     * gesture that began on it.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down starts recording only if none is running, the touch is on the mic, both
                // permissions are held and external storage is mounted; the start point is kept
                // for the cancel test.
                if(!isRecording){
                    if (view.getId() == mBtnMic.getId()) {
                        if(haveFileAndMicPermission((Activity)view.getContext()) && isExternalStorageWritable()) {
                            isRecording = true;
                            startX = event.getX();
                            startY = event.getY();
                            mMessageInputDelegate.onStartRecording();
                            addView(mRecordingView);
                            mRecordingView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Release is handled only while the recording overlay is attached and a recording
                // is running. The delegate learns whether the finger's displacement means cancel,
                // then the hints are reset for the next recording.
                if(findViewById(mRecordingView.getId()) != null) {
                    if(!isRecording) break;
                    float finishX = event.getX();
                    float finishY = event.getY();
                    mMessageInputDelegate.onFinishRecording(isCancelRecord(startX, finishX, startY, finishY));
                    isRecording = false;
                    mViewSwipeCancel.setVisibility(View.VISIBLE);
                    mtvReleaseCancel.setVisibility(View.GONE);
                    removeView(mRecordingView);
                    // If text was typed in the meantime, the send button replaces the mic.
                    if(messageInput.getText().length()>0) {
                        messageSendButton.setVisibility(VISIBLE);
                        if (mBtnMic != null)
                            mBtnMic.setVisibility(GONE);
                    }
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // While dragging, shows the release-to-cancel hint once the finger is past the
                // cancel threshold, and the swipe hint otherwise.
                if(isRecording) {
                    float currentY = event.getY();
                    float currentX = event.getX();
                    if (isCancelRecord(startX, currentX, startY, currentY)) {
                        mtvReleaseCancel.setVisibility(View.VISIBLE);
                        mViewSwipeCancel.setVisibility(View.GONE);
                    } else {
                        mtvReleaseCancel.setVisibility(View.GONE);
                        mViewSwipeCancel.setVisibility(View.VISIBLE);
                    }
                }
                return true;
        }
        return true;
    }

    /**
     * Cancels when either axis moved more than 50 px. From (100,200) to (160,210) gives diffX 60,
     * so it cancels; to (130,230) gives 30 and 30, so it does not.
     */
    private boolean isCancelRecord(float startX, float finishX, float startY, float finishY){
        float diffX = Math.abs(startX - finishX);
        float diffY = Math.abs(startY - finishY);

        if(diffX > 50 || diffY > 50)
            return true;
        return false;
    }

    /**
     * Formats recordedSec as minutes and zero-padded seconds, e.g. 75 gives 1:15 and 5 gives 0:05.
     * It flips the record icon on each call, so the icon blinks once every two seconds.
     */
    public void onNextRecordingTick(){
        String timeString = "";
         int min =0,sec =0;
         min = recordedSec / 60;
         sec = recordedSec % 60;
         timeString += min+":"+String.format("%02d", sec);
         mtvRecordingTime.setText(timeString);

        if(mImgRecordIcon.getVisibility() == View.VISIBLE)
            dismissRecordingIcon();
        else
            showRecordingIcon();
    }

    public void setMessageInputDelegate(MandiMessageInputDelegate mMessageInputDelegate) {
        this.mMessageInputDelegate = mMessageInputDelegate;
    }

    @Override
    public boolean onSubmit(CharSequence input) {
        // Always reports success so that onClick clears the field; the delegate gets the text as
        // typed, untrimmed.
        mMessageInputDelegate.onSubmit(input);
        return true;
    }

    /**
     * Disposes any earlier ticker first so that two tickers never both advance recordedSec.
     */
    public void startTimer() {
        if(mTimerDisposableObserver != null)
            mTimerDisposableObserver.dispose();
        mTimerDisposableObserver =  startCountDown();
    }
    private DisposableObserver startCountDown(){
        // Sets isRecording itself, so the ticker runs even when started without a mic press.
        isRecording = true;
        DisposableObserver<Long> observer = getObserver();
        getTimerObservable().subscribe(observer);
        return observer;
    }

    private Observable<Long> getTimerObservable(){
        // Ticks every second and is observed on the Android main thread so the observer can touch
        // views. takeUntil with a predicate still delivers the first tick that sees isRecording
        // false and then completes, so the count can advance once after release.
        return Observable.interval(1, TimeUnit.SECONDS)
                .takeUntil(tick -> !isRecording)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    private DisposableObserver<Long> getObserver(){
        return new DisposableObserver<Long>() {
            @Override
            public void onStart() {
                // onStart runs once on subscription, before any tick, so the display shows 0:00 at
                // once.
                recordedSec = 0;
                onNextRecordingTick();
            }

            @Override
            public void onNext(Long tick) {
                recordedSec += 1;
                onNextRecordingTick();
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {
                // Completion resets the count and the flag and disposes the stored subscription.
                recordedSec = 0;
                isRecording = false;
                mTimerDisposableObserver.dispose();
            }
        };
    }

    /**
     * Fades the icon in over one second; onNextRecordingTick calls it when the icon is not
     * visible.
     */
    private void showRecordingIcon(){
        Animation animation = new AlphaAnimation(0.0f,1.0f);
        animation.setDuration(1000);
        mImgRecordIcon.setAnimation(animation);
        mImgRecordIcon.setVisibility(VISIBLE);
    }

    /**
     * Fades the icon out over one second and leaves it INVISIBLE, so it keeps its layout space.
     */
    private void dismissRecordingIcon(){
        Animation animation = new AlphaAnimation(1.0f,0.0f);
        animation.setDuration(1000);
        mImgRecordIcon.startAnimation(animation);
        mImgRecordIcon.setVisibility(INVISIBLE);
    }

    /**
     * Shows the keyboard drawable on the attachment button when isShowKeyboard is true, and the
     * other drawable otherwise.
     */
    public void toggleEmoji(boolean isShowKeyboard){
        if(isShowKeyboard){
            attachmentButton.setImageDrawable(this.getContext().getDrawable(R.drawable.ic_keyboard_black_24dp));
        }else{
            attachmentButton.setImageDrawable(this.getContext().getDrawable(R.drawable.ic_hey_primary));
        }

    }

    /**
     * An outside gate on the send button, combined with the text check below.
     */
    private boolean shouldSendBtnEnable = true;

    /**
     * Enabled only when the gate is open and the text is not blank after trimming, so "   " keeps
     * the button disabled.
     */
    private void ifMessageBtnShouldEnable() {
        messageSendButton.setEnabled( shouldSendBtnEnable && (messageInput.getText().toString().trim().length() > 0));
    }

    /**
     * Applies the new gate at once instead of waiting for the next text change.
     */
    public void setShouldSendBtnEnable(boolean shouldSendBtnEnable) {
        this.shouldSendBtnEnable = shouldSendBtnEnable;
        ifMessageBtnShouldEnable();
    }

    @Override
    public void onAddAttachments() {

        mMessageInputDelegate.onAddAttachments();
    }
}
