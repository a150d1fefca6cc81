/*
 * Feeds a CursorLoader over the device contacts into a CursorAdapter, and loads each row's
 * thumbnail through a ListImageLoader off the UI thread. The query's name column and sort key
 * follow the display-name setting. The sort puts starred contacts first only when favourites are
 * supported. Both inputs are fixed when the loader is built, and onResume or
 * updateFavoriteContactsSupport restart it when they change. updateMyNumber and resetContactList
 * are public for the host to call and cope with a view that does not exist yet.
 */
package ru.beldavo.rtuprototype;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import ru.beldavo.rtuprototype.common.ListImageLoader;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;
import ru.beldavo.rtuprototype.core.service.RtuProfileData;

/**
 * Contacts tab. Lists the device contacts that have a phone number, favourites (starred) first and
 * marked when the server supports favourite contacts, with the user's own number above the list.
 * A tap opens the contact's details.
 */
public class ContactsSelectorFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener {

    private SoftphoneManager mSoftphoneManager;
    private ContactsAdapter mAdapter;
    private ListImageLoader mImageLoader;
    private ListView mListView;
    private TextView mTvMyNumber;
    /**
     * Read in onCreate and refreshed by updateFavoriteContactsSupport; both the sort order and the
     * star marks depend on it.
     */
    private boolean mIsSupportFavoriteContacts;
    /** The display-name mode the list was last queried with. */
    private boolean mAlternative;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSoftphoneManager = SoftphoneManager.get(getActivity());
        mIsSupportFavoriteContacts = mSoftphoneManager.isSupportFavoriteContacts();
        mAdapter = new ContactsAdapter(getActivity());
        // The placeholder drawable is handed to the loader; photos come from processBitmap, whose
        // cast relies on displayImage only ever being given a Uri here.
        mImageLoader = new ListImageLoader(getActivity(), getResources().getDrawable(R.drawable.ic_contact_picture_holo_light)) {
            @Override
            protected Bitmap processBitmap(Object data) {
                return loadContactPhotoThumbnail((Uri) data);
            }
        };
        // Started in onCreate, before the view exists; results go to the adapter, which is
        // therefore created just above.
        getLoaderManager().initLoader(ContactsQuery.QUERY_ID, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.contacts_selector_fragment, container, false);
        mTvMyNumber = (TextView) v.findViewById(R.id.tvMyNumber);
        mListView = (ListView) v.findViewById(R.id.lvContacts);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        // Called here because updateMyNumber returns early while mTvMyNumber is still null.
        updateMyNumber();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Back from the settings, the names follow a changed display-name mode.
        if (useAlternativeDisplayName() != mAlternative) {
            resetContactList();
        }
    }

    /**
     * Rereads whether the server supports favourites; the list is requeried when that changed.
     */
    public void updateFavoriteContactsSupport() {
        boolean isSupported = mSoftphoneManager.isSupportFavoriteContacts();
        if (isSupported != mIsSupportFavoriteContacts) {
            mIsSupportFavoriteContacts = isSupported;
            // Requeried rather than just rebound, because the sort order is fixed inside
            // onCreateLoader.
            getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, this);
        }
    }

    /**
     * Shows the caller id of the account, or its login when it has none.
     */
    public void updateMyNumber() {
        if (mTvMyNumber == null) {
            return;
        }
        // E.g. an empty caller id with user name "1001" shows the formatted "1001"; with both
        // empty, the line is hidden.
        RtuProfileData profileData = mSoftphoneManager.getProfileData();
        String myNumber = profileData.getAccountInfo().getUserCallerId();
        if (TextUtils.isEmpty(myNumber)) {
            myNumber = profileData.getUserName();
        }
        if (TextUtils.isEmpty(myNumber)) {
            mTvMyNumber.setVisibility(View.GONE);
        } else {
            mTvMyNumber.setText(getString(R.string.my_number_fmt, myNumber));
            mTvMyNumber.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Requeries the contacts (the display-name setting may have changed) and scrolls to the top.
     */
    public void resetContactList() {
        getLoaderManager().restartLoader(ContactsQuery.QUERY_ID, null, this);
        if (mListView != null) {
            // Only when the view exists, since a reset can come before onCreateView.
            mListView.setSelection(0);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter's rows map one to one onto cursor rows, so position is the cursor position.
        Cursor cursor = mAdapter.getCursor();
        if (cursor != null && cursor.moveToPosition(position)) {
            // The lookup Uri combines the row id with its lookup key.
            Uri lookupUri = ContactsContract.Contacts.getLookupUri(cursor.getLong(ContactsQuery.ID),
                    cursor.getString(ContactsQuery.LOOKUP_KEY));
            startActivity(new Intent(getActivity(), ContactDetailActivity.class).setData(lookupUri));
        }
    }

    private boolean useAlternativeDisplayName() {
        // The alternative mode is used only where Utils reports display-name modes as available,
        // whatever the stored setting says.
        return Utils.isDisplayNameModesAvailable() && mSoftphoneManager.getSettings().useAlternativeDisplayName();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Recorded so onResume can tell whether the setting changed since this query.
        boolean alternative = mAlternative = useAlternativeDisplayName();
        // Column order must match the ContactsQuery indexes.
        String[] projection = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.LOOKUP_KEY,
                alternative ? ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE : ContactsContract.Contacts.DISPLAY_NAME_PRIMARY,
                ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                ContactsContract.Contacts.STARRED
        };
        String sortKey = alternative ? ContactsContract.Contacts.SORT_KEY_ALTERNATIVE : ContactsContract.Contacts.SORT_KEY_PRIMARY;
        // E.g. with favourites supported the order is "starred DESC, " followed by the sort key,
        // which puts starred contacts (1) before the rest (0).
        String sortOrder = mIsSupportFavoriteContacts ? ContactsContract.Contacts.STARRED + " DESC, " + sortKey : sortKey;
        return new CursorLoader(getActivity(), ContactsContract.Contacts.CONTENT_URI, projection,
                ContactsQuery.SELECTION, null, sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor does not close the old cursor; the loader owns its cursors and closes them.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader closes the cursor.
        mAdapter.swapCursor(null);
    }

    /**
     * Runs on the image loader's thread. Returns null when the fragment is detached or the contact
     * has no photo.
     */
    private Bitmap loadContactPhotoThumbnail(Uri photoData) {
        // Checked because this runs on another thread and the fragment may have been detached
        // meanwhile.
        if (!isAdded() || getActivity() == null) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            // A contact without a photo makes openInputStream throw FileNotFoundException, which
            // leaves bitmap null.
            InputStream is = getActivity().getContentResolver().openInputStream(photoData);
            if (is != null) {
                bitmap = ListImageLoader.decodeSampledBitmapFromDescriptor(is);
            }
        } catch (FileNotFoundException e) {
            // No photo found for this contact
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    private class ContactsAdapter extends CursorAdapter {
        private LayoutInflater mInflater;

        public ContactsAdapter(Context context) {
            super(context, null, 0);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            final View itemLayout = mInflater.inflate(R.layout.contacts_selector_item, parent, false);
            final ViewHolder holder = new ViewHolder();
            holder.name = (TextView) itemLayout.findViewById(R.id.tvName);
            holder.avatar = (ImageView) itemLayout.findViewById(R.id.ivAvatar);
            holder.favorite = (ImageView) itemLayout.findViewById(R.id.ivFavorite);
            itemLayout.setTag(holder);
            return itemLayout;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final ViewHolder holder = (ViewHolder) view.getTag();
            holder.name.setText(cursor.getString(ContactsQuery.DISPLAY_NAME));
            String imageUrl = cursor.getString(ContactsQuery.PHOTO_THUMBNAIL_DATA);
            // A contact without a thumbnail passes null to the image loader.
            mImageLoader.displayImage(imageUrl != null ? Uri.parse(imageUrl) : null, holder.avatar);
            // The star shows only when favourites are supported, even for a starred contact.
            boolean isFavorite = mIsSupportFavoriteContacts && cursor.getInt(ContactsQuery.STARRED) == 1;
            holder.favorite.setVisibility(isFavorite ? View.VISIBLE : View.GONE);
        }

        private class ViewHolder {
            TextView name;
            ImageView avatar;
            ImageView favorite;
        }
    }

    /**
     * Column indexes of the projection built in onCreateLoader.
     */
    public interface ContactsQuery {
        /**
         * QUERY_ID names the loader; the others are positions in the projection, so reordering the
         * projection means changing them too.
         */
        final static int QUERY_ID = 1;
        final static int ID = 0;
        final static int LOOKUP_KEY = 1;
        final static int DISPLAY_NAME = 2;
        final static int PHOTO_THUMBNAIL_DATA = 3;
        final static int STARRED = 4;

        /*
         * Only contacts with a phone number and a non-empty name
         */
        final static String SELECTION = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=1 AND "
                + ContactsContract.Contacts.DISPLAY_NAME_PRIMARY + "<>''";
    }
}
