/*
 * Selects save or load mode, which sets the positive button and its checks.
 */
package com.ralmetro.util.dlg.file;

public enum FileOperation{
	SAVE,
	LOAD;
}
