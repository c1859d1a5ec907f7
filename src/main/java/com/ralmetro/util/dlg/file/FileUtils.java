/*
 * Tests a file against one extension filter while a directory is listed.
 */
package com.ralmetro.util.dlg.file;

import java.io.File;

public class FileUtils {

	public static boolean matchesFilter(File file, String filter){

		boolean passFilter = true;
		// Directories and the "*.*" filter always pass; otherwise the lowercased suffix from the
		// last dot, such as ".txt" for "a.TXT", must equal the filter.
		if (filter.compareTo("*.*") != 0 && !file.isDirectory()){
			int i = file.getName().lastIndexOf('.');
			if (i == -1){
				passFilter = false;
			}else{
				String extension = file.getName().substring(i).toLowerCase();
				passFilter = filter.compareTo(extension) == 0;
			}
		}
		return passFilter;
	}
}
