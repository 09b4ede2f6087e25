package im.delight.birthdays;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import im.delight.birthdays.util.Contact;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Deletes photo files in internal storage that no contact references, and re-encodes referenced
 * PNG photos as JPEG.
 */
public class VersionChecker extends IntentService {

	public VersionChecker() {
		super("VersionChecker");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// read all contacts
		MyApp app = MyApp.getInstance();
		List<String> photoPaths = new LinkedList<String>();
		List<Contact> contactList = app.getContacts("days_left");
		String contactPhotoPath = null;
		
		for(Contact contact : contactList) {
			contactPhotoPath = contact.getPhotoPath();
			
			// An empty string means no photo. Paths are compared with bare file names below, so
			// they are names inside getFilesDir.
			if(!contactPhotoPath.equals("")) {
				// this contact has a photo
				photoPaths.add(contactPhotoPath);
			}
		}
		
		// read all files in storage directory
		File storageDir = getFilesDir();
		File[] storageContents = null;
		
		if(storageDir != null) {
			storageContents = storageDir.listFiles();
			
			if(storageContents != null) {
				for(final File entry : storageContents) {
					if((entry != null && entry.getName().endsWith(".jpg")) || entry.getName().endsWith(".png")) {
						// this is a photo file
						if(!photoPaths.contains(entry.getName())) {
							// not contained in contact list
							// remove file
							try {
								// Not referenced by any contact.
								deleteFile(entry.getName());
							}
							catch(Exception e) {}
						}
						else if(entry.getName().endsWith(".png")) {
							// needs to be compressed
							Bitmap bm = MyApp.getPhotoFromInternalPath(entry.getName(), this);
							
							// For example "a.png" becomes "a.jpg". Every ".png" in the name is
							// replaced.
							String newFilename = entry.getName().replace(".png", ".jpg");
							
							// The PNG is removed only after the JPEG is written and the database
							// points to it. A failed compression leaves the original in use.
							if(saveCompressedImage(bm, newFilename, this)) {
								// update database paths
								app.batchUpdateImagePath(entry.getName(), newFilename);
								
								// remove original
								try {
									deleteFile(entry.getName());
								}
								catch(Exception e) {}
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns true only if the bitmap was written as JPEG at MyApp.JPEG_QUALITY. Returns false when
	 * context, name or bitmap is null, or when writing throws.
	 */
	private static boolean saveCompressedImage(final Bitmap bitmap, final String newFilename, final Context context) {
		boolean success = false;
		
		if(context == null || newFilename == null || bitmap == null)	return success;
		
		FileOutputStream fos = null;
		
		try {
			fos = context.openFileOutput(newFilename, Context.MODE_PRIVATE);
			
			success = bitmap.compress(Bitmap.CompressFormat.JPEG, MyApp.JPEG_QUALITY, fos);
		}
		catch(Exception e) {
			return success;
		}
		
		if(fos != null) {
			try {
				fos.close();
			}
			catch(Exception e) {}
		}
		
		return success;
	}

}
