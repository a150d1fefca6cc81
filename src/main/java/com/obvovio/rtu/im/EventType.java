/*
 * Fixed set of event kinds with integer codes 0 to 22, each paired with a display name; fromInt
 * maps a native code to its kind. Instances register themselves in a shared list as the constants
 * are created, so the list follows declaration order.
 */
package com.obvovio.rtu.im;

import java.util.Vector;

public class EventType
{
	/**
	 * Must stay above the constants: they are initialized in textual order and each constructor
	 * appends to this list.
	 */
	private static Vector<EventType> values = new Vector<EventType>();

	public static EventType Null = new EventType(0, "Null");
	public static EventType Message = new EventType(1, "Message");
	public static EventType NewFile = new EventType(2, "NewFile");
	public static EventType FileTransferFinished = new EventType(3, "FileTransferFinished");
	public static EventType FileChunk = new EventType(4, "FileChunk");
	public static EventType NextChunk = new EventType(5, "NextChunk");
	public static EventType HistoryDownloaded = new EventType(6, "HistoryDownloaded");
	public static EventType ConfAdded = new EventType(7, "ConfAdded");
	public static EventType ConfRemoved = new EventType(8, "ConfRemoved");
	public static EventType ConfMember = new EventType(9, "ConfMember");
	public static EventType Online = new EventType(10, "Online");
	public static EventType Offline = new EventType(11, "Offline");
	public static EventType Typing = new EventType(12, "Typing");
	public static EventType ContactStatus = new EventType(13, "ContactStatus");
	public static EventType Location = new EventType(14, "Location");
	public static EventType MessageSent = new EventType(15, "MessageSent");
	public static EventType TransactionCompleted = new EventType(16, "TransactionCompleted");
	public static EventType LocationSent = new EventType(17, "LocationSent");
	public static EventType EventDeleted = new EventType(18, "EventDeleted");
	public static EventType HistoryRequested = new EventType(19, "HistoryRequested");
	public static EventType MessageMarkedAsRead = new EventType(20, "MessageMarkedAsRead");
	public static EventType HistoryBegin = new EventType(21, "HistoryBegin");
	public static EventType FileSent = new EventType(22, "FileSent");

	
    private final int mValue;
    private final String mStringValue;

    /**
     * Private, so the declared constants are the only instances; a new kind needs an unused code,
     * since fromInt returns the first match.
     */
    private EventType(int value, String stringValue) {
        mValue = value;
        mStringValue = stringValue;
        values.addElement(this);
    }

    public static EventType fromInt(int value) {
        for (int i = 0; i < values.size(); ++i) {
        	EventType state = values.elementAt(i);
        	if (state.mValue == value) {
        		return state;
        	}
        }
        // Reached for any code outside 0 to 22, e.g. fromInt(23); fromInt(16) instead returns
        // TransactionCompleted.
        throw new RuntimeException("EventType not found [" + value + "]");
    }
    
    public String toString() {
    	return mStringValue;
    }
}
