package com.ralmetro.util.dlg.file;

import java.io.File;

/**
 * One row of the file dialog list: the "up folder" row (type 0, no file), a directory (type 1) or
 * a regular file (type 2).
 */
public class FileData implements Comparable<FileData> {

	/**
	 * The file of this row, null for the "up folder" row.
	 */
	private final File file;

	/**
	 * The row type: 0 up folder, 1 directory, 2 file.
	 */
	private final int type;

	/**
	 * Constructs a new row.
	 * @param file The file, or null for the "up folder" row.
	 * @param type The row type: 0 up folder, 1 directory, 2 file.
	 */
	public FileData(File file, int type) {

		this.file = file;
		this.type = type;
	}

	public File getFile() {
		return file;
	}

	/**
	 * @return the file name, or ".." for the "up folder" row.
	 */
	public String getName() {
		return file == null ? ".." : file.getName();
	}

	public int getType() {
		return type;
	}

	/**
	 * Sorts the "up folder" row first, then folders before files, each by name ignoring case.
	 */
	@Override
	public int compareTo(FileData other) {

		if (type != other.type) {
			return type < other.type ? -1 : 1;
		}
		return getName().compareToIgnoreCase(other.getName());
	}
}
