/*
 * Implements the engine contract by forwarding each call to a native method from the rtuim
 * library. Contacts are flattened to their string id and integer kind code, dates to whole
 * seconds, and native long results are returned unchanged; poll wraps a nonzero native pointer in
 * an event handle.
 */
package com.obvovio.rtu.im;

import java.util.Date;

class CoreImpl implements Core {
    public CoreImpl()
    {

    }

    static {
        // Runs once when the class is first initialized, before any native method is bound; if the
        // library cannot be loaded this throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("rtuim");
    }

    public void login(String login, int authtype, String password, long version, String homeResource, int priority) {
    	nativeLogin(login, authtype, password, version, homeResource, priority);
    }
    public void disconnect() {
    	nativeDisconnect();
    }
    
    public EventsHandle poll() {
    	long ptr = nativePoll();
    	// Zero is the native null pointer, so callers get null rather than a handle whose
    	// accessors would throw.
    	if (ptr == 0) return null;
    	return new EventsHandleImpl(ptr);
    }
    
    public void setDebug(int level, Log logger) {
    	nativeSetDebug(level, logger);
    }

    public long markAsRead(long rid, Contact dialogs) {
    	// A null contact throws NullPointerException before native code is reached, as in every
    	// method here that takes one.
    	return nativeMarkAsRead(rid, dialogs.getNativeContactId(), dialogs.getNativeContactType());
    }
    
    public long sendMessage(Contact dialogs, String text, long reportListener) {
    	return nativeSendMessage(dialogs.getNativeContactId(), dialogs.getNativeContactType(), text, reportListener);
    }

    public long loadHistory(Contact dialogs, Date begin, Date end) {
    	// Milliseconds are divided by 1000 with truncation, so a Date holding 1,700,000,001,999 ms
    	// becomes 1,700,000,001 seconds; a null Date throws.
    	return nativeLoadHistory(dialogs.getNativeContactId(), dialogs.getNativeContactType(), begin.getTime() / 1000, end.getTime() / 1000);
    }
    public long loadHistory(Date begin, Date end) {
    	return nativeLoadHistoryByDialogs(begin.getTime() / 1000, end.getTime() / 1000);
    }
    
    public long sendTyping(Contact dialogs) {
    	return nativeSendTyping(dialogs.getNativeContactId(), dialogs.getNativeContactType());
    }
    
    public long requestStatus(Contact to) {
    	// Only the id is passed here; the contact's kind is not sent.
    	return nativeRequestStatus(to.getNativeContactId());
    }
    
    public long sendLocation(Contact dialogs, double lat, double lon) {
    	return nativeSendLocation(dialogs.getNativeContactId(), dialogs.getNativeContactType(), lat, lon);
    }
    public long deleteEvent(long rid) {
    	return nativeDeleteEvent(rid);
    }
    public long deleteContactHistory(Contact dialogs) {
    	return nativeDeleteContactHistory(dialogs.getNativeContactId(), dialogs.getNativeContactType());
    }
    
    private native long nativeDeleteContactHistory(String remote, int remote_type);
    private native long nativeDeleteEvent(long rid);
    private native long nativeSendLocation(String remote, int remote_type, double lat, double lon);
    private native long nativeRequestStatus(String remote);
    private native long nativeSendTyping(String remote, int remote_type);
    private native long nativeLoadHistory(String remote, int remote_type, long begin, long end);
    private native long nativeLoadHistoryByDialogs(long begin, long end);
    private native long nativeSendMessage(String remote_id, int remote_type, String text, long listener_id);
    private native long nativeMarkAsRead(long rid, String remote_id, int remote_type);
    private native void nativeSetDebug(int log_level, Log logger);
    private native long nativePoll();
    private native void nativeDisconnect();
    private native void nativeLogin(String login, int authtype, String password, long version, String homeResource, int priority);
}
