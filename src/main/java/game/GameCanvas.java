/*
 * Full-screen canvas that hands painting, key input and show/hide events to a GameEngine and
 * offers its commands as a List menu on the soft keys. It also decodes packed image resources:
 * readHeader fills the public format, size, count and palette fields, then readFramesInto reads
 * that many frames into images, as 1-bit rows through alignRows and toImage or as palette-indexed
 * pixels. init must run before the canvas is shown, since paint, key and visibility callbacks use
 * the engine and showMenu uses the display. Adding or removing a command drops the cached menu so
 * showMenu rebuilds it in vector order.
 */
package game;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class GameCanvas extends FullCanvas implements CommandListener
{
	private GameEngine game;
	private Display display;
	private Command leftCommand;
	private Command rightCommand;
	public int format;
	public int imageWidth;
	public int imageHeight;
	public int imageCount;
	public int paletteSize;
	private String menuTitle;
	private boolean exitOnLeft;
	private boolean menuEnabled;
	List menu;
	private Vector commands;

	/**
	 * Packs the bit rows in place, draws them onto a fresh mutable image and returns an immutable
	 * copy; pixels is overwritten, so a reused buffer must be refilled before the next call.
	 */
	public Image toImage(byte[] pixels, int width, int height)
	{
		Image image = Image.createImage(width, height);
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(image.getGraphics());
		alignRows(pixels, width, height);
		directGraphics.drawPixels(pixels, null, 0, width, 0, 0, width, height, 0, 1);
		return Image.createImage(image);
	}

	public Object[] readDigits(InputStream inputStream, Image[] array) throws Exception
	{
		return this.readFramesInto(inputStream, array, 0);
	}

	/**
	 * Array covariance lets readDigits pass an Image[]; a null array gets one sized from the
	 * header count, and formats other than 1 and 2 return the array unfilled.
	 */
	private Object[] readFramesInto(InputStream inputStream, Object[] array, int flags) throws Exception
	{
		this.readHeader(inputStream);
		if (array == null)
		{
			array = new Object[this.imageCount];
		}

		if (array.length < this.imageCount)
		{
			throw new Exception("image array is too small");
		}

		int index;
		byte[] frames;
		if (this.format == 1)
		{
			// A frame holds each row rounded up to whole bytes: width 10, height 4 gives 2 * 4 = 8
			// bytes; readFully refills the buffer for every frame and throws if the stream ends
			// early.
			frames = new byte[(this.imageWidth + 7) / 8 * this.imageHeight];

			for (index = 0; index < this.imageCount; ++index)
			{
				new DataInputStream(inputStream).readFully(frames);
				Image image = this.toImage(frames, this.imageWidth, this.imageHeight);
				array[index] = image;
			}

			return array;
		}
		else if (this.format == 2)
		{
			short[] palette = new short[this.paletteSize];

			for (index = 0; index < this.paletteSize; ++index)
			{
				// Each palette entry is two bytes, high byte first.
				palette[index] = (short) ((inputStream.read() & 255) << 8 | inputStream.read() & 255);
			}

			short[] pixels = new short[this.imageWidth * this.imageHeight];

			for (index = 0; index < this.imageCount; ++index)
			{
				int pixelIndex;
				for (pixelIndex = 0; pixelIndex < this.imageWidth * this.imageHeight; ++pixelIndex)
				{
					// Each pixel is one byte used as an index into the palette.
					pixels[pixelIndex] = palette[inputStream.read() & 255];
				}

				Image image = DirectUtils.createImage(this.imageWidth, this.imageHeight, 2139029504);
				DirectUtils.getDirectGraphics(image.getGraphics()).drawPixels(pixels, false, 0, this.imageWidth, 0, 0, this.imageWidth, this.imageHeight, 0, 4444);
				array[index] = image;
			}

			return array;
		}
		else
		{
			return array;
		}
	}

	public void readHeader(InputStream inputStream) throws Exception
	{
		// The stream is rejected unless its first byte equals this marker value.
		if (inputStream.read() != 105)
		{
			throw new Exception("invalid header");
		}
		else
		{
			this.format = inputStream.read() & 255;
			// Only the low four bits select the format.
			this.format &= 15;
			// Width and height are 16-bit values stored low byte first; the frame count is a
			// single byte, so at most 255.
			this.imageWidth = inputStream.read() & 255 | (inputStream.read() & 255) << 8;
			this.imageHeight = inputStream.read() & 255 | (inputStream.read() & 255) << 8;
			this.imageCount = inputStream.read() & 255;
			if (this.format == 2)
			{
				// The palette length byte appears only for format 2 and is stored minus one, so 1
				// to 256 entries fit; other formats leave paletteSize as it was.
				this.paletteSize = (inputStream.read() & 255) + 1;
			}
		}
	}

	// Removes the byte padding at the end of each row, packing the 1-bit rows into one continuous bit stream
	private void alignRows(byte[] pixels, int width, int height)
	{
		// Rounding up to a multiple of 8 leaves a padless width unchanged, and then nothing moves;
		// width 10 rounds to 16, so packing runs.
		if (width != (width + 7 & -8))
		{
			int srcIndex = 0;
			int dstIndex = 0;
			int buffer = 0;
			int bitCount = 0;
			// For width 10, height 2, each row copies one whole byte plus two bits of the next, so
			// the 20 bits land in 3 bytes, the last left-aligned by the tail step.
			int bytesPerRow = width / 8;
			int remainingBits = width - bytesPerRow * 8;

			for (int row = 0; row < height; ++row)
			{
				int col;
				for (col = 0; col < bytesPerRow; ++col)
				{
					// dstIndex never passes srcIndex, so writing into the same array never
					// overwrites bytes still to be read.
					buffer = buffer << 8 | pixels[srcIndex++] & 255;
					bitCount += 8;
					if (bitCount > 7)
					{
						pixels[dstIndex] = (byte) (buffer >> bitCount - 8 & 255);
						++dstIndex;
						bitCount -= 8;
					}
				}

				// Keeps only the top remainingBits bits of the row's last byte, dropping its
				// padding.
				buffer = (buffer << remainingBits | (pixels[srcIndex++] & 255) >>> 8 - remainingBits);
				bitCount += remainingBits;
				if (bitCount > 7)
				{
					pixels[dstIndex] = (byte) (buffer >> bitCount - 8 & 255);
					++dstIndex;
					bitCount -= 8;
				}
			}

			// Leftover bits are shifted to the top of one final byte.
			if (bitCount > 0)
			{
				pixels[dstIndex] = (byte) (buffer << 8 - bitCount & 255);
				++dstIndex;
			}
		}
	}

	public void init(MIDlet midlet, GameEngine game) throws Exception
	{
		this.display = Display.getDisplay(midlet);
		this.game = game;
	}

	protected void paint(Graphics graphics)
	{
		this.game.paint(graphics);
	}

	protected void keyPressed(int keyCode)
	{
		// With at least one command and the menu enabled, either of these two codes opens the menu
		// instead of reaching the game.
		if ((keyCode == -6 || keyCode == -7) && this.commands.size() > 0 && this.menuEnabled)
		{
			this.showMenu();
		}
		else
		{
			this.game.keyEvent(keyCode, true);
		}
	}

	public void showMenu()
	{
		try
		{
			if (this.menu == null)
			{
				// Items follow the commands vector order so commandAction can map the selected
				// index back to a Command.
				this.menu = new List(this.menuTitle, List.IMPLICIT);

				for (int i = 0; i < this.commands.size(); ++i)
				{
					String label = ((Command) this.commands.elementAt(i)).getLabel();
					this.menu.append(label, null);
				}

				if (this.leftCommand != null)
				{
					this.menu.addCommand(this.leftCommand);
				}

				if (this.rightCommand != null)
				{
					this.menu.addCommand(this.rightCommand);
				}
			}

			// Selection resets to the first item each time; a failure here is printed and the
			// canvas stays current.
			this.menu.setSelectedIndex(0, true);
			this.menu.setCommandListener(this);
			System.out.println("display menu");
			// Showing the list hides this canvas, which calls hideNotify and pauses the game until
			// the canvas returns.
			this.display.setCurrent(this.menu);
		}
		catch (Exception exception)
		{
			System.out.println(exception);
		}
	}

	protected void keyReleased(int keyCode)
	{
		// Releases of these three codes never reach the game.
		if (keyCode != -6 && keyCode != -7 && keyCode != -5)
		{
			this.game.keyEvent(keyCode, false);
		}
	}

	public void addCommand(Command command)
	{
		if (!this.commands.contains(command))
		{
			this.commands.addElement(command);
		}

		// Dropped even for a duplicate, so the next showMenu rebuilds the list.
		this.menu = null;
	}

	public void removeCommand(Command command)
	{
		this.commands.removeElement(command);
		this.menu = null;
	}

	public void commandAction(Command command, Displayable displayable)
	{
		if (command == this.leftCommand)
		{
			// With useAsExit set the left command goes to the game; otherwise it closes the menu
			// by showing this canvas again.
			if (this.exitOnLeft)
			{
				this.game.commandAction(this.leftCommand, this);
			}
			else
			{
				this.display.setCurrent(this);
			}
		}
		else
		{
			// Any other command, including the list's own select action, resolves to the
			// highlighted entry in commands.
			Command selectedCommand = (Command) this.commands.elementAt(this.menu.getSelectedIndex());
			this.game.commandAction(selectedCommand, this);
		}

	}

	public void setLeftCommand(Command command, boolean useAsExit)
	{
		this.leftCommand = command;
		this.exitOnLeft = useAsExit;
	}

	public void setRightCommand(Command command)
	{
		this.rightCommand = command;
	}

	protected void showNotify()
	{
		this.game.resume();
	}

	protected void hideNotify()
	{
		this.game.pause();
	}

	public void refresh()
	{
                super.repaint();
		// Waits until the queued repaint has run, so painting finishes before refresh returns.
		this.serviceRepaints();
	}

	public void showLoading(boolean active)
	{
	}

	public void setMenuTitle(String title)
	{
		this.menuTitle = title;
	}

	public void setMenuEnabled(boolean enabled)
	{
		this.menuEnabled = enabled;
	}

	public GameCanvas()
	{
		this.menuTitle = "Menu";
		this.menuEnabled = true;
		this.menu = null;
		this.commands = new Vector();
	}
}
