/*
 * Activity that offers three backup actions for a contact list: Facebook import, export to storage
 * and import from storage, each run only after a confirmation dialog. onCreate looks for the list
 * in this order: saved state, then the launching intent's extra, then the weak reference set by
 * supplyContacts, and finally an empty list. onSaveInstanceState writes the list back under the
 * same key, so a recreated activity takes it from saved state. showWarningAndExecute builds each
 * confirmation dialog and keeps it in mAlertDialog so that onDestroy can close it.
 */
package im.delight.birthdays;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import im.delight.android.baselib.UI;
import im.delight.birthdays.util.Contact;
import im.delight.birthdays.util.SyncEncoder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SyncOverview extends SherlockActivity {
	public static final String EXTRA_CONTACT_LIST = "extra_contact_list";
	/**
	 * Held weakly, so the list may be collected before onCreate reads it; onCreate clears the
	 * reference after reading it, so a supplied list reaches at most one activity.
	 */
	private static WeakReference<ArrayList<Contact>> sSuppliedContacts;
	private ArrayList<Contact> mExistingContacts;
	private AlertDialog mAlertDialog;
	
	public static void supplyContacts(ArrayList<Contact> contacts) {
		sSuppliedContacts = new WeakReference<ArrayList<Contact>>(contacts);
	}

    /**
     * Every menu item, not only home, starts MainActivity and finishes this activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// home button
		Intent i = new Intent(this, MainActivity.class);
		startActivity(i);
		finish();
		return true;
    }
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	
		if(mExistingContacts != null) {
			outState.putParcelableArrayList(EXTRA_CONTACT_LIST, mExistingContacts);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_overview);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		if(savedInstanceState != null) {
			mExistingContacts = savedInstanceState.getParcelableArrayList(EXTRA_CONTACT_LIST);
		}
		else {
	        Intent incomingIntent = getIntent();
	        
	        if(incomingIntent != null) {
	        	mExistingContacts = incomingIntent.getParcelableArrayListExtra(EXTRA_CONTACT_LIST);
	        }
		}
		
		// Consulted only when neither saved state nor the intent gave a list; nulling the static
		// afterwards keeps a later launch from reusing it.
		if(mExistingContacts == null && sSuppliedContacts != null) {
			mExistingContacts = sSuppliedContacts.get();
			sSuppliedContacts = null;
		}
		
		// Keeps mExistingContacts non-null for the click handlers below.
		if(mExistingContacts == null) {
			mExistingContacts = new ArrayList<Contact>(0);
		}
		
		findViewById(R.id.button_facebook).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(FacebookImport.isFeatureAvailable()) {
					showWarningAndExecute(R.string.sync_facebook, R.string.sync_facebook_warning, new Runnable() {
						public void run() {
							Intent addonIntent = new Intent(SyncOverview.this, FacebookImport.class);
							addonIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							addonIntent.putExtra("existingEntries", SyncEncoder.getContactHashes(mExistingContacts));
							startActivity(addonIntent);
						}
					});
				}
				else {
					Toast.makeText(SyncOverview.this, R.string.feature_not_available_device, Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		findViewById(R.id.button_exportSD).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showWarningAndExecute(R.string.sync_exportSD, R.string.sync_exportSD_warning, new Runnable() {
					public void run() {
						final String backupString = SyncEncoder.encode(mExistingContacts);
						
						// A null or empty encoding counts as failure, so no service is started and
						// the failure toast is shown instead.
						if(backupString != null && !backupString.equals("")) {
							Intent addonIntent = new Intent(SyncOverview.this, SDBackup.class);
							addonIntent.putExtra("exportData", backupString);
							startService(addonIntent);
						}
						else {
							Toast.makeText(SyncOverview.this, getString(R.string.export_fail), Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		});
		
		findViewById(R.id.button_importSD).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showWarningAndExecute(R.string.sync_importSD, R.string.sync_importSD_warning, new Runnable() {
					public void run() {
						// Differs from the export intent only in having no exportData extra.
						Intent addonIntent = new Intent(SyncOverview.this, SDBackup.class);
						startService(addonIntent);
					}
				});
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Closes the last dialog shown so it does not outlive the activity.
		UI.closeDialog(mAlertDialog);
	}
	
	private void showWarningAndExecute(final int titleResourceID, final int messageResourceID, final Runnable onSuccess) {
		AlertDialog.Builder showWarning = new AlertDialog.Builder(this);
		showWarning.setTitle(titleResourceID);
		showWarning.setMessage(messageResourceID);
		showWarning.setPositiveButton(R.string.continueVerb, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(onSuccess != null) {
					onSuccess.run();
				}
			}
		});
		// A null listener just dismisses the dialog, so cancelling runs nothing.
		showWarning.setNegativeButton(R.string.cancel, null);
		// Only the latest dialog is kept; showing another overwrites the reference.
		mAlertDialog = showWarning.show();
	}
	
}
