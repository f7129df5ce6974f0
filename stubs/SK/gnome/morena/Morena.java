/*
 * Stand-in for the Morena TWAIN library: its session with the scanners.
 * The stand-in scanners are plain folders, so closing the session has nothing to release.
 */
package SK.gnome.morena;

public class Morena
{
	public static void close() throws MorenaException
	{
	}
}
