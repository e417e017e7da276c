package org.bradetia.gui.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that shows directories and the files ending in one extension.
 */
public class ExtensionFileFilter extends FileFilter
{
	private final String suffix;
	private String description;

	/**
	 * @param ext the extension without its dot, e.g. "pdsl"; compared ignoring case
	 */
	public ExtensionFileFilter(String ext)
	{
		// Lowercased once so accept can compare it with the lowercased file name: "PDSL" matches
		// both "a.pdsl" and "b.Pdsl".
		this.suffix = "." + ext.toLowerCase();
		// The description keeps the extension's case as it was given.
		this.description = "*." + ext;
	}

	public boolean accept(File f)
	{
		// Directories are always accepted so the user can open them in the chooser.
		return f.isDirectory() || f.getName().toLowerCase().endsWith(suffix);
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
