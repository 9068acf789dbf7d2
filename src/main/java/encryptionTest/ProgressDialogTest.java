/*
 * Swing applet that demonstrates progress bars: init lays out two labelled bars beside a column of
 * Progress, Cancel and Show buttons, and actionPerformed reacts to each button's action command.
 * Progress starts a background thread that reads a file from a fixed path in 30-byte chunks, one
 * chunk per second, and pushes the running byte count into both bars. Show opens a separate window
 * with its own pair of bars and a Cancel button. main runs the same applet outside a browser by
 * calling init itself and placing the applet in a frame.
 */
package encryptionTest;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

public class ProgressDialogTest extends JApplet implements ActionListener
{
	/**
	 * Both bars are shared between init, which places them, and the reader thread, which resets
	 * their maximum to the file length and advances them together.
	 */
	JProgressBar overallprogress;
	JProgressBar progress;
	JLabel topmessage;
	JLabel bottommessage;
	public void init()
	{
		// These starting maxima only shape the bars until Progress is pressed; the reader thread
		// then replaces both with the file's length.
		overallprogress = new JProgressBar(0,1600);
		progress = new JProgressBar(0,50);
		
		topmessage = new JLabel("Overall Progress:");
		
		bottommessage = new JLabel("Progress");
		
		Box contentpane = new Box(BoxLayout.Y_AXIS);
		contentpane.add(topmessage);
		// A Filler with minimum 0 and preferred and maximum 5 gives a 5-pixel vertical gap that
		// can shrink to nothing when space is short.
		contentpane.add(new Box.Filler(new Dimension(0,0),new Dimension(0,5),new Dimension(0,5)));
		contentpane.add(overallprogress);
		contentpane.add(new Box.Filler(new Dimension(0,0),new Dimension(0,5),new Dimension(0,5)));
		contentpane.add(bottommessage);
		contentpane.add(new Box.Filler(new Dimension(0,0),new Dimension(0,5),new Dimension(0,5)));
		contentpane.add(progress);
		
		// From here on in init, progress names this local button and hides the field; the bar
		// field was already added to the left column above.
		JButton progress = new JButton("Progress");
		JButton cancel = new JButton("Cancel");
		
		JButton showprogress = new JButton("Show");
		showprogress.setActionCommand("show");
		
		progress.setActionCommand("progress");
		cancel.setActionCommand("cancel");
		
		progress.addActionListener(this);
		cancel.addActionListener(this);
		showprogress.addActionListener(this);
		
		Box outercontentpane = new Box(BoxLayout.Y_AXIS);
		outercontentpane.add(progress);
		outercontentpane.add(new Box.Filler(new Dimension(0,0),new Dimension(0,5),new Dimension(0,5)));
		outercontentpane.add(cancel);
		outercontentpane.add(new Box.Filler(new Dimension(0,0),new Dimension(0,5),new Dimension(0,5)));
		outercontentpane.add(showprogress);
		
		// Puts the bar column on the left and the button column on the right, 5 pixels apart.
		Box contentpanes = new Box(BoxLayout.X_AXIS);
		contentpanes.add(contentpane);
		contentpanes.add(new Box.Filler(new Dimension(0,0),new Dimension(5,0),new Dimension(5,0)));
		contentpanes.add(outercontentpane);
		
		getContentPane().add(contentpanes);
	}
	
	public void actionPerformed(final ActionEvent arg)
	{
		String actionCommand = arg.getActionCommand();
		if (actionCommand.equals("progress"))
		{
			// Reading runs on its own thread so the one-second sleeps do not block the event
			// thread; each click starts another independent reader.
			Thread t = new Thread()
			{
				public void run()
				{
					try
					{
						FileInputStream fin = null;
						int i = 0;
						int j = 0;
						File f = new File("c:/examplePrivate.key");
						fin = new FileInputStream(f);
						// Both bars get the file length as their maximum, so they fill in step;
						// for a 100-byte file the values shown are 30, 60, 90 and 100.
						progress.setMaximum((int)f.length());
						overallprogress.setMaximum((int)f.length());
						while(true)
						{
							byte[] b = new byte[30];
							i = fin.read(b);
							j += i;
							// The test comes after the sum, but the break skips setValue, so the
							// last value shown is the full byte count.
							if (i==-1) break;
							progress.setValue(j);
							overallprogress.setValue(j);
							// One chunk per second, so a 1600-byte file takes 54 reads, close to a
							// minute.
							sleep(1000);
						}
						fin.close();
					}
					catch (Exception e)
					{
						
					}
				}
			};
			t.start();
		}
		else if (actionCommand.equals("cancel"))
		{
			
		}
		else if (actionCommand.equals("show"))
		{
			JDialog d = new JDialog();
			// Each click builds a new window with its own bars, separate from the applet's fields
			// and never updated by the reader thread.
			JFrame frame = new JFrame("Uploading Process");
			JProgressBar overall = new JProgressBar(0,1600);
			JProgressBar bottom = new JProgressBar(0,1600);
			JLabel topmessage = new JLabel("Overall Progress");
			JLabel bottommessage = new JLabel("Uploading File");
			
			Box buttonsPane = new Box(BoxLayout.X_AXIS);
			// Glue on both sides keeps the Cancel button centred horizontally.
			buttonsPane.add(Box.createHorizontalGlue());
			buttonsPane.add(new JButton("Cancel"));
			buttonsPane.add(Box.createHorizontalGlue());
			
			Box progressbox = new Box(BoxLayout.Y_AXIS);
			progressbox.add(topmessage);
				progressbox.add(new Box.Filler(new Dimension(0,0),new Dimension(0,5),new Dimension(0,5)));
			progressbox.add(overall);
			progressbox.add(new Box.Filler(new Dimension(0,0),new Dimension(0,5),new Dimension(0,5)));
			progressbox.add(bottommessage);
			progressbox.add(new Box.Filler(new Dimension(0,0),new Dimension(0,5),new Dimension(0,5)));
			progressbox.add(bottom);
			progressbox.add(new Box.Filler(new Dimension(0,0),new Dimension(0,5),new Dimension(0,5)));
			progressbox.add(buttonsPane);
			
			frame.add(progressbox);

			frame.pack();
			frame.setVisible(true);
		}
	}

	public static void main(String[] args)
	{
		ProgressDialogTest applet = new ProgressDialogTest();
		// With no applet container to call init, main calls it before adding the applet to a
		// frame.
		applet.init();
		JFrame frame = new JFrame("ProgressDialogTest");
		frame.getContentPane().add(applet);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}
}
