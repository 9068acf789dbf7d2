/*
 * Drives the applet's Swing dialogs from the test thread the way a user would. The call order is
 * always the same. run posts a job to the event thread and returns a latch. The test then answers
 * each dialog in the order the job shows it, with waitFor, answer, click and choose. Last, await
 * checks that the latch reached zero. The waiting methods poll Window.getWindows until
 * TIMEOUT_MILLIS runs out, and they fail with the texts of every showing window. closeAll disposes
 * all windows so that dialogs left over from one test cannot be matched by the next.
 */
package encryptionTest;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import keyserver.KeyServer;

/**
 * Test helper: runs a job as a button of AppletDialog would, on the event thread, and answers
 * its dialogs the way a user does.
 */
class Gui {
	/**
	 * One bound of 60 s is shared by await, waitFor and choose; each waiting call gets its own 60
	 * s.
	 */
	static final long TIMEOUT_MILLIS = 60000;

	/** Starts the key server stand-in on a free port of 127.0.0.1. */
	static HttpServer startServer(File data) throws Exception {
		// Port 0 asks the system for any free port; startApplet reads the real port back from
		// server.getAddress().
		return KeyServer.start(0, data);
	}

	static EncryptionApplet startApplet(HttpServer server, String userID) throws Exception {
		// The user ID goes into the query as given, so callers pass it already percent-encoded,
		// for example "j%C3%B6rg".
		return EncryptionApplet.startFromPage("http://127.0.0.1:" + server.getAddress().getPort() + "/page?UserID=" + userID);
	}

	/** Starts the applet from a page file that holds the given parameter names and values. */
	static EncryptionApplet startPage(File page, String... nameValues) throws Exception {
		// nameValues is read in pairs, name then value: ("UserID", "alice", "Plugin", "x") gives
		// two properties. An odd count throws ArrayIndexOutOfBoundsException on the last name.
		Properties parameters = new Properties();
		for (int i = 0; i < nameValues.length; i += 2)
			parameters.setProperty(nameValues[i], nameValues[i + 1]);
		FileOutputStream out = new FileOutputStream(page);
		parameters.store(out, null);
		out.close();
		return EncryptionApplet.startFromPage(page.getPath());
	}

	/**
	 * The finally block counts the latch down even when the job throws, so await sees the job end
	 * instead of timing out. The exception itself goes to the event thread, not to the test.
	 */
	static CountDownLatch run(final Runnable job) {
		final CountDownLatch done = new CountDownLatch(1);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					job.run();
				} finally {
					done.countDown();
				}
			}
		});
		return done;
	}

	static void await(CountDownLatch job) throws Exception {
		// await(timeout) returns false when the time runs out, and the message then lists what is
		// still on screen.
		assertTrue("the job did not end; showing: " + showing(), job.await(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS));
	}

	/** Waits for a window that shows a label holding the text. */
	static Window waitFor(String text) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		while (System.currentTimeMillis() < end) {
			Window[] windows = Window.getWindows();
			for (int i = windows.length - 1; i >= 0; i--) {
				if (windows[i].isShowing() && labelWith(windows[i], text) != null) {
					Thread.sleep(300); // let the dialog finish opening before it is answered
					return windows[i];
				}
			}
			Thread.sleep(50);
		}
		fail("No window shows \"" + text + "\"; showing: " + showing());
		// fail always throws, so this return is never reached; the compiler still needs it.
		return null;
	}

	static void answer(String text, String button) throws Exception {
		click(waitFor(text), button);
	}

	static void click(Window window, String buttonText) throws Exception {
		// find matches buttons only on their exact text, so "No" does not pick a "Not now" button.
		final AbstractButton button = (AbstractButton) find(window, AbstractButton.class, buttonText);
		if (button == null)
			fail("No button " + buttonText + " in " + texts(window));
		// The press is only posted to the event thread and click returns at once, so the test
		// thread is free to wait for the next dialog the press leads to.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/** Picks the files in the file chooser that the job shows and approves them. */
	static void choose(final File... files) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		while (System.currentTimeMillis() < end) {
			Window[] windows = Window.getWindows();
			for (int i = 0; i < windows.length; i++) {
				// Only showing windows are searched, and a null text lets find accept the first
				// showing JFileChooser anywhere in the window's tree.
				final JFileChooser chooser = windows[i].isShowing()
						? (JFileChooser) find(windows[i], JFileChooser.class, null) : null;
				if (chooser != null) {
					// invokeAndWait makes the selection and the approval happen on the event
					// thread before choose returns. A single-selection chooser gets only files[0],
					// so any further files are ignored.
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run() {
							if (chooser.isMultiSelectionEnabled())
								chooser.setSelectedFiles(files);
							else
								chooser.setSelectedFile(files[0]);
							chooser.approveSelection();
						}
					});
					return;
				}
			}
			Thread.sleep(50);
		}
		fail("No file chooser; showing: " + showing());
	}

	static void closeAll() throws Exception {
		// Every window is disposed, showing or not, and the test thread waits until this is done.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				Window[] windows = Window.getWindows();
				for (int i = 0; i < windows.length; i++)
					windows[i].dispose();
			}
		});
	}

	static String showing() {
		// Builds the bracketed texts of each showing window; it is used only in failure messages.
		StringBuffer result = new StringBuffer();
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++) {
			if (windows[i].isShowing())
				result.append(texts(windows[i])).append(' ');
		}
		return result.toString();
	}

	private static JLabel labelWith(Container container, String text) {
		return (JLabel) find(container, JLabel.class, text);
	}

	/**
	 * Depth-first search that returns the first showing child of the type whose text contains the
	 * given text; a null text matches any such child. A parent that matches is returned before its
	 * children are searched. Buttons must also equal the text exactly, so with a null text no
	 * button ever matches.
	 */
	private static Component find(Container container, Class type, String text) {
		Component[] children = container.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (type.isInstance(children[i]) && children[i].isShowing() && (text == null || text(children[i]).indexOf(text) >= 0)
					&& (!(children[i] instanceof AbstractButton) || text(children[i]).equals(text)))
				return children[i];
			if (children[i] instanceof Container) {
				Component found = find((Container) children[i], type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private static String text(Component component) {
		String text = component instanceof JLabel ? ((JLabel) component).getText()
				: component instanceof AbstractButton ? ((AbstractButton) component).getText() : null;
		// Only labels and buttons have a text; every other component, and a null text, gives "",
		// so the callers' indexOf and equals never see null.
		return text == null ? "" : text;
	}

	private static String texts(Container container) {
		StringBuffer result = new StringBuffer("[");
		Component[] children = container.getComponents();
		for (int i = 0; i < children.length; i++) {
			if (text(children[i]).length() > 0)
				result.append(text(children[i])).append('|');
			// Every Swing component is a Container, so even a label adds its own bracket pair, for
			// example "[Hi|[]]".
			if (children[i] instanceof Container)
				result.append(texts((Container) children[i]));
		}
		return result.append(']').toString();
	}
}
