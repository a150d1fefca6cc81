package ru.beldavo.rtuprototype.sync;

import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;

/**
 * One step of a contacts sync. SyncContactsTask builds the whole list first, then performs the
 * operations one by one.
 */
public abstract class RtuClientSyncOperation {

    public abstract void perform() throws RtuCommandErrorException, RtuParserErrorException, RtuNetworkErrorException;
}
