/*
 * Stand-in for a TWAIN scanner behind the Morena library: a folder named after the scanner,
 * whose image files, in name order, are the sheets in its feeder. It keeps the settings it is
 * given and prints them with each sheet it scans; in grey mode the sheet comes out grey.
 */
package SK.gnome.twain;

import SK.gnome.morena.MorenaException;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

public class TwainSource
{
	private final String name;
	private final File[] sheets;
	private int next = 0;
	private boolean visible;
	private int resolution;
	private boolean duplex;
	private boolean color = true;

	TwainSource(File folder)
	{
		name = folder.getName();
		sheets = folder.listFiles((dir, sheet) -> ImageIO.getImageReadersBySuffix(sheet.substring(sheet.lastIndexOf('.') + 1)).hasNext());
		Arrays.sort(sheets);
	}

	public String toString()
	{
		return name;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public void setResolution(int resolution)
	{
		this.resolution = resolution;
	}

	public void setDuplexEnabled(boolean duplex)
	{
		this.duplex = duplex;
	}

	public void setColorMode()
	{
		color = true;
	}

	public void setGrayScaleMode()
	{
		color = false;
	}

	public boolean hasMoreImages()
	{
		return next < sheets.length;
	}

	public BufferedImage scan() throws MorenaException
	{
		if(!hasMoreImages())
		{
			throw new MorenaException("no sheet in the feeder of " + name);
		}
		File sheet = sheets[next++];
		System.out.println("scanner " + name + ": sheet " + sheet.getName() + ", " + resolution + " dpi, " + (color ? "colour" : "grey") + ", duplex " + duplex + ", dialog " + visible);
		try
		{
			BufferedImage image = ImageIO.read(sheet);
			if(color)
			{
				return image;
			}
			BufferedImage grey = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
			grey.getGraphics().drawImage(image, 0, 0, null);
			return grey;
		}
		catch(IOException e)
		{
			throw new MorenaException(e.getMessage());
		}
	}
}
