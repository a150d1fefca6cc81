/*
 * Applies one contact sync step to a pair made of a local RtuClientContact and a server
 * RtuContactInfo, either of which may be null. perform picks the action from which sides exist,
 * the local deleted flag, the local guid and the edit mark. It then creates, updates or deletes on
 * the server through RtuProfile and on the device through AndroidContactOperations. Favorite
 * status is kept in step through the favorite group when its guid is known.
 */
package ru.beldavo.rtuprototype.sync;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;
import ru.beldavo.rtuprototype.model.RtuClientContact;
import ru.beldavo.rtuprototype.model.RtuProfile;
import ru.beldavo.rtuprototype.rtuconnection.RtuApiException;
import ru.beldavo.rtuprototype.rtuconnection.RtuCommandErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuContactInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuGroupInfo;
import ru.beldavo.rtuprototype.rtuconnection.RtuNetworkErrorException;
import ru.beldavo.rtuprototype.rtuconnection.RtuParserErrorException;

public class RtuClientContactOperation extends RtuClientSyncOperation {
    private final RtuClientContact mLocalContact;
    private final RtuContactInfo mServerContact;
    private final Context mContext;
    private final RtuProfile mProfile;
    /**
     * May be null; addToFavorites and removeFromFavorites then do nothing.
     */
    private final String mFavoriteGroupGuid;

    public RtuClientContactOperation(Context context, RtuProfile profile, RtuClientContact local, RtuContactInfo server, String favoriteGroupGuid) {
        mLocalContact = local;
        mServerContact = server;
        mContext = context;
        mProfile = profile;
        mFavoriteGroupGuid = favoriteGroupGuid;
    }

    @Override
    public String toString() {
        return "[ " + mLocalContact + ", " + mServerContact + " ]";
    }

    // transparently handles null favorite group
    private void addToFavorites(String contactGuid) throws RtuCommandErrorException, RtuParserErrorException, RtuNetworkErrorException {
        if (null != mFavoriteGroupGuid)
            mProfile.addContactToGroup(contactGuid, mFavoriteGroupGuid);
    }

    private void removeFromFavorites(String contactGuid) throws RtuParserErrorException, RtuNetworkErrorException, RtuCommandErrorException {
        // deleteContact takes the group guid first and the contact guid second, the reverse order
        // of addContactToGroup above.
        if (null != mFavoriteGroupGuid)
            mProfile.deleteContact(mFavoriteGroupGuid, contactGuid);
    }

    /**
     * Server only: create on the device. Local only with an empty guid and not deleted: upload it;
     * otherwise delete the local copy. Both present and local deleted: delete on both sides. Both
     * present with mark SYNC_MARK_EDITED: push local to server; otherwise pull server into local.
     * Both null: nothing happens.
     */
    @Override
    public void perform() throws RtuCommandErrorException, RtuParserErrorException, RtuNetworkErrorException {
        if (null == mLocalContact) {
        /* new contact from server  */
            if (null != mServerContact) {
                createLocalContact(mServerContact);
            }
        } else if (null == mServerContact) {
        /* is this contact freshly created on client ? */
            if (TextUtils.isEmpty(mLocalContact.guid) && !mLocalContact.isDeleted) {
                createServerContact(mLocalContact);
            /* delete local contact */
            } else {
                deleteLocalContact(mLocalContact);
            }
        } else {
            if (mLocalContact.isDeleted) {
            /* contact deleted locally, remove it on both sides */
                deleteServerContactAndLocal(mLocalContact, mServerContact);
            } else {
                if (mLocalContact.mark == Constants.SYNC_MARK_EDITED) {
                    updateServerContactFromLocal(mLocalContact, mServerContact);
                } else {
                    updateLocalContactFromServer(mLocalContact, mServerContact);
                }
            }
        }
    }

    /**
     * Refreshes the local copy only when the server change time is newer, either change time is
     * zero, or the favorite flags differ; otherwise nothing is written. Example: local 100 and
     * server 150 refresh; local 200 and server 150 with equal favorite flags do not.
     */
    private void updateLocalContactFromServer(RtuClientContact localContact, RtuContactInfo serverContact)
            throws RtuCommandErrorException, RtuParserErrorException, RtuNetworkErrorException {
        RtuLog.d("contacts", "updateLocalContactFromServer {");
        RtuLog.d("contacts", "local = " + (localContact == null ? "(null)" : localContact));
        RtuLog.d("contacts", "remote = " + (serverContact == null ? "(null)" : serverContact));
        RtuLog.d("contacts", "}");
        /* get fresh Vcard from server if changeTime is newer or favorite status changed */
        if (localContact.changeTime < serverContact.changeTime
                || localContact.changeTime == 0
                || serverContact.changeTime == 0
                || (((localContact.isFavorite != serverContact.isFavorite())))) {
            localContact.update(serverContact);
            // An RtuApiException while fetching or parsing the vCard is logged, and the contact is
            // still saved with the fields copied by update.
            try {
                localContact.loadDataFromVCard(mProfile.getVCard(serverContact.guid));
            } catch (RtuApiException e) {
                e.printStackTrace();
                RtuLog.e("Vcard parser error: ", e);
            }
            AndroidContactOperations.updateContact(mContext, localContact);
        }
    }

    /**
     * The server vCard is fetched first so createVCard can merge the local fields into it; if that
     * fetch fails, createVCard receives null, as it does on upload.
     */
    private void updateServerContactFromLocal(RtuClientContact localContact, RtuContactInfo serverContact)
            throws RtuParserErrorException, RtuNetworkErrorException, RtuCommandErrorException {
        RtuLog.d("contacts", "updateServerContactFromLocal {");
        RtuLog.d("contacts", "local = " + (localContact == null ? "(null)" : localContact));
        RtuLog.d("contacts", "remote = " + (serverContact == null ? "(null)" : serverContact));
        RtuLog.d("contacts", "}");
        /* edit contact general info at first */
        String wholeVcard = null;
        try {
            wholeVcard = mProfile.getVCard(serverContact.guid);
        } catch (RtuApiException e) {
            e.printStackTrace();
            RtuLog.e("Vcard getting error: ", e);
        }
        // An RtuApiException from editContact is only logged; the mark below is cleared
        // regardless, so the local row no longer carries SYNC_MARK_EDITED.
        try {
            mProfile.editContact(localContact.guid, localContact.getServerDisplayName(),
                    Utils.normalizeNumber(localContact.number),
                    localContact.email,
                    localContact.jid,
                    localContact.createVCard(wholeVcard, true));
        } catch (RtuApiException e) {
            e.printStackTrace();
            RtuLog.e("Edit contact error: ", e);
        }
        localContact.mark = Constants.SYNC_MARK_NONE;
        // Saved on the device before the favorite calls, so an exception from those still leaves
        // the cleared mark stored. The favorite group is then changed only when the flags differ:
        // local favorite adds, local non-favorite removes.
        AndroidContactOperations.updateContact(mContext, localContact);
        /* update favorite group if required */
        if (localContact.isFavorite && !serverContact.isFavorite()) {
            addToFavorites(serverContact.guid);
        } else if (!localContact.isFavorite && serverContact.isFavorite()) {
            removeFromFavorites(serverContact.guid);
        }
    }

    /**
     * Removes the contact from every group listed in serverContact.groups, then deletes the device
     * copy; if a server call throws, the local deletion is not reached and the local row stays.
     */
    private void deleteServerContactAndLocal(RtuClientContact localContact, RtuContactInfo serverContact) throws RtuParserErrorException, RtuNetworkErrorException, RtuCommandErrorException {
        RtuLog.d("contacts", "deleteServerContactAndLocal {");
        RtuLog.d("contacts", "local = " + (localContact == null ? "(null)" : localContact));
        RtuLog.d("contacts", "remote = " + (serverContact == null ? "(null)" : serverContact));
        RtuLog.d("contacts", "}");
        List<RtuGroupInfo> groups = serverContact.groups;
        for (RtuGroupInfo group : groups) {
            mProfile.deleteContact(group.guid, serverContact.guid);
        }
        AndroidContactOperations.deleteContact(mContext, localContact);
    }

    /**
     * Reached when the server has no counterpart and the local contact either has a guid or is
     * flagged deleted.
     */
    private void deleteLocalContact(RtuClientContact localContact) {
        RtuLog.d("contacts", "deleteLocalContact {");
        RtuLog.d("contacts", "local = " + (localContact == null ? "(null)" : localContact));
        RtuLog.d("contacts", "remote = " + "(null)");
        RtuLog.d("contacts", "}");
        AndroidContactOperations.deleteContact(mContext, localContact);
    }

    private void createServerContact(RtuClientContact localContact)
            throws RtuParserErrorException, RtuNetworkErrorException, RtuCommandErrorException {
        RtuLog.d("contacts", "createServerContact {");
        RtuLog.d("contacts", "local = " + (localContact == null ? "(null)" : localContact));
        RtuLog.d("contacts", "remote = " + "(null)");
        RtuLog.d("contacts", "}");
        String serverContactId =
                mProfile.uploadContact
                        (localContact.getServerDisplayName(),
                                Utils.normalizeNumber(localContact.number),
                                null,
                                null,
                                localContact.email,
                                localContact.jid,
                                localContact.createVCard(null, true));
        // The new guid and cleared mark are saved before addToFavorites, so the favorite call uses
        // the server id just returned by uploadContact.
        localContact.guid = serverContactId;
        localContact.mark = Constants.SYNC_MARK_NONE;
        AndroidContactOperations.updateContact(mContext, localContact);
        if (localContact.isFavorite) {
            addToFavorites(localContact.guid);
        }
    }

    /**
     * Builds a device contact from server fields, then fills it from the server vCard; only
     * IllegalArgumentException from that step is caught, and the contact is then created from the
     * server fields alone.
     */
    private void createLocalContact(RtuContactInfo serverContact) throws RtuCommandErrorException, RtuParserErrorException, RtuNetworkErrorException {
        RtuLog.d("contacts", "createLocalContact {");
        RtuLog.d("contacts", "local = " + "(null)");
        RtuLog.d("contacts", "remote = " + (serverContact == null ? "(null)" : serverContact));
        RtuLog.d("contacts", "}");
        RtuClientContact localContact = new RtuClientContact(serverContact);
        try {
            localContact.loadDataFromVCard(mProfile.getVCard(serverContact.guid));
        } catch (IllegalArgumentException e) {
            RtuLog.e("Vcard parser error: ", e);
        }
        // Favorite is only turned on here, never cleared; isPredefine is passed through to
        // createContact unchanged.
        if (serverContact.isFavorite()) {
            localContact.isFavorite = true;
        }
        AndroidContactOperations.createContact(mContext, localContact, serverContact.isPredefine());
    }
}
