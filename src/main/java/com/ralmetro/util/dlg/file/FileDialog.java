/*
 * Shows a save or load file chooser whose list is filled by a background AsyncTask and whose
 * chosen file goes to an OnHandleFileListener. The constructor inflates the view and picks a start
 * directory. setFilter builds the filter spinner and must come before show. show creates the
 * AlertDialog, wires the list, starts the first listing and displays the dialog. Listing and
 * folder creation share listingTask, which is non-null while one of them runs, and
 * currentDirectory, which each navigation updates before relisting. The positive button hands over
 * to SaveLoadClickListener, which reads the name field and calls getSelectedFile.
 */
package com.ralmetro.util.dlg.file;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmetro.util.R;
import com.ralmetro.util.cloud.drive.DriveService;
import com.ralmetro.util.storage.Storage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Save/load file chooser built on an AlertDialog. Call setFilter before show, because the first
 * listing reads the selected filter from the spinner.
 */
public class FileDialog {

	/**
	 * Maps a directory plus a typed name to a File for getSelectedFile and for folder creation;
	 * setStorage can replace it.
	 */
	protected Storage storage = new Storage();
	FileOperation operation;

	/**
	 * The running listing or folder-creation task, or null when idle; each task sets it back to
	 * null when it finishes, and a new folder is only created while it is null.
	 */
	protected AsyncTask<File, Void, List<FileData>> listingTask = null;

	/**
	 * Inflated once in the constructor, so setters such as setFileName and setCurrentDirectory can
	 * reach its children before show.
	 */
	protected View dialogView;

	/**
	 * Both are looked up in initViews, so they are null until show runs, and loadDirectory must
	 * not run earlier.
	 */
	ListView fileListView;
	ProgressBar progressBar;

	/** Current directory displayed */
	File currentDirectory;
	
	/** The android context */
	Context context;

	/** The dialog itself */
	Dialog dialog;

	/** Target object of dialog result */
	final OnHandleFileListener listener;

	/** Component used to display the current location */
	private TextView locationText;
	/** Spinner with the file type filtering options */
	private Spinner filterSpinner;

	/** Title displayed on the dialog */
	private String title;

	/** Icon displayed on the dialog */
	private Drawable icon;

	/** 
	 * Creates a new custom file chooser dialog.
	 * @param context the android activity or application context
	 * @param operation the kind of operation (save or load)
	 * @param listener the target for the dialog's output events
	 */
	public FileDialog(Context context, FileOperation operation, OnHandleFileListener listener) {

		// locationText is looked up here, not in createDialog, so setCurrentDirectory works before show.
		this.context = context;
		this.listener = listener;
		this.operation = operation;

		// Starts in external storage when it is readable, otherwise in the system root directory;
		// setCurrentDirectory can override this before show.
		File defaultDir = Environment.getExternalStorageDirectory();
		if(defaultDir.canRead()){
			currentDirectory = defaultDir;
		}else{
			currentDirectory = Environment.getRootDirectory();
		}
		this.title = this.context.getString(R.string.fileDialogTitle);
		
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialogView = inflater.inflate(R.layout.file_selector, null);
		locationText = (TextView)dialogView.findViewById(R.id.location);
	}
	private void createDialog(){

		AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
		builder.setTitle(title);
		builder.setView(dialogView);

		// The icon must be set before show to appear, since it is only read here.
		if(icon != null){
			builder.setIcon(icon);
		}

		// Only the button label differs between the two modes; the same listener class receives
		// the operation and does the mode-specific checks.
		switch(operation){
		case SAVE:
			builder.setPositiveButton(R.string.saveButtonText, new SaveLoadClickListener(operation, FileDialog.this, context));
			break;
		case LOAD:
			builder.setPositiveButton(R.string.loadButtonText, new SaveLoadClickListener(operation, FileDialog.this, context));
			break;
		}

		// Dialog.cancel also dismisses, so the dismiss listener below still runs and stops any
		// running listing.
		builder.setNegativeButton(R.string.cancelButtonText, new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which){
				FileDialog.this.dialog.cancel();
			}
		});

		if(operation == FileOperation.SAVE){
			// The empty listener only makes the neutral button exist; its real click handler is
			// attached once the dialog is shown.
			builder.setNeutralButton(R.string.createButtonText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		}

		dialog = builder.create();
		// A cancelled AsyncTask skips onPostExecute, so a listing still running when the dialog
		// goes away won't touch its views.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(listingTask != null) {
					listingTask.cancel(true);
				}
			}
		});

		// inicializa el botón de crear carpeta para que no cierre el diálogo....
		if(operation == FileOperation.SAVE){
			// getButton only returns the button once the dialog is shown, which is why the handler
			// is attached from onShow.
			dialog.setOnShowListener(new DialogInterface.OnShowListener(){
				@Override
				public void onShow(DialogInterface dialog){
					((AlertDialog)FileDialog.this.dialog).getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v){
							showNewFolderDialog();
						}
					});
				}
			});
		}

		locationText.setText(currentDirectory.getAbsolutePath());
	}
	
	private void setupFilterSpinner(String[] filter){
		filterSpinner = (Spinner)dialogView.findViewById(R.id.fileFilter);
		// A null or empty filter list falls back to the single match-all entry "*.*", so
		// getSelectedFilter always has an item.
		if (filter == null || filter.length == 0) {
			filter = new String[]{"*.*"};
		}
		ArrayAdapter<String> filterAdapter = new ArrayAdapter<String>(context, R.layout.file_selector_spinner_item, filter);
		filterSpinner.setAdapter(filterAdapter);
		// Picking a filter relists the current directory with that filter.
		OnItemSelectedListener listener = new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String filter = ((TextView)view).getText().toString();
				loadDirectory(currentDirectory, filter);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		filterSpinner.setOnItemSelectedListener(listener);
		
		// With one option there is nothing to choose, so the spinner is hidden; it still holds the
		// selection that getSelectedFilter reads.
		if(filter.length <= 1){
			filterSpinner.setVisibility(View.GONE);
		}else{
			filterSpinner.setVisibility(View.VISIBLE);
		}
	}


	/**
	 * Fills the file list view.
	 */
	private void initViews() {

		fileListView = (ListView)dialogView.findViewById(R.id.fileList);
		progressBar = (ProgressBar)dialogView.findViewById(R.id.progress);
		
		OnItemClickListener clickListener = new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In load mode any click first clears the name field, so no stale name is kept
				// while navigating; a file click refills it in handleItemClick.
				if(operation == FileOperation.LOAD){
					((EditText)dialog.findViewById(R.id.fileName)).setText("");
				}
				// FileListAdapter uses the position as the id, so this tests the first row.
				// listFiles adds the up-folder row only for directories with a parent, so at the
				// root row 0 is an ordinary entry and goes to handleItemClick.
				if(id == 0){
					// click on "up folder"
					File parentDirectory = currentDirectory.getParentFile();
					if(parentDirectory != null){
						// sit on the parent directory
						String filter = getSelectedFilter();
						currentDirectory = parentDirectory;
						loadDirectory(currentDirectory, filter);
					}else{
						handleItemClick(parent, position);
					}
				}else{
					handleItemClick(parent, position);
				}
			}
		};
		fileListView.setOnItemClickListener(clickListener);
		String filter = getSelectedFilter();
		// First listing, run from show; it reads the spinner, so setFilter must already have been
		// called.
		loadDirectory(currentDirectory, filter);
	}

	/**
	 * Gets a list of valid files for the configured filter.
	 * @return the list of files
	 */
	private List<FileData> listFiles(File directory, String filter) {

		// File.listFiles returns null when the directory can't be read, which leaves only the
		// up-folder row, if there is one.
		File[] allFiles = directory.listFiles();
		List<FileData> files = new ArrayList<FileData>();
		// Add the "up folder" row
		if (directory.getParent() != null) {
			// A null file with type 0 marks the up-folder row; types 1 and 2 mark folders and
			// files, and FileListAdapter picks its icons from these numbers.
			files.add(new FileData(null, 0));
		}
		if(allFiles != null){

			ArrayList<FileData> folders = new ArrayList<FileData>();
			for(int i=0; i<allFiles.length; i++){
				// matchesFilter lets every directory through, so navigation stays possible under
				// any filter.
				if(FileUtils.matchesFilter(allFiles[i], filter)){
					int type = allFiles[i].isDirectory()? 1: 2;
					folders.add( new FileData(allFiles[i], type));
				}
			}
			files.addAll(folders);
			// The sort also covers the up-folder row, so its place depends on FileData's ordering.
			Collections.sort(files);
		}
		return files;
	}


	/**
	 * Fills the file list view component.
	 * @param directory The directory to list.
	 * @param filter The active filter.
	 */
	final void loadDirectory(File directory, String filter) {

		// Cancelling the previous listing keeps an older, slower result from replacing this one,
		// since a cancelled task skips onPostExecute.
		if(listingTask != null) {
			listingTask.cancel(true);
		}
		
		// The path is updated at once, before the listing arrives.
		locationText.setText(directory.getAbsolutePath());

		class Tarea extends AsyncTask<File, Void, List<FileData>>{

			@Override
			protected void onPreExecute(){
				// The list stays hidden behind the progress bar until showListing restores both.
				fileListView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				super.onPreExecute();
			}

			@Override
			protected List<FileData> doInBackground(File... params) {
				// Runs off the UI thread; filter is captured from the enclosing call.
				return listFiles(params[0], filter);
			}
			@Override
			protected void onPostExecute(List<FileData> result) {
				showListing(result);
			}
			protected void showListing(List<FileData> files){
				if(files == null) {
					Toast.makeText(context, R.string.listingError, Toast.LENGTH_LONG).show();
					dismiss();
				} else if(fileListView != null) {
					FileListAdapter listAdapter = new FileListAdapter(context, files);
					fileListView.setAdapter(listAdapter);
				}
				// Clearing the field marks the dialog idle again, which showNewFolderDialog
				// requires before it will create a folder.
				listingTask = null;
				fileListView.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
			}
		}
		listingTask = new Tarea();
		listingTask.execute(new File[]{directory});
	}


	/**
	 * Handles a file selection event.
	 */
	private void handleItemClick(AdapterView<?> parent, int position) {

		File selectedFile = ((FileData)parent.getItemAtPosition(position)).getFile();
		// Unreadable entries are refused with a toast. Readable directories become current and are
		// relisted, and readable files fill the name field.
		if(!selectedFile.canRead()){
			Toast.makeText(context, "Access denied!!!", Toast.LENGTH_SHORT).show();
		}else if(selectedFile.isDirectory()){
			currentDirectory = selectedFile;
			String filter = getSelectedFilter();
			loadDirectory(currentDirectory, filter);
		}else if(selectedFile.isFile()){
			EditText fileText = (EditText)dialog.findViewById(R.id.fileName);
			fileText.setText(selectedFile.getName());
			// The File is kept as the field's tag, so getSelectedFile can return it directly while
			// the shown name is unchanged.
			fileText.setTag(selectedFile);
		}
	}


	/**
	 * Shows an user dialog to enter a new folder name.
	 */
	final void showNewFolderDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.newFolderButtonText);
		builder.setMessage(R.string.newFolderDialogMessage);
		final EditText nameField = new EditText(context);
		builder.setView(nameField);
		builder.setPositiveButton(R.string.createButtonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {

				// Resolved against the current directory through storage, the same way
				// getSelectedFile resolves a typed name.
				File newFolder = storage.resolveChild(currentDirectory, nameField.getText().toString());

				// If a listing or a creation is still running, the click does nothing and no
				// folder is made.
				if(listingTask == null) {

					listingTask = new AsyncTask<File, Void, List<FileData>>() {
						@Override
						protected void onPreExecute(){
							fileListView.setVisibility(View.GONE);
							progressBar.setVisibility(View.VISIBLE);
							super.onPreExecute();
						}
						@Override
						protected List<FileData> doInBackground(File... params) {
							return createFolder(params);
						}
						@Override
						protected void onPostExecute(List<FileData> result) {
							onFolderCreated(result);
						}
						protected List<FileData> createFolder(File[] folder){
							List<FileData> files = null;
							// mkdir returns false when the folder exists, the parent is missing or
							// it can't be written. Null then reaches onFolderCreated and shows the
							// error toast. On success the current directory is relisted with the
							// selected filter.
							if(folder[0].mkdir()) {
								files = listFiles(getCurrentDirectory(), getSelectedFilter());
							}
							return files;
						}
						protected void onFolderCreated(List<FileData> files){
							if(files == null) {
								Toast toast = Toast.makeText(context, R.string.folderCreationError, Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							} else{
								Toast toast = Toast.makeText(context, R.string.folderCreationOk, Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								if(fileListView != null) {
									FileListAdapter listAdapter = new FileListAdapter(context, files);
									fileListView.setAdapter(listAdapter);
								}
							}
							// Cleared on both outcomes, so the next listing or folder creation can
							// start.
							listingTask = null;
							fileListView.setVisibility(View.VISIBLE);
							progressBar.setVisibility(View.GONE);
						}
					};
					listingTask.execute(new File[]{newFolder});
				}
			}
		});
		builder.show();
	}

	public void setStorage(Storage storage){
		this.storage = storage;
	}
	public void setCurrentDirectory(File currentDirectory) {
		this.currentDirectory = currentDirectory;
		locationText.setText(this.currentDirectory.getAbsolutePath());

		// The icon of the directory's drive service is taken only if no icon is set yet;
		// createDialog reads the icon, so this must run before show to have an effect.
		if(icon == null){
			DriveService service = Storage.serviceOf(currentDirectory);
			if(service != null){
				this.icon = service.getIcon();
			}
		}
	}
	public void setFileName(String fileName) {
		((EditText)dialogView.findViewById(R.id.fileName)).setText(fileName);
	}

	public String getFileName() {
		return ((EditText)dialogView.findViewById(R.id.fileName)).getText().toString();
	}
	public File getCurrentDirectory() {
		return currentDirectory;
	}
	public File getSelectedFile() {
		File file = null;
		EditText fileText = (EditText)dialogView.findViewById(R.id.fileName);
		// The tag from a list click is used only while the field still shows that file's name; a
		// typed or edited name is resolved through storage instead.
		if(fileText.getTag() != null){
			file = (File)fileText.getTag();
			if(!file.getName().equals(fileText.getText().toString())){
				file = null;
			}
		}
		if(file == null) {
			// Given the fileName & currentDirectory, take a decision about local or cloud or...
			file = storage.resolveChild(getCurrentDirectory(), getFileName());
		}
		return file;
	}
	public void setFilter(String[] filter) {
		setupFilterSpinner(filter);
	}
	/**
	 * Requires setFilter to have been called, since filterSpinner is only assigned there.
	 */
	public String getSelectedFilter() {
		return filterSpinner.getSelectedItem().toString();
	}
	public void show(){
		// The order matters: initViews's click handler uses dialog, which createDialog builds, and
		// the first listing needs the views that initViews looks up.
		createDialog();
		initViews();
		dialog.show();
	}
	/**
	 * Only valid after show has created dialog.
	 */
	public void dismiss() {
		dialog.dismiss();
	}
}
