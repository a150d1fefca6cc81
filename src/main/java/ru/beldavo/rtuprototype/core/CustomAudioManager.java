/*
 * Wraps an AudioManager and follows wired-headset and Bluetooth SCO state through two broadcast
 * receivers. Each receiver stores the last reported state and then forwards it to an optional
 * listener. Mute requests are cached per stream, so only changes reach AudioManager.
 * setBluetoothScoOn, initSoundMode and releaseSoundMode choose their actions from the cached SCO
 * state. That state stays at 0 until activateBluetoothScoStateListener(true) has been called and a
 * broadcast has arrived.
 */
package ru.beldavo.rtuprototype.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.SparseBooleanArray;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;

public class CustomAudioManager {

    private static final IntentFilter FILTER_HEADSET_STATE = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
    private static final IntentFilter FILTER_BT_SCO_STATE = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    private static final int HEADSET_STATE_DISCONNECTED = 0;
    private static final int HEADSET_STATE_CONNECTED = 1;

    /**
     * Last mute flag passed to setStreamMute, keyed by stream type. A stream never seen reads as
     * false.
     */
    private final SparseBooleanArray mMap;
    private final Context mContext;
    private final AudioManager mAudioManager;
    private BroadcastReceiver mHeadsetStateReceiver;
    private BroadcastReceiver mBluetoothStateReceiver;
    private HeadsetStateListener mHeadsetStateListener;
    private BluetoothScoStateListener mBluetoothScoStateListener;
    private boolean mHeadsetStateReceiverRegistered;
    private boolean mBluetoothScoStateReceiverRegistered;
    private int mCurrentHeadsetState;
    private int mCurrentBluetoothScoState;
    private boolean mScoOn;

    public CustomAudioManager(Context ctx, AudioManager audioManager) {
        // Both receivers are registered and unregistered on this same application context rather
        // than on the caller's context.
        mContext = ctx.getApplicationContext();
        mAudioManager = audioManager;
        mMap = new SparseBooleanArray();

        mHeadsetStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing "state" extra counts as disconnected. The field is written before the
                // listener runs, so getCurrentHeadsetState already returns the new value inside
                // the callback.
                int state = intent.getIntExtra("state", HEADSET_STATE_DISCONNECTED);
                RtuLog.d("dbg", String.format("ACTION_HEADSET_PLUG.state=%d", state));
                mCurrentHeadsetState = state;
                // The listener is read once into a local, so a setHeadsetStateListener(null)
                // between the null check and the call cannot cause a NullPointerException.
                HeadsetStateListener listener = mHeadsetStateListener;
                if (listener != null) {
                    listener.onHeadsetStateChanged(state);
                }

            }
        };

        mBluetoothStateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both the new and the previous state default to SCO_AUDIO_STATE_DISCONNECTED when
                // the broadcast lacks the extra.
                int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,
                        AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                int prevState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE,
                        AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                RtuLog.d("dbg", String.format("ACTION_SCO_AUDIO_STATE_UPDATED: %d -> %d",prevState,state));
                mCurrentBluetoothScoState = state;
                BluetoothScoStateListener listener = mBluetoothScoStateListener;
                if (listener!=null) {
                    listener.onBluetoothScoStateChanged(state, prevState);
                }
            }
        };


        mHeadsetStateListener = null;
        mBluetoothScoStateListener = null;
        mHeadsetStateReceiverRegistered = false;
        mBluetoothScoStateReceiverRegistered = false;
        mCurrentHeadsetState = HEADSET_STATE_DISCONNECTED;
        // Until the first SCO broadcast arrives, this 0 is what setBluetoothScoOn and the
        // sound-mode methods compare against.
        mCurrentBluetoothScoState = HEADSET_STATE_DISCONNECTED;
        mScoOn = false;
    }


    //
    // Методы для доступа к менеджеру состояния гарнитуры и bluetooth гарнитуры
    //

    public void setHeadsetStateListener(HeadsetStateListener listener) {
        mHeadsetStateListener = listener;
    }

    public void setBluetoothScoStateListener(BluetoothScoStateListener listener) {
        mBluetoothScoStateListener = listener;
    }

    /**
     * The registered flag makes repeated calls harmless: unregistering a receiver that is not
     * registered would throw IllegalArgumentException. The method returns true only when
     * registration actually changed, and false for a repeated activate or deactivate.
     */
    public boolean activateHeadsetStateListener(boolean activate) {
        if (activate) {
            if (!mHeadsetStateReceiverRegistered) {
                mHeadsetStateReceiverRegistered = true;
                mContext.registerReceiver(mHeadsetStateReceiver, FILTER_HEADSET_STATE);
                return true;
            }
        } else {
            if (mHeadsetStateReceiverRegistered) {
                mHeadsetStateReceiverRegistered = false;
                mContext.unregisterReceiver(mHeadsetStateReceiver);
                return true;
            }
        }
        return false;
    }

    /**
     * Same guard and return value as activateHeadsetStateListener, applied to the SCO receiver.
     */
    public boolean activateBluetoothScoStateListener(boolean activate) {
        if (activate) {
            if (!mBluetoothScoStateReceiverRegistered) {
                mBluetoothScoStateReceiverRegistered = true;
                mContext.registerReceiver(mBluetoothStateReceiver, FILTER_BT_SCO_STATE);
                return true;
            }
        } else {
            if (mBluetoothScoStateReceiverRegistered) {
                mBluetoothScoStateReceiverRegistered = false;
                mContext.unregisterReceiver(mBluetoothStateReceiver);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the raw "state" value from the last headset broadcast, or 0 if none has been
     * received.
     */
    public int getCurrentHeadsetState() {
        return mCurrentHeadsetState;
    }

    public int getCurrentBluetoothScoState() {
        return mCurrentBluetoothScoState;
    }

    //
    // Дозирование доступа к аудио ресурсам
    //

    public void setStreamMute(int streamType, boolean state) {
        // A change is detected against the cache, not against the device. For example, a first
        // setStreamMute(s, false) does nothing. setStreamMute(s, true) then mutes the stream and
        // stores true, and a repeated true call is skipped. Mute changes made directly on
        // AudioManager are not seen here.
        if (mMap.get(streamType) != state) {
            mMap.put(streamType, state);
            mAudioManager.setStreamMute(streamType, state);
        }
    }


    //
    // Вспомогательные методы для управления аудиоустройствами и аудиоресурсами
    //

    /**
     * Переключает bluetooth гарнитуру.
     * Запускает или останавливает bluetooth SCO в зависимости от текущего состояния,
     * затем вызывает mAudioManager.setBluetoothScoOn(on).
     *
     * @param on true, если bluetooth гарнитуру следует включить, иначе false
     */
    public void setBluetoothScoOn(boolean on) {
        RtuLog.d("try to setBluetoothScoOn: "+on);
        // When A2DP is off or the platform is older than Honeycomb, the whole call is a no-op and
        // mScoOn keeps its old value.
        if (mAudioManager.isBluetoothA2dpOn() && Utils.hasHoneycomb()) {
            RtuLog.d("it has honeycomb and headset connected!");
            mScoOn = on;

            RtuLog.d("current bt sco state is: "+mCurrentBluetoothScoState);

            // SCO is started only when the cached state is 0 and stopped only when it is 1. Any
            // other cached value, such as a connecting state, skips both, but
            // setBluetoothScoOn(on) below is still applied.
            if (mScoOn && mCurrentBluetoothScoState==HEADSET_STATE_DISCONNECTED) {
                RtuLog.d("really start bt sco");
                mAudioManager.startBluetoothSco();
            }
            else if (!mScoOn && mCurrentBluetoothScoState==HEADSET_STATE_CONNECTED) {
                RtuLog.d("really stop bt sco");
                mAudioManager.stopBluetoothSco();
            }
            RtuLog.d("really setBluetoothScoOn: "+on);
            mAudioManager.setBluetoothScoOn(on);
        }
    }


    /**
     * Passes straight through to AudioManager. The S4 sound-mode methods below may later overwrite
     * the mode set here.
     */
    public void setMode(int mode) {
        mAudioManager.setMode(mode);
    }

    public boolean isSpeakerphoneOn() {
        return mAudioManager.isSpeakerphoneOn();
    }

    public void setSpeakerphoneOn(boolean on) {
        mAudioManager.setSpeakerphoneOn(on);
    }

    public boolean isWiredHeadsetOn() {
        return mAudioManager.isWiredHeadsetOn();
    }

    public int requestAudioFocus(AudioManager.OnAudioFocusChangeListener listener, int stream, int durationHint) {
        return mAudioManager.requestAudioFocus(listener, stream, durationHint);
    }

    public int abandonAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
        return mAudioManager.abandonAudioFocus(listener);
    }

    //
    // Особые настройки звука для Samsung Galaxy S4 на snapdragon
    //

    public void checkForSamsungS4SnapdragonSoundSettings() {
        // На Samsung S4 Snapdragon устанавливаем AudioManager.MODE_IN_CALL как аудио режим.
        if (Utils.isSamsungS4Snapdragon()) {
            RtuLog.i("Samsung S4 snapdragon detected. Custom AudioManager options switched on");
            // Unlike initSoundMode and releaseSoundMode, this step has no Android version check
            // and ignores the SCO state.
            mAudioManager.setMode(AudioManager.MODE_IN_CALL);
        }
    }

    /**
     * Возвращает обычный аудио режим, если bluetooth SCO не подключен
     */
    public void releaseSoundMode() {
        // Also requires KitKat or later. With SCO connected the current mode is left unchanged.
        if (Utils.isSamsungS4Snapdragon() && Utils.hasKitKat() && mCurrentBluetoothScoState != AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            mAudioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    /**
     * Включает режим связи, если bluetooth SCO не подключен
     */
    public void initSoundMode() {
        // Counterpart of releaseSoundMode, with the same device, version and SCO conditions.
        if (Utils.isSamsungS4Snapdragon() && Utils.hasKitKat() && mCurrentBluetoothScoState != AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            mAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        }
    }



    public boolean shouldVibrate(){
        boolean vibrate = false;

        // Before Jelly Bean the answer comes from AudioManager.shouldVibrate for the ringer. From
        // Jelly Bean on it comes from the ringer mode alone: vibrate or normal gives true, silent
        // gives false.
        if(!Utils.hasJellyBean()){
            vibrate = mAudioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER);
        } else {

            int ringerMode = mAudioManager.getRingerMode();

            if(ringerMode==AudioManager.RINGER_MODE_VIBRATE || ringerMode == AudioManager.RINGER_MODE_NORMAL){
                vibrate = true;
            }

        }


        return vibrate;
    }

    /**
     * Receives the raw "state" extra of ACTION_HEADSET_PLUG, with a missing extra reported as 0.
     */
    public interface HeadsetStateListener {
        void onHeadsetStateChanged(int state);
    }

    /**
     * Receives AudioManager SCO_AUDIO_STATE_* values taken from the broadcast, with DISCONNECTED
     * substituted for missing extras.
     */
    public interface BluetoothScoStateListener {
        void onBluetoothScoStateChanged(int state, int prevState);
    }

}
