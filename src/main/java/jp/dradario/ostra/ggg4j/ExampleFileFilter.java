package jp.dradario.ostra.ggg4j;

import java.io.File;
import java.util.ArrayList;

import javax.swing.filechooser.FileFilter;

/**
 * File chooser filter that lists folders, so the chooser can move through them, and the files
 * whose extension was added.
 */
public class ExampleFileFilter extends FileFilter
{
	ArrayList m_extensions = new ArrayList();	// Lower-case extensions without the dot
	String m_description = "";

	public void addExtension(String extension)
	{
		m_extensions.add(extension.toLowerCase());
	}

	public void setDescription(String description)
	{
		m_description = description;
	}

	public String getDescription()
	{
		return m_description;
	}

	public boolean accept(File f)
	{
		if(f.isDirectory())
			return true;
		String name = f.getName();
		int i = name.lastIndexOf('.');
		return i > 0 && m_extensions.contains(name.substring(i + 1).toLowerCase());
	}
}
