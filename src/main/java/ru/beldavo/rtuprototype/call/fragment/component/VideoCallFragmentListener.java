package ru.beldavo.rtuprototype.call.fragment.component;

/**
 * Told by VideoComponent when the user touches the video view and lifts the finger again.
 */
public interface VideoCallFragmentListener {
    void onVideoTouchUpAction();

    void onVideoTouchDownAction();
}
