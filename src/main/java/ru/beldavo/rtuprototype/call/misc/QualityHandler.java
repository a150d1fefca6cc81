/*
 * Polls a call's quality statistics once a second on a given Handler, turns them into a 0–5 score
 * and reports a five-sample moving average to a listener. Each tick builds the score from the
 * audio moving-average quality, scaled down by the received video frame rate; out-of-range scores
 * are only logged. The same average also feeds an exponential filter, and on every fifth accepted
 * tick, starting with the sixth, the filtered value raises or lowers the call's quality. start
 * begins the self-reposting chain and stop removes it.
 */
package ru.beldavo.rtuprototype.call.misc;

import android.os.Handler;

import java.util.LinkedList;

import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.core.misc.RtuClientCall;

public class QualityHandler
{
    private static final String TAG = "QualityHandler";
    public static final long DELAY_UPDATE_FULL = 25000;
    private static final long DELAY_UPDATE_LIGHT = 5000;
    private static final long DELAY = 1000;
    /**
     * Window size of the moving average kept by calculate.
     */
    private static final int N = 5;
    /**
     * Weight kept from the previous filtered value; each new sample contributes 1 - FILTER_K, that
     * is 0.2.
     */
    private static final float FILTER_K = 0.8f;
    private static final int INCREASE_LEVEL_FOR_UPDATE = 4;
    private static final int DECREASE_LEVEL_FOR_UPDATE = 4;
    /**
     * Most recent scores, oldest at the head, never more than N entries after calculate returns.
     */
    private final LinkedList<Float> mList = new LinkedList<>();
    private final Handler mHandler;
    private final RtuClientCall mCall;
    private final OnQualityChangedListener mListener;
    /**
     * Starts at 0, so the filter climbs toward the real level: with a steady input of 4 it is 0.8
     * after one sample and about 2.95 after six.
     */
    private float mFilteredQuality;
    private int mIncreaseCounter;
    private int mDecreaseCounter;
    private int mUpdateLightCounter;
    private int mUpdateFullCounter;

    /**
     * Last audio value that was inside [0, 5]; -1 means none yet. It stands in when the current
     * reading is out of range.
     */
    private float mLastAudioSmaQuality = -1.f;
    private float mLastVideoSmaQuality = -1.f;

    public interface OnQualityChangedListener
    {
        public void onQualityChanged(float quality);
    }

    public QualityHandler(Handler handler,
                          RtuClientCall call,
                          OnQualityChangedListener listener)
    {
        this.mHandler = handler;
        this.mCall = call;
        this.mListener = listener;

        mIncreaseCounter = 0;
        mDecreaseCounter = 0;
    }

    public void start()
    {
        // Each call posts its own chain, so calling start twice polls twice per second until stop,
        // which removes every pending post of this runnable.
        mHandler.postDelayed(mHandlerCallback, DELAY);
    }

    private Runnable mHandlerCallback = new Runnable()
    {
        @Override
        public void run()
        {

            float raw = mCall.getLinphoneCall().getCurrentQuality();
            float linphoneAvg = mCall.getLinphoneCall().getAverageQuality();

            if (raw < 0) {
                raw = 0.f;
            }

            if (raw > 5.0) {
                raw = 0;
            }

            float audioSma = mCall.getLinphoneCall().getAudioSmaQuality();
            float videoSma = mCall.getLinphoneCall().getVideoSmaQuality();
            float receivedFps = mCall.getLinphoneCall().getReceivedVideoFramerate();
            RtuLog.d(TAG, "audio sma: " + audioSma + " video sma: " + videoSma + " received fps: " +
                    receivedFps);

            // -1 marks no usable audio value. The audio score is normalized to [0, 1] so that the
            // frame-rate factor can scale it.
            float sma = -1.f;
            if (audioSma >= 0 && audioSma <= 5.) {
                mLastAudioSmaQuality = audioSma;
                if(sma == -1f)
                    sma = audioSma/5.f;
                else
                    sma *= audioSma / 5.f;
            } else if (mLastAudioSmaQuality >= 0) {
                if (sma == -1f)
                    sma = (mLastAudioSmaQuality)/5.f;
                else
                    sma *= (mLastAudioSmaQuality)/5.f;

            }

            // Frame-rate factor (fps*0.4 - 1)/5: 15 fps gives 1.0 and leaves the score unchanged,
            // 10 fps gives 0.6, and 2 fps gives -0.04, which forces the score to 0. Example: audio
            // 4 at 10 fps gives 0.8*0.6 = 0.48, then 2.4 after rescaling below.
            if (receivedFps > 0) {
                float fpsCoeff = (receivedFps*0.4f - 1.f)/5.f;
                if (fpsCoeff > 0 && fpsCoeff < 1.0f)
                    sma *= fpsCoeff;
                else if (fpsCoeff <= 0.f)
                    sma = 0.f;
            }

            if (sma > 0.f)
                sma *= 5.f;

            // A score still at -1, or a negative product of -1 and the factor, lands here and is
            // not averaged.
            if (sma < 0.f || sma > 5.) {
                RtuLog.d(TAG, "[skip] sma: " + sma + " raw: " + raw + " linphone avg: " + linphoneAvg);
            } else {
                float average = calculate(sma);
                float filtered = filter(average);
                RtuLog.d(TAG, "sma: " + sma + " raw: " + raw + " average: " + average + " filtered: " + filtered + " linphone avg: " + linphoneAvg);

                // The listener gets the unfiltered five-sample average, not the filtered value.
                if (mListener != null)
                    mListener.onQualityChanged(average);

                // The counter grows by DELAY per accepted tick, so the first adjustment happens on
                // the sixth accepted tick and then on every fifth one. Skipped ticks do not count.
                if (mUpdateLightCounter >= DELAY_UPDATE_LIGHT) {
                    tryToUpdateLocalQuality(filtered);
                    mUpdateLightCounter = 0;
                }

                if (mUpdateFullCounter >= DELAY_UPDATE_FULL) {
                }

                mUpdateLightCounter += DELAY;
            }

            // Reposting happens on skipped ticks too, so polling continues until stop.
            mHandler.postDelayed(this, DELAY);
        }
    };

    private void tryToUpdateLocalQuality(float filtered)
    {
        RtuLog.d("tryToUpdateLocalQuality: " + filtered);
        // Below 1 lowers quality two levels and [1, 2) lowers it one level. Above 4.5 raises it
        // two levels and (4.2, 4.5] raises it one. [2, 4.2] leaves the call alone.
        if (filtered < 1.) {
            decreaseQuality(2);
        } else if (1. <= filtered && filtered < 2.) {
            decreaseQuality(1);
        } else if (filtered > 4.5) {
            increaseQuality(2);
        } else if (filtered > 4.2) {
            increaseQuality(1);
        }
    }

    private void increaseQuality(final int level)
    {
        // The two counters move in opposite directions, so a raise cancels an earlier drop.
        mIncreaseCounter += level;
        mDecreaseCounter -= level;
        mCall.increaseQuality(level);
    }

    private void decreaseQuality(final int level)
    {
        mIncreaseCounter -= level;
        mDecreaseCounter += level;
        mCall.decreaseQuality(level);
    }

    private void tryToUpdateCall()
    {
        RtuLog.d("tryToUpdateCall:  incC: " + mIncreaseCounter + " decC: " + mDecreaseCounter);
        // Once either counter reaches 4, both are reset and the call is updated.
        if (mIncreaseCounter >= INCREASE_LEVEL_FOR_UPDATE || mDecreaseCounter >= DECREASE_LEVEL_FOR_UPDATE) {
            mIncreaseCounter = 0;
            mDecreaseCounter = 0;
            mCall.updateCall();
        }
    }

    private float filter(float input)
    {
        mFilteredQuality = mFilteredQuality * FILTER_K + (1 - FILTER_K) * input;

        return mFilteredQuality;
    }

    private float calculate(float currentQuality)
    {
        float result = 0;
        mList.add(currentQuality);

        // Dropping the head once the list exceeds N keeps the mean over at most the last five
        // scores. The list cannot be empty at the division because a value was just added.
        if (mList.size() > N)
            mList.remove();

        for (float element : mList)
            result += element;

        return result/mList.size();
    }

    public void stop()
    {
        RtuLog.d("stop QualityHandler");
        RtuLog.d("remove callbacks");
        mHandler.removeCallbacks(mHandlerCallback);
    }
}
