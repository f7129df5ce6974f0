/*
 * Stand-in for the Morena TWAIN library: a failure of the scanner or of its session.
 */
package SK.gnome.morena;

public class MorenaException extends Exception
{
	private static final long serialVersionUID = 1L;

	public MorenaException(String message)
	{
		super(message);
	}
}
