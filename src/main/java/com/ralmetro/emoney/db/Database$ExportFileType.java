package com.ralmetro.emoney.db;

/**
 * Output format. Each value maps to one exporter class in Database.export.
 */
public enum Database$ExportFileType
{
	CSV,
	XML
}
