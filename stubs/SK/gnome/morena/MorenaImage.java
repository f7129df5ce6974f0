/*
 * Stand-in for the Morena TWAIN library: one sheet scanned from a source, as an ImageProducer.
 * The sheet is scanned when the image is made, so Toolkit.createImage gives its size at once.
 */
package SK.gnome.morena;

import SK.gnome.twain.TwainSource;

import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;

public class MorenaImage extends MemoryImageSource
{
	public MorenaImage(TwainSource source) throws MorenaException
	{
		this(source.scan());
	}

	private MorenaImage(BufferedImage sheet)
	{
		super(sheet.getWidth(), sheet.getHeight(), sheet.getRGB(0, 0, sheet.getWidth(), sheet.getHeight(), null, 0, sheet.getWidth()), 0, sheet.getWidth());
	}
}
