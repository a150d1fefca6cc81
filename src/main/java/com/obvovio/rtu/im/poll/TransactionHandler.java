/*
 * Tracks pending send and delete transactions by id and reports each one's outcome once.
 * addTransaction registers a transaction under an id. notifyOfTransaction removes it, fills in
 * time, new-flag and event id from the event, and dispatches it by type to onSend or onDelete; ids
 * that are not registered are ignored.
 */
package com.obvovio.rtu.im.poll;

import com.obvovio.rtu.im.EventsHandle;

import java.util.HashMap;

public abstract class TransactionHandler {

    public static final int SEND = 2;
    public static final int DELETE = 1;

    public static final int TIMEOUT = 1000;

    private HashMap<Long,Transaction> mTransactions= new HashMap<Long, Transaction>();
    public static class Transaction {
        public int type;
        public String params;
        public String contact;
        public String message;
        public String remoteId;

        public long time;
        public boolean isNew;
        public long eventId;
    }

    protected void addTransaction(long transactionId, Transaction transaction) {
        // An id of 0 cannot be tracked, so the transaction is reported as failed right away.
        if (transactionId==0L) notify(transaction, false);
        else mTransactions.put(transactionId, transaction);
    }

    protected void notifyOfTransaction(EventsHandle handle, long id, boolean success){

        if(mTransactions.containsKey(id)){
            Transaction transaction = mTransactions.remove(id);
            // time is getTime() × 1000; isNew is true when the event is flagged new or its status
            // is 2.
            transaction.time = handle.getEventTime().getTime() * 1000;
            transaction.isNew = handle.isNew() || handle.getEventStatus() == 2;
            transaction.eventId = handle.getEventId();
            notify(transaction, success);
        }
    }

	
	/**
	 * Types other than DELETE and SEND are ignored without notice.
	 */
	protected void notify(Transaction transaction, boolean success) {
		switch(transaction.type) {
		case DELETE:
			onDelete(transaction, success);
			break;
		case SEND:
			onSend(transaction, success);
			break;
		}
	}

    public abstract void onSend(Transaction data, boolean success);

    public abstract void onDelete(Transaction data, boolean success);

}
