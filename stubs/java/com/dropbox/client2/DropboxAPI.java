/*
 * Stand-in for the Dropbox SDK (its service can't be had here): an upload writes the bytes into
 * a local folder that stands for the app's Dropbox folder, reporting progress as it goes. An
 * unlinked session fails with DropboxUnlinkedException, as the real client does.
 */
package com.dropbox.client2;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DropboxAPI<SESS_T extends Session> {

	/**
	 * The local folder standing for the app folder; the system property dropbox.appfolder moves it.
	 */
	public static File appFolder() {
		return new File(System.getProperty("dropbox.appfolder",
				new File(System.getProperty("java.io.tmpdir"), "dropbox-app-folder").getPath()));
	}

	private final SESS_T session;

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	/**
	 * The SDK's UploadRequest also has an abort() method.
	 */
	public interface UploadRequest {
		void upload() throws DropboxException;
	}

	public UploadRequest putFileOverwriteRequest(final String path, final InputStream is, final long length,
			final ProgressListener listener) {
		return new UploadRequest() {
			@Override
			public void upload() throws DropboxException {
				if (!session.isLinked()) {
					throw new DropboxUnlinkedException("the session is not linked to an account");
				}
				File target = new File(appFolder(), path);
				target.getParentFile().mkdirs();
				long written = 0;
				long lastReport = 0;
				try (OutputStream out = new FileOutputStream(target)) {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = is.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						written += read;
						long now = System.currentTimeMillis();
						if (listener != null && (now - lastReport >= listener.progressInterval() || written == length)) {
							lastReport = now;
							listener.onProgress(written, length);
						}
					}
				} catch (IOException e) {
					throw new DropboxIOException(e.getMessage());
				}
				if (written != length) {
					target.delete();
					throw new DropboxPartialFileException("wrote " + written + " of " + length + " bytes");
				}
			}
		};
	}
}
