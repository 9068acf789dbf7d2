/*
 * Runs the two side programs directly, without a key server. The MacAddress check runs only where
 * /sbin/ifconfig and eth0 exist; otherwise assumeTrue skips it. The progress demo applet is
 * started, its Progress button is clicked, and the test polls until both bars have moved while a
 * 90-byte key file is read.
 */
package encryptionTest;

import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;

import org.junit.Test;

/**
 * The two small programs beside the applet: MacAddress and the progress demo applet.
 */
public class ProgramsTest {

	@Test
	public void macAddressReadsEth0() {
		assumeTrue("needs /sbin/ifconfig (net-tools) and eth0", new File("/sbin/ifconfig").exists()
				&& new File("/sys/class/net/eth0").exists());
		String address = new MacAddress().getMacAddress();
		// The pattern requires six two-digit hex groups split by ':' or '-', for example
		// 00:1A:2B:3C:4D:5E.
		assertTrue(address, address != null && address.matches("([0-9a-fA-F]{2}[:-]){5}[0-9a-fA-F]{2}"));
	}

	@Test
	public void theDemoAppletsBarsMoveWhileTheKeyFileIsRead() throws Exception {
		// On systems other than Windows, "c:" is a folder relative to the working directory;
		// mkdirs creates it, and the finally block removes it again.
		File keyFile = new File("c:/examplePrivate.key");
		keyFile.getParentFile().mkdirs();
		Files.write(keyFile.toPath(), new byte[90]);
		try {
			ProgressDialogTest applet = new ProgressDialogTest();
			applet.init();
			findButton(applet.getContentPane(), "Progress").doClick();
			long end = System.currentTimeMillis() + 5000;
			// Polls for at most 5 s, stopping once the first bar leaves 0.
			while (applet.progress.getValue() == 0 && System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertTrue(applet.progress.getValue() > 0 && applet.overallprogress.getValue() > 0);
		} finally {
			keyFile.delete();
			// Deleting the folder only succeeds when it is empty, so other files in it are kept.
			keyFile.getParentFile().delete();
		}
	}

	private static JButton findButton(Container container, String text) {
		for (int i = 0; i < container.getComponentCount(); i++) {
			Component c = container.getComponent(i);
			if (c instanceof JButton && ((JButton) c).getText().equals(text))
				return (JButton) c;
			if (c instanceof Container && findButton((Container) c, text) != null)
				return findButton((Container) c, text);
		}
		return null;
	}
}
