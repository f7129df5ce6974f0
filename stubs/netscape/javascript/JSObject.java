/*
 * Stand-in for the browser's Java plug-in: the page's JavaScript objects as the applet sees them.
 * Only what CUFWebScan calls, and register(), by which the page that holds an applet hands it its window.
 */
package netscape.javascript;

import java.applet.Applet;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class JSObject
{
	private static final Map<Applet, JSObject> windows = Collections.synchronizedMap(new WeakHashMap<Applet, JSObject>());

	public static void register(Applet applet, JSObject window)
	{
		windows.put(applet, window);
	}

	public static JSObject getWindow(Applet applet) throws JSException
	{
		JSObject window = windows.get(applet);
		if(window == null)
		{
			throw new JSException("applet is not held by a page");
		}
		return window;
	}

	public abstract Object call(String methodName, Object... args) throws JSException;

	public abstract Object getMember(String name) throws JSException;
}
