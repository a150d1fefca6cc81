/*
 * Contract for the messaging engine: login and disconnect manage the session, the action methods
 * take a Contact and return a long, and poll fetches pending events as a chain of handles.
 */
package com.obvovio.rtu.im;

import java.util.Date;

public interface Core {
	static public interface Log {
		public void message(int level, String message);
	}

	void login(String login, int authtype, String password, long version, String homeResource, int priority);
	void disconnect();
	EventsHandle poll();
	void setDebug(int level, Log logger);
	long markAsRead(long rid, Contact dialogs);
	long sendMessage(Contact dialogs, String text, long reportListener);
	long loadHistory(Contact dialogs, Date begin, Date end);
	long loadHistory(Date begin, Date end);
	long sendTyping(Contact dialogs);
	long requestStatus(Contact to);
	long sendLocation(Contact dialogs, double lat, double lon);
	long deleteEvent(long rid);
	long deleteContactHistory(Contact dialogs);
}
