/*
 * Drives RTU registration for one profile on a background AsyncTask: updateRegistration starts a
 * RegistrationTask on the SoftphoneManager executor, which loads account and terminal data, picks
 * a terminal through tryToSelectTerminal and reports through RtuEventsListener. The flags
 * mIsRegistered and mRegistrationInProgress are written from the calling thread, the worker thread
 * and the AsyncTask completion hooks. mRegistrationTask guards against a second task: while it is
 * non-null, a new request re-posts itself on mHandler every second. Password changes run
 * separately through UpdatePasswordTask and report via PasswordChangeEventListener. Listener
 * callbacks are invoked on the worker thread, not on mHandler's thread.
 */
package ru.beldavo.rtuprototype.core;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import java.util.concurrent.ThreadPoolExecutor;

import ru.beldavo.rtuprototype.R;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.model.RtuProfile;
import ru.beldavo.rtuprototype.model.RtuVersionInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuConnectionException;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;

@Deprecated
public class RtuRegistrationManager {
	
	/**
	 * Outcome callbacks of UpdatePasswordTask, called on its worker thread: each handled outcome
	 * triggers one of the first four methods, followed by requestDone.
	 */
	public static interface PasswordChangeEventListener {

		void passwordHasChangedCorrectly(RtuProfile profile);

		void passwordTooEasy(RtuProfile profile);

		void passwordIsUse(RtuProfile profile);

		void internalError(RtuProfile profile);

		void requestDone(RtuProfile profile);
		
	}
	
	
	/**
	 * Callbacks of RegistrationTask; registrationProgress always comes first, and
	 * singleTerminalReused is handed to RtuProfile.tryToReuseSingleTerminal, so when it fires is
	 * decided there.
	 */
	public static interface RtuEventsListener {
		
		void registrationProgress(RtuProfile profile);

		void registrationCompleted(RtuProfile profile);

		void registrationFailed(RtuProfile profile, int errorCode, String error);

		void needToChangePassword(RtuProfile profile);

		void needToSelectTerminal(RtuProfile profile);

		void requestToReplaceSingleTerminal(RtuProfile profile);

		void singleTerminalReused (RtuProfile profile, String terminalName);
		
	}
	
	/**
	 * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
	 * manager; the retry Runnables posted from updateRegistration and from the network-error path
	 * run on that thread.
	 */
	private final Handler mHandler = new Handler();

	private final Context mContext;
		
	private final RtuEventsListener mListener;	
	
	private final SoftphoneManager mSoftphoneManager;
	
	/**
	 * Set when a RegistrationTask is started and cleared by completion, failure,
	 * cancelRegistrationTask or the task's post-execute and cancel hooks; while it is true, only
	 * sipOnly requests start a new task.
	 */
	private boolean mRegistrationInProgress;

	/**
	 * Reset to false at the start of each RegistrationTask and set true only in
	 * registrationCompleted, so it stays false when an attempt ends by asking for a password
	 * change or a terminal choice.
	 */
	private boolean mIsRegistered;

	/**
	 * Non-null while a task is queued or running; it is cleared only in onPostExecute and
	 * onCancelled, and that is what releases waiting updateRegistration calls.
	 */
	private RegistrationTask mRegistrationTask ;
	
	public RtuRegistrationManager(Context context, RtuEventsListener listener) {
		mContext = context;
		mListener = listener;
		// SoftphoneManager supplies both the device id used in terminal selection and the executor
		// that registration tasks run on.
		mSoftphoneManager = SoftphoneManager.get(mContext);
		mRegistrationInProgress = false;
	}
	
	public boolean isRegistered() {
		return mIsRegistered;
	}
	
	/**
	 * Clears the in-progress flag before notifying, so a listener that calls updateRegistration
	 * from this callback passes the flag check, though it still waits on mRegistrationTask until
	 * the task finishes.
	 */
	private void registrationFailed(RtuProfile profile, int errorCode, String error) {
		mRegistrationInProgress = false;
		if (mListener != null) {
			mListener.registrationFailed(profile, errorCode, error);
		}
	}
	
	/**
	 * Called from the worker thread in every success branch; the flags are updated before the
	 * listener runs so it sees the registered state.
	 */
	private void registrationCompleted (RtuProfile profile) {
		RtuLog.d("RTU registration completed ");
		mIsRegistered = true;
		mRegistrationInProgress = false;
		if (mListener != null) {
			mListener.registrationCompleted(profile);
		}
	}
	
	/**
	 * Tries the automatic ways to pick a terminal in a fixed order and completes registration on
	 * the first that succeeds, so reordering changes which terminal wins. Steps 5 and 6 only hand
	 * the choice to the listener and leave mIsRegistered false. Any RTU exception from the profile
	 * calls propagates to RegistrationTask.doInBackground, which maps it to a callback.
	 */
	private void tryToSelectTerminal(RtuProfile profile) throws RtuConnectionException,
			RtuCommandErrorException,
			RtuNetworkErrorException,
			RtuParserErrorException {
		
		RtuLog.d("dbg", "tryToSelectTerminal:");
		
		// sequential tries of automatic terminals processing

		// 1) if we have saved terminal name use it
		if (profile.checkSavedSelectedTerminal()) {
			registrationCompleted(profile);

		} else
		// 2) if there is a terminal bound to current device use it
		if (profile.checkTerminalByDeviceId(mSoftphoneManager.getUniqueDeviceId())) {
			registrationCompleted(profile);
		} else		
		// 3) try to reuse a single terminal for current device
		if (profile.tryToReuseSingleTerminal(mSoftphoneManager.getUniqueDeviceId(), mListener)) {
			registrationCompleted(profile);
		} else

		// 4) try to create terminal by device id
		if (profile.tryToCreateTerminalAutomatically(mSoftphoneManager.getUniqueDeviceId())) {
			registrationCompleted(profile);
			
			
		} else
			
		// 5) if there is already exactly one terminal
		//    ask the user whether to replace it
		if (profile.getAccountInfo().hasTerminals() && profile.getAccountInfo().getTerminals().size() == 1) {
			RtuLog.d("dbg", "requestToReplaceSingleTerminal(): ");			 
			if (mListener != null) {
				mListener.requestToReplaceSingleTerminal(profile);
			}	
			
			
		} else {
			// 6) ask to select from available
			RtuLog.i("RtuRegistrationManager: need to select terminal");
			
			if (mListener != null) {
				// The previous selection is cleared only when a listener will be asked to choose;
				// with no listener the profile is left as it was.
				profile.clearSelectedTerminal();
				mListener.needToSelectTerminal(profile);
			}
		}
		
	}

	/**
	 * Defaults forceUpdate to true, which is passed on to loadTerminalsListAndAccountInfo.
	 */
	public void updateRegistration (final RtuProfile profile, final boolean sipOnly) {
		updateRegistration (profile, sipOnly, true);
	}
	
	public void updateRegistration (final RtuProfile profile, final boolean sipOnly, final boolean forceUpdate) {
		
		// A task already exists: instead of starting a second one, this checks again every 1000 ms
		// on mHandler with the same arguments until the running task clears mRegistrationTask.
		// Each repeated call starts its own retry chain.
		if (mRegistrationTask != null) {
			RtuLog.d("RtuRegistrationManager: login: registration is already started, waiting");
			
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					RtuLog.d("RtuRegistrationManager: login: trying to update registration");
					updateRegistration(profile, sipOnly, forceUpdate);
				}
			}, 1000);			
		}else {

			RtuLog.d("RtuRegistrationManager: login: updateRegistration: mRegistrationInProgress = " + 
					mRegistrationInProgress + ", sipOnly = " + sipOnly + ", forceUpdate = " + forceUpdate);

			
	
			// A new task starts only when none is in progress or the request is sipOnly; otherwise
			// the call returns without starting anything or notifying the listener.
			if (!mRegistrationInProgress || sipOnly) {
	
				Utils.logNetworkState(mContext);
				
				// With no network nothing is started and no listener callback fires.
				if (Utils.isNetworkConnected(mContext)) {
				
					RtuLog.i("UPDATE REGISTRATION - network connected - update");
	
					// Set before executing so the flag is already true for the whole time the task
					// can run.
					mRegistrationInProgress = true;
					// run the task on the SoftphoneManager executor
					mRegistrationTask = new RegistrationTask(sipOnly, forceUpdate);
					// The profile is the single argument and is read back as params[0].
					mRegistrationTask.executeOnExecutor(mSoftphoneManager.getExecutor(), profile);
					
		
				}
			}
		}
		
	}
	
	/**
	 * Bundles the three inputs into the single parameter type that AsyncTask passes; as a
	 * non-static inner class it needs a manager instance to be created.
	 */
	public class UpdatePasswordArgs {
		
		public final RtuProfile profile;
		
		public final String newPassword;
		
		public final PasswordChangeEventListener listener;
		
		public UpdatePasswordArgs(RtuProfile profile, String newPassword, PasswordChangeEventListener listener) {
			this.profile = profile;
			this.newPassword = newPassword;
			this.listener = listener;
		}
	}
	
	/**
	 * Changes the password and saves the profile only if the change did not throw; each caught
	 * outcome maps to one listener callback, followed by requestDone. Callbacks run on the worker
	 * thread.
	 */
	public class UpdatePasswordTask extends AsyncTask<UpdatePasswordArgs, Void, Void> {

		@Override
		protected Void doInBackground(UpdatePasswordArgs... params) {

			RtuLog.i("AsyncTask", "started " + this.toString());		
			// Logs AsyncTask.THREAD_POOL_EXECUTOR statistics, as active/pool-size workers and
			// total/completed tasks, when it is a ThreadPoolExecutor; the same block is repeated
			// at the exits of both tasks.
			if(android.os.AsyncTask.THREAD_POOL_EXECUTOR  instanceof ThreadPoolExecutor) {
				ThreadPoolExecutor tpex = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR ;
				int activeWorkers = tpex.getActiveCount();
				int totalWorkers = tpex.getPoolSize();
				long tasks = tpex.getTaskCount();
				long completedTasks = tpex.getCompletedTaskCount();
				RtuLog.i("AsyncTask", "workers: " + activeWorkers + "/" + totalWorkers + ", tasks: " + tasks + "/" + completedTasks);
			}

			// Only the first argument is used; updatePassword passes exactly one.
			final UpdatePasswordArgs args = params[0];
			
			try {
			
			
				args.profile.changePassword(args.newPassword, mContext);
				
				// Reached only when changePassword returned normally, so a failed change is not
				// persisted.
				args.profile.save(mContext);
				
				 if (args.listener != null) {
					 args.listener.passwordHasChangedCorrectly(args.profile);
				 }
				
			} catch (RtuConnectionException e) {
				
				RtuLog.i("RtuRegistrationManager: response: " + e.response);
				RtuLog.e("RtuRegistrationManager: connection error: ", e);
				
				// Server error codes for weak or already-used passwords get their own callbacks;
				// every other connection error code maps to internalError.
				if (e.errorCode == Constants.RTU_ERROR_CODE_PASSWORD_TOO_EASY) {
					if (args.listener != null) {
						args.listener.passwordTooEasy(args.profile);
					}					
				} else if (e.errorCode == Constants.RTU_ERROR_CODE_PASSWORD_IS_USE) {
					if (args.listener != null) {
						args.listener.passwordIsUse(args.profile);
					}					
				} else if (args.listener != null) {
					args.listener.internalError(args.profile);
				}
				
			} catch (RtuParserErrorException e) {
				RtuLog.i("RtuRegistrationManager: response: " + e.response);
				
				if (args.listener != null) {
					args.listener.internalError(args.profile);
				}
				
			} catch (RtuNetworkErrorException e) {
				RtuLog.i("RtuRegistrationManager: network error: " + e.errorCode);
				
				if (args.listener != null) {
					args.listener.internalError(args.profile);
				}
				
			}

			RtuLog.i("RtuRegistrationManager: request done ");
			
			// Runs after success and after every caught failure, so it marks the end of each
			// handled request.
			if (args.listener != null) {
				args.listener.requestDone(args.profile);
			}
			
			RtuLog.i("AsyncTask", "finished " + this.toString());		
			if(android.os.AsyncTask.THREAD_POOL_EXECUTOR  instanceof ThreadPoolExecutor) {
				ThreadPoolExecutor tpex = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR ;
				int activeWorkers = tpex.getActiveCount();
				int totalWorkers = tpex.getPoolSize();
				long tasks = tpex.getTaskCount();
				long completedTasks = tpex.getCompletedTaskCount();
				RtuLog.i("AsyncTask", "workers: " + activeWorkers + "/" + totalWorkers + ", tasks: " + tasks + "/" + completedTasks);
			}

			return null;
		}
		
	}

	public void updatePassword(final RtuProfile profile, String newPassword, PasswordChangeEventListener listener) {
		(new UpdatePasswordTask()).execute(new UpdatePasswordArgs(profile, newPassword, listener));
	}

	/**
	 * Runs one registration attempt; after the blocking loads and before each failure report it
	 * checks isCancelled and returns without a callback when the task was cancelled.
	 */
	public class RegistrationTask extends AsyncTask<RtuProfile, Void, Void> {
		
		/**
		 * With sipOnly set, an existing registration is completed without contacting the server.
		 */
		boolean mSipOnly = false;
		boolean mForceUpdate = true;
		
		public RegistrationTask(boolean sipOnly) {
			this(sipOnly, true);
		}
		
		public RegistrationTask (boolean sipOnly, boolean forceUpdate) {
			mSipOnly = sipOnly;
			mForceUpdate = forceUpdate;
		}

		@Override
		protected Void doInBackground(RtuProfile... params) {

			RtuLog.i("AsyncTask", "started " + this.toString());		
			if(android.os.AsyncTask.THREAD_POOL_EXECUTOR  instanceof ThreadPoolExecutor) {
				ThreadPoolExecutor tpex = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR ;
				int activeWorkers = tpex.getActiveCount();
				int totalWorkers = tpex.getPoolSize();
				long tasks = tpex.getTaskCount();
				long completedTasks = tpex.getCompletedTaskCount();
				RtuLog.i("AsyncTask", "workers: " + activeWorkers + "/" + totalWorkers + ", tasks: " + tasks + "/" + completedTasks);
			}
			
			RtuLog.i("RtuRegistrationManager: login: update registration");
			
			// Cleared up front so isRegistered reads false for the whole attempt, including when
			// it ends waiting for user input.
			mIsRegistered = false;
			
			final RtuProfile profile = params[0];					
			if (mListener != null) {
				mListener.registrationProgress(profile);
			}
			 				
			try {
				
				// Fast path: sipOnly with an existing registration skips all server loading;
				// sipOnly without one falls through to the full flow.
				if(mSipOnly && profile.hasRegistration()) {
					RtuLog.d("RtuRegistrationManager: login: update only SIP registration");

					registrationCompleted(profile);					
				} else {

					RtuLog.i("RtuRegistrationManager: login: load terminals and account info");
										
					// forceUpdate is used here; retries scheduled from the network-error path
					// always pass true.
					profile.loadTerminalsListAndAccountInfo(mContext, mForceUpdate);
	                
	                // A cancel during the blocking load (cancel(true) interrupts the worker) ends
	                // the attempt here with no listener callback.
	                if (isCancelled()) {
	                	RtuLog.i("AsyncTask", "finished " + this.toString());		
	        			if(android.os.AsyncTask.THREAD_POOL_EXECUTOR  instanceof ThreadPoolExecutor) {
	        				ThreadPoolExecutor tpex = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR ;
	        				int activeWorkers = tpex.getActiveCount();
	        				int totalWorkers = tpex.getPoolSize();
	        				long tasks = tpex.getTaskCount();
	        				long completedTasks = tpex.getCompletedTaskCount();
	        				RtuLog.i("AsyncTask", "workers: " + activeWorkers + "/" + totalWorkers + ", tasks: " + tasks + "/" + completedTasks);
	        			}
						return null;
					}
					
					// A null text array is taken as a server without multi-terminal support, so
					// registration completes with no terminal selection.
					if (profile.getTerminalsAsTextArray() == null) {
						
						RtuLog.d("RtuRegistrationManager: login: RTU Server not support multiterminals, use old behavior");
						
						registrationCompleted(profile);
						
					} else {

						RtuVersionInfo rtuVersionInfo = profile.getAccountInfo().systemInfo.rtuVersion;
						
						// Advanced terminal data is fetched only when the server version reports
						// support; terminal selection runs either way.
						if (rtuVersionInfo.isSupportAdvancedTerminals()) {
			                profile.loadAdvancedTerminals();
						}

		                if (isCancelled()) {
		                	RtuLog.i("AsyncTask", "finished " + this.toString());		
		        			if(android.os.AsyncTask.THREAD_POOL_EXECUTOR  instanceof ThreadPoolExecutor) {
		        				ThreadPoolExecutor tpex = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR ;
		        				int activeWorkers = tpex.getActiveCount();
		        				int totalWorkers = tpex.getPoolSize();
		        				long tasks = tpex.getTaskCount();
		        				long completedTasks = tpex.getCompletedTaskCount();
		        				RtuLog.i("AsyncTask", "workers: " + activeWorkers + "/" + totalWorkers + ", tasks: " + tasks + "/" + completedTasks);
		        			}
		                	return null;
		                }
		                
		                // different behavior depending on the RTU features
						tryToSelectTerminal(profile);
					}
				}
				
			} catch (RtuConnectionException e) {
				
				// An expired password is not reported as a failure: the listener is asked to
				// change it, and the in-progress flag stays set until onPostExecute clears it.
				if (e.errorCode == Constants.RTU_ERROR_CODE_PASSWORD_EXPIRED) {
                    
                    if (isCancelled()) {                    	
    					RtuLog.i("AsyncTask", "finished " + this.toString());		
            			if(android.os.AsyncTask.THREAD_POOL_EXECUTOR  instanceof ThreadPoolExecutor) {
            				ThreadPoolExecutor tpex = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR ;
            				int activeWorkers = tpex.getActiveCount();
            				int totalWorkers = tpex.getPoolSize();
            				long tasks = tpex.getTaskCount();
            				long completedTasks = tpex.getCompletedTaskCount();
            				RtuLog.i("AsyncTask", "workers: " + activeWorkers + "/" + totalWorkers + ", tasks: " + tasks + "/" + completedTasks);
            			}
    					return null;
					}
	                
					RtuLog.e("RtuRegistrationManager: need to change password");
					if (mListener != null) {
						mListener.needToChangePassword(profile);
					}
				} else {
					RtuLog.e("RtuRegistrationManager: response: " + e.response, e);
					RtuLog.e("RtuRegistrationManager: registration error for " + profile.userName + "@" + profile.authNode.getName());
					RtuLog.e("RtuRegistrationManager: network error (" + e.errorCode + ") " + e.error, e);
					
					if (isCancelled()) {
    					RtuLog.i("AsyncTask", "finished " + this.toString());		
            			if(android.os.AsyncTask.THREAD_POOL_EXECUTOR  instanceof ThreadPoolExecutor) {
            				ThreadPoolExecutor tpex = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR ;
            				int activeWorkers = tpex.getActiveCount();
            				int totalWorkers = tpex.getPoolSize();
            				long tasks = tpex.getTaskCount();
            				long completedTasks = tpex.getCompletedTaskCount();
            				RtuLog.i("AsyncTask", "workers: " + activeWorkers + "/" + totalWorkers + ", tasks: " + tasks + "/" + completedTasks);
            			}
    					return null;
					}

					// Passes the server's error code and text on unchanged.
					registrationFailed(profile, e.errorCode, e.error);
				}
			} catch (RtuParserErrorException e) {
				RtuLog.e("RtuParserErrorException");
				RtuLog.e("RtuRegistrationManager: response: " + e.response);				
				RtuLog.e("RtuRegistrationManager: reason: " + e.response, e);
				if (isCancelled()) {
					RtuLog.i("AsyncTask", "finished " + this.toString());		
        			if(android.os.AsyncTask.THREAD_POOL_EXECUTOR  instanceof ThreadPoolExecutor) {
        				ThreadPoolExecutor tpex = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR ;
        				int activeWorkers = tpex.getActiveCount();
        				int totalWorkers = tpex.getPoolSize();
        				long tasks = tpex.getTaskCount();
        				long completedTasks = tpex.getCompletedTaskCount();
        				RtuLog.i("AsyncTask", "workers: " + activeWorkers + "/" + totalWorkers + ", tasks: " + tasks + "/" + completedTasks);
        			}
					return null;
				}
				
				// Parse failures report code -1 with the localized server_error text.
				registrationFailed(profile, -1, mContext.getString(R.string.server_error));
			} catch (RtuNetworkErrorException e) {
				RtuLog.e("RtuRegistrationManager: network exception", e);
				
				if (isCancelled()) {
					RtuLog.i("AsyncTask", "finished " + this.toString());		
        			if(android.os.AsyncTask.THREAD_POOL_EXECUTOR  instanceof ThreadPoolExecutor) {
        				ThreadPoolExecutor tpex = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR ;
        				int activeWorkers = tpex.getActiveCount();
        				int totalWorkers = tpex.getPoolSize();
        				long tasks = tpex.getTaskCount();
        				long completedTasks = tpex.getCompletedTaskCount();
        				RtuLog.i("AsyncTask", "workers: " + activeWorkers + "/" + totalWorkers + ", tasks: " + tasks + "/" + completedTasks);
        			}
					return null;
				}
				
				// Network errors are not reported: after 1000 ms updateRegistration is called
				// again with the same profile and sipOnly, and forceUpdate becomes true. If
				// mRegistrationTask is still set by then, updateRegistration keeps waiting in 1 s
				// steps; the chain stops once updateRegistration finds no network connection.
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {																	
						updateRegistration(profile,  mSipOnly);
					}
				}, 1000);
			}catch (RtuCommandErrorException e) {
				RtuLog.e("RtuRegistrationManager: command error exception");
				RtuLog.e("RtuRegistrationManager: response: " + e.response);				
				RtuLog.e("RtuRegistrationManager: reason: " + e.reason);
				RtuLog.e("RtuRegistrationManager: ", e);
				if (isCancelled()) {
					return null;
				}
				
				// Command errors report code -1 with the exception's reason text.
				registrationFailed(profile, -1, e.reason);
			}
			
			RtuLog.i("RtuRegistrationManager: login: finished normally");
			
			RtuLog.i("AsyncTask", "finished " + this.toString());		
			if(android.os.AsyncTask.THREAD_POOL_EXECUTOR  instanceof ThreadPoolExecutor) {
				ThreadPoolExecutor tpex = (ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR ;
				int activeWorkers = tpex.getActiveCount();
				int totalWorkers = tpex.getPoolSize();
				long tasks = tpex.getTaskCount();
				long completedTasks = tpex.getCompletedTaskCount();
				RtuLog.i("AsyncTask", "workers: " + activeWorkers + "/" + totalWorkers + ", tasks: " + tasks + "/" + completedTasks);
			}

			
			return null;
		}

		/**
		 * Runs after a normal finish; clearing mRegistrationTask here lets waiting
		 * updateRegistration retries start a new task.
		 */
		@Override
		protected void onPostExecute(Void result) {
			mRegistrationTask = null;
			mRegistrationInProgress = false;
			super.onPostExecute(result);
		}
		
		/**
		 * Called instead of onPostExecute when the task was cancelled, so the guard is released on
		 * both paths.
		 */
		@Override
		protected void onCancelled(Void result) {
			mRegistrationTask = null;
			mRegistrationInProgress = false;
			super.onCancelled(result);			
		}
		
	}
	
	/**
	 * cancel(true) may interrupt the worker; the in-progress flag drops at once, but
	 * mRegistrationTask stays set until onCancelled runs, so updateRegistration calls made in
	 * between still wait.
	 */
	public void cancelRegistrationTask() {
		if (mRegistrationTask != null) {
			mRegistrationTask.cancel(true);
			mRegistrationInProgress = false;
		}
	}

}
