/*
 * Gets a CA certificate onto the device. installCertificate skips all work when the Android CA
 * store already holds a certificate whose issuer contains the given name, unless forced. Otherwise
 * it downloads the certificate into the app cache directory under the given filename. It then
 * hands that file to Knox, to device-owner code, or to the user. The user path reads the cached
 * bytes back, optionally asks for confirmation through MainActivity, and then opens the system
 * installer or saves the file to Downloads and opens security settings.
 */
package net.zalnorio.mobilocker.helper.device.admin;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.security.KeyChain;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import net.zalnorio.mobilocker.LockerApplication;
import net.zalnorio.mobilocker.MainActivity;
import net.zalnorio.mobilocker.R;
import net.zalnorio.mobilocker.helper.Constants;
import net.zalnorio.mobilocker.helper.debug.Logger;
import net.zalnorio.mobilocker.helper.knox.SAUtils;

import org.apache.http.util.ByteArrayBuffer;

public class CertUtils {
	private static final String TAG = "CertUtils";

	/**
	 * Returns the full contents of a file in the app's internal cache directory, or null if it
	 * does not exist or reading fails.
	 */
	public static byte[] getBytes(Context context, String filename) {
		File file = new File(context.getCacheDir(), filename);

		if (file.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);

				int length = (int) file.length();
				byte[] bytes = new byte[length];

				int bytesRead = 0, totalBytesRead = 0;
				// A single read may return fewer bytes than requested, so the loop keeps reading
				// at the current offset until the array is full or the stream ends.
				while (totalBytesRead < length && (bytesRead = fis.read(bytes, totalBytesRead, length - totalBytesRead)) > 0) {
					totalBytesRead += bytesRead;
				}

				return bytes;

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if(fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		return null;
	}

	/**
	 * Fetches the URL, following redirects, and writes the whole body to cacheDir/filename,
	 * replacing any earlier file of that name. IOExceptions are only printed, so callers get no
	 * signal that the download failed and later steps read whatever file is present.
	 */
	public static void downloadCertificate(Context context, String certUrl, String filename) {
		try {
			URL url = new URL(certUrl);
			File file = new File(context.getCacheDir(), filename);
			URLConnection ucon;

			ucon = url.openConnection();
			HttpURLConnection httpConn = (HttpURLConnection) ucon;
			httpConn.setInstanceFollowRedirects(true);

			InputStream is = httpConn.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);

			// 20000 is only the starting capacity; the buffer grows as bytes are appended, and the
			// body is read one byte at a time through the buffered stream.
			ByteArrayBuffer baf = new ByteArrayBuffer(20000);

			int current;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}

			FileOutputStream fos = new FileOutputStream(file);
			fos.write(baf.toByteArray());
			fos.flush();
			fos.close();

			FileInputStream inputStream = new FileInputStream(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves the certificate under Downloads/applocker through MediaStore. It overwrites an
	 * existing entry found by path and name, and otherwise inserts a new one. MediaStore.Downloads
	 * needs API 29, and the only caller reaches this on API 30 and above.
	 */
	private static void writeCertToDownloads(Context context, String fileName, byte[] cert) {
		try {
			ContentValues cv = new ContentValues();
			cv.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
			cv.put(MediaStore.Downloads.MIME_TYPE, "application/x-x509-user-cert");
			cv.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/applocker");

			ContentResolver resolver = context.getContentResolver();

			Uri fileUri = null;

			Uri downloadFolderUri = MediaStore.Files.getContentUri("external");
			String selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
			// /DIRECTORY_DOWNLOADS/ is not a typo.
			String[] selectionArgs = {Environment.DIRECTORY_DOWNLOADS + "/applocker/", fileName + ".crt"};
			if(downloadFolderUri != null) {
				Cursor cursor = resolver.query(downloadFolderUri, new String[]{MediaStore.MediaColumns._ID}, selection, selectionArgs, null);
				// An existing row is reused through its _ID-based URI, so writing again replaces
				// its contents instead of creating a duplicate download.
				if(cursor != null && cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						final int idColumn = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID);
						final long id = cursor.getLong(idColumn);
						fileUri = ContentUris.withAppendedId(downloadFolderUri, id);
					}

					cursor.close();
				} else {
					fileUri = resolver.insert(downloadFolderUri, cv);
				}

				if (fileUri != null) {
					OutputStream outputStream = resolver.openOutputStream(fileUri);
					if(outputStream != null) {
						outputStream.write(cert);
						outputStream.close();

					} else {
						Logger.log(TAG, "can't create output stream");
					}

				} else {
					Logger.log(TAG, "can't get update cert file");
				}

			} else {
				Logger.log(TAG, "can't get download folder uri");
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the Android CA store, which holds both system and user-installed CAs, and reports
	 * whether any certificate's issuer DN contains issuerName, ignoring case. For example,
	 * "example root" matches "CN=Example Root CA, O=Example". Keystore errors are logged and give
	 * false.
	 */
	public static boolean checkCertificate(String issuerName) {
		KeyStore keystore = null;
		boolean retval = false;

		try {
			keystore = KeyStore.getInstance("AndroidCAStore");

			if (keystore != null) {
				Logger.log(TAG, "Keystore exists.");

				// AndroidCAStore needs no input stream or password; load(null, null) just
				// initializes it from the device.
				keystore.load(null, null);

				Enumeration<String> aliases = keystore.aliases();
				Logger.log(TAG, " Keystore Aliases: " + aliases.toString());

				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();

					Logger.log(TAG, "Keystore Alias: " + alias);

					final X509Certificate cert = (X509Certificate) keystore.getCertificate(alias);

					if (cert != null) {

						Logger.log(TAG, "CertDN: " + cert.getIssuerDN().getName());

						if (cert.getIssuerDN().getName().toLowerCase()
								.contains(issuerName.toLowerCase())) {
							// we're good!
							retval = true;
							break;
						}
					}
				}
			} else {
				Logger.log(TAG, "Keystore does not exist.");
			}

		} catch (IOException | NoSuchAlgorithmException | CertificateException | KeyStoreException e) {
			Logger.log(TAG, e.toString());
		}

		return retval;
	}

	/**
	 * Convenience overload that never forces installation, so an existing matching CA makes it do
	 * nothing.
	 */
	public static void installCertificate(Context context, String certUrl, String filename, String name) {
		CertUtils.installCertificate(context, certUrl, filename, name, false);
	}

	public static void installCertificate(Context context, String certUrl, String filename, String name, boolean forceInstall) {
		Logger.log(TAG, "Certificate URL: " + certUrl);
		Logger.log(TAG, "Certificate Filename: " + filename);
		Logger.log(TAG, " Name: " + name);

		boolean certExists = false;

		// When forced, the store lookup is skipped and certExists stays false, so installation
		// always proceeds.
		if (!forceInstall) {
			certExists = CertUtils.checkCertificate(name);
		}

		Logger.log(TAG, "Certificate: " + name + " exists: " + certExists);

		if (!certExists) {
			// A null URL skips the download, and the steps below then use whatever file with this
			// name is already in the cache directory.
			if (certUrl != null) {
				// get the Certificate
				CertUtils.downloadCertificate(context, certUrl, filename);
			}

			// Only one route runs, in this order: Knox when available, otherwise device owner,
			// otherwise the interactive install that needs the user.
			if (Constants.KNOX_AVAILABLE) {
				Logger.log(TAG, "KNOX Installed.  Attempting to install Certificate.");

				SAUtils.installCACert(context, Constants.edm, filename, name);
			} else if (Constants.TEST_DEVICE_OWNER) {
				Logger.log(TAG, "Device Owner.  Attempting to install Certificate.");

				DeviceOwnerUtils.installCertificate(context, filename);
			} else {
				byte[] bytes = getBytes(context, filename);

				// If the cached file is missing or unreadable, the interactive route silently does
				// nothing.
				if (bytes != null) {
					showCertConfirmDialog(() -> {
						// Up to API 29 the system certificate installer is launched with the bytes
						// and name. On later versions the file is saved to Downloads and security
						// settings are opened instead.
						if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
							Logger.log(TAG, "We should trigger an intent to install the cert.");

							Intent installIntent = KeyChain.createInstallIntent();
							installIntent.putExtra(KeyChain.EXTRA_CERTIFICATE, bytes);
							installIntent.putExtra(KeyChain.EXTRA_NAME, name);
							// NEW_TASK is required because context need not be an Activity, and
							// starting an activity from a non-Activity context without it throws.
							installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							try {
								context.startActivity(installIntent);
							} catch (Exception e) {
								e.printStackTrace();
							}

						} else {
							writeCertToDownloads(context, name, bytes);

							Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								context.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Runs the callback immediately, on the calling thread, when MainActivity is absent or paused.
	 * Otherwise it posts a dialog to the UI thread and runs the callback only when OK is pressed;
	 * dismissing the dialog any other way never runs it.
	 */
	private static void showCertConfirmDialog(Runnable callback) {
		if(MainActivity.getInstance() == null || MainActivity.getInstance().paused) {
			callback.run();
		} else {
			MainActivity.getInstance().runOnUiThread(() -> {
				Context context = LockerApplication.getInstance();

				String text = context.getString(R.string.cert_install_request);

				// Above API 29 the message switches to the string for the settings-based install
				// that the callback performs there.
				if(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
					text = context.getString(R.string.android_r_cert_request);

				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.getInstance());
				builder
						.setTitle(context.getString(R.string.app_name))
						.setMessage(context.getString(R.string.app_name) + " " + text)
						.setPositiveButton(context.getString(R.string.ok), (di, i) -> {
							di.dismiss();
							callback.run();
						});

				builder.show();
			});
		}
	}
}
