package com.ralmetro.util.storage;

import com.ralmetro.util.cloud.drive.DriveService;
import com.ralmetro.util.cloud.drive.FileInfo;
import com.ralmetro.util.cloud.drive.GoogleDriveService;
import com.ralmetro.util.cloud.drive.OnFileTransferProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Local files and cloud files behind one java.io.File API. A cloud file is a CloudFile: a remote
 * path (e.g. "/Evermoney/backup.db") owned by a DriveService. Creating one never touches the
 * network; listing and creating folders do, so they must run off the UI thread.
 */
public class Storage {

	/**
	 * The drive service of this storage, null for local storage.
	 */
	protected DriveService service = null;

	/**
	 * Local storage: file names resolve to local files.
	 */
	public Storage() {
	}

	/**
	 * Cloud storage: absolute file names resolve to files of the given service.
	 */
	public Storage(DriveService service) {
		this.service = service;
	}

	/**
	 * A remote file or folder. Its path is the remote path; it is a directory if it was listed as
	 * a folder, created as a folder or made by mkdir.
	 */
	protected static class CloudFile extends File {

		final DriveService service;
		boolean directory;

		CloudFile(DriveService service, String path, boolean directory) {
			super(path);
			this.service = service;
			this.directory = directory;
		}

		@Override
		public String getAbsolutePath() {
			// Remote paths are never resolved against the local working directory.
			return getPath();
		}

		@Override
		public File getParentFile() {
			String parent = getParent();
			return parent == null ? null : new CloudFile(service, parent, true);
		}

		@Override
		public boolean isDirectory() {
			return directory;
		}

		@Override
		public boolean isFile() {
			return !directory;
		}

		@Override
		public boolean exists() {
			return true;
		}

		@Override
		public boolean canRead() {
			return true;
		}

		@Override
		public boolean canWrite() {
			return true;
		}

		/**
		 * Resolves the folder, creating the missing ones. Runs on the network.
		 */
		@Override
		public boolean mkdir() {
			try {
				if (folderId(true) != null) {
					directory = true;
					return true;
				}
			} catch (IOException e) {
			}
			return false;
		}

		/**
		 * Lists the folder's files and folders. Runs on the network. Returns null if the folder
		 * cannot be listed.
		 */
		@Override
		public File[] listFiles() {
			List<FileInfo> entries = null;
			try {
				String id = folderId(false);
				if (id != null) {
					entries = service.listAll(new FolderInfo(service, id, getPath()));
				}
			} catch (IOException e) {
				entries = null;
			}
			if (entries == null) {
				return null;
			}
			List<File> files = new ArrayList<File>();
			for (FileInfo entry : entries) {
				files.add(new CloudFile(service, entry.getPath(), entry.isFolder()));
			}
			return files.toArray(new File[files.size()]);
		}

		protected String folderId(boolean create) throws IOException {
			return ((GoogleDriveService) service).resolveFolderId(getPath(), create);
		}
	}

	/**
	 * A folder entry known by its id and path, to list its children with the drive service.
	 */
	protected static class FolderInfo implements FileInfo {

		final DriveService service;
		final String id;
		final String path;

		FolderInfo(DriveService service, String id, String path) {
			this.service = service;
			this.id = id;
			this.path = path;
		}

		@Override
		public boolean isFolder() {
			return true;
		}

		@Override
		public String getId() {
			return "";
		}

		/**
		 * The drive's id of the folder, as the service's own entries give it.
		 */
		@Override
		public String getName() {
			return id;
		}

		@Override
		public String getPath() {
			return path;
		}

		@Override
		public long getSize() {
			return 0;
		}

		@Override
		public Date getModified() {
			return null;
		}

		@Override
		public DriveService getService() {
			return service;
		}
	}

	public static boolean isCloud(File file) {
		return file instanceof CloudFile;
	}

	/**
	 * @return the drive service owning the file, or null for a local file.
	 */
	public static DriveService serviceOf(File file) {
		return isCloud(file) ? ((CloudFile) file).service : null;
	}

	/**
	 * @return the MD5 digest of the file's content as 32 lowercase hex digits, or null if it
	 * cannot be read.
	 */
	public static String md5(File file) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(file);
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest()) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Copies a local file to another local file, replacing it.
	 */
	public static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Copies a file to or from the cloud asynchronously through the owning drive service, which
	 * reports to the listener: onCompleted when the transfer starts, onProgress, then onFileInfo
	 * with the remote file when done, or onFailed. A local-to-local copy is done at once.
	 */
	public static void copy(File from, File to, OnFileTransferProgressListener listener) throws IOException {
		if (isCloud(to)) {
			serviceOf(to).startUpload(from.getPath(), to.getPath(), listener);
		} else if (isCloud(from)) {
			// The download task passes these on as downloadFile(localPath, remotePath, listener).
			serviceOf(from).startDownload(to.getPath(), from.getPath(), null, listener);
		} else {
			copy(from, to);
		}
	}

	/**
	 * @return the named child of the directory, or the named file itself if the name is an
	 * absolute path (a cloud file for cloud storage).
	 */
	public File resolveChild(File directory, String name) {
		if (name.startsWith(File.separator)) {
			return service == null ? new File(name) : new CloudFile(service, name, false);
		}
		return getFile(directory, name);
	}

	/**
	 * @return the remote folder with the given path. Nothing is looked up yet.
	 */
	public File getFolder(DriveService service, String path) {
		return new CloudFile(service, path, true);
	}

	/**
	 * @return the named file in the folder, a cloud file if the folder is one.
	 */
	public File getFile(File folder, String name) {
		if (isCloud(folder)) {
			return new CloudFile(serviceOf(folder), new File(folder.getPath(), name).getPath(), false);
		}
		return new File(folder, name);
	}
}
