/*
 * Stand-in for the Morena TWAIN library's manager of TWAIN sources. The scanners are the
 * subfolders, in name order, of the folder named by the system property twain.scanners.
 */
package SK.gnome.twain;

import java.io.File;
import java.util.Arrays;

public class TwainManager
{
	public static TwainSource[] listSources()
	{
		File[] folders = new File(System.getProperty("twain.scanners", "")).listFiles(File::isDirectory);
		if(folders == null)
		{
			return new TwainSource[0];
		}
		Arrays.sort(folders);
		TwainSource[] sources = new TwainSource[folders.length];
		for(int i = 0; i < folders.length; i++)
		{
			sources[i] = new TwainSource(folders[i]);
		}
		return sources;
	}
}
