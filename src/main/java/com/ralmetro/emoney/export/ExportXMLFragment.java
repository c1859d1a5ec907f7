/*
 * Export page for the XML format. It adds nothing to the shared form beyond its own layout, the
 * XML file type, and the .xml extension used for default names and the file dialog filter.
 */
package com.ralmetro.emoney.export;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralmetro.emoney.R;
import com.ralmetro.emoney.db.Database.ExportFileType;

public class ExportXMLFragment extends ExportFragment {

	public ExportXMLFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_export_xml, container, false);
	}

	@Override
	public ExportFileType getFileType() {
		return ExportFileType.XML;
	}

	@Override
	public String getFileExtension() {
		return ".xml";
	}
}
