/*
 * Holds the connection state as a Status and decides which transitions are allowed. escalateStatus
 * accepts a change when the transition table permits it, when forced, or when the status is
 * unchanged; an actual change is stored and announced with an EVENT_UPDATE_STATUS event through
 * the softphone event manager. setStatus stores without checks or event. The GCM-mode flag is kept
 * alongside but takes no part in the transitions.
 */
package ru.beldavo.rtuprototype.core;

import android.content.Context;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;

public class ConnectionStatus {

	/**
	 * Volatile so the unsynchronized isX checks below see the latest value written under the lock.
	 */
	private volatile Status mStatus = Status.Offline;
	private boolean mIsInGcmMode;

	private final Context mContext;

	public ConnectionStatus(Context context) {
		this.mContext = context;
	}

	public enum Status {
		None,
		Offline,
		CustomAuth,
		ConnectingRtu,
		ConnectingSip,
		Connected,
		//Errors
		CustomAuthError,
		RtuRegistrationError,
		SipRegistrationError,
	}

	public void setGcmMode(boolean gcm) {
		RtuLog.d("ConnectionStatus", "set GCM mode " + gcm);
		mIsInGcmMode = gcm;
	}

	public boolean isInGcmMode() {
		return mIsInGcmMode;
	}

	public synchronized Status getStatus() {
		return mStatus;
	}

	public synchronized void setStatus(Status status) {
		RtuLog.d("ConnectionStatus", "change status " + mStatus + " --> " + status);
		mStatus = status;
	}

	/**
	 * Try to set new status if it may follow the current one.
	 * 
	 * @param status
	 *            new status to set
	 * @return true if status is set
	 */
	public synchronized boolean escalateStatus(Status status) {
		return escalateStatus(status, false);
	}

	public synchronized boolean escalateStatus(Status status, boolean force) {
		RtuLog.d("ConnectionStatus", "escalate status " + mStatus + " --> " + status + " (force=" + force + ")");

		// force seeds the result; the table below can only turn it to true.
		boolean result = force;

		// An unchanged status counts as success but raises no event.
		if (status == mStatus) {
			result = true;
		} else {
			// Example: from Offline any non-error status is accepted, but Connected to
			// ConnectingRtu is refused unless forced; each error status is accepted only from the
			// stage it belongs to.
			switch (status) {
			case None:
			case Offline:
				result = true;
				break;

			case CustomAuth:
				switch (mStatus) {
				case Offline:
					result = true;
					break;
				}
				break;

			case ConnectingRtu:
				switch (mStatus) {
				case CustomAuth:
				case Offline:
					result = true;
					break;
				}
				break;

			case ConnectingSip:
				switch (mStatus) {
				case ConnectingRtu:
				case Offline:
					result = true;
					break;
				}
				break;

			case Connected:
				switch (mStatus) {
				case ConnectingSip:
				case Offline:
					result = true;
					break;
				}
				break;

			case CustomAuthError:
				switch (mStatus) {
				case CustomAuth:
					result = true;
					break;
				}
				break;

			case RtuRegistrationError:
				switch (mStatus) {
				case ConnectingRtu:
					result = true;
					break;
				}
				break;

			case SipRegistrationError:
				switch (mStatus) {
				case Connected:
				case ConnectingSip:
					result = true;
					break;
				}
				break;
			default:
				break;
			}

			if (!result) {
				RtuLog.i("ConnectionStatus", "can't escalate " + mStatus + " --> " + status);
			} else {
				// Calls the synchronized setStatus while already holding this monitor, which Java
				// locks allow.
				setStatus(status);

				// Listeners such as the notification manager learn of each accepted change through
				// this event.
				raiseUpdateStatusEvent();
			}
		}

		return result;
	}

	public void raiseUpdateStatusEvent() {
		SoftphoneManager.get(mContext).getEventManager().raiseNewEvent(Constants.EVENT_UPDATE_STATUS);
	}

	public boolean isConnected() {
		return mStatus == Status.Connected;
	}

	public boolean isOffline() {
		return mStatus == Status.Offline;
	}

	/**
	 * CustomAuthError is not counted as an error state here.
	 */
	public boolean isInErrorState() {
		return mStatus == Status.RtuRegistrationError || mStatus == Status.SipRegistrationError;
	}

	public boolean isInConnectingState() {
		return mStatus == Status.ConnectingRtu || mStatus == Status.ConnectingSip;
	}
}
