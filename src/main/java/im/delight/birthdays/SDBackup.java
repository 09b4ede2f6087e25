/*
 * Background service that either writes a backup to, or reads the newest backup from, an Upcoming
 * folder on external storage, then starts MainActivity in a new task with the outcome. A non-null
 * "exportData" extra selects export: the text goes into a file named after the current Unix time
 * in seconds. Without that extra it imports: it finds the .txt file with the largest numeric name,
 * reads it line by line with a "/" prefix on short lines, and passes the text and a message along
 * with mode BACKUP_IMPORT.
 */
package im.delight.birthdays;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;

public class SDBackup extends IntentService {

	public SDBackup() {
		super("SDBackup");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String exportData = intent.getStringExtra("exportData");
		if (exportData != null) {
			String resultMessage;

			try {
				// A folder that cannot be created makes the output stream fail, which reports
				// export_fail.
				String basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Upcoming";
				File sdDir = new File(basePath);
				sdDir.mkdirs();

				// For example, 1,400,000,000,123 ms becomes the file name 1400000000.txt.
				File outputFile = new File(sdDir, String.valueOf(System.currentTimeMillis() / 1000) + ".txt");
				outputFile.createNewFile();

				FileOutputStream fos = new FileOutputStream(outputFile);
				try {
					// getBytes uses the platform default charset.
					fos.write(exportData.getBytes());
				} finally {
					fos.close();
				}

				resultMessage = getString(R.string.export_success);
			} catch (Exception e) {
				resultMessage = getString(R.string.export_fail);
			}

			Intent mainApp = new Intent(this, MainActivity.class);
			mainApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainApp.putExtra("mode", "BACKUP_EXPORT");
			mainApp.putExtra("resultMessage", resultMessage);
			startActivity(mainApp);
		}
		else {
			String importTextData = null;
			// Stays a failure unless at least one line is read, so a missing folder, no backups or
			// an empty file all give import_fail with null data.
			String resultMessage = getString(R.string.import_fail);

			try {
				final String basePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Upcoming";
				File sdDir = new File(basePath);
				if (sdDir.exists()) {
					int latestBackup = -1;
					String currentBackupName;
					int currentBackup;
					String[] importFiles = sdDir.list(new BackupFileFilter("txt"));
					for (int w=0; w<importFiles.length; w++) {
						currentBackupName = importFiles[w];
						// Strips the four characters of ".txt" and parses the rest;
						// "1400000000.txt" gives 1400000000. A non-numeric name throws, and the
						// catch below fails the whole import.
						currentBackup = Integer.parseInt(currentBackupName.substring(0, currentBackupName.length() - 4));
						if (currentBackup > latestBackup) latestBackup = currentBackup;
					}

					if (latestBackup > -1) {
						File inputFile = new File(sdDir, String.valueOf(latestBackup) + ".txt");
						if (inputFile.exists()) {
							StringBuilder importText = new StringBuilder();
							String line;

							BufferedReader br = new BufferedReader(new FileReader(inputFile));
							try {
								while ((line = br.readLine()) != null) {
								    // Java's split drops trailing empty parts. For example,
								    // "a/b/c" gives 3 parts and becomes "/a/b/c", while "/a/b/c"
								    // gives 4 parts and is kept as it is.
								    if (line.split("/").length <= 3) line = "/" + line;
								    importText.append(line);
								    importText.append('\n');

								    // Rebuilt after each line, so the final value holds the whole
								    // file.
								    importTextData = importText.toString();
									resultMessage = getString(R.string.import_success);
								}
							} finally {
								br.close();
							}
						}
					}
				}
			} catch (Exception e) {
				// A read error fails the whole import, so no part of the file is passed on as a success.
				importTextData = null;
				resultMessage = getString(R.string.import_fail);
			}

			Intent mainApp = new Intent(this, MainActivity.class);
			mainApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mainApp.putExtra("mode", "BACKUP_IMPORT");
			mainApp.putExtra("importData", importTextData);
			mainApp.putExtra("resultMessage", resultMessage);
			startActivity(mainApp);
		}
	}

	/**
	 * Matches by a case-sensitive suffix; the constructor turns "txt" into ".txt", replacing the
	 * field's initial value.
	 */
	private static class BackupFileFilter implements FilenameFilter {
		private String mExt = ".txt";

		public BackupFileFilter(String ext) {
			mExt = "." + ext;
		}

		@Override
		public boolean accept(File dir, String filename) {
			return filename.endsWith(mExt);
		}
	}

}
