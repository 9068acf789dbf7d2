/*
 * Static helpers for the Swing screens and stream code: turning & markers in label and button text
 * into keyboard mnemonics, fixed-size spacers and a text-plus-button row, equal button sizing,
 * upper-case hex encoding and decoding, and stream reads that loop until a requested count or the
 * end of the stream. createButton chains fixButtonMnemonic with the applet-wide font setting, and
 * readFully builds on readMaximally. The class keeps no state.
 */
package encryptionTest;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class Util
{
	/**
	 * Strips & markers from the label text and makes the first letter after one the displayed
	 * mnemonic. For "Save &As" the text becomes "Save As" with mnemonic A at index 5. "&&" leaves
	 * a single literal &, "& " and a trailing & are kept, and later markers are removed without
	 * changing the mnemonic.
	 */
	public static void fixLabelMnemonic(JLabel label)
	{
		StringBuffer s = new StringBuffer(label.getText());
		int mnemonic = 0;
		int mnemonicPos = 0;
		int from = 0;

		while (true)
		{
			int pos = s.toString().indexOf("&",from);
			// Stopping when & is the last character avoids reading past the end at pos+1.
			if (pos<0 || pos>=(s.length()-1))
			{
				break;
			}
			
			char c = Character.toUpperCase(s.charAt(pos+1));
			if (c!=' ')
			{
				s.deleteCharAt(pos);
				
				if (c>='A' && c<='Z' && mnemonic==0)
				{
					mnemonic = c;
					mnemonicPos = pos;
				}
			}
			// Searching from pos+1 skips the character that moved into pos after the deletion,
			// which is why a doubled & survives as one.
			from = pos + 1;
		}

		label.setText(s.toString());
		
		if (mnemonic!=0)
		{
			label.setDisplayedMnemonic(mnemonic);
			try
			{
				// If the runtime lacks this method, the NoSuchMethodError is caught and only the
				// mnemonic key is set, with no underline position.
				label.setDisplayedMnemonicIndex(mnemonicPos);
			}
			catch (NoSuchMethodError e)
			{  }
		}
	}
	
	/**
	 * Same & parsing as fixLabelMnemonic, but it also sets an Arial bold 10-point font and uses
	 * setMnemonic so the letter activates the button.
	 */
	public static void fixButtonMnemonic(AbstractButton button)
	{
		StringBuffer s = new StringBuffer(button.getText());
		int mnemonic = 0;
		int mnemonicPos = 0;
		int from = 0;

		while (true)
		{
			int pos = s.toString().indexOf("&",from);
			if (pos < 0 || pos >= (s.length()-1))
			{
				break;
			}
			
			char c = Character.toUpperCase(s.charAt(pos+1));
			if (c != ' ')
			{
				s.deleteCharAt(pos);
				
				if (c>='A' && c<='Z' && mnemonic == 0)
				{
					mnemonic = c;
					mnemonicPos = pos;
				}
			}
			from = pos + 1;
		}

		Font f = new Font("Arial", Font.BOLD, 10);
		button.setFont(f);
		button.setText(s.toString());
		
		if (mnemonic!=0)
		{
			button.setMnemonic(mnemonic);
			try
			{
				button.setDisplayedMnemonicIndex(mnemonicPos);
			}
			catch (NoSuchMethodError e)
			{  }
		}
	}
	
	public static Component createHorizontalSponge(int width)
	{
		// Minimum 0 with preferred and maximum equal to width holds a fixed gap that can collapse
		// when space is short.
		return new Box.Filler(new Dimension(0,0),new Dimension(width,0),new Dimension(width,0));
	}
	
	public static Component createVerticalSponge(int height)
	{
		return new Box.Filler(new Dimension(0,0),new Dimension(0,height),new Dimension(0,height));
	}
	
	public static Box createTextAndButtonPane(JTextField text, JButton button)
	{
		Box pane = new Box(BoxLayout.X_AXIS);
		// Capping the maximum height at the preferred height stops BoxLayout from stretching the
		// field vertically while leaving it free to widen.
		text.setMaximumSize(new Dimension(text.getMaximumSize().width, text.getPreferredSize().height));
		text.setAlignmentY(Component.CENTER_ALIGNMENT);
		pane.add(text);
		pane.add(Util.createHorizontalSponge(5));
		button.setAlignmentY(Component.CENTER_ALIGNMENT);
		pane.add(button);
		return pane;
	}
	
	public static JButton createButton(String localeName, String actionName, ActionListener listener)
	{
		JButton button = new JButton(localeName);
		// Runs before the font override below, so the bold 10-point style and size it sets are
		// kept and only the family changes when EncryptionApplet.fontName is set.
		Util.fixButtonMnemonic(button);
		button.addActionListener(listener);
		button.setActionCommand(actionName);
		if (EncryptionApplet.fontName != null)
		{
			button.setFont(new Font(EncryptionApplet.fontName,button.getFont().getStyle(),button.getFont().getSize()));
		}
		return button;
	}
	
	// Make all buttons the same size with same vertical and horizontal alignment
	public static void equalizeButtonSizes(JButton[] buttons)
	{
		// Widths and heights are maximised separately: preferred sizes 80x25 and 60x30 give every
		// button 80x30. An empty array changes nothing.
		Dimension maxPreferredSize = new Dimension(0,0);
		Dimension maxMaximumSize = new Dimension(0,0);
		
		for (int i=0; i<buttons.length; i++)
		{
			Dimension preferredSize = buttons[i].getPreferredSize();
			Dimension maxSize = buttons[i].getMaximumSize();
			
			maxPreferredSize.width = Math.max(maxPreferredSize.width,preferredSize.width);
			maxPreferredSize.height = Math.max(maxPreferredSize.height,preferredSize.height);
			
			maxMaximumSize.width = Math.max(maxMaximumSize.width,maxSize.width);
			maxMaximumSize.height = Math.max(maxMaximumSize.height,maxSize.height);
		}
		
		for (int i=0; i<buttons.length; i++)
		{
			buttons[i].setVerticalTextPosition(JButton.CENTER);
			buttons[i].setHorizontalTextPosition(JButton.CENTER);
			buttons[i].setMaximumSize(maxMaximumSize);
			buttons[i].setPreferredSize(maxPreferredSize);
		}
	}
	
	/**
	 * Two upper-case hex digits per byte; the 0xf masks undo sign extension, so byte -81 (0xAF)
	 * gives "AF". An empty array gives an empty string.
	 */
	public static String hexString(byte[] bytes)
	{
		StringBuffer result = new StringBuffer(bytes.length*2);
		for (int i=0; i<bytes.length; ++i)
		{
			int c = (bytes[i]>>4)&0xf;
			result.append((char)(c>=10? c+'A'-10 : c+'0'));
			c = bytes[i]&0xf;
			result.append((char)(c>=10? c+'A'-10 : c+'0'));
		}
		return result.toString();
	}
	
	/**
	 * Inverse of hexString and accepts either case: "1F" gives 31 and "ff" gives (byte)-1. The
	 * string needs an even length, or charAt(i+1) throws StringIndexOutOfBoundsException on the
	 * last pair.
	 */
	public static byte[] hexStringToByteArray(String s)
	{
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2)
		{
			data[i/2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
					+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}
	
	/**
	 * Repeats read until len bytes arrive or the stream ends, because one read may return fewer.
	 * It returns the bytes read, -1 only if the stream ended before any, and 0 when len is 0;
	 * asking for 100 and getting 60 then end of stream returns 60.
	 */
	public static int readMaximally(InputStream in, byte[] b, int off, int len) throws IOException
	{
		int bytesRead = 0;
		int bytesNeeded = len;
		while (bytesRead < bytesNeeded)
		{
			int result = in.read(b,off,len);
			if (result == -1)
			{
				if (bytesRead > 0)
					return bytesRead;
				return -1;
			}
			bytesRead += result;
			// Advancing off and shrinking len makes each read fill only the remainder, while
			// bytesNeeded keeps the original count for the loop test.
			off += result;
			len -= result;
		}
		return bytesRead;
	}

	/**
	 * Any shortfall, including the end of the stream before the first byte, becomes an
	 * EOFException, so on return all len bytes are in b.
	 */
	public static void readFully(InputStream in, byte[] b, int off, int len) throws IOException
	{
		int result = readMaximally(in, b, off, len);
		if (result != len)
			throw new EOFException();
	}
	
	/**
	 * Closes an InputStream and treats any other object as an OutputStream; null is ignored, and
	 * an exception from the cast or the close is caught and dropped.
	 */
	public static void forceClose(Object stream)
	{
		if (stream != null)
		{
			try
			{
				if (stream instanceof InputStream)
					((InputStream)stream).close();
				else
					((OutputStream)stream).close();
			}
			catch (Exception e)
			{ }
		}
	}
}
