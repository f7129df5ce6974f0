/*
 * Stand-in for the browser page that embeds the CUFWebScan applet, and for its window.
 * It opens a window holding the applet, starts it, answers CUF_getWebScanConfig from the settings
 * file named by its argument (a b... name as a Boolean, an i... name as an Integer, the rest as
 * strings) and prints what the applet reports. It reads the page's calls from standard input, one
 * a line: process, findScanners, breakApp; breakApp, the end of the input or closing the window ends it.
 */
package host;

import com.talrarex.applets.CUFWebScan;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Properties;

import javax.swing.JFrame;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class WebScanPage extends JSObject
{
	private final Properties settings = new Properties();

	public static void main(String[] args) throws Exception
	{
		WebScanPage page = new WebScanPage();
		page.settings.load(new InputStreamReader(new FileInputStream(args[0]), "UTF-8"));
		final CUFWebScan applet = new CUFWebScan();
		JSObject.register(applet, page);
		applet.init();
		applet.start();
		JFrame frame = new JFrame("CUFWebScan");
		frame.add(applet);
		frame.setSize(320, 120);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				close(applet);
			}
		});
		frame.setVisible(true);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String call; (call = in.readLine()) != null && !call.trim().equals("breakApp"); )
		{
			if(call.trim().equals("process"))
			{
				applet.process();
			}
			else if(call.trim().equals("findScanners"))
			{
				applet.findScanners();
			}
		}
		close(applet);
	}

	private static void close(CUFWebScan applet)
	{
		applet.breakApp();
		applet.destroy();
		System.exit(0);
	}

	public Object call(String methodName, Object... args)
	{
		if(methodName.equals("CUF_getWebScanConfig"))
		{
			return this;
		}
		if(!methodName.equals("CUF_webScanResults") && !methodName.equals("CUF_showAvailableScanners"))
		{
			throw new JSException("the page has no function " + methodName);
		}
		System.out.println(methodName + Arrays.toString(args));
		return null;
	}

	public Object getMember(String name)
	{
		String value = settings.getProperty(name);
		if(value != null && name.startsWith("b"))
		{
			return Boolean.valueOf(value);
		}
		if(value != null && name.startsWith("i"))
		{
			return Integer.valueOf(value);
		}
		return value;
	}
}
