/*
 * Keeps a long-lived TCP link to a wakeup server so the softphone can be woken without GCM,
 * reacting to events from SoftphoneManager's event manager. A successful softphone registration
 * either starts the connection or, when GCM is available, stops the service. connectionOpened
 * raises an event that returns to onNewEvent and sends an AuthRequest; incoming WakeUp frames wake
 * the softphone, and the WakeUpAck follows later. Each connection runs mSocketService on its own
 * thread, looping on the NIOService selector, while WakeUpIterator's periodic check restarts the
 * link when no packet arrived within PING_TIMEOUT seconds. The flag and socket fields are shared
 * between that thread and the event handlers.
 */
package ru.beldavo.rtuprototype.wakeup;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import naga.NIOService;
import naga.NIOSocket;
import naga.SocketObserver;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneEventListener;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.service.RtuProfileData;
import ru.beldavo.rtuprototype.core.service.RtuSystemData;
import ru.beldavo.rtuprototype.core.service.RtuTerminalData;

public class WakeUpService extends Service implements SoftphoneEventListener {

    private SoftphoneManager mSoftphoneManager;

    private NIOService mNIOService;


    /**
     * Set as soon as a socket is opened and cleared when the link breaks or is restarted; the
     * select loop in mSocketService runs only while it is true.
     */
    private boolean mConnectionOk = false;
	/**
	 * Set by an AUTH_ACK frame and cleared when the link breaks; while it is set, a
	 * connection-opened event sends no AuthRequest.
	 */
	private boolean mRegistered = false;
	/**
	 * Unix time in seconds of the last received packet. It stays 0 until the first packet arrives,
	 * so an earlier check sees a delay equal to the whole current Unix time.
	 */
	private long mLastMessageTime = 0;
	/**
	 * Created while the service object is built, so it posts to the main thread; the socket thread
	 * uses it to log received frames.
	 */
	private Handler mHanlder = new Handler();

    private Thread mThread;
    private NIOSocket socket;

    private WakeUpIterator mWakeUpIterator;

    /**
     * Set when the server wakes the softphone. The next AUTH_ACK, or the next
     * EVENT_REGISTRATION_OK on a live link, sends a WakeUpAck and clears it.
     */
    private boolean mWaitForWakeUpAck;

    /**
     * socket must already have been opened by mSocketService; the bytes logged and sent are the
     * header plus body from getBytes.
     */
    private void write(Message message) {
		RtuLog.logMessage("PUSH message", message.getMessageName(), Utils.bytesToHex(message.getBytes()), true);
		socket.write(message.getBytes());
	}

	/**
	 * The flag is set before wakeUp so that any registration event raised during or after the call
	 * sees it and sends the ack.
	 */
	private void wakeUpSoftphone() {
        mWaitForWakeUpAck = true;
        mSoftphoneManager.wakeUp();
	}

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        RtuLog.i("WakeUpService: started");

        mSoftphoneManager = SoftphoneManager.get(this);

        mSoftphoneManager.getEventManager().subscribe(this);

        try {
            // If this fails, mNIOService stays null and mSocketService creates one when it
            // connects.
            mNIOService = new NIOService();
        } catch (IOException e) {
            RtuLog.e("Failed to create wakeup socket, ", e);
            e.printStackTrace();
        }

        mWaitForWakeUpAck = false;

        // The first alarm fires at once, which runs a connection check right after startup.
        mWakeUpIterator = new WakeUpIterator(this);
        mWakeUpIterator.startAlarm();
    }
    
    /**
     * Clearing mConnectionOk before closing lets the select loop stop, and the alarm is cancelled
     * before its receiver is unregistered.
     */
    @Override
    public void onDestroy() {

    	mRegistered = false;
    	mConnectionOk = false;
    	
    	if (socket != null) {
    		socket.close();
    	}

    	if (mNIOService != null) {
    		mNIOService.close();
    	}

    	if (mThread != null) {
    		mThread.interrupt();
    	}
    	
        mSoftphoneManager.getEventManager().unsubscribe(this);

        mWakeUpIterator.cancelAlarm();
        mWakeUpIterator.unregister();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

    	RtuLog.i("WakeUpService: onStartCommand");

    	// Asks the system to recreate the service after it is killed; the start intent carries
    	// nothing this service reads.
    	return START_STICKY;
    }

	/**
	 * Events raised by the socket observer and by WakeUpIterator both come back here, so this is
	 * where protocol steps are chained together.
	 */
	@Override
	public void onNewEvent(int eventType, Intent data) {

		if (eventType == Constants.EVENT_WAKEUP_CONNECTION_OPENED) {

			RtuLog.i("RECEIVE_EVENT", "WakeUpService <- EVENT_WAKEUP_CONNECTION_OPENED");

			// Skips authentication on a link that has already received AUTH_ACK.
			if (!mRegistered) {
				if (!sendAuthRequest()) {
                    RtuLog.e("WakeUpService <- auth request send failed");
                }
                else {
                    RtuLog.d("WakeUpService <- auth request send success");
                }
			}

		} else if (eventType == Constants.EVENT_WAKEUP_CONNECTION_WAKEUP) {

			RtuLog.i("RECEIVE_EVENT", "WakeUpService <- EVENT_WAKEUP_CONNECTION_WAKEUP");
			wakeUpSoftphone();

		} else if (eventType == Constants.EVENT_REGISTRATION_OK) {

			RtuLog.i("RECEIVE_EVENT", "WakeUpService <- EVENT_REGISTRATION_OK");

			// Does nothing until a profile is loaded.
			if (mSoftphoneManager != null && !mSoftphoneManager.getProfileData().isEmpty()) {
				if (mSoftphoneManager.isGcmAvailable()) {
					RtuLog.i("WakeUpService: we have GCM support, stop self");
					stopSelf();
				} else {
					// With no live link it connects; on a live link this is where a pending
					// WakeUpAck from wakeUpSoftphone goes out.
					if (!mConnectionOk) {
						startConnection();
					} else if (mWaitForWakeUpAck) {
						write(new WakeUpAck());
						mWaitForWakeUpAck = false;
					}
				}
			}
		} else if (eventType == Constants.EVENT_WAKEUP_CONNECTION_BROKEN) {
			// Only logged: reconnection is left to the periodic check or to a restart event.
			RtuLog.i("RECEIVE_EVENT", "WakeUpService <- EVENT_WAKEUP_CONNECTION_BROKEN");
		} else if (eventType == Constants.EVENT_CHECK_TCP_CONNECTION) {

			RtuLog.i("RECEIVE_EVENT", "WakeUpService <- EVENT_CHECK_TCP_CONNECTION");

			// Both sides are in seconds. For example, a last packet at 1000 and a current time of
			// 1400 give a delay of 400, which restarts the link only if PING_TIMEOUT is below 400.
			long cur_time = System.currentTimeMillis() / 1000;
			long delay = cur_time - mLastMessageTime;
			if (delay > Constants.PING_TIMEOUT) {
				RtuLog.i("WakeUpService: repair connection");
				restartConnection();
			}
		} else if (eventType == Constants.EVENT_RESTART_TCP_CONNECTION) {
			RtuLog.i("RECEIVE_EVENT", "WakeUpService <- EVENT_RESTART_TCP_CONNECTION");
			RtuLog.i("WakeUpService: restart connection");
			restartConnection();
		}
	}
	
	/**
	 * Clearing the flag first lets the running select loop stop before startConnection replaces
	 * the socket and thread.
	 */
	private void restartConnection() {
		mConnectionOk = false;
		startConnection();
	}
	
	/**
	 * Chooses the transport from the server version. Version 1.7 gives useLegacyImp true and hands
	 * off to the linphone connection's alarm iterator, while 1.8 or 2.0 use the wakeup socket. Any
	 * exception while reading the profile or version aborts without connecting.
	 */
	private void startConnection() {

        boolean useLegacyImp;
        try {
            RtuProfileData profileData = mSoftphoneManager.getProfileData();
            if (profileData.isEmpty()) {
                return;
            }

            RtuSystemData systemData = profileData.getAccountInfo().getSystemInfo();
            // servers older than 1.8 use the legacy connection
            useLegacyImp = systemData.getRtuVersion().major <= 1 && systemData.getRtuVersion().minor < 8;
        }
        //catch bug RC-4915
        catch (Exception e) {
            RtuLog.e("catch bug RC-4915", e);
            return;
        }

        if (useLegacyImp) {

            mSoftphoneManager.getLinphoneConnection().startAlarmIterator();

        } else {

            // Closes the previous socket once its pending writes are flushed and ignores any error
            // from that.
            if (socket != null) {
                if (socket.isOpen()) {
                    try {
                        socket.closeAfterWrite();
                    } catch (Exception ex) {
                    }
                }
            }

            // Dropping the selector service also lets the old loop end, and it makes
            // mSocketService build a fresh NIOService.
            if (mNIOService != null) {
                mNIOService.close();
                mNIOService = null;
            }

            // A new socket thread starts only while the softphone reports a connection; otherwise
            // the link stays down until the next restart or registration event.
            if (mSoftphoneManager.isConnected()) {
                RtuLog.d("start new connection");
                if (mThread != null) {
                    mThread.interrupt();
                }
                // The new thread starts 100 ms later via the main looper, after the old one has
                // been interrupted, so mThread is reassigned on the main thread.
                Handler mainHandler = new Handler(getMainLooper());
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mThread = new Thread(mSocketService);
                        mThread.start();
                    }
                }, 100);
            }
        }
	}

	/**
	 * Serves one connection on its own thread. It resolves the host and port, opens the socket,
	 * registers the observer, and then blocks in the selector loop until the link is marked down,
	 * the service is closed or selection fails.
	 */
	public Runnable mSocketService = new Runnable() {
		@Override
		public void run() {

			try {

                String server = mSoftphoneManager.getProfileData().getAccountInfo().getSystemInfo().getAwakeServer();

                // A null server or a port of 0 in the profile falls back to the defaults in the
                // app resources.
                if (server == null) {
                    RtuLog.d("server is null");
                    server = getString(R.string.default_wakeup_server);
                }

                int port = mSoftphoneManager.getProfileData().getAccountInfo().getSystemInfo().getAwakePort();

                if (port == 0) {
                    port = getResources().getInteger(R.integer.default_wakeup_port);
                }

                RtuLog.d("Open connection with: " + server + ":" + port);

                if (mNIOService == null) {
                    mNIOService = new NIOService();
                }

                socket = mNIOService.openSocket(server, port);
				// Set before the connection completes so that the loop below starts selecting.
				mConnectionOk = true;
				socket.listen(

                        new SocketObserver() {

                    // Raises an event instead of authenticating here; onNewEvent then sends the
                    // AuthRequest unless mRegistered is set.
                    @Override
                    public void connectionOpened(NIOSocket socket) {
                        mConnectionOk = true;
                        RtuLog.i("RAISE_EVENT", "WakeUpService -> EVENT_WAKEUP_CONNECTION_OPENED");
                        mSoftphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_WAKEUP_CONNECTION_OPENED);
                        String info = "connection opened with" + socket.getIp() + ":" + socket.getPort();
                        RtuLog.logMessage("PUSH service", "info", info, true);
                    }

                    // Clearing mConnectionOk ends the select loop, and clearing mRegistered makes
                    // the next opened connection authenticate again.
                    @Override
                    public void connectionBroken(NIOSocket socket,	Exception e) {
                        mConnectionOk = false;
                        mRegistered = false;
                        RtuLog.i("RAISE_EVENT", "WakeUpService -> EVENT_WAKEUP_CONNECTION_BROKEN");
                        mSoftphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_WAKEUP_CONNECTION_BROKEN);
                        String info = "connection broken with" + socket.getIp() + ":" + socket.getPort();
                        RtuLog.logMessage("PUSH service", "info", info, true);
                    }

                    @Override
                    public void packetSent(NIOSocket nioSocket, Object o) {}

                    @Override
                    public void packetReceived(NIOSocket socket, byte[] data) {

                        // Any received packet counts as activity for the periodic check, even one
                        // with an unknown id.
                        mLastMessageTime = System.currentTimeMillis() / 1000;

                        RtuLog.d("WakeUpService", "packetReceived with length: " + data.length + " = { " + Utils.bytesToHex(data) + " }");

                        // Frames with ids that parse does not handle are dropped here, after the
                        // activity time has already been updated.
                        final Message message = Message.parse(data);

                        // unknown message id
                        if (message == null) {
                            return;
                        }

                        switch (message.getMessageid()) {
                            case Message.MESSAGE_AUTH_ACK:
                                mRegistered = true;
                                // An ack for a wakeup that arrived before authentication finished
                                // is sent now.
                                if (mWaitForWakeUpAck) {
                                    write(new WakeUpAck());
                                    mWaitForWakeUpAck = false;
                                }
                                RtuLog.i("RAISE_EVENT", "WakeUpService -> EVENT_WAKEUP_CONNECTION_AUTH_ACK");
                                mSoftphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_WAKEUP_CONNECTION_AUTH_ACK);
                                break;
                            case Message.MESSAGE_AUTH_REJECT:
                                RtuLog.i("RAISE_EVENT", "WakeUpService -> EVENT_WAKEUP_CONNECTION_AUTH_REJECT");
                                mSoftphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_WAKEUP_CONNECTION_AUTH_REJECT);
                                break;
                            case Message.MESSAGE_WAKEUP:
                                RtuLog.i("RAISE_EVENT", "WakeUpService -> EVENT_WAKEUP_CONNECTION_WAKEUP");
                                mSoftphoneManager.getEventManager().raiseNewEvent(Constants.EVENT_WAKEUP_CONNECTION_WAKEUP);
                                break;
                            // Each ping is answered with a new Ping frame.
                            case Message.MESSAGE_PING:
                                RtuLog.i("WakeUpService: Ping");
                                write(new Ping());
                                break;
                        }

                        // Logging of the received frame is handed to mHanlder instead of being
                        // done on this socket thread.
                        mHanlder.post(new Runnable() {
                            @Override
                            public void run() {
                                RtuLog.logMessage("PUSH message", message.getMessageName(), Utils.bytesToHex(message.getBytes()), false);
                            }
                        });
                    }
                });
				
				// Exits when the link is marked down, when startConnection closes or nulls the
				// service, or when selectBlocking throws; the thread then ends.
				while (mConnectionOk && mNIOService != null && mNIOService.isOpen()) {
					try {
						mNIOService.selectBlocking();
					} catch (Exception e) {
						RtuLog.e("WakeUpService NIOService error: ", e);
						break;
					}
				}

			} catch (IOException e) {
				RtuLog.e("Failed to create wakeup socket, ", e);
				e.printStackTrace();
			}
		}
	};

	/**
	 * The password is sent as Utils.bytesToHex of the MD5 digest of its default-charset bytes,
	 * which gives a 32-character string.
	 */
	private boolean sendAuthRequest() {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        String number = mSoftphoneManager.getProfileData().getAccountInfo().getPServedUser();

		RtuTerminalData terminal = mSoftphoneManager.getProfileData().findSelectedTerminal();
		// Returns false only when no terminal is selected; in every other case the frame is
		// written.
		if (terminal.isEmpty()) {
            RtuLog.e("WakeUp service: cannot find selected terminal");
            return false;
		}
		// The terminal id must fit in a signed 16-bit value, since the frame carries it as a
		// two-byte short.
		short terminalId = Short.valueOf(terminal.getId());
		String sipLogin = mSoftphoneManager.getProfileData().getAuthName();
        assert md5 != null;
        String sipPassword = Utils.bytesToHex(md5.digest(mSoftphoneManager.getProfileData().getAuthPassword().getBytes()));
        RtuLog.d("authrequest: { " + number + ", " + terminalId + ", " + sipLogin + " }");
        AuthRequest mr = new AuthRequest(number, terminalId, sipLogin, sipPassword);
		write(mr);

		// True means only that the frame was passed to socket.write; the server's answer arrives
		// later as an AUTH_ACK or AUTH_REJECT frame.
		return true;
	}
}
