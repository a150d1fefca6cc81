/*
 * A static helper layer over the Android contacts provider, the call log and the account manager,
 * used by a softphone. Number lookups for display name, photo URI and lookup key go through
 * PhoneLookup, and two static maps keyed by number string cache names and photo URIs between
 * calls. Create, update and delete build ContentProviderOperation batches on raw contacts of the
 * app's account type, with SYNC1 holding a guid, SYNC2 a sync mark and SYNC3 a change time;
 * loadClientContactByRawId and getAllRtuClientContacts read those back into RtuClientContact
 * objects. modifyAllContactsWithRTUConnection mirrors phone numbers of contacts from other
 * accounts into raw contacts of the app's account, and deletes mirrors that are stale or
 * duplicated. Several methods index accounts[0] of the app's account type, so such an account must
 * exist before they run.
 */
package ru.beldavo.rtuprototype.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.GroupMembership;
import android.provider.ContactsContract.CommonDataKinds.Im;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCallLog;

import ru.beldavo.rtuprototype.auth.vendor.VendorConfig;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.core.SoftphoneManager;

public class AndroidContactOperations {
	/**
	 * Sentinel cached for a number whose lookup found no contact, so repeated misses skip the
	 * provider; _findDisplayNameForContactByNumber turns it back into null on read.
	 */
	private static final String MISSING_DISPLAY_NAME = "";

	/**
	 * Number string to photo URI, filled only by findImageUriForContactByNumber under its class
	 * lock. Keys are the number exactly as the caller passed it, and each hit is checked again by
	 * opening the photo before it is returned.
	 */
	private static volatile HashMap<String, Uri> mImageUriCache = new HashMap<String, Uri>();
	/**
	 * Number variant to display name or the sentinel. Entries stay until one of the clear methods
	 * removes them, so a contact added or renamed later is not seen for a number that is already
	 * cached.
	 */
	private static volatile HashMap<String, String> mDisplayNameCache = new HashMap<String, String>();

	/**
	 * Tries each variant in order and returns the first non-null name. For "89161234567" it looks
	 * up "+79161234567", then "89161234567", then "79161234567". The number is used as given here,
	 * not passed through Utils.normalizeNumberForCall as in getNumberVariants.
	 */
	public static String findDisplayNameForContactByNumber(Context context, final String number) {
		if (number == null || TextUtils.isEmpty(number) || context == null) {
			return null;
		}
		String[] variants = _getNumberVariants(number);
		for (String s : variants) {
			String result = _findDisplayNameForContactByNumber(context, s);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	public static List<String> getNumberVariants(final String number) {
		// Unlike the lookup and clear methods, this normalizes the number first and returns the
		// variants as a mutable list in the same order: "+7", "8", "7".
		String[] numberVariants = _getNumberVariants(Utils.normalizeNumberForCall(number));
		ArrayList<String> variants = new ArrayList<String>(numberVariants.length);
		for (String numberVariant : numberVariants) {
			variants.add(numberVariant);
		}
		return variants;
	}

	private static String[] _getNumberVariants(final String number) {
		String[] variants;
		// Only numbers longer than ten characters with a "+7", "8" or "7" prefix are expanded.
		// "+79161234567" (12 characters) gives base "9161234567" and three variants; "8123" is too
		// short and yields just itself; "9161234567" has no matching prefix and yields just
		// itself.
		if (number.length() > 10 && (number.startsWith("+7") || number.startsWith("8") || number.startsWith("7"))) {
			String base;
			// The "+7" prefix is two characters long, so two are stripped; "8" and "7" are single
			// characters, so one is stripped.
			if (number.startsWith("+7")) {
				base = number.substring(2);
			} else {
				base = number.substring(1);
			}
			variants = new String[] {"+7" + base, "8" + base, "7" + base};
		} else {
			variants = new String[]{ number };
		}
		return variants;
	}

	/**
	 * A cache hit answers without a query, and the sentinel becomes null. On a miss the first
	 * PhoneLookup row's DISPLAY_NAME is taken and stored either as the name or as the sentinel, so
	 * the result for this exact key is fixed until the cache is cleared.
	 */
	private static String _findDisplayNameForContactByNumber(Context context, String number) {
		String displayName = null;
		if (mDisplayNameCache.containsKey(number)) {
			displayName = mDisplayNameCache.get(number);
			if (MISSING_DISPLAY_NAME.equals(displayName)) {
				displayName = null;
			}
		} else {
			// Uri.encode keeps characters such as '+' or '#' inside one path segment of the filter
			// URI instead of letting them be read as URI syntax.
			Uri findNumberUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
			ContentResolver contentResolver = context.getContentResolver();
			Cursor phoneLookupCursor = contentResolver.query(findNumberUri, new String[]{
					ContactsContract.PhoneLookup._ID,
					ContactsContract.PhoneLookup.DISPLAY_NAME
			}, null, null, null);
			try {
				if (phoneLookupCursor != null && phoneLookupCursor.getCount() > 0) {
					// From the before-first position, moveToNext lands on row 0. When several
					// contacts share the number, only that first row is used.
					phoneLookupCursor.moveToNext();
					displayName = phoneLookupCursor.getString(phoneLookupCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
				}
			} finally {
				Utils.closeCursor(phoneLookupCursor);
			}

			// A null name is stored as the sentinel, so a number with no contact is also answered
			// from the cache next time.
			mDisplayNameCache.put(number, displayName == null ? MISSING_DISPLAY_NAME : displayName);
		}
		return displayName;
	}

	public static void clearDisplayNameCache() {
		mDisplayNameCache.clear();
	}

	/**
	 * Removes all variant keys, mirroring how the lookup stores one entry per variant. The number
	 * is expanded as given, without normalization, just as in the lookup.
	 */
	public static void clearDisplayNameCacheByNumber(String number) {
		String[] variants = _getNumberVariants(number);
		for (String s : variants) {
			_clearDisplayNameCacheByNumber(s);
		}
	}

	private static void _clearDisplayNameCacheByNumber(String number) {
		mDisplayNameCache.remove(number);
	}

	public static void clearDisplayNameCacheByNumbers(Collection<String> numbers) {
		for (String number : numbers) {
			clearDisplayNameCacheByNumber(number);
		}
	}

	/**
	 * Probes a photo URI by opening it read-only and closing it straight away. Only
	 * FileNotFoundException maps to false; other exceptions from the resolver reach the caller.
	 * Errors on close are ignored.
	 */
	private static boolean checkPhotoExists(Context context, Uri uri) {
		boolean result = false;
		AssetFileDescriptor assetFileDescriptor = null;
		try {
			assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(uri, "r");
			result = true;
		} catch (FileNotFoundException e) {
            result = false;
        } finally {
            if ( assetFileDescriptor != null ) {
                try {
                    assetFileDescriptor.close();
                } catch ( Exception e ) {
                    // squelch
                }
            }
		}

		return result;
	}

	/**
	 * Synchronized on the class, so concurrent callers do not query and fill the cache at the same
	 * time. A cached URI whose photo no longer opens is evicted and null is returned; the next
	 * call queries again. On a miss it resolves the contact id, prefers the full-size
	 * DISPLAY_PHOTO and falls back to the thumbnail directory, caching whichever opens. When
	 * neither opens, null is returned and nothing is cached, so that lookup repeats on every call.
	 */
	public synchronized static Uri findImageUriForContactByNumber(Context context, String number) {
		Uri contactPhotoUri;
		if (mImageUriCache.containsKey(number)) {
			contactPhotoUri = mImageUriCache.get(number);
			if (!checkPhotoExists(context, contactPhotoUri)) {
				mImageUriCache.remove(number);
				contactPhotoUri = null;
			}
		} else {
			ContentResolver resolver = context.getContentResolver();
			Uri findNumberUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

			String[] projection = new String[] {
					ContactsContract.PhoneLookup._ID
			};

			Cursor nameLookupCursor = resolver.query(findNumberUri, projection, null, null, null);
			String id = null;

			try {
				if (nameLookupCursor != null && nameLookupCursor.getCount() > 0) {
					nameLookupCursor.moveToNext();
					int displayIndex = nameLookupCursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID);
					id = nameLookupCursor.getString(displayIndex);
				}
			} finally {
				Utils.closeCursor(nameLookupCursor);
			}

			if (id == null) {
				contactPhotoUri = null;
			} else {
				// The _ID string from PhoneLookup is the aggregate contact id, turned into a
				// content URI under Contacts.
				Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(id));
				Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
				boolean b = checkPhotoExists(context, photoUri);
				if (!b) {
					// Fallback to the thumbnail stored in the contact's photo directory when there
					// is no display-size photo.
					photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
					b = checkPhotoExists(context, photoUri);
					if (!b) {
						return null;
					}
				}
				// Only a URI that has just been shown to open is cached.
				mImageUriCache.put(number, photoUri);
				contactPhotoUri = photoUri;
			}
		}

		return contactPhotoUri;
	}

	public static void clearImageUriCache() {
		mImageUriCache.clear();
	}

	public static void clearImageUriCacheByNumber(String number) {
		_clearImageUriCacheByNumber(number);
	}

	/**
	 * Removes every variant of the number, since a caller of findImageUriForContactByNumber may
	 * have cached any one of those forms.
	 */
	private static void _clearImageUriCacheByNumber(String number) {
		String[] variants = _getNumberVariants(number);
		for (String s : variants) {
			mImageUriCache.remove(s);
		}
	}

	public static void clearImageUriCacheByNumbers(Collection<String> numbers) {
		for (String number : numbers) {
			clearImageUriCacheByNumber(number);
		}
	}

	/**
	 * Uses the provider's phone-number matching through PhoneLookup, so differently formatted
	 * forms of a number can match, and returns the first row's lookup key or null when nothing
	 * matches.
	 */
	public static String findLookupKeyForContactByNumber(Context context, String number) {
		Uri findNumberUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(findNumberUri, new String[]{
				ContactsContract.PhoneLookup._ID,
				ContactsContract.PhoneLookup.LOOKUP_KEY
		}, null, null, null);
		String lookupKey = null;
		try {
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToNext();
                lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
			}
		} finally {
			Utils.closeCursor(cursor);
		}
		return lookupKey;
	}

	/**
	 * Returns the lookup key of the contact owning the given {@code number}.
	 *
	 * @param number The phone number.
	 * @return Returns a lookup key specifying this contact, or null
	 * if none could be found
	 */
	public static String findLookupForContactByNumber(Context context, String number) {
		// Unlike findLookupKeyForContactByNumber, this compares Phone.NUMBER with the given string
		// for exact equality, so "+7 916 123" and "+7916123" do not match each other. The first
		// matching row's lookup key is returned.
		String lookupKey = null;
		Uri uri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(uri, new String[]{
						ContactsContract.Data.LOOKUP_KEY,
						ContactsContract.CommonDataKinds.Phone._ID
				}, ContactsContract.CommonDataKinds.Phone.NUMBER + "=?",
				new String[]{number}, null);
		try {
			if (c != null && c.moveToFirst()) {
				lookupKey = c.getString(c
						.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return lookupKey;
	}

	public static void callCreateNewContactActivity(Context context, String displayName, String number) {
		// A null name is replaced by an empty one so the NAME extra is always a string.
		String name = displayName;
		if (name == null) {
			name = "";
		}
		Intent intent = VendorConfig.getInstance(context).getApplicationConfig().getInsertNewContactActivityIntent(0);
		// The intent comes from the vendor configuration, and its action and type are overwritten
		// here, so whatever action it had before is replaced by an insert of a contact.
		intent.setAction(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		RtuLog.d("startActivity(): AndroidContactOperations: callCreateNewContactActivity() " + intent);
		context.startActivity(intent);
	}

	public static void callViewContactActivity(Context context, final String lookuKey) {
		// Builds a contact URI from the lookup key and opens it with ACTION_VIEW.
		Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookuKey);
		Intent generateAndCopyVCard = new Intent(Intent.ACTION_VIEW, contactUri);
		RtuLog.d("startActivity(): AndroidContactOperations: callViewContactActivity() " + generateAndCopyVCard);
		context.startActivity(generateAndCopyVCard);
	}

	/**
	 * Writes one call log row for a linphone call log. The remote party's user name is taken from
	 * From for incoming calls and from To otherwise. Duration is always 0, the row is marked new,
	 * and the cached name and label are left blank. When the start date cannot be parsed, nothing
	 * is inserted.
	 */
	public static void insertPlaceholderCall(ContentResolver resolver, LinphoneCallLog log) {

		String number = null;
		if (log.getDirection() == CallDirection.Incoming) {
			number = log.getFrom().getUserName();
		} else {
			number = log.getTo().getUserName();
		}

		// Default used when none of the three Utils checks below matches.
		int type = CallLog.Calls.INCOMING_TYPE;

		// The checks run in order and the first one that is true wins, so if a log passed more
		// than one check it would be recorded as incoming before outgoing, and outgoing before
		// missed.
		if (Utils.isIncoming(log)) {
			type = CallLog.Calls.INCOMING_TYPE;
		} else if (Utils.isOutgoing(log)) {
			type = CallLog.Calls.OUTGOING_TYPE;
		} else if (Utils.isMissed(log)) {
			type = CallLog.Calls.MISSED_TYPE;
		}

		// Parse date
		SimpleDateFormat simpleFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy", Locale.US);

		// The start date must match the pattern "EEE MMM dd HH:mm:ss yyyy" with English day and
		// month names because of Locale.US; it is interpreted in the device's default time zone.
		Date parsedDate;
		try {
			parsedDate = simpleFormat.parse(log.getStartDate());
			RtuLog.d("parsed date: " + parsedDate);
		} catch (ParseException e) {
			RtuLog.e("parser error: ", e);
			e.printStackTrace();
			return;
		}

		// The millisecond value written to DATE is the parsed instant taken through a default
		// Calendar.
		Calendar cal = Calendar.getInstance();
		cal.setTime(parsedDate);

		ContentValues values = new ContentValues();
		values.put(CallLog.Calls.NUMBER, number);
		values.put(CallLog.Calls.DATE, cal.getTimeInMillis());
		values.put(CallLog.Calls.DURATION, 0);
		values.put(CallLog.Calls.TYPE, type);
		values.put(CallLog.Calls.NEW, 1);
		values.put(CallLog.Calls.CACHED_NAME, "");
		values.put(CallLog.Calls.CACHED_NUMBER_TYPE, 0);
		values.put(CallLog.Calls.CACHED_NUMBER_LABEL, "");

		resolver.insert(CallLog.Calls.CONTENT_URI, values);

	}

	/**
	 * Returns a list of phone numbers for the given contact lookup key and a
	 * {@code cr}.
	 *
	 * @param cr        The ContentResolver.
	 * @param contactId The contact lookup key.
	 * @return Returns a List of phone numbers.
	 */
	public static ArrayList<String> getPhoneNumbers(ContentResolver cr, String contactId) {
		// Collects every Phone row carrying the given lookup key, across all raw contacts joined
		// into that contact. Empty numbers are skipped, duplicates are kept and rows come in
		// provider order.
		ArrayList<String> phoneNumbers = new ArrayList<String>();
		Cursor phones = cr.query(Phone.CONTENT_URI, null, Phone.LOOKUP_KEY + " = ?",
				new String[]{contactId}, null);

		try {
			while (phones.moveToNext()) {
				String phoneNumber = phones.getString(phones.getColumnIndex(Phone.NUMBER));
				if (!TextUtils.isEmpty(phoneNumber)) {
					phoneNumbers.add(phoneNumber);
				}
			}
		} finally {
			Utils.closeCursor(phones);
		}
		return phoneNumbers;
	}


	/**
	 * Overload without a NumberAction: picking a number places a call.
	 */
	public static void showSelectNumberDialog(final Activity activity, final String[] phonesArray,
			final Runnable postAction) {
		showSelectNumberDialog(activity, phonesArray, null, postAction);
	}

	/**
	 * Does nothing when phonesArray is null; in that case postAction is not run either. Picking an
	 * item either starts a pending call through the CallManager or hands the number to
	 * numberAction; postAction then runs, and it also runs when the dialog is cancelled, so it
	 * fires once for each way the dialog closes.
	 */
	public static void showSelectNumberDialog(final Activity activity, final String[] phonesArray,
		final NumberAction numberAction, final Runnable postAction) {
		if (phonesArray != null) {
			// Looked up once when the dialog is built and captured by the click listener.
			final SoftphoneManager softphoneManager = SoftphoneManager.get(activity);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(R.string.select_number));
			builder.setItems(phonesArray, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					if (numberAction == null) {
						softphoneManager.getCallManager().pendingCall(phonesArray[item], activity, true, false);
						dialog.dismiss();
					} else {
						// When a NumberAction is given, no call is started and the dialog is not
						// dismissed explicitly here.
						numberAction.onNumberSelected(phonesArray[item]);
					}
					if (postAction != null) {
						postAction.run();
					}
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (postAction != null) {
						postAction.run();
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Reads the lookup key from the first row of dataUri, which must have a Phone.LOOKUP_KEY
	 * column, since getColumnIndexOrThrow throws otherwise. It returns null when the URI has no
	 * rows, or else every number of that contact with exact duplicates removed.
	 */
	public static List<String> getPhoneNumberByDataUri(ContentResolver contentResolver, Uri dataUri) {
		List<String> phones;
		Cursor cursor = contentResolver.query(dataUri, null, null, null, null);
		String contactId;
		try {
			if (cursor.moveToFirst()) {
				contactId = cursor.getString(cursor.getColumnIndexOrThrow(Phone.LOOKUP_KEY));
			} else {
				return null;
			}

			// getPhoneNumbers returns a fresh ArrayList, which is cleared and refilled in place
			// below.
			phones = AndroidContactOperations.getPhoneNumbers(contentResolver, contactId);
			HashSet<String> uniqNumbers = new HashSet<String>();
			// Passing through a HashSet drops repeated strings but loses provider order; the list
			// comes back in HashSet iteration order. Only identical strings collapse, so
			// "+79161234567" and "89161234567" both stay.
			uniqNumbers.addAll(phones);
			phones.clear();
			phones.addAll(uniqNumbers);
		} finally {
			Utils.closeCursor(cursor);
		}
		return phones;
	}

	/**
	 * Finds the contact behind the given data URI, then returns only those of its numbers that
	 * have TYPE_CUSTOM and a label equal to accountName. If the first query yields no row,
	 * lookupKey stays null and is still passed to the second query.
	 */
	public static List<String> getRtuClientNumber(ContentResolver resolver, Uri contactNumber, String accountName) {
		RtuLog.d("getRtuClientNumber","lookup for " + contactNumber);
		String lookupKey = null;
		Cursor cursor = resolver.query(contactNumber, null, null, null, null);
		try {
			if (cursor.moveToFirst()) {
				lookupKey = cursor.getString(cursor.getColumnIndexOrThrow(Phone.LOOKUP_KEY));
			}
		} finally {
			Utils.closeCursor(cursor);
		}

		RtuLog.d("getRtuClientNumber","lookup for " + contactNumber + " (" + lookupKey + ")");

		// all phones
		ArrayList<String> phones = new ArrayList<String>();
		cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.Data.LOOKUP_KEY + " = ?",
				new String[]{lookupKey}, null);

		try {
			while (cursor.moveToNext()) {
				String phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));

				int phoneType = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));

				// A user assigned label for the contact
				String phoneLabel = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
				RtuLog.d("getRtuClientNumber", phoneNumber + ", " + phoneType + ", " + phoneLabel);
				// For example, a TYPE_CUSTOM row labelled exactly accountName is included; a
				// TYPE_MOBILE row, or a custom row with another label, is skipped, and empty
				// numbers are skipped as well.
				if ((phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) && (phoneLabel != null) && (TextUtils.equals(phoneLabel, accountName))) {
					if (!TextUtils.isEmpty(phoneNumber)) {
						phones.add(phoneNumber);
					}
				}
			}
		} finally {
			cursor.close();
		}

		return phones;
	}

	/**
	 * Returns the title of the group with this _ID only when the group belongs to the app's
	 * account type; a group with the same id under another account type gives null.
	 */
	public static String getGroupNameById(Context context, String groupId) {
		String title = null;
		String accountType = context.getString(R.string.account_type);
		String[] projection = new String[] {
				ContactsContract.Groups._ID,
				ContactsContract.Groups.TITLE
		};

		String where = ContactsContract.Groups.ACCOUNT_TYPE + "=? AND " + ContactsContract.Groups._ID + "=?";
		String[] whereArgs = new String[]{accountType, groupId};
		Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
				projection, where, whereArgs, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				title = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));
			}
		} finally {
			Utils.closeCursor(cursor);
		}

		return title;
	}

	/**
	 * Tolerates a null context and a missing SoftphoneManager; the request goes to the app's own
	 * account manager, not to the Android one.
	 */
	public static void requestSync(Context context) {
		if (context != null) {
			SoftphoneManager softphoneManager = SoftphoneManager.get(context);
			if (softphoneManager != null) {
				softphoneManager.getAccountManager().requestSync();
			}
		}
	}

	/**
	 * Inserts a new raw contact under the first account of the app's type, together with all its
	 * data rows, in one batch. The app group is looked up or created first; a group rawId of "0"
	 * skips everything and returns null. On success it returns the lookup URI of the aggregate
	 * contact; on any batch or update failure the error is logged and null is returned.
	 */
	public static Uri createContact(Context context, RtuClientContact contact, boolean isPredefine) {
		Uri result = null;
		RtuClientGroup rtuClientGroup = getRtuClientGroupOrCreate(context);
		long rtuGroupId = Long.valueOf(rtuClientGroup.rawId);

		if (rtuGroupId != 0) {
			final AccountManager manager = AccountManager.get(context);
			final Account[] accounts = manager.getAccountsByType(context.getString(R.string.account_type));
			// Precondition: at least one account of the app's type exists; with none, indexing the
			// empty array throws before the batch is built.
			final Account account = accounts[0];

			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			ContentProviderOperation.Builder builder = ContentProviderOperation
					.newInsert(RawContacts.CONTENT_URI);
			builder.withValue(RawContacts.ACCOUNT_NAME, account.name);
			builder.withValue(RawContacts.ACCOUNT_TYPE, account.type);

			// SYNC1 holds the server guid; contact.guid must be non-null because isEmpty is called
			// on it.
			if (contact.guid.isEmpty()) {
				builder.withValue(RawContacts.SYNC1, "");
			} else {
				builder.withValue(RawContacts.SYNC1, contact.guid);
			}

			// A mark of 0 is replaced by Constants.SYNC_MARK_ADDED; any other mark is stored
			// unchanged.
			if (contact.mark == 0) {
				builder.withValue(RawContacts.SYNC2, Constants.SYNC_MARK_ADDED);
			} else {
				builder.withValue(RawContacts.SYNC2, contact.mark);
			}
			// SYNC3 holds changeTime, which getAllRtuClientContacts and getRtuClientContact read
			// back with getLong.
			builder.withValue(RawContacts.SYNC3, contact.changeTime);

			builder.withValue(RawContacts.STARRED, contact.isFavorite ? "1" : "0");

			// This insert must stay at index 0: every later withValueBackReference(..., 0) takes
			// its raw contact id from this operation's result.
			operationList.add(builder.build());

			// Create a RTU WI phone
			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			// StructuredName, Phone and the other kinds all name the same Data columns, so
			// RAW_CONTACT_ID and DATA1 here are shared Data columns whatever class the constant
			// comes from.
			builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			builder.withValue(StructuredName.DATA1, contact.number);
			// The main number is stored as TYPE_CUSTOM with the phone_label string.
			// loadClientContactByRawId recognises it by that label or type, and updateContact
			// rewrites it by selecting TYPE_CUSTOM.
			builder.withValue(Phone.TYPE, Phone.TYPE_CUSTOM);
			builder.withValue(Phone.LABEL, context.getString(R.string.phone_label));
			operationList.add(builder.build());

			// Create a BASIC some Additional number
			for (String additionalNumber : contact.additionalNumbers) {
				// Additional numbers use TYPE_OTHER, which is how loadClientContactByRawId puts
				// them into additionalNumbers and how updateContact finds them to delete. The list
				// must be non-null.
				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
				builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0);
				builder.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
				builder.withValue(StructuredName.DATA1, additionalNumber);
				builder.withValue(Phone.TYPE, Phone.TYPE_OTHER);
				operationList.add(builder.build());
			}

			// Create a StructuredName
			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
			builder.withValue(StructuredName.GIVEN_NAME, contact.firstName);
			builder.withValue(StructuredName.FAMILY_NAME, contact.lastName);
			operationList.add(builder.build());

			// Create an email
			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
			builder.withValue(Email.DATA, contact.email);
			// TYPE_CUSTOM with no label; updateContact later selects the email row by mimetype
			// only.
			builder.withValue(Email.TYPE, Email.TYPE_CUSTOM);
			operationList.add(builder.build());

			// Create a Jabber
			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(Phone.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE, Im.CONTENT_ITEM_TYPE);
			builder.withValue(Im.DATA1, contact.jid);
			// The Jabber id is stored in DATA1 with the Jabber protocol; updateContact updates it
			// by mimetype.
			builder.withValue(Im.PROTOCOL, Im.PROTOCOL_JABBER);
			operationList.add(builder.build());

			// Create a Company
			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(Organization.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
			builder.withValue(Organization.COMPANY, contact.company);
			operationList.add(builder.build());

			// Create a message action
			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0);
			// A custom mimetype read from resources, with the number in DATA1 and the view_profile
			// string in both DATA2 and DATA3; updateContact rewrites the same columns with the
			// same strings.
			builder.withValue(Data.MIMETYPE, context.getString(R.string.mime_type_message_action));
			builder.withValue(StructuredName.DATA1, contact.number);
			builder.withValue(StructuredName.DATA2, context.getString(R.string.view_profile));
			builder.withValue(StructuredName.DATA3, context.getString(R.string.view_profile));
			operationList.add(builder.build());

			// Create a call action
			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(Phone.RAW_CONTACT_ID, 0);
			// Same layout as the message action, but with the call-action mimetype and the
			// audio_call string.
			builder.withValue(Data.MIMETYPE, context.getString(R.string.mime_type_call_action));
			builder.withValue(Phone.DATA1, contact.number);
			builder.withValue(Phone.DATA2, context.getString(R.string.audio_call));
			builder.withValue(Phone.DATA3, context.getString(R.string.audio_call));
			operationList.add(builder.build());

			// add rtu group
			builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builder.withValueBackReference(GroupMembership.RAW_CONTACT_ID, 0);
			builder.withValue(Data.MIMETYPE, GroupMembership.CONTENT_ITEM_TYPE);

			// Links the raw contact to the app group by row id; loadClientContactByRawId maps it
			// back through RtuClientGroup.findGroupByRowId.
			builder.withValue(GroupMembership.GROUP_ROW_ID, rtuGroupId);
			operationList.add(builder.build());

			// Create an photo
			if (contact.photo != null) {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument has no effect here; updateContact
				// stores JPEG at quality 90 instead.
				contact.photo.compress(CompressFormat.PNG, 90, stream);
				builder = ContentProviderOperation.newInsert(Data.CONTENT_URI);
				builder.withValueBackReference(Phone.RAW_CONTACT_ID, 0);
				// Super primary makes this photo the one chosen for the aggregate contact.
				builder.withValue(Data.IS_SUPER_PRIMARY, 1);
				builder.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
				builder.withValue(Photo.PHOTO, stream.toByteArray());
				operationList.add(builder.build());
			}

			try {
				// Results come back in operation order, so index 0 is the URI of the new raw
				// contact.
				ContentProviderResult[] contentProviderResults = context.getContentResolver().
																									applyBatch(ContactsContract.AUTHORITY, operationList);
				if (contentProviderResults.length > 0) {
					Uri rawContactUri = contentProviderResults[0].uri;
					ContentValues values = new ContentValues();
					// The star flag is written once more with a plain update on the raw contact
					// after the batch, and then the lookup URI of the aggregate is resolved from
					// that raw contact.
					values.put(RawContacts.STARRED, contact.isFavorite ? "1" : "0");
					context.getContentResolver().update(rawContactUri, values, null, null);
					result = RawContacts.getContactLookupUri(context.getContentResolver(), rawContactUri);
				}
			} catch (Exception e) {
				RtuLog.e("Something went wrong during creation! ", e);
			}
		}

		return result;
	}

	/**
	 * Returns null for a null URI, for a URI with no rows, or when no raw contact row is found
	 * afterwards. The first row of contactUri must expose RAW_CONTACT_ID and STARRED, or
	 * getColumnIndexOrThrow throws. Data rows are loaded by raw id, then deleted flag, guid, mark
	 * and change time come from the raw contact row.
	 */
	public static RtuClientContact getRtuClientContact(Context context, Uri contactUri) {
		if (contactUri == null) {
			return null;
		}
		Cursor cursor = null;
		String contactId = null;
		boolean isFavorite = false;
		try {
			cursor = context.getContentResolver().query(contactUri, null, null, null, null);
			if (cursor.moveToFirst()) {
				contactId = cursor.getString(cursor.getColumnIndexOrThrow(Data.RAW_CONTACT_ID));
				// The favourite flag comes from this first row and is the only place isFavorite is
				// set in this method; STARRED in the later projection is not read.
				isFavorite = cursor.getString(cursor.getColumnIndexOrThrow(Contacts.STARRED)).equals("1");
			}
		} finally {
			Utils.closeCursor(cursor);
		}

		if (contactId == null) {
			return null;
		}

		RtuClientContact rtuClientContact = loadClientContactByRawId(context, contactId);
		// loadClientContactByRawId always returns an object, so the flag can be set without a null
		// check.
		rtuClientContact.isFavorite = isFavorite;


		Uri contentUri;
		String sortOrder = null;
		String[] projection;
		String selection = BaseColumns._ID + " = ?";
		String[] selectionArgs = new String[] {contactId};
		contentUri = RawContacts.CONTENT_URI;
		sortOrder = null;
		projection = new String[]{
				BaseColumns._ID,
				RawContacts.DELETED,
				RawContacts.SYNC1,
				RawContacts.SYNC2,
				RawContacts.SYNC3,
				RawContacts.STARRED
		};

		cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, sortOrder);

		try {
			// Returns on the first row: only one raw contact row is used, and if there is none the
			// loaded contact is dropped and null is returned.
			while (cursor != null && cursor.moveToNext()) {
				rtuClientContact.isDeleted = ("1".equals(cursor.getString(cursor.getColumnIndex(RawContacts.DELETED))));
				rtuClientContact.guid = cursor.getString(cursor.getColumnIndex(RawContacts.SYNC1));
				rtuClientContact.mark = cursor.getInt(cursor.getColumnIndex(RawContacts.SYNC2));
				rtuClientContact.changeTime = cursor.getLong(cursor.getColumnIndex(RawContacts.SYNC3));
				return rtuClientContact;
			}
		} finally {
			Utils.closeCursor(cursor);
		}

		return null;
	}

	/**
	 * Applies the whole contact to an existing raw contact in one batch. Updates whose selection
	 * matches no row change nothing, so a field that has no row yet, such as an email, is not
	 * created by this method. Additional numbers and the photo are replaced by delete then insert.
	 * The company is inserted or updated depending on what was loaded before the batch. A null
	 * contact is ignored, and batch failures are only logged.
	 */
	public static void updateContact(Context context, RtuClientContact contact) {
		if (contact == null) {
			return;
		}

		RtuLog.d("dbg", "update contact: " + contact);

		String rawContactID = contact.rawId;
		// Loaded before the batch only to decide whether the company row must be inserted or
		// updated.
		RtuClientContact currentContact = loadClientContactByRawId(context, rawContactID);
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builderContact;

		// update a name
		String namePhoneWhere = Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ?";

		// Name rows are selected by mimetype and raw contact id, so every structured-name row of
		// this raw contact gets the new names.
		String[] nameParams = new String[]{StructuredName.CONTENT_ITEM_TYPE, rawContactID};
		builderContact = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
		builderContact.withValue(StructuredName.GIVEN_NAME, contact.firstName);
		builderContact.withValue(StructuredName.FAMILY_NAME, contact.lastName);
		builderContact.withSelection(namePhoneWhere, nameParams);
		operationList.add(builderContact.build());

		//updating message action
		String messageActionSelection = Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ?";
		String[] messageActionSelectionArgs = new String[]{context.getString(R.string.mime_type_message_action), rawContactID};

		builderContact = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
		builderContact.withValue(StructuredName.DATA1, contact.number);
		builderContact.withValue(StructuredName.DATA2, context.getString(R.string.view_profile));
		builderContact.withValue(StructuredName.DATA3, context.getString(R.string.view_profile));
		builderContact.withSelection(messageActionSelection, messageActionSelectionArgs);
		operationList.add(builderContact.build());

		//updating call action
		String callActionSelection = Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ?";
		String[] callActionSelectionArgs = new String[]{context.getString(R.string.mime_type_call_action), rawContactID};

		builderContact = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
		builderContact.withValue(Phone.DATA1, contact.number);
		builderContact.withValue(Phone.DATA2, context.getString(R.string.audio_call));
		builderContact.withValue(Phone.DATA3, context.getString(R.string.audio_call));
		builderContact.withSelection(callActionSelection, callActionSelectionArgs);
		operationList.add(builderContact.build());

		// The update goes through a URI marked CALLER_IS_SYNCADAPTER, so the provider treats it as
		// a sync adapter write and does not flag the raw contact dirty for these changes.
		String where = BaseColumns._ID + " = ?";
		String[] whereArgs = {rawContactID};
		// Update synchronization data
		builderContact = ContentProviderOperation.newUpdate(RawContacts.CONTENT_URI.buildUpon()
				.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER,"true").build());
		builderContact.withValue(RawContacts.SYNC1, contact.guid);
		builderContact.withValue(RawContacts.SYNC2, contact.mark);
		builderContact.withValue(RawContacts.SYNC3, contact.changeTime);
		builderContact.withValue(RawContacts.STARRED, contact.isFavorite ? "1" : "0");
		builderContact.withSelection(where, whereArgs);
		operationList.add(builderContact.build());

		// update wi phone
		String wiPhoneWhere = Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + Phone.TYPE + " = ?";

		// Matches the TYPE_CUSTOM phone rows that createContact writes for the main number; any
		// other TYPE_CUSTOM phone row of this raw contact would receive the same number.
		String[] wiPhoneWhereParams = new String[]{Phone.CONTENT_ITEM_TYPE,
													rawContactID, String.valueOf(Phone.TYPE_CUSTOM)};
		builderContact = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
		builderContact.withValue(Phone.NUMBER, contact.number);
		builderContact.withSelection(wiPhoneWhere, wiPhoneWhereParams);
		operationList.add(builderContact.build());

		// delete additional numbers
		String deleteAdditionalNumbersWhere = Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ? AND " + Phone.TYPE + " = ?";
		// Every TYPE_OTHER phone row is deleted before the inserts below; the delete must come
		// first in the batch, or it would also remove the rows just added.
		String[] deleteAdditionalNumbersWhereParams = new String[]{Phone.CONTENT_ITEM_TYPE,
				rawContactID, String.valueOf(Phone.TYPE_OTHER)};
		builderContact = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
		builderContact.withSelection(deleteAdditionalNumbersWhere, deleteAdditionalNumbersWhereParams);
		operationList.add(builderContact.build());

		// Create a BASIC some Additional number
		for (String additionalNumber : contact.additionalNumbers) {
			builderContact = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			// The raw contact already exists, so its id is written as a literal value rather than
			// as a back reference.
			builderContact.withValue(StructuredName.RAW_CONTACT_ID, rawContactID);
			builderContact.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
			builderContact.withValue(StructuredName.DATA1, additionalNumber);
			builderContact.withValue(Phone.TYPE, Phone.TYPE_OTHER);
			operationList.add(builderContact.build());
		}

		// updating IM (jabber)
		String imUpdateWhere = Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ?";
		String[] imWhereParams = new String[]{Im.CONTENT_ITEM_TYPE,
											rawContactID};
		builderContact = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
		builderContact.withValue(Im.DATA1, contact.jid);
		builderContact.withSelection(imUpdateWhere, imWhereParams);
		operationList.add(builderContact.build());

		// update an email
		String emailWhere = Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ?";
		String[] emailWhereParams = new String[]{Email.CONTENT_ITEM_TYPE,
												rawContactID};
		builderContact = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
		builderContact.withValue(Email.DATA, contact.email);
		builderContact.withSelection(emailWhere, emailWhereParams);
		operationList.add(builderContact.build());

		// update a photo
		// Every photo row of the raw contact is deleted first. A non-null photo is then added as
		// a new JPEG row at quality 90 and marked super primary.
		String photoWhere = Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ?";
		// Selects every photo row of this raw contact for deletion, whether or not a new photo
		// follows.
		String[] photoWhereParams = new String[]{Photo.CONTENT_ITEM_TYPE,
				rawContactID};
		builderContact = ContentProviderOperation.newDelete(ContactsContract.Data.CONTENT_URI);
		builderContact.withSelection(photoWhere, photoWhereParams);
		operationList.add(builderContact.build());
		if (contact.photo != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			contact.photo.compress(CompressFormat.JPEG, 90, stream);
			builderContact = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builderContact.withValue(Phone.RAW_CONTACT_ID, rawContactID);
			builderContact.withValue(Data.IS_SUPER_PRIMARY, 1);
			builderContact.withValue(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
			builderContact.withValue(Photo.PHOTO, stream.toByteArray());
			operationList.add(builderContact.build());
		}

		// update a Company
		if (currentContact.company == null) {
			// The loaded contact has no company value, so a new organization row is inserted with
			// the given company.
			builderContact = ContentProviderOperation.newInsert(Data.CONTENT_URI);
			builderContact.withValue(Organization.RAW_CONTACT_ID, rawContactID);
			builderContact.withValue(Data.MIMETYPE, Organization.CONTENT_ITEM_TYPE);
			builderContact.withValue(Organization.COMPANY, contact.company);
			operationList.add(builderContact.build());
		} else {
			// An organization row was found when loading, so it is updated in place.
			String companyWhere = Data.MIMETYPE + " = ? AND " + ContactsContract.Data.RAW_CONTACT_ID + " = ?";
			String[] companyWhereParams = new String[]{Organization.CONTENT_ITEM_TYPE,
					rawContactID};
			builderContact = ContentProviderOperation.newUpdate(ContactsContract.Data.CONTENT_URI);
			builderContact.withValue(Organization.COMPANY, contact.company);
			builderContact.withSelection(companyWhere, companyWhereParams);
			operationList.add(builderContact.build());
		}

		// update favorite flag for contact on dialer UI
		builderContact = ContentProviderOperation.newUpdate(Contacts.CONTENT_URI);
		// This update targets the aggregate contact by contact.contactId, not by raw id; that id
		// is filled by loadClientContactByRawId or getAllRtuClientContacts.
		String selection = Contacts._ID + " = ?";
		String[] selectionArgs = new String[]{String.valueOf(contact.contactId)};
		builderContact.withSelection(selection, selectionArgs);
		RtuLog.d("setFavoriteFlag (" + contact.getServerDisplayName() + "): " + contact.isFavorite);
		builderContact.withValue(Contacts.STARRED, contact.isFavorite ? "1" : "0");
		operationList.add(builderContact.build());

		try {
			// All operations go in a single applyBatch; any exception is logged and printed, and
			// nothing is reported to the caller.
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
		} catch (Exception e) {
			RtuLog.e("Something went wrong during updating! " + e);
			e.printStackTrace();
		}
	}

	/**
	 * No selection is applied, so groups of every account type are returned, each with id, title,
	 * SYNC1 as guid and account type.
	 */
	public static List<RtuClientGroup> getAllRtuClientGroups(Context context) {
		List<RtuClientGroup> result = new ArrayList<RtuClientGroup>();
		RtuClientGroup rtuClientGroup = null;

		String accountType = context.getString(R.string.account_type);
		String[] projection = new String[]{
				ContactsContract.Groups._ID,
				ContactsContract.Groups.TITLE,
				ContactsContract.Groups.ACCOUNT_TYPE,
				ContactsContract.Groups.ACCOUNT_NAME,
				ContactsContract.Groups.SYNC1
		};

		Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
				projection, null, null, null);
		try {
			while (cursor.moveToNext()) {
				rtuClientGroup = new RtuClientGroup();
				rtuClientGroup.rawId = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups._ID));
				rtuClientGroup.title = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));
				rtuClientGroup.guid = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.SYNC1));
				rtuClientGroup.accountType = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.ACCOUNT_TYPE));
				result.add(rtuClientGroup);
			}
		} finally {
			Utils.closeCursor(cursor);
		}

		return result;
	}

	/**
	 * Returns the raw contacts of the given account's type, without filtering by account name.
	 * Each raw contact triggers a full loadClientContactByRawId, which also queries all groups,
	 * and then a scan of every aggregate contact to find its star flag, so the cost grows with raw
	 * contacts times contacts.
	 */
	public static List<RtuClientContact> getAllRtuClientContacts(Context context, Account account) {
		List<RtuClientContact> result = new ArrayList<RtuClientContact>();
		Uri contentUri;
		String sortOrder = null;
		String[] projection;
		String[] favoriteProjection;
		String selection = null;
		String[] selectionArgs = null;
		contentUri = RawContacts.CONTENT_URI;
		Uri dataUri = Contacts.CONTENT_URI;
		sortOrder = null;
		projection = new String[]{
				BaseColumns._ID,
				RawContacts.DELETED,
				RawContacts.SYNC1,
				RawContacts.SYNC2,
				RawContacts.SYNC3,
				RawContacts.STARRED,
				RawContacts.CONTACT_ID
		};
		favoriteProjection = new String[]{
				BaseColumns._ID,
				Contacts.STARRED
		};

		selection = RawContacts.ACCOUNT_TYPE + " = ? ";
		selectionArgs = new String[] {account.type};

		Cursor cursor = null;
		Cursor favoriteCursor = null;
		try {
			cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, sortOrder);
			favoriteCursor = context.getContentResolver().query(dataUri, favoriteProjection, null, null, null);
			while (cursor != null && cursor.moveToNext()) {
				String rawContactId = cursor.getString(cursor.getColumnIndex(BaseColumns._ID));
				// Data rows are loaded first; the raw contact columns read below then override the
				// sync fields.
				RtuClientContact rtuClientContact = loadClientContactByRawId(context, rawContactId);

				rtuClientContact.isDeleted = ("1".equals(cursor.getString(cursor.getColumnIndex(RawContacts.DELETED))));
				rtuClientContact.guid = cursor.getString(cursor.getColumnIndex(RawContacts.SYNC1));
				rtuClientContact.mark = cursor.getInt(cursor.getColumnIndex(RawContacts.SYNC2));
				rtuClientContact.changeTime = cursor.getLong(cursor.getColumnIndex(RawContacts.SYNC3));
				long contactId = cursor.getLong(cursor.getColumnIndex(RawContacts.CONTACT_ID));
				rtuClientContact.contactId = contactId;

				if (TextUtils.isEmpty(rtuClientContact.number)) {
					// A raw contact without a main number is reported as deleted, even though the
					// provider row is untouched.
					rtuClientContact.isDeleted = true;
				}

				// skip integration contacts
				if (!rtuClientContact.isIntegrationContact()) {
					result.add(rtuClientContact);
				}

				// Walks the whole aggregate cursor from its first row for each raw contact,
				// setting isFavorite only when an id equals this raw contact's CONTACT_ID. The
				// added object is already in the list, so the change shows in the result.
				favoriteCursor.moveToFirst();
				do {
					long id = favoriteCursor.getLong(favoriteCursor.getColumnIndex(BaseColumns._ID));
					if (rtuClientContact.contactId == id) {
						boolean isFavorite = ("1".equals(favoriteCursor.getString(favoriteCursor.getColumnIndex(Contacts.STARRED))));
						rtuClientContact.isFavorite = isFavorite;
					}
				} while (favoriteCursor.moveToNext());
			}
		} finally {
			Utils.closeCursor(cursor);
			Utils.closeCursor(favoriteCursor);
		}

		return result;
	}

	/**
	 * Reads every Data row of the raw contact and fills fields by mimetype; rows of other
	 * mimetypes are ignored and fields with no row keep the defaults of RtuClientContact. The
	 * thumbnail comes from the photo row's blob, while photo comes from the raw contact's
	 * full-size display photo file. Always returns an object, even when the raw contact has no
	 * rows.
	 */
	public static RtuClientContact loadClientContactByRawId(Context context, String rawContactId) {
		RtuClientContact rtuClientContact = null;
		Uri contentUri;
		Cursor cursor;
		// Loaded once per call so each membership row can be resolved without another query.
		List<RtuClientGroup> allRtuClientGroups = AndroidContactOperations.getAllRtuClientGroups(context);
		contentUri = ContactsContract.Data.CONTENT_URI;

		String selection = ContactsContract.Data.RAW_CONTACT_ID + " = ?";
		String[] selectionArgs = new String [] {rawContactId};
		cursor = context.getContentResolver().query(contentUri, null, selection, selectionArgs, null);
		rtuClientContact = new RtuClientContact();
		rtuClientContact.rawId = rawContactId;
		try {
			while (cursor.moveToNext()) {
				String mimeType = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE));
				if (mimeType.equals(StructuredName.CONTENT_ITEM_TYPE)) {
					String firstName = cursor.getString(cursor.getColumnIndex(StructuredName.GIVEN_NAME));
					String lastName = cursor.getString(cursor.getColumnIndex(StructuredName.FAMILY_NAME));
					rtuClientContact.firstName = firstName;
					rtuClientContact.lastName = lastName;
					// The aggregate contact id is taken from the name row only; a raw contact
					// without a name row keeps the default contactId.
					rtuClientContact.contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID));
				} else if (mimeType.equals(Phone.CONTENT_ITEM_TYPE)) {
					int phoneType = cursor.getInt(cursor.getColumnIndex(Phone.TYPE));
					String phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.DATA));
					String phoneLabel = cursor.getString(cursor.getColumnIndex(Phone.LABEL));
					// A row counts as the main number when its label equals phone_label or its
					// type is TYPE_CUSTOM; a later such row overwrites an earlier one. For
					// example, a TYPE_OTHER row with no label goes to additionalNumbers, while a
					// TYPE_CUSTOM row with any label becomes number.
					if ((!TextUtils.isEmpty(phoneLabel) && (phoneLabel.equals(context.getString(R.string.phone_label))))
							|| (phoneType == Phone.TYPE_CUSTOM)) {
						rtuClientContact.number = phoneNumber;
					} else {
						rtuClientContact.additionalNumbers.add(phoneNumber);
					}
				} else if (mimeType.equals(Photo.CONTENT_ITEM_TYPE)) {
					byte[] bytes = cursor.getBlob(cursor.getColumnIndex(Photo.PHOTO));
					if (bytes != null) {
						// The blob is decoded as is; if it cannot be decoded, decodeByteArray
						// gives null and the thumbnail is null.
						Bitmap photoBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
						rtuClientContact.thumbnailPhoto = photoBitmap;
					}
				} else if (mimeType.equals(GroupMembership.CONTENT_ITEM_TYPE)) {
					String groupRowId = cursor.getString(cursor.getColumnIndex(GroupMembership.DATA1));
					// Memberships of groups missing from the loaded list are dropped.
					RtuClientGroup rtuClientGroup = RtuClientGroup.findGroupByRowId(allRtuClientGroups, groupRowId);
					if (rtuClientGroup != null) {
						rtuClientContact.groups.add(rtuClientGroup);
					}
				} else if (mimeType.equals(Im.CONTENT_ITEM_TYPE)) {
					String jabber = cursor.getString(cursor.getColumnIndex(Im.DATA1));
					rtuClientContact.jid = jabber;
				} else if (mimeType.equals(Email.CONTENT_ITEM_TYPE)) {
					String email = cursor.getString(cursor.getColumnIndex(Email.DATA));
					rtuClientContact.email = email;
				} else if (mimeType.equals(Organization.CONTENT_ITEM_TYPE)) {
					String company = cursor.getString(cursor.getColumnIndex(Organization.COMPANY));
					rtuClientContact.company = company;
				}
			}
		} finally {
			Utils.closeCursor(cursor);
		}

		// rawContactId must be a decimal number, or parseLong throws NumberFormatException before
		// the photo read.
		Uri baseUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, Long.parseLong(rawContactId));
		Uri displayPhotoUri = Uri.withAppendedPath(baseUri, Contacts.Photo.DISPLAY_PHOTO);
		AssetFileDescriptor fd = null;
		try {
			// With no display photo the open throws FileNotFoundException and photo stays unset;
			// IO errors are ignored the same way.
			fd = context.getContentResolver().openAssetFileDescriptor(displayPhotoUri, "r");
			rtuClientContact.photo = BitmapFactory.decodeStream(fd.createInputStream());
		} catch (FileNotFoundException e) {
			// do nothing
		} catch (IOException e) {
			// do nothing
		} finally {
			if (fd != null) {
				try {
					fd.close();
				} catch (Exception e) {
					// do nothing
				}
			}
		}

		return rtuClientContact;
	}

	// Returns the application contacts group, creating it if it does not exist yet
	public static RtuClientGroup getRtuClientGroupOrCreate(Context context) {
		// The app group is the group of the app's account type whose title equals app_name; the
		// first match is returned. The account lookup runs even when the group exists, so an
		// account of this type must exist in both cases.
		String accountType = context.getString(R.string.account_type);
		AccountManager accountManager = AccountManager.get(context);
		final Account[] accounts = accountManager.getAccountsByType(accountType);
		final Account account = accounts[0];
		String rtuGroupName = context.getString(R.string.app_name);

		boolean rtuGroupExist = false;
		String[] projection = new String[]{
				ContactsContract.Groups._ID,
				ContactsContract.Groups.TITLE,
				ContactsContract.Groups.SYNC1
		};

		String where = ContactsContract.Groups.ACCOUNT_TYPE + "=? AND " + ContactsContract.Groups.TITLE + "=?";
		String[] whereArgs = new String[]{accountType, rtuGroupName};
		Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
				projection, where, whereArgs, null);
		try {
			if (cursor != null && cursor.moveToFirst()) {
				rtuGroupExist = true;
				// fill group, no need to create
				RtuClientGroup rtuClientGroup = new RtuClientGroup();
				rtuClientGroup.rawId = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups._ID));
				rtuClientGroup.title = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));
				rtuClientGroup.guid = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.SYNC1));
				return rtuClientGroup;
			}
		} finally {
			Utils.closeCursor(cursor);
		}

		if (!rtuGroupExist) {
			RtuLog.d("create group");
			// create group
			ContentValues groupValues = new ContentValues();

			// The new group belongs to the first account and carries the app_name title, so the
			// query above finds it on the next call; GROUP_VISIBLE is set to 1.
			groupValues.put(ContactsContract.Groups.ACCOUNT_NAME, account.name);
			groupValues.put(ContactsContract.Groups.ACCOUNT_TYPE, accountType);

			groupValues.put(ContactsContract.Groups.TITLE, rtuGroupName);
			groupValues.put(ContactsContract.Groups.GROUP_VISIBLE, 1); // Visible on phone book UI

			Uri groupResultUri = context.getContentResolver().insert(ContactsContract.Groups.CONTENT_URI, groupValues);
			RtuClientGroup rtuClientGroup = new RtuClientGroup();
			// The row id is parsed from the URI returned by the insert; guid stays blank until
			// updateGroup writes SYNC1.
			rtuClientGroup.rawId = String.valueOf(ContentUris.parseId(groupResultUri));
			rtuClientGroup.title = rtuGroupName;
			rtuClientGroup.guid = "";

			RtuLog.d("group was created: " + rtuClientGroup.title + " == " + rtuClientGroup.rawId);
			return rtuClientGroup;
		}

		return null;
	}

	/**
	 * Updates title and SYNC1 of one group selected by _ID, as an ordinary caller rather than a
	 * sync adapter; failures are logged and printed.
	 */
	public static void updateGroup(Context context, RtuClientGroup group) {
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builderContact;

		String idWhere = ContactsContract.Groups._ID + " = ?";
		String[] idWhereParams = new String[]{group.rawId};
		builderContact = ContentProviderOperation.newUpdate(ContactsContract.Groups.CONTENT_URI);
		builderContact.withSelection(idWhere, idWhereParams);
		builderContact.withValue(ContactsContract.Groups.TITLE, group.title);
		builderContact.withValue(ContactsContract.Groups.SYNC1, group.guid);
		operationList.add(builderContact.build());

		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
		} catch (Exception e) {
			RtuLog.e("Something went wrong during updating! " + group, e);
			e.printStackTrace();
		}
	}

	public static void deleteContact(Context context, RtuClientContact contact) {
		// A null contact is ignored, and any provider exception from the delete is logged instead
		// of thrown.
		if (contact == null) {
			return;
		}
		String contactRawId = contact.rawId;
		try {
			deleteContact(context, contactRawId);
		} catch (Exception e) {
			RtuLog.e("Something went wrong during deleting! " + contact, e);
			e.printStackTrace();
		}
	}

	/**
	 * Deletes as sync adapter: with CALLER_IS_SYNCADAPTER the provider removes the raw contact
	 * outright instead of only setting DELETED, unlike markToDeleteContact. A null id does
	 * nothing; the id must be numeric.
	 */
	private static void deleteContact(Context context, String contactId) throws android.os.RemoteException, android.content.OperationApplicationException {
		if (contactId != null) {
			Uri deleteUri = null;
			deleteUri = ContentUris.withAppendedId(RawContacts.CONTENT_URI, Long.valueOf(contactId));

			ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
			ContentProviderOperation.Builder builderContact;
			builderContact = ContentProviderOperation.newDelete(deleteUri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
			// Lets the provider yield its transaction at this point, which matters when many
			// deletes run back to back.
			builderContact.withYieldAllowed(true);
			operationList.add(builderContact.build());

			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
		}
	}

	/**
	 * Writes the Settings row for the account that controls whether its contacts outside any group
	 * are shown. The account type comes from resources, not from the account argument.
	 */
	public static void setAccountContactsVisibility(Context context, Account account, boolean visible) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.Groups.ACCOUNT_NAME, account.name);
		values.put(ContactsContract.Groups.ACCOUNT_TYPE, context.getString(R.string.account_type));

		values.put(ContactsContract.Settings.UNGROUPED_VISIBLE, visible ? 1 : 0);

		context.getContentResolver().insert(ContactsContract.Settings.CONTENT_URI, values);
	}

	/**
	 * Returns true when the raw contact with this _ID belongs to the app's account type; an
	 * unknown id gives false.
	 */
	public static boolean isRtuClientContact(Context context, String contactId) {
		Uri contentUri = ContactsContract.RawContacts.CONTENT_URI;
		String[] projection = {ContactsContract.RawContacts.ACCOUNT_TYPE};
		String selection = ContactsContract.RawContacts._ID + " = ?";
		String[] selectionArgs = {contactId};
		Cursor cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
		try {
			while (cursor.moveToNext()) {
				String type = cursor.getString(cursor.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
				if (type.equals(context.getString(R.string.account_type))) {
					return true;
				}
			}
		} finally {
			Utils.closeCursor(cursor);
		}

		return false;
	}

	public static void markToDeleteContact(Context context, String rawId) {
		// Appended as a path segment under RawContacts, so rawId must be the raw contact's numeric
		// id.
		Uri contactUri = Uri.withAppendedPath(RawContacts.CONTENT_URI, rawId);

		// mark record for deletion
		context.getContentResolver().delete(contactUri, null, null);
		requestSync(context);
	}

	/**
	 * Sets SYNC2 to Constants.SYNC_MARK_EDITED as a sync adapter write, then requests sync only if
	 * the batch succeeded; failures are logged.
	 */
	public static void markToEditContact(Context context, Long rawId) {
		String where = BaseColumns._ID + " = ?";
		String[] whereArgs = {String.valueOf(rawId)};

		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();

		// Mark the raw contact as edited
		ContentProviderOperation.Builder builderContact =
				ContentProviderOperation.newUpdate(RawContacts.CONTENT_URI.buildUpon()
						.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build());
		builderContact.withValue(RawContacts.SYNC2, Constants.SYNC_MARK_EDITED);
		builderContact.withSelection(where, whereArgs);
		operationList.add(builderContact.build());
		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, operationList);
			requestSync(context);
		} catch (Exception e) {
			RtuLog.e("Something went wrong during markToEditContact with rawId:" + rawId, e);
			e.printStackTrace();
		}
	}

	public static void startRtuClientEditActivity(Context context, String rawContactId) {
		// The vendor-config intent gets its action replaced with ACTION_VIEW and its data set to
		// the given id under the contacts provider's data path.
		Intent edit = VendorConfig.getInstance(context).getApplicationConfig().getInsertNewContactActivityIntent(0);

		Uri mUri = Uri.parse("content://com.android.contacts/data/" + rawContactId);
		edit.setData(mUri);
		edit.setAction(Intent.ACTION_VIEW);

		RtuLog.d("startActivity(): AndroidContactOperations: startRtuClientEditActivity() " + edit);

		context.startActivity(edit);
	}

	/**
	 * Same intent as startRtuClientEditActivity, started through the fragment so the outcome comes
	 * back to that fragment; the resultCode argument is used as the request code.
	 */
	public static void startRtuClientEditActivityForResult(Fragment fragment, String rawContactId, int resultCode) {
		Intent edit = VendorConfig.getInstance(fragment.getActivity()).getApplicationConfig().getInsertNewContactActivityIntent(0);

		Uri mUri = Uri.parse("content://com.android.contacts/data/" + rawContactId);
		edit.setData(mUri);
		edit.setAction(Intent.ACTION_VIEW);

		fragment.startActivityForResult(edit, resultCode);
	}

	/**
	 * Reconciles the app's mirror contacts with the rest of the phone book. Phone rows of this
	 * account type with the custom guid are mirrors; those of other accounts are local. Each local
	 * number without a mirror gets one through addRTUPhoneToContact, and each mirror whose number
	 * no local row has, as well as every repeated mirror, is deleted. Exceptions from the provider
	 * batches are thrown to the caller.
	 */
	public static void modifyAllContactsWithRTUConnection(Context context, Account account) throws android.os.RemoteException, android.content.OperationApplicationException {
		Uri contentUri;
		String sortOrder = null;
		String[] projection;
		String selection = null;
		String[] selectionArgs = null;

		contentUri = Phone.CONTENT_URI;
		// The column order here fixes the indexes 0 to 7 read in the loop below, so both must
		// change together.
		projection = new String[]{
				Phone._ID,
				Phone.SYNC1, Phone.DISPLAY_NAME, Phone.NUMBER,
				Phone.MIMETYPE, RawContacts.ACCOUNT_TYPE, Phone.TYPE, Phone.RAW_CONTACT_ID
		};
		Cursor cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, sortOrder);

		List<Contact> localContacts = new ArrayList<Contact>();
		List<Contact> accountContacts = new ArrayList<Contact>();
		List<Contact> accountDuplicatedContacts = new ArrayList<Contact>();

		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					String id = cursor.getString(0);
					String sync1 = cursor.getString(1);
					String displayName = cursor.getString(2);
					String number = cursor.getString(3);
					String mimetype = cursor.getString(4);
					String accountType = cursor.getString(5);
					String type = cursor.getString(6);
					String rawContactId = cursor.getString(7);

					RtuLog.d("contacts",  "{" + rawContactId + ", " + sync1 + ", " + displayName + ", " + number + ", " + mimetype + ", " + accountType + ", " + "}");
					Contact someContact = new Contact(id, sync1, displayName, number, mimetype, accountType, type, rawContactId);
					// Rows of the app's account type whose SYNC1 is not the custom guid are
					// ignored entirely: they are neither mirrors nor local rows.
					if (account.type.equals(someContact.accountType)) {
						// validate records with guid only
						if (someContact.getSync1().equals(RtuClientContact.CUSTOM_GUID_FOR_NON_RTU_CONTACT)) {
							// contains() uses Contact.equals, which compares numbers only, so a
							// second mirror with the same number goes to the duplicates and is
							// deleted later; for example, two mirrors of "+79161234567" leave one.
							if (!accountContacts.contains(someContact)) {
								accountContacts.add(someContact);
							} else {
								accountDuplicatedContacts.add(someContact);
							}
						}
					} else {
						// Every phone row of any other account counts as local; a null number
						// compares as an empty number.
						localContacts.add(someContact);
					}
				}
			} finally {
				try {
					cursor.close();
				} catch (Exception e) {
					// ignore
				}
			}

			// find need to add
			List<Contact> contactsToAdd = new ArrayList<Contact>();
			List<Contact> contactsToDelete = new ArrayList<Contact>();

			for (Contact localContact : localContacts) {
				boolean isInAccountList = false;
				for (Contact accountContact : accountContacts) {
					// Numbers are compared as exact strings, so "+79161234567" and "89161234567"
					// count as different and each would get its own mirror.
					if (localContact.getNumber().equals(accountContact.getNumber())) {
						isInAccountList = true;
						break;
					}
				}
				// Local rows sharing a number yield one mirror, which is joined only to the raw
				// contact of the first such row.
				if (!isInAccountList && !contactsToAdd.contains(localContact)) {
					contactsToAdd.add(localContact);
				}
			}

			// find need to delete
			for (Contact accountContact : accountContacts) {
				boolean isInLocalList = false;
				for (Contact localContact : localContacts) {
					if (localContact.getNumber().equals(accountContact.getNumber())) {
						isInLocalList = true;
						break;
					}
				}
				if (!isInLocalList) {
					contactsToDelete.add(accountContact);
				}
			}

			for (Contact contact : contactsToAdd) {
				RtuLog.d("add contact: " + contact.rawContactId);
				addRTUPhoneToContact(context, contact);
			}

			for (Contact contact : accountDuplicatedContacts) {
				RtuLog.d("duplicated contacts: " + contact.rawContactId);
			}

			// Duplicates are deleted together with the stale mirrors, after all additions have
			// been made.
			contactsToDelete.addAll(accountDuplicatedContacts);

			for (Contact contact : contactsToDelete) {
				RtuLog.d("delete contact: " + contact.rawContactId);
				AndroidContactOperations.deleteContact(context, contact.rawContactId);
			}
		}
	}

	/**
	 * Creates a mirror raw contact under the first account of the app's type in one batch: a phone
	 * row with the local number and type, call and message action rows, a display name, and an
	 * aggregation exception that keeps the mirror together with the local raw contact. Every row
	 * takes the new raw contact id by back reference to operation 0.
	 */
	private static void addRTUPhoneToContact(Context context, Contact someContact) throws android.os.RemoteException, android.content.OperationApplicationException {
		// add phone
		String number = someContact.number;
		String type = someContact.type;
		String displayName = someContact.displayName;
		RtuLog.d("dbg", "addRTUPhoneToContact { " + number + ", " + type + ", " + displayName + " } localContact: " + someContact);
		ArrayList<ContentProviderOperation> operationList = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builderContact;

		// -> add a new RawContact account to an existing aggregated contact
		ContentResolver mResolver = context.getContentResolver();
		final AccountManager manager = AccountManager.get(context);
		final Account[] accounts = manager.getAccountsByType(context.getString(R.string.account_type));
		final Account account = accounts[0];

		builderContact =  ContentProviderOperation.newInsert(RawContacts.CONTENT_URI);
		builderContact.withValue(RawContacts.ACCOUNT_NAME, account.name);
		builderContact.withValue(RawContacts.ACCOUNT_TYPE, account.type);
		builderContact.withValue(RawContacts.SYNC1, RtuClientContact.CUSTOM_GUID_FOR_NON_RTU_CONTACT);
		operationList.add(builderContact.build());

		// Create an phone
		builderContact = ContentProviderOperation.newInsert(Data.CONTENT_URI);
		builderContact.withValueBackReference(Phone.RAW_CONTACT_ID, 0);
		builderContact.withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		builderContact.withValue(Phone.NUMBER, number);
		// The type is the Phone.TYPE string read from the local row, so the mirror's number keeps
		// the local type.
		builderContact.withValue(Phone.TYPE, type);
		// The data row also carries the custom guid in SYNC1, like the raw contact itself.
		builderContact.withValue(Data.SYNC1, RtuClientContact.CUSTOM_GUID_FOR_NON_RTU_CONTACT);
		operationList.add(builderContact.build());

		// Create a call action
		String mimeType = context.getString(R.string.mime_type_call_action);
		String title = context.getString(R.string.app_name);
		// The subtitle combines the audio_call string with the number in brackets, unlike
		// createContact, which uses audio_call alone.
		String subtitle = context.getString(R.string.audio_call) + " (" + number + ")";

		builderContact = ContentProviderOperation.newInsert(Data.CONTENT_URI);
		builderContact.withValueBackReference(Phone.RAW_CONTACT_ID, 0);
		builderContact.withValue(Data.MIMETYPE, mimeType);
		builderContact.withValue(Phone.DATA1, number);
		builderContact.withValue(Phone.DATA2, title);
		builderContact.withValue(Phone.DATA3, subtitle);
		operationList.add(builderContact.build());

		// Create an message action
		String messageMimeType = context.getString(R.string.mime_type_message_action);
		builderContact = ContentProviderOperation.newInsert(Data.CONTENT_URI);
		builderContact.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0);
		builderContact.withValue(Data.MIMETYPE, messageMimeType);
		builderContact.withValue(StructuredName.DATA1, number);
		builderContact.withValue(StructuredName.DATA2, context.getString(R.string.view_profile));
		builderContact.withValue(StructuredName.DATA3, context.getString(R.string.view_profile));
		operationList.add(builderContact.build());

		// Create an contact name
		builderContact = ContentProviderOperation.newInsert(Data.CONTENT_URI);
		builderContact.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0);
		builderContact.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		builderContact.withValue(StructuredName.DISPLAY_NAME, displayName);
		operationList.add(builderContact.build());

		// add aggregation between same created contacts
		builderContact = ContentProviderOperation.newUpdate(ContactsContract.AggregationExceptions.CONTENT_URI);
		// AggregationExceptions are written with an update operation; KEEP_TOGETHER makes the
		// provider join the new raw contact with the local one into one contact.
		builderContact.withValue(ContactsContract.AggregationExceptions.TYPE, ContactsContract.AggregationExceptions.TYPE_KEEP_TOGETHER);
		builderContact.withValueBackReference(ContactsContract.AggregationExceptions.RAW_CONTACT_ID1, 0);
		builderContact.withValue(ContactsContract.AggregationExceptions.RAW_CONTACT_ID2, someContact.rawContactId);
		operationList.add(builderContact.build());

		mResolver.applyBatch(ContactsContract.AUTHORITY, operationList);
	}

	/**
	 * Snapshot of one Phone row read during reconciliation. Equality and hash depend on the number
	 * alone, which is what the contains() checks in modifyAllContactsWithRTUConnection rely on to
	 * find duplicates.
	 */
	private static class Contact {
		public final String id;
		public final String displayName;
		private final String number;
		public final String mimeType;
		public final String accountType;
		public final String type;
		private final String sync1;
		private final String rawContactId;

		public Contact(String id, String sync1, String displayName, String number, String mimetype, String accountType, String type, String contactId) {
			this.id = id;
			this.displayName = displayName;
			this.number = number;
			this.mimeType = mimetype;
			this.accountType = accountType;
			this.type = type;
			this.sync1 = sync1;
			this.rawContactId = contactId;
		}

		public String getNumber() {
			// A null number reads as empty, so comparisons and hashing never throw on it.
			return number == null ? "" : number;
		}

		public String getSync1() {
			// A null SYNC1 reads as empty, so the equals check against the custom guid is safe to
			// call.
			return sync1 == null ? "" : sync1;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("SomeContact: {\n");
			sb.append("id: ").append(id).append("\n");
			sb.append("displayName: ").append(displayName).append("\n");
			sb.append("number: ").append(number).append("\n");
			sb.append("mimeType: ").append(mimeType).append("\n");
			sb.append("accountType: ").append(accountType).append("\n");
			sb.append("phoneType: ").append(type).append("\n");
			sb.append("sync1: ").append(sync1).append("\n");
			sb.append("rawContactId: ").append(rawContactId).append("\n");
			sb.append("}\n");
			return sb.toString();
		}

		@Override
		public int hashCode() {
			// Hashes the same value that equals compares, so equal contacts share a hash code.
			return getNumber().hashCode();
		}

		@Override
		public boolean equals(Object o) {
			return o != null && o instanceof Contact
					&& getNumber().equals(((Contact) o).getNumber());
		}
	}

	/**
	 * Callback for showSelectNumberDialog; when one is given, the chosen number goes to it instead
	 * of starting a call.
	 */
	public interface NumberAction {
		void onNumberSelected (String number);
	}
}
