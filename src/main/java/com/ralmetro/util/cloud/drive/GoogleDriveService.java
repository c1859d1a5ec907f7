/*
 * Adapts Google Drive to the DriveService abstraction through the Drive v2 client library. An
 * account name kept in shared preferences under "googledrive.account_name" feeds a
 * GoogleAccountCredential, from which a Drive client is built; setAuthFlags, the chooser and
 * consent activities, and onActivityResult with request codes 1001 and 1002 complete that setup.
 * Paths are turned into Drive ids by resolveFolderId, which walks one child query per path segment
 * from "root", "appdata" or the current folder, and findChildId then looks up the final name.
 * Listing, upload, download, folder creation and delete all need driveService, which only
 * setAuthFlags, onActivityResult or a copy from another instance sets.
 */
package com.ralmetro.util.cloud.drive;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.ralmetro.util.R;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Listens to shared preference changes so that a change of the stored Google account resets or
 * drops the current credential.
 */
public class GoogleDriveService extends DriveService implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private final static String TAG = "GoogleDriveService";
	
	/**
	 * Wraps one Drive File as a FileInfo. A null file stands for the Drive root, and getName
	 * returns the Drive id that other methods pass back to Drive as a folder or file id.
	 */
	public static class GoogleDriveFileInfo implements FileInfo
	{
		protected File file = null;
		protected GoogleDriveService service = null;
		
		public GoogleDriveFileInfo(GoogleDriveService service, File file)
		{
			this.file = file;
			this.service = service;
		}
		
		// A missing file stands for the drive root
		@Override
		public String getName() 
		{
			return file==null? "root" : file.getId();
		}
		
		@Override
		public DriveService getService()
		{
			return service;
		}
		
		public String getTitle()
		{
			return file==null? "" : file.getTitle();
		}
		
		/**
		 * The path comes from the owning service's current path, not from the file's Drive
		 * parents. listFilesByQuery therefore gives each entry a service copy set to the listed
		 * folder, so the result is that folder's path plus the title.
		 */
		@Override
		public String getPath() 
		{
			String path = getParentPath();
			return new java.io.File(path, getTitle()).toString();
		}
		
		public String getParentPath()
		{
			return service.getCurrentPath();
		}

		@Override
		public long getSize() 
		{
			// A null size yields 0, as it does for the root.
			return file==null || file.getFileSize()==null? 0 : file.getFileSize();
		}

		@Override
		public Date getModified() 
		{
			return file==null? null : new Date(file.getModifiedDate().getValue());
		}

		@Override
		public boolean isFolder() 
		{
			return file==null? true : file.getMimeType().equals("application/vnd.google-apps.folder");
		}

		/**
		 * Returns the content MD5 checksum rather than the Drive id, which getName returns. The
		 * root gives an empty string.
		 */
		@Override
		public String getId() {
			return file==null? "" : file.getMd5Checksum();
		}
	}
	
	/**
	 * Both stay null until setAuthFlags or onActivityResult builds them, or until a copy takes
	 * them from another instance.
	 */
	private GoogleAccountCredential credential = null;
	private Drive driveService = null;
	
	/**
	 * Drive id of the folder matching currentPath, where relative paths start; "root" is Drive's
	 * alias for the root folder.
	 */
	protected String currentFolderId = "root";
	
	/**
	 * Registers for preference changes. finalize undoes this.
	 */
	public GoogleDriveService(Context context)
	{
		super(context);
		preferences.registerOnSharedPreferenceChangeListener(this);
	}
	
	/**
	 * Shares the credential, Drive client and upload flags of an existing service, positioned on
	 * the given folder. This constructor does not register a preference listener.
	 */
	public GoogleDriveService(GoogleDriveService service, FileInfo path)
	{
		super(service.context);
		this.driveService = service.driveService;
		this.credential = service.credential;
		this.uploadFlags = service.uploadFlags;
		currentFolderId = path.getName();
		currentPath = path.getPath();
	}
	
	@Override
	protected void finalize() throws Throwable 
	{
		preferences.unregisterOnSharedPreferenceChangeListener(this);
		super.finalize();
	}
	
	@Override
	public Object clone()
	{
		// Goes through the registering constructor, so the clone, unlike an instance from the copy
		// constructor, reacts to account changes.
		GoogleDriveService clone = new GoogleDriveService(context);
		clone.setAuthListener(this.authListener);
		clone.currentPath = new String(this.currentPath);
		clone.driveService = this.driveService;
		clone.credential = this.credential;
		clone.currentFolderId = new String(this.currentFolderId);
		
		return clone;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{
		if(key.equals("googledrive.account_name"))
		{
			String accountName = preferences.getString(key, "");
			if(accountName==null || accountName.length() == 0)
			{
				// Clearing the stored account drops both objects, so the next setAuthFlags builds a
				// fresh credential and prompts again.
				credential = null;
				driveService = null;
			}
			
			else
			{
				// Only a switch to a different account calls resetAuthFlags. Writing back the name
				// already in use does not.
				if(credential==null || credential.getSelectedAccountName()==null || !credential.getSelectedAccountName().equals(accountName))
				{
					resetAuthFlags();
				}
			}
		}
	}

	@Override
	public String getAccountName() 
	{
		return "Google Drive";
	}
	
	@Override
	public String getServiceName() 
	{
		return "gdrive";
	}

	@Override
	public Drawable getIcon() 
	{
		return context.getResources().getDrawable(R.drawable.googledrive);
	}

	@Override
	public void setAuthFlags(int authFlags) 
	{
		// The credential is rebuilt only when bit 1 is set or the client is missing; otherwise the
		// existing client is kept. Example: flags 0 with a stored name builds the client at once
		// with no UI, while flags 1 ignores the stored name and opens the chooser.
		super.setAuthFlags(authFlags);
		// Bit 1 forces a fresh credential and account selection
		if((authFlags & 1)!=0 || credential==null || driveService==null)
		{
			List<String> scope = new ArrayList<String>();
			// The app data scope is needed for the "appdata" folder alias that resolveFolderId
			// uses.
			scope.add(DriveScopes.DRIVE);
			scope.add(DriveScopes.DRIVE_APPDATA);
			
			credential = GoogleAccountCredential.usingOAuth2(context, scope);
			
			String accountName = null;
			if((authFlags & 1)==0 && preferences!=null)
			{
				accountName = preferences.getString("googledrive.account_name", "");
			}
			
			
			if(accountName==null || accountName.length()==0)
			{
				promptAccountSelection();
			}
			else
			{
				credential.setSelectedAccountName(accountName);
				driveService = buildDrive(credential);
			}
		}
	}
	
	@Override 
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 1001 answers the chooser started by promptAccountSelection, and 1002 answers the consent
		// screen started by handleAuthException.
		switch(requestCode)
		{
			case 1001:
				if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null)
				{
					String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
					if (accountName != null) 
					{
						// The account is set on the credential before the preference is written.
						// The preference listener then sees a matching name and does not call
						// resetAuthFlags.
						credential.setSelectedAccountName(accountName);
	                    driveService = buildDrive(credential);
	                    if (preferences != null) 
	                    {
	                        SharedPreferences.Editor editor = preferences.edit();
	                        editor.putString("googledrive.account_name", accountName);
	                        editor.commit();
	                    }
	                }
	            }
	            break;
			case 1002:
				if(resultCode == Activity.RESULT_OK)
				{
					driveService = buildDrive(credential);
					// Access was granted, so the client is rebuilt on the same credential before
					// listeners hear of success.
					notifyAuthenticated();
				}
				else
				{
					notifyAuthenticationFailed();
					// Access was refused, so the failure is reported and the user may pick another
					// account.
					promptAccountSelection();
				}
				break;
			default:
				break;
		}
	}
	
	private Drive buildDrive(GoogleAccountCredential credential) 
	{
        // The root URL can be overridden through a system property and otherwise defaults to the
        // public Google APIs endpoint.
        return new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setRootUrl(System.getProperty("emoney.drive.rootUrl", "https://www.googleapis.com/")).build();
    }
	
	// Escapes a value for use inside a quoted Drive query string
	private static String escapeQueryValue(String value)
	{
		// Backslashes are doubled first, so the backslashes added before quotes are not doubled
		// again. Example: it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	/**
	 * Collects the ids of a folder's children that match an optional query, following page tokens.
	 * It returns null after a JSON error or an unexpected exception, and throws IOException after
	 * an HTTP or auth error, starting the consent flow for the latter.
	 */
	protected List<String> listChildIds(String folderId, String query) throws IOException
	{
	    List<String> result = new ArrayList<String>();
	    try
	    {
	    	Drive.Children.List request = driveService.children().list(folderId);
	    	if(query!=null && query.length()>0)
	    	{
	    		request = request.setQ(query);
	    	}
	    
	        do 
	        {
	            try 
	            {
	            	// Failures of execute, other than the rethrown auth exception, are absorbed by
	            	// the inner catch below. The outer handlers therefore mostly see errors from
	            	// building the request.
	            	ChildList children = request.execute();
	            	for(ChildReference child : children.getItems()) 
	                {
	            		result.add(child.getId());
	            	}
	            	// The last page has no next token, which ends the loop.
	            	request.setPageToken(children.getNextPageToken());
	            } 
	            catch(UserRecoverableAuthIOException ex)
	            {
	            	throw ex;
	            }
	            catch(IOException ex)
	            {
	            	// Stop paging on other errors and keep what was read so far
	            	request.setPageToken(null);
	            }
	        } 
	        while(request.getPageToken()!=null && request.getPageToken().length()>0);
	    }
	    catch(GoogleJsonResponseException e)
	    {
	    	Log.e(TAG + ".getFileIds", "An error occured: " + e.getDetails().getMessage());
	        result = null;
	    } 
	    catch(HttpResponseException ex)
	    {
            Log.e(TAG + ".getFileIds", "An error occured: " + ex);
            throw new IOException(ex.getMessage());
	    }
	    catch(UserRecoverableAuthIOException ex)
	    {
            Log.e(TAG + ".getFileIds", "An error occured: " + ex);
            handleAuthException(ex);
            throw new IOException(ex.getMessage());
	    }
	    catch(Exception e) 
	    {
	    	Log.e(TAG + ".getFileIds", "An error occured: " + e);
	        result = null;
	    }
	    return result;
	}
	
	/**
	 * Fetches the metadata of one file. Every failure is logged and turned into null, so callers
	 * only test for null.
	 */
	protected File fetchFile(String fileId)
	{
		File result = null;
	    try
	    {
	    	result = driveService.files().get(fileId).execute();
	    	if(result==null)
	    	{
	    		Log.w(TAG + ".getFile", "File ID: " + fileId + " NULL");
	    	}
	    	else
	    	{
	    		Log.d(TAG + ".getFile", "File ID: " + fileId + ", File Name: " + result.getTitle());
	    	}
	    } 
	    catch(IOException e) 
	    {
	    	Log.e(TAG + ".getFile", "An error occured: " + e);
	        result = null;
	    }
	    catch(Exception e) 
	    {
	    	Log.e(TAG + ".getFile", "An error occured: " + e);
	        result = null;
	    }
	    return result;
	}

	/**
	 * A null or empty name returns parentId itself. With several children of the same title, the
	 * first id listed wins. The result is null when none match or listing failed.
	 */
	public String findChildId(String parentId, String childName) throws IOException
	{
		String childId = parentId;
		if(childName!=null && !childName.isEmpty())
		{
			List<String> childIds = listChildIds(parentId, "title = '"+ escapeQueryValue(childName) +"' and trashed=false");
			childId = (childIds==null || childIds.size()<=0)? null : childIds.get(0);
		}
		return childId;
	}
	
	/**
	 * Splits the path into its parent and last name, resolving the parent without creating
	 * anything. Example: "/docs/a.txt" resolves "/docs" to a folder id, then looks up "a.txt" in
	 * it.
	 */
	public String resolveFileId(String path) throws IOException
	{
		String id = null;
		java.io.File fFile = new java.io.File(resolvePath(path));
		
		String parentFolderId = resolveFolderId(fFile.getParent(), false);
		if(parentFolderId!=null)
		{
			id = findChildId(parentFolderId, fFile.getName());
		}
		
		return id;
	}

	/**
	 * Walks the path segment by segment from a start folder chosen by its prefix. Missing folders
	 * are created when allowCreate is set; otherwise the walk returns null. A failed lookup, where
	 * listChildIds returns null, is treated as a missing folder.
	 */
	public String resolveFolderId(String path, boolean allowCreate) throws IOException
	{
		String folderId, folderName;
		File folder = null;
		boolean created = false;
		List<String> folderList = null;
		String fPath = resolvePath(path);
		
		String tPath = relativePath(fPath);
		
		// Paths starting with "@appdata" live in the application data folder
		if(tPath.startsWith("@appdata"))
		{
			// Example: "@appdata/cfg/x" starts at the "appdata" alias and leaves "cfg/x" to walk.
			tPath = tPath.substring("@appdata".length());
			if(tPath.startsWith(java.io.File.separator))
			{
				tPath = tPath.substring(1);
				folderId = "appdata";
			}
			else
			{
				folderId = "appdata";
			}
		}
		else if(tPath.startsWith(java.io.File.separator + "@appdata"))
		{
			// The extra 1 drops the leading separator as well as the prefix.
			tPath = tPath.substring("@appdata".length() + 1);
			if(tPath.startsWith(java.io.File.separator))
			{
				tPath = tPath.substring(1);
				folderId = "appdata";
			}
			else
			{
				folderId = "appdata";
			}
		}
		else if(tPath.startsWith(java.io.File.separator))
		{
			tPath = tPath.substring(1);
			folderId = "root";
		}
		else
		{
			// Paths without a leading separator are relative to the current folder.
			folderId = currentFolderId;
		}
		
		// An empty remainder returns the start folder itself. For example, "/" gives "root".
		while(tPath.length()!=0)
		{
			int pos = tPath.indexOf(java.io.File.separatorChar);
			if(pos>=0)
			{
				folderName = tPath.substring(0, pos);
				tPath = tPath.substring(pos + 1);
			}
			else
			{
				folderName = tPath;
				tPath = "";
			}
			
			// Once a folder has been created, its children cannot exist yet
			if(!created)
			{
				folderList = listChildIds(folderId, "title = '"+ escapeQueryValue(folderName) +"' and mimeType = 'application/vnd.google-apps.folder' and trashed=false");
			}
			else
			{
				folderList = null;
			}
			
			if(folderList!=null && folderList.size()>0)
			{
				// Among duplicate folder titles the first listed is followed.
				folderId = folderList.get(0);
			}
			else
			{
				if(allowCreate)
				{
					folder = createFolder(folderId, folderName);
					if(folder==null)
					{
						// A failed create ends the walk with null, so no partial id is returned.
						return null;
					}
					created = true;
					folderId = folder.getId();
				}
				else
				{
					return null;
				}
			}
		}
		return folderId;
	}
	
	@Override
	public boolean setCurrentPath(String path) 
	{
		if(!currentPath.equals(path))
		{
			String folderId = null;
			try
			{
				folderId = resolveFolderId(path, true);
			}
			catch(IOException ex)
			{
				return false;
			}
			if(folderId!=null)
			{
				currentFolderId = folderId;
				super.setCurrentPath(path);
			}
			else
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Inserts a folder entry with one parent. It returns null after a JSON error or an unexpected
	 * exception, and throws IOException after an HTTP or auth error.
	 */
	public File createFolder(String parentId, String folderName) throws IOException
	{
		File result = null;
	    try
	    {
	    	File folder = new File();
	        folder.setTitle(folderName);
	        folder.setMimeType("application/vnd.google-apps.folder");
	        folder.setParents(Arrays.asList(new ParentReference().setId(parentId)));
	
	        result = driveService.files().insert(folder).execute();
	    } 
	    catch(GoogleJsonResponseException e) 
	    {
            Log.e(TAG + ".createFolder", "An error occured: " + e.getDetails().getMessage());
            result = null;
	    }
	    catch(HttpResponseException ex)
	    {
            Log.e(TAG + ".createFolder", "An error occured: " + ex);
            throw new IOException(ex.getMessage());
	    }
	    catch(UserRecoverableAuthIOException ex)
	    {
            Log.e(TAG + ".createFolder", "An error occured: " + ex);
            handleAuthException(ex);
            throw new IOException(ex.getMessage());
	    }
	    catch(Exception e) 
	    {
	    	Log.e(TAG + ".createFolder", "An error occured: " + e);
	        result = null;
	    }
	    return result;
	}
	
	@Override
	public FileInfo getFileInfo(String filePath) 
	{
		// Returns null whenever the path does not resolve, the metadata fetch fails or an
		// IOException occurs.
		GoogleDriveFileInfo fileInfo = null;
		try
		{
			// Looks the path up and creates nothing. Null means the path does not resolve.
			String fileId = resolveFileId(filePath);
			File file = fileId==null? null : fetchFile(fileId);
			fileInfo = file==null? null : new GoogleDriveFileInfo(this, file);
		} 
		catch(IOException e) 
		{
		}
		return fileInfo;
	}
	
	@Override
	public boolean delete(FileInfo file) 
	{
		boolean deleted = false;
		try
		{
			if(!file.getName().equals("root"))
			{
				driveService.files().delete(file.getName()).execute();
				deleted = true;
			}
		} 
		catch(GoogleJsonResponseException e) 
		{
            Log.e(TAG + ".deleteFolder", "An error occured: " + e.getDetails().getMessage());
		}
	    catch(HttpResponseException ex)
	    {
            Log.e(TAG + ".deleteFolder", "An error occured: " + ex);
	    }
	    catch(UserRecoverableAuthIOException ex)
	    {
            Log.e(TAG + ".deleteFolder", "An error occured: " + ex);
            handleAuthException(ex);
	    }
		catch(IOException e)
		{
			Log.e(TAG + ".deleteFolder", "An error occured: " + e);
		}
	    catch(Exception e) 
	    {
	    	Log.e(TAG + ".deleteFolder", "An error occured: " + e);
	    }
		return deleted;
	}

	/**
	 * Unlike listChildIds, every error propagates to the caller. Results from all pages are
	 * gathered into one list.
	 */
	protected List<File> queryFiles(String query) throws IOException 
    {
        List<File> result = new ArrayList<File>();
        Drive.Files.List request = driveService.files().list();
        if(query!=null && query.length()>0)
        {
        	request.setQ(query);
        }
    
        do
        {
            FileList page = request.execute();
            result.addAll(page.getItems());
            request.setPageToken(page.getNextPageToken());
        } 
        while(request.getPageToken()!=null && request.getPageToken().length()>0);
    
        return result;
    }
    
    /**
     * Restricts results to untrashed direct children of path and ANDs the extra query onto that.
     * It returns null on any IOException.
     */
    protected List<FileInfo> listFilesByQuery(FileInfo path, String query)
    {
    	List<FileInfo> result = new ArrayList<FileInfo>();
        try
        {
        	Log.d(TAG + ".listFiles", "Listing files in " + path.getName());
        	String fquery = "trashed=false and '" + path.getName() + "' in parents";
        	if(query!=null && query.length()>0)
        	{
        		fquery += " and " + query;
        	}
            List<File> files = queryFiles(fquery);
            Log.d(TAG + ".listFiles", "File count: " + (files==null? "null" : files.size()));
            for(File file : files)
            {
            	result.add(new GoogleDriveFileInfo(new GoogleDriveService(this, path), file));
            }
        }
        catch(GoogleJsonResponseException e)
        {
        	Log.e(TAG + ".listFiles", "GoogleJsonResponseException: " + e.getDetails().getMessage());
        	result = null;
        }
        catch(UserRecoverableAuthIOException e)
        {
        	Log.e(TAG + ".listFiles", "UserRecoverableAuthIOException: " + e.getCause().getMessage());
        	handleAuthException(e);
        	result = null;
        }
        catch(GoogleAuthIOException e)
        {
        	Log.e(TAG + ".listFiles", "GoogleAuthIOException: " + e.getCause().getMessage());
        	result = null;
        }
        catch(IOException e)
        {
        	Log.d(TAG + ".listFiles", "IOException: " + e);
        	result = null;
        }
        return result;
    }
    
    @Override
    public List<FileInfo> listEntries(FileInfo path, ListType filter, String mask)
    {
    	String query = "";
    	switch(filter)
    	{
    	case Folders:
    		query += "mimeType = 'application/vnd.google-apps.folder'";
    		break;
    	case Files:
    		query += "mimeType != 'application/vnd.google-apps.folder'";
    		break;
    	default:
    		break;
    	}
    	
    	if(mask!=null && mask.length()>0)
    	{
    		if(query.length()>0)
    		{
    			query += " and ";
    		}
    		query += "title contains '" + escapeQueryValue(mask) + "'";
    	}
    	
    	return listFilesByQuery(path, query);
    }
    
    @Override
	public FileInfo uploadFile(final String localPath, String remotePath, String mimeType, final OnFileTransferProgressListener progressListener) throws IOException
	{
		GoogleDriveFileInfo fileInfo;
		try
		{
			notifyStarted(progressListener, localPath, remotePath);
			java.io.File fLocalPath = new java.io.File(localPath);
			// With no remote path, the local file name is used. Example: "/sdcard/x.db" uploads as
			// "x.db", resolved against the current path.
			java.io.File fRemotePath = new java.io.File(resolvePath((remotePath==null || remotePath.length()==0)? fLocalPath.getName() : remotePath));
			
			String folderId = resolveFolderId(fRemotePath.getParent(), true);
			if(folderId==null)
			{
				fileInfo = null;
			}
			else if(uploadTask!=null && uploadTask.isCancelled())
			{
				fileInfo = null;
			}
			else
			{
	    		final long fileSize = fLocalPath.length();
	    		final FileContent mediaContent = new FileContent(mimeType==null? "*/*" : mimeType, fLocalPath);
	    		
	    		File body = new File();
	    		body.setTitle(fRemotePath.getName());
	    		body.setParents(Arrays.asList(new ParentReference().setId(folderId)));
	    		
				MediaHttpUploaderProgressListener uploadProgressListener = new MediaHttpUploaderProgressListener() 
				{
					@Override
					public void progressChanged(MediaHttpUploader uploader) throws IOException 
					{
						// Throwing from the listener aborts a cancelled upload
						switch(uploader.getUploadState())
						{
						case NOT_STARTED:
							break;
						case INITIATION_STARTED:
							if(uploadTask!=null && uploadTask.isCancelled())
							{
								throw new IOException("Upload cancelled");
							}
							break;
						case INITIATION_COMPLETE:
							if(uploadTask!=null && uploadTask.isCancelled())
							{
								throw new IOException("Upload cancelled");
							}
							break;
						case MEDIA_IN_PROGRESS:
							if(uploadTask!=null && uploadTask.isCancelled())
							{
								throw new IOException("Upload cancelled");
							}
							else 
							{
								// Progress is the uploader's fraction times the local size.
								// Example: 0.5 of 10,000,000 bytes reports 5,000,000.
								notifyProgress(progressListener, (long)(uploader.getProgress() * fileSize), fileSize);
							}
							break;
						case MEDIA_COMPLETE:
							break;
						}
					}
				}; 
			    
				Drive.Files.Insert fileUpload = driveService.files().insert(body, mediaContent);
				MediaHttpUploader uploader = fileUpload.getMediaHttpUploader();
				uploader.setProgressListener(uploadProgressListener);
				// Resumable, chunked upload instead of a single request, so progressChanged fires
				// repeatedly during MEDIA_IN_PROGRESS and a cancelled upload can be stopped between
				// chunks.
				uploader.setDirectUploadEnabled(false);
				// The library's minimum chunk is 256 KB, so each chunk is 1 MB.
				uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE * 4);
				File file = fileUpload.execute();
				
				// A cancellation noticed after the upload finished deletes the new file, so a
				// cancelled upload leaves no partial result.
				if(uploadTask!=null && uploadTask.isCancelled())
	    		{
	    			if(file!=null)
	    			{
	    				driveService.files().delete(file.getId()).execute();
	    				file = null;
	    			}
	    		}
	    		
				if(file==null)
				{
					fileInfo = null;
				}
				else
				{
			        try
			        {
			        	// Bit 1 of the upload flags keeps names unique by removing older files with the same title
			            if((uploadFlags & 1)!=0)
			            {
			            	// The listing includes the file just uploaded, so its id is skipped.
			            	// Example: with two older "x.db" files plus the new one, the two older
			            	// are deleted. Failed deletes are ignored one by one, and the whole
			            	// block's errors are ignored, so a successful upload is still
			            	// returned.
			            	List<String> fileList = listChildIds(folderId, "title = '"+ escapeQueryValue(fRemotePath.getName()) +"' and trashed=false");
			            	if(fileList!=null)
			            	{
			            		for(String childId : fileList)
			            		{
			            			if(uploadTask!=null && uploadTask.isCancelled())
			        	    		{
			            				break;
			        	    		}
			            			else if(!childId.equals(file.getId()))
			            			{
			            				try
			            				{
			            					driveService.files().delete(childId).execute();
			            				}
			            				catch(Exception e)
			            				{
			            				}
			            			}
			            		}
			            	}
			            }
			        }
			        catch(Exception e)
			        {
			        }
			        
					if(uploadTask!=null && uploadTask.isCancelled())
		    		{
		    			fileInfo = null;
		    		}
					else
					{
						fileInfo = new GoogleDriveFileInfo(this, file);
						notifyFileInfo(progressListener, fileInfo);
					}
				}
			}
		} 
		catch(GoogleJsonResponseException e)
		{
            Log.e(TAG + ".uploadFileSync", "An error occured: " + e.getDetails().getMessage());
            notifyFailed(progressListener, localPath, remotePath, new IOException(e.getMessage()));
            fileInfo = null;
		}
		catch(UserRecoverableAuthIOException e)
		{
            Log.e(TAG + ".uploadFileSync", "An error occured: " + e);
            notifyFailed(progressListener, localPath, remotePath, new IOException(e.getMessage()));
            handleAuthException(e);
            fileInfo = null;
		}
		
		return fileInfo;
	}
    
    @Override
	public FileInfo downloadFile(String localPath, String remotePath, OnFileTransferProgressListener progressListener)
	{
		notifyStarted(progressListener, localPath, remotePath);
		java.io.File fLocalPath = new java.io.File(localPath);
		java.io.File fRemotePath = new java.io.File(resolvePath((remotePath==null || remotePath.length()==0)? fLocalPath.getName() : remotePath));
		
		OutputStream out = null;
		InputStream in = null;
		GoogleDriveFileInfo fileInfo = null;
		Exception error = null;
    	try
    	{
			String folderId = resolveFolderId(fRemotePath.getParent(), false);
        	// A cancelled download returns null without calling notifyFailed. A missing folder or
        	// file is reported to the listener, as the exceptions are.
        	if(folderId==null)
        	{
        		throw new FileNotFoundException(fRemotePath.getPath());
        	}
        	if(downloadTask!=null && downloadTask.isCancelled())
    		{
        		return null;
    		}
        	String fileId = findChildId(folderId, fRemotePath.getName());
        	if(fileId==null)
        	{
        		throw new FileNotFoundException(fRemotePath.getPath());
        	}
        	if(downloadTask!=null && downloadTask.isCancelled())
    		{
        		return null;
    		}
        	File file = fetchFile(fileId);
        	if(file==null)
        	{
        		throw new FileNotFoundException(fRemotePath.getPath());
        	}
        	if(downloadTask!=null && downloadTask.isCancelled())
    		{
        		return null;
    		}
        	
        	long fileSize = file.getFileSize();
        	// An entry without a download URL yields null without any failure notice.
        	if(file.getDownloadUrl()==null || file.getDownloadUrl().length()<=0)
        	{
        		fileInfo = null;
        	}
        	else
        	{
        		out = new BufferedOutputStream(new FileOutputStream(fLocalPath));
        		in = driveService.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl())).execute().getContent();
        		
        		byte[] buffer = new byte[4096];
        		int total = 0;
        		while(true)
        		{
        			int read = in.read(buffer);
        			if(read<0)
        			{
        				break;
        			}
        			// The cancellation check comes after the read and before the write, so the
        			// chunk just read is dropped and the partly written local file is left as it
        			// is.
        			if(downloadTask!=null && downloadTask.isCancelled())
        			{
        				break;
        			}
        			if(read>0)
        			{
        				total += read;
        				out.write(buffer, 0, read);
        				notifyProgress(progressListener, total, fileSize);
        			}
        		}
        		in.close();
        		out.close();
        		in = null;
        		out = null;
        		
        		if(downloadTask!=null && downloadTask.isCancelled())
        		{
        			fileInfo = null;
        		}
        		else
        		{
        			fileInfo = new GoogleDriveFileInfo(this, file);
        			notifyFileInfo(progressListener, fileInfo);
        		}
        	}
        } 
        catch(GoogleJsonResponseException e)
        {
            Log.e(TAG + ".downloadFileSync", "An error occured: " + e.getDetails().getMessage());
            error = new IOException(e.getMessage());
        }
        catch(Exception e)
        {
        	error = e;
        }
    	
    	try
    	{
    		if(in!=null)
    		{
    			in.close();
    		}
    		if(out!=null)
    		{
    			out.close();
    		}
    	}
    	catch(IOException e)
    	{
    	}
    	
    	if(error!=null)
    	{
    		notifyFailed(progressListener, localPath, remotePath, error);
    	}
        
    	return fileInfo;
	}
	
    @Override
	public FileInfo createFolder(String remotePath) throws IOException 
	{
    	GoogleDriveFileInfo fileInfo = null;
    	
    	// Resolves the folder path, creating the missing folders. Null means a create failed.
    	String folderId = resolveFolderId(remotePath, true);
    	if(folderId!=null)
    	{
    		if(folderId.equals("root"))
    		{
    			fileInfo = new GoogleDriveFileInfo(this, null);
    		}
    		else
    		{
        		File file = fetchFile(folderId);
        		if(file!=null)
        		{
        			fileInfo = new GoogleDriveFileInfo(this, file);
        		}
    		}
    	}
    	
		return fileInfo;
	}
    
    protected void promptAccountSelection()
    {
    	// Bit 2 of the auth flags suppresses any account chooser UI. Without an Activity there is
    	// nothing to start it from either.
    	if((authFlags & 2)==0 && context instanceof Activity)
    	{
    		((Activity)context).startActivityForResult(credential.newChooseAccountIntent(), 1001);
    	}
    }
    
    /**
     * Starts the consent screen carried by the exception. Only with an Activity and bit 2 clear
     * does a result come back to onActivityResult as 1002. Otherwise the screen opens as a new
     * task and no result is delivered.
     */
    protected void handleAuthException(UserRecoverableAuthIOException exception)
    {
    	if((authFlags & 2)==0 && context instanceof Activity)
    	{
    		((Activity)context).startActivityForResult(exception.getIntent(), 1002);
    	}
    	else
    	{
    		context.startActivity(exception.getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    	}
    }
}
