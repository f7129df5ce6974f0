/*
 * Stand-in for the browser's Java plug-in: a failed call into the page's JavaScript.
 */
package netscape.javascript;

public class JSException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public JSException(String message)
	{
		super(message);
	}
}
