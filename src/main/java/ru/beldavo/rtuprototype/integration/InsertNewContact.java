/*
 * Runs the screen that creates a new contact (ACTION_INSERT, optionally prefilled from "name" and
 * "phone" extras) or shows and edits an existing one (ACTION_VIEW, loaded from the intent's data
 * URI). A photo picked from the gallery or taken with the camera goes through a square crop and is
 * held in mCurrentBitmap, which survives recreation through a PNG file in the cache directory.
 * Saving checks the input, writes through AndroidContactOperations, clears the name and image
 * caches of every number gathered in mAffectedNumbers, requests a sync and returns a "flag" extra
 * to the caller.
 */
package ru.beldavo.rtuprototype.integration;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import ru.beldavo.rtuprototype.ContactDetailActivity;
import ru.beldavo.rtuprototype.common.Constants;
import ru.beldavo.rtuprototype.common.RtuLog;
import ru.beldavo.rtuprototype.common.Utils;
import ru.beldavo.rtuprototype.core.R;
import ru.beldavo.rtuprototype.model.AndroidContactOperations;
import ru.beldavo.rtuprototype.model.LocalContactOperations;
import ru.beldavo.rtuprototype.model.RtuClientContact;
import ru.beldavo.rtuprototype.widgets.NumbersEditor;

public class InsertNewContact extends SherlockFragmentActivity {

    /**
     * Bundle keys for instance state: the image source URI, whether the bitmap was written to the
     * cache file, and whether the crop should be restarted.
     */
    private static final String EXTRA_CAPTURED_IMAGE_URI = "EXTRA_CAPTURED_IMAGE_URI";
    private static final String EXTRA_CURRENT_IMAGE = "EXTRA_CURRENT_IMAGE";
    private static final String EXTRA_IS_CROP_DIALOG_WAS_SHOWN = "EXTRA_IS_CROP_DIALOG_WAS_SHOWN";
    /**
     * Request codes for the gallery picker and the camera; the crop result arrives under the crop
     * library's own code, handled in onActivityResult.
     */
    private static final int TAKE_PICTURE_RETURN_CODE = 1001;
    private static final int SELECT_IMAGE_RETURN_CODE = 1002;
    private static final int CROP_IMAGE_RETURN_CODE = 1003;

    private EditText mEdFirstName;
    private EditText mEdLastName;
    private NumbersEditor mNumbers;
    private ImageView mIvPhoto;
    private EditText mEdCompany;

    /**
     * Source image for the crop: the camera's output file or the URI the gallery returned;
     * deleteTempImageFile removes the file at its path after cropping.
     */
    private Uri mImageCaptureUri;
    /**
     * The photo stored with the contact on save; null means no photo, which also picks the dialog
     * item list without a delete entry.
     */
    private Bitmap mCurrentBitmap;
    
    /**
     * Saved under EXTRA_IS_CROP_DIALOG_WAS_SHOWN; when true on restore, onRestoreInstanceState
     * starts the crop again.
     */
    private boolean mIsCropDialogWasShown = false;
    /**
     * Numbers whose display-name and image caches must be cleared after a save or delete; a set,
     * so a number added twice is cleared once, and it is emptied after each use.
     */
    private HashSet<String> mAffectedNumbers = new HashSet<String>();
    
    /**
     * Loaded only in the ACTION_VIEW path; it stays null on insert, where the delete button is
     * hidden.
     */
    private RtuClientContact mContact;
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
    	// The bitmap goes to a cache file rather than into the Bundle; the stored boolean is the
    	// write result, and onCreate decodes the file only when it is true.
    	if (mCurrentBitmap != null) 
    		outState.putBoolean(EXTRA_CURRENT_IMAGE, saveCurrentBitmap());
    	if (mImageCaptureUri != null) {
    		outState.putString(EXTRA_CAPTURED_IMAGE_URI, mImageCaptureUri.toString());
    	}
    	outState.putBoolean(EXTRA_IS_CROP_DIALOG_WAS_SHOWN, mIsCropDialogWasShown);
        super.onSaveInstanceState(outState);
    }

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		if (savedInstanceState.containsKey(EXTRA_CAPTURED_IMAGE_URI)) {
			String extra = savedInstanceState.getString(EXTRA_CAPTURED_IMAGE_URI);
			if (extra != null) {
				mImageCaptureUri = Uri.parse(extra);
				// Restarts the crop from the restored URI, since the crop screen works on
				// mImageCaptureUri.
				if (savedInstanceState.getBoolean(EXTRA_IS_CROP_DIALOG_WAS_SHOWN)) {
					doCrop();
				}
			}
			
		}
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.obvovio.mayakmobile.demo.R.layout.new_contact);
        
        mEdFirstName = (EditText) findViewById(com.obvovio.mayakmobile.demo.R.id.edFirstName);
        mEdLastName = (EditText) findViewById(com.obvovio.mayakmobile.demo.R.id.edLastName);
        mNumbers = (NumbersEditor) findViewById(com.obvovio.mayakmobile.demo.R.id.neNumbers);
        mIvPhoto = (ImageView) findViewById(com.obvovio.mayakmobile.demo.R.id.ivPhoto);
        mEdCompany = (EditText) findViewById(com.obvovio.mayakmobile.demo.R.id.edCompany);
        View btDelete = findViewById(com.obvovio.mayakmobile.demo.R.id.btDelete);
        
        mCurrentBitmap = null;
        // Restores the photo saved in onSaveInstanceState; decodeFile returns null for an
        // unreadable file, in which case the view keeps its default image.
        if (savedInstanceState != null) {
	        if (savedInstanceState.getBoolean(EXTRA_CURRENT_IMAGE))
	        	mCurrentBitmap = BitmapFactory.decodeFile(getCurrentImageFile().getPath());
	        if (mCurrentBitmap != null)	        	
	        	mIvPhoto.setImageBitmap(mCurrentBitmap);
        }
        
        // If no account exists, show a message and close the screen
        AccountManager accountManager = AccountManager.get(this);        
        Account[] accounts = accountManager.getAccountsByType(
        		getString(com.obvovio.mayakmobile.demo.R.string.account_type));
        if (accounts.length == 0) {
        	Toast.makeText(this, getString(R.string.account_not_found),  Toast.LENGTH_LONG).show();
	        finish();                                                   
        }
        
        
        // With no action there is neither an insert nor a view request to serve, so the screen
        // closes.
        if (getIntent().getAction() == null) {
        	finish();
        	return;
        }
        
        if (getIntent().getAction().equals(Intent.ACTION_INSERT)) { 
        	if (getIntent().getExtras() != null) {
	        	String name = getIntent().getStringExtra("name");
	        	String phone = getIntent().getStringExtra("phone");
	        	if (name != null) mEdFirstName.setText(name);
	        	if (phone != null) {
	        		mNumbers.setMainNumber(phone);
	        		// The prefilled phone is recorded so its caches are cleared once the contact
	        		// is saved.
	        		mAffectedNumbers.add(phone);
	        	}
        	}
        	btDelete.setVisibility(View.GONE);
        } else if (getIntent().getAction().equals(Intent.ACTION_VIEW)) {
        	mContact = AndroidContactOperations.getRtuClientContact(
        			this, getIntent().getData());
        	mEdFirstName.setText(mContact.firstName);
        	mEdLastName.setText(mContact.lastName);
        	mNumbers.setMainNumber(mContact.number);
        	mNumbers.setAdditionalNumber(mContact.additionalNumbers);
        	mEdCompany.setText(mContact.company);
        	
        	// The stored photo is used only on first creation, because after recreation the bitmap
        	// restored from the cache file reflects the user's edits; the full photo is preferred
        	// over the thumbnail.
        	if (savedInstanceState == null && mContact.photo != null) {
        		mCurrentBitmap = mContact.photo;
        		mIvPhoto.setImageBitmap(mCurrentBitmap);
        	} else if (savedInstanceState == null && mContact.thumbnailPhoto != null) {
        		mCurrentBitmap = mContact.thumbnailPhoto;
        		mIvPhoto.setImageBitmap(mCurrentBitmap);
        	}
        	
        	btDelete.setVisibility(View.VISIBLE);
        	
        	// The contact's current numbers are recorded up front, so caches are also cleared for
        	// numbers the user removes while editing.
        	mAffectedNumbers.add(mContact.number);
        	mAffectedNumbers.addAll(mContact.additionalNumbers);
        	    	
        }
    }

	private DialogInterface.OnClickListener onItemClickListener = new DialogInterface.OnClickListener() {		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the position in the item array chosen in onClick: 0 opens the gallery, 1
			// the camera, and any other position removes the photo.
			if (which == 0) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		        
	            startActivityForResult(intent, SELECT_IMAGE_RETURN_CODE);
			} else if (which == 1) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				
				// File object of camera image
	            File file = new File(Environment.getExternalStorageDirectory(),
	            		"tmp_avatar_" + String.valueOf(System.currentTimeMillis()) + ".jpg");

	            // Camera capture image Uri
	            mImageCaptureUri = Uri.fromFile(file);

	            // The camera writes the full image to the timestamped external file; its URI is
	            // kept so onActivityResult can crop it.
	            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
	            // startActivityForResult throws ActivityNotFoundException when no camera app
	            // handles the intent; it is only logged and the dialog still closes.
	            try {
	                intent.putExtra("return-data", true);
	                startActivityForResult(intent, TAKE_PICTURE_RETURN_CODE);
	            } catch (ActivityNotFoundException e) {
	            	e.printStackTrace();
	            }
			} else {
				mCurrentBitmap = null;
				mIvPhoto.setImageResource(R.drawable.ic_contact_picture_180_holo_light);
			}
			
			dialog.dismiss();
		}
	}; 
	
	/**
	 * Dispatches by view id: the photo opens the source dialog, and the delete button removes the
	 * loaded contact.
	 */
	public void onClick(View v) {
		if (v.getId() == com.obvovio.mayakmobile.demo.R.id.ivPhoto) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.contacts_photo);
			if (mCurrentBitmap == null) {
				builder.setItems(R.array.select_photo_items, onItemClickListener);
			} else {
				builder.setItems(R.array.select_photo_items_with_delete, onItemClickListener);
			}
			
			AlertDialog pickImageDialog = builder.create();
			
			pickImageDialog.show();
		} else if (v.getId() == com.obvovio.mayakmobile.demo.R.id.btDelete) {
			// mContact is set only in view mode, the one mode where the delete button is visible.
			AndroidContactOperations.markToDeleteContact(this, mContact.rawId);
			AndroidContactOperations.clearDisplayNameCacheByNumbers(mAffectedNumbers);
			mAffectedNumbers.clear();
			
			Intent i = new Intent();
			i.putExtra("flag", "deleted");
			setResult(RESULT_OK, i);
			
			finish();
		}
	}
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Canceled or failed results are ignored, so the current photo and URI stay as they were.
	    if (resultCode == RESULT_OK) {
	    	if (requestCode == TAKE_PICTURE_RETURN_CODE || requestCode == SELECT_IMAGE_RETURN_CODE) {
	    		if (requestCode == SELECT_IMAGE_RETURN_CODE) {
	    			// The gallery returns the chosen image's URI in data, while the camera already
	    			// wrote to mImageCaptureUri.
	    			mImageCaptureUri = data.getData();
	    		}
	    		
				doCrop();
    		} else if (requestCode == 6709) {
    			// request code used by Crop's start()
    			System.gc();
	            Bundle extras = data.getExtras();

	            // The bitmap is read from the crop output URI; if it can't be read the photo is
	            // cleared, though the view was already set from the same URI.
	            if (extras != null) {
		            mIvPhoto.setImageURI(Crop.getOutput(data));
		            try {
						mCurrentBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Crop.getOutput(data));
					} catch (IOException e) {
						RtuLog.e("can't get bitmap ", e);
						mCurrentBitmap = null;
					}
	            }
	            
	            deleteTempImageFile();
    		}
	    }
	}

    /**
     * Creates a uniquely named file in the cache directory with prefix "temp_photo" and, since the
     * suffix is null, ".tmp"; returns null if creation fails.
     */
    public File getTempFile(Context context) {

        File file = null;

        try {
            String fileName = "temp_photo";
            file = File.createTempFile(fileName, null, context.getCacheDir());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }
    
    /**
     * Crops mImageCaptureUri to a 1:1 square at most 128x128 pixels; the output always goes to the
     * same cache file "cropped", overwriting the previous result.
     */
    private void doCrop() {			
		Uri tempUri = Uri.fromFile(new File(this.getCacheDir(), "cropped"));
		Crop.of(mImageCaptureUri, tempUri)
		.withAspect(1, 1)
		.withMaxSize(128, 128)
		.asSquare().start(this);
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		com.actionbarsherlock.view.MenuInflater menuInflater =
				getSupportMenuInflater();
		menuInflater.inflate(R.menu.new_contact, menu);
		
		return true;
	}
    
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) { 
		// Any menu item other than cancel saves the contact.
		if(item.getItemId() == R.id.menu_cancel) {
			finish();
			return true;
		}
		save();
		return true;
	}

	private void deleteTempImageFile() {
		// The exists() check makes this a no-op when the URI's path names no file.
		File f = new File(mImageCaptureUri.getPath());            
        if (f.exists()) f.delete();
	}

	private File getCurrentImageFile() {
		// One fixed name, so onSaveInstanceState and onCreate agree on the file.
		return new File(getCacheDir(), "current_photo");
	}

	private boolean saveCurrentBitmap() {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(getCurrentImageFile());
			// PNG is lossless, so the quality argument has no effect; the result is compress's
			// success flag.
			return mCurrentBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			RtuLog.e("can't save bitmap ", e);
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					RtuLog.e("can't close bitmap file ", e);
				}
			}
		}
	}
	
	private void save() {
		
		String firstName = mEdFirstName.getText().toString();
		String lastName = mEdLastName.getText().toString();
		String company = mEdCompany.getText().toString();
		String number = mNumbers.getMainNumber();
		// With an empty main number, the first additional number is promoted: for additional
		// numbers "123" and "456" the main becomes "123", and the loop, starting after index 0,
		// blanks the first non-empty field so "123" is not kept twice.
		if (number.equals("") && (mNumbers.getAdditionalNumbers().size() != 0) 
				&& !mNumbers.getAdditionalNumbers().get(0).equals("")) {
			mNumbers.setMainNumber(mNumbers.getAdditionalNumbers().get(0));
			number = mNumbers.getAdditionalNumbers().get(0);
			List<EditText> edNumbers = mNumbers.getAllViews();
			
			for (int i = 1; i < edNumbers.size(); i++) {
				if (!edNumbers.get(i).getText().toString().equals("")) {
					edNumbers.get(i).setText("");
					break;
				}				
			}
		}
		
		// Validation runs after the promotion, so a contact entered with only an additional number
		// passes.
		String errorMsg = getCheckInputErrorString();
		    
		if (errorMsg != null) {
            Utils.showAlert(this, errorMsg);
            return;
        }  
		
		if (getIntent().getAction().equals(Intent.ACTION_INSERT)) { 
			RtuClientContact contact = new RtuClientContact(firstName, 
					lastName, 
					number, 
					mCurrentBitmap,
					"", 
					"",
					company,
					mNumbers.getAdditionalNumbers());
				    	
	        RtuLog.d("save contact: " + contact);
	        
	        // The contact is also written to the local store; only the Android contact URI decides
	        // success.
	        Uri createdUri = AndroidContactOperations.createContact(this, contact, false);
	        
	        LocalContactOperations.createContact(this, contact, false);
	        
	        if (createdUri == null) {
	        	Toast.makeText(this, R.string.error_during_contact_creation, Toast.LENGTH_LONG).show();
	        } else {        	
	        	// On success the new numbers join the affected set, so caches are cleared for both
	        	// prefilled and entered numbers.
	        	mAffectedNumbers.add(number);
	        	mAffectedNumbers.addAll(mNumbers.getAdditionalNumbers());
	        	
	        	AndroidContactOperations.clearDisplayNameCacheByNumbers(mAffectedNumbers);
	        	mAffectedNumbers.clear();
		        
	        	startActivity(new Intent(this, ContactDetailActivity.class).setData(createdUri));
	        }
		} else if (getIntent().getAction().equals(Intent.ACTION_VIEW)) {

			// The old values are read before update overwrites mContact's fields, for the cache
			// comparisons below.
			String oldNumber = mContact.number;
			String oldFirstName = mContact.firstName;
			String oldLastName = mContact.lastName;

			mContact.update(firstName, 
					lastName, 
					number, 
					mCurrentBitmap, 
					"", 
					"",
					company,
					mNumbers.getAdditionalNumbers());
			
			// Marked as edited so the next sync treats the contact as changed.
			mContact.mark = Constants.SYNC_MARK_EDITED;
			
			AndroidContactOperations.updateContact(this, mContact);
			
			mAffectedNumbers.add(number);
        	mAffectedNumbers.addAll(mNumbers.getAdditionalNumbers());
        	
        	AndroidContactOperations.clearDisplayNameCacheByNumbers(mAffectedNumbers);
        	AndroidContactOperations.clearImageUriCacheByNumbers(mAffectedNumbers);
        	mAffectedNumbers.clear();
			
        	// A changed main number moves the photo lookup, so image caches for both the old and
        	// the new number are cleared.
        	if (oldNumber != null && number != null 
        			&& !oldNumber.equals(number)) {
        		AndroidContactOperations.clearImageUriCacheByNumber(oldNumber);
        		AndroidContactOperations.clearImageUriCacheByNumber(number);
        	}
        	    		
        	// A name change clears display-name caches for both the old and the new main number.
        	if (!firstName.equals(oldFirstName) || !lastName.equals(oldLastName)) {
        		AndroidContactOperations.clearDisplayNameCacheByNumber(oldNumber);
        		AndroidContactOperations.clearDisplayNameCacheByNumber(number);
        	}
		}
		
		// Reached after both the insert and view paths, including a failed insert, so the caller
		// always gets RESULT_OK with flag "edited".
		AndroidContactOperations.requestSync(this);
		
		Intent i = new Intent();
		i.putExtra("flag", "edited");
		setResult(RESULT_OK, i);		
		
		finish();
	}
	
	/**
	 * Returns null when input is valid; otherwise the message for the first broken rule: the main
	 * number is required, and at least one of first name, last name or company must be non-empty.
	 */
	private String getCheckInputErrorString() {
		if (TextUtils.isEmpty(mNumbers.getMainNumber())) {
			return getString(R.string.empty_phone_number_error_string);
		} else {
			if (!TextUtils.isEmpty(mNumbers.getMainNumber())
					&& TextUtils.isEmpty(mEdFirstName.getText().toString())
					&& TextUtils.isEmpty(mEdLastName.getText().toString())
					&& TextUtils.isEmpty(mEdCompany.getText().toString())
					) return getString(R.string.empty_name_or_company_error_string);
			else return null;
		}
	}
	
	/**
	 * An empty field counts as valid; a non-empty one must fully match the platform's email
	 * address pattern.
	 */
	private boolean validateEmailField(EditText edEmail) {
		boolean result = true;
		if (!TextUtils.isEmpty(edEmail.getText().toString())) {
			Pattern pattern = Patterns.EMAIL_ADDRESS ;
		    if (!pattern.matcher(edEmail.getText().toString()).matches()) result = false;
		}
		return result;
	}
}
