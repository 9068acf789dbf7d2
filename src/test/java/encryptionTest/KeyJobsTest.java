/*
 * Runs the register, backup and restore jobs of the applet against a local key server, answering
 * their dialogs as a user would. setUp points user.home, java.io.tmpdir and the server's data at a
 * fresh temporary folder for each test, so key files of one test never reach another. The server
 * keeps registered public keys as hex under server/keys/<userID>.hex, which registeredKey reads
 * back for comparison. The static helpers register and backup each start a job, answer its dialogs
 * in the order shown, and wait for it; TransferJobsTest reuses them. The tests check the applet's
 * status string, the private key file in the home folder and whether it matches the registered
 * key.
 */
package encryptionTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The key jobs of AppletDialog (register, backup, restore) run as a user runs them, against the
 * key server stand-in.
 */
public class KeyJobsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private File home;

	@Before
	public void setUp() throws Exception {
		home = folder.newFolder("home");
		// These are JVM-wide properties, and they are set before any applet starts, so private key
		// files and temporary files land in this test's folders.
		System.setProperty("user.home", home.getPath());
		System.setProperty("java.io.tmpdir", folder.newFolder("tmp").getPath());
		server = Gui.startServer(folder.newFolder("server"));
	}

	@After
	public void tearDown() throws Exception {
		// Windows are disposed before the server stops; stop(0) does not wait for exchanges still
		// open.
		Gui.closeAll();
		server.stop(0);
	}

	/** Registers a key pair for the user through the Register Keys job and declines the backup. */
	static void register(EncryptionApplet applet) throws Exception {
		final EncryptionApplet a = applet;
		CountDownLatch job = Gui.run(new Runnable() {
			public void run() {
				a.registerRestore("complete");
			}
		});
		// The job first asks to generate keys, and the test answers OK. It then offers a backup,
		// and the test answers No, which is what leads to the status REGISTERED&BACKUPCANCELED.
		Gui.answer("Click OK to generate", "OK");
		Gui.answer("Key registration is complete", "No");
		Gui.await(job);
	}

	static void backup(EncryptionApplet applet, File backupFile) throws Exception {
		final EncryptionApplet a = applet;
		CountDownLatch job = Gui.run(new Runnable() {
			public void run() {
				a.backupKeys("complete");
			}
		});
		// The save location is typed into the dialog's text field rather than picked in a
		// JFileChooser, so enterFile is used here, not Gui.choose.
		enterFile("Choose where to save", backupFile);
		Gui.answer("The key backup is complete.", "OK");
		Gui.await(job);
	}

	private static void enterFile(String prompt, File file) throws Exception {
		java.awt.Window window = Gui.waitFor(prompt);
		JTextField field = findField(window);
		// The path is written into the first text field found depth-first, and only then is the OK
		// click posted.
		field.setText(file.getPath());
		Gui.click(window, "OK");
	}

	/**
	 * Depth-first search for the first JTextField; a container that holds one is searched twice,
	 * once to test and once to return it.
	 */
	private static JTextField findField(java.awt.Container container) {
		for (int i = 0; i < container.getComponentCount(); i++) {
			java.awt.Component c = container.getComponent(i);
			if (c instanceof JTextField)
				return (JTextField) c;
			if (c instanceof java.awt.Container && findField((java.awt.Container) c) != null)
				return findField((java.awt.Container) c);
		}
		return null;
	}

	private AWPublicKey registeredKey(String userID) throws Exception {
		return new AWPublicKey(Util.hexStringToByteArray(new String(Files.readAllBytes(
				new File(folder.getRoot(), "server/keys/" + userID + ".hex").toPath()), "UTF-8")));
	}

	@Test
	public void registerGeneratesRegistersAndStoresTheKeyPair() throws Exception {
		EncryptionApplet applet = Gui.startApplet(server, "alice");
		register(applet);

		assertEquals("REGISTERED&BACKUPCANCELED", applet.status);
		AWPrivateKey privateKey = ((EncryptionPlugin) applet.plugin).readPrivateKeys();
		assertNotNull(privateKey);
		assertEquals("alice", privateKey.keyID);
		assertTrue(privateKey.matches(registeredKey("alice")));

		// the next start from the page carries the registered key
		EncryptionApplet again = Gui.startApplet(server, "alice");
		// A fresh start of the page for a registered user carries that user's key as hex, equal to
		// the server's copy.
		assertEquals(Util.hexString(registeredKey("alice").bytes), again.sendersPublicKey);
		assertEquals("alice", again.currentUserPublicKey.keyID);
		assertTrue(new KeyRegDialog(again, new java.security.SecureRandom()).testKeys());
	}

	@Test
	public void backupWritesTheKeyUnderTheUserID() throws Exception {
		register(Gui.startApplet(server, "alice"));
		File backupFile = new File(folder.getRoot(), "alice-backup.key");

		backup(Gui.startApplet(server, "alice"), backupFile);

		byte[] data = Files.readAllBytes(backupFile.toPath());
		// The backup begins with the user ID in capitals ("ALICE" in its first five bytes) and is
		// longer than 600 bytes.
		assertEquals("ALICE", new String(data, 0, 5, "UTF-8"));
		assertTrue(data.length > 600);

		// a page that names no keys to generate or verify backs up all the same
		File secondBackup = new File(folder.getRoot(), "alice-backup2.key");
		backup(Gui.startPage(folder.newFile(), "UserID", "alice", "Plugin", "encryptionTest.EncryptionPlugin"), secondBackup);
		// Arrays.equals requires the second backup to match the first byte for byte.
		assertTrue(java.util.Arrays.equals(data, Files.readAllBytes(secondBackup.toPath())));
	}

	/**
	 * JUnit fails the test after 120 s in all; the several Gui waits inside it have 60 s each.
	 */
	@Test(timeout = 120000)
	public void aUserIDWithAManyByteLetterKeepsItsKeyFileThroughBackupAndRestore() throws Exception {
		String userID = "j%C3%B6rg";		// j\u00f6rg, as the page's address carries it
		EncryptionApplet applet = Gui.startApplet(server, userID);
		register(applet);
		assertTrue(((EncryptionPlugin) applet.plugin).readPrivateKeys().matches(registeredKey("j\u00f6rg")));
		File backupFile = new File(folder.getRoot(), "backup.key");
		backup(Gui.startApplet(server, userID), backupFile);
		// The private key file name also uses the decoded ID. delete returns false when the file
		// is absent, so this assert also proves the file was written.
		assertTrue(new File(home, "NgpPrivatej\u00f6rg.key").delete());

		final EncryptionApplet restoring = Gui.startApplet(server, userID);
		CountDownLatch job = Gui.run(new Runnable() {
			public void run() {
				restoring.restoreKeys("complete");
			}
		});
		enterFile("Choose the private key backup file", backupFile);
		Gui.answer("The key restore is complete.", "OK");
		Gui.await(job);
		assertTrue(((EncryptionPlugin) restoring.plugin).readPrivateKeys().matches(registeredKey("j\u00f6rg")));
	}

	@Test
	public void aFirstRegistrationOnAPageWithOthersKeysTakesAnAnswerOfUnknownLength() throws Exception {
		register(Gui.startApplet(server, "bob"));
		// A second server on a free loopback port answers any path with the body "##" and then
		// "Y##" in two flushes. A client that stops after its first read would see "##" instead of
		// "##Y##".
		HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		chunked.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// The request body is read to its end before the answer is sent.
				exchange.getRequestBody().readAllBytes();
				exchange.sendResponseHeaders(200, 0);		// chunked, with no content length
				OutputStream out = exchange.getResponseBody();
				out.write("##".getBytes("UTF-8"));
				out.flush();
				out.write("Y##".getBytes("UTF-8"));
				out.close();
			}
		});
		chunked.start();
		try {
			// Carol's page names carol's key to generate, sends registration to the chunked server
			// and carries bob's public key as PublicKey1.
			EncryptionApplet applet = Gui.startPage(folder.newFile(), "UserID", "carol", "Plugin", "encryptionTest.EncryptionPlugin",
					"Plugin-GenerateKeyID1", "carol", "Plugin-RegisterURL", "http://127.0.0.1:" + chunked.getAddress().getPort() + "/",
					"Plugin-PublicKey1", Util.hexString(registeredKey("bob").bytes));
			register(applet);

			assertEquals("REGISTERED&BACKUPCANCELED", applet.status);
			assertEquals("carol", applet.currentUserPublicKey.keyID);
			// The chunked server keeps no key file, so the private key is compared with the public
			// key the applet now holds.
			assertTrue(((EncryptionPlugin) applet.plugin).readPrivateKeys().matches(applet.currentUserPublicKey));
		} finally {
			chunked.stop(0);
		}
	}

	@Test
	public void restoreBringsBackTheKeyFileAndWarnsOfAMissingBackup() throws Exception {
		register(Gui.startApplet(server, "alice"));
		File backupFile = new File(folder.getRoot(), "alice-backup.key");
		backup(Gui.startApplet(server, "alice"), backupFile);
		File keyFile = new File(home, "NgpPrivatealice.key");
		assertTrue(keyFile.delete());

		final EncryptionApplet applet = Gui.startApplet(server, "alice");
		CountDownLatch job = Gui.run(new Runnable() {
			public void run() {
				applet.restoreKeys("complete");
			}
		});
		// A path that does not exist comes first. The job reports the error and then shows the
		// same prompt again, so the answers here must follow that order.
		enterFile("Choose the private key backup file", new File(folder.getRoot(), "missing.key"));
		Gui.answer("The specified file does not exist.", "OK");
		enterFile("Choose the private key backup file", backupFile);
		Gui.answer("The key restore is complete.", "OK");
		Gui.await(job);

		assertEquals("RESTORED", applet.status);
		assertTrue(keyFile.exists());
		assertTrue(((EncryptionPlugin) applet.plugin).readPrivateKeys().matches(registeredKey("alice")));
	}

	@Test
	public void restoreOfAnotherUsersBackupIsRefused() throws Exception {
		register(Gui.startApplet(server, "alice"));
		File backupFile = new File(folder.getRoot(), "alice-backup.key");
		backup(Gui.startApplet(server, "alice"), backupFile);
		register(Gui.startApplet(server, "bob"));
		File bobsKey = new File(home, "NgpPrivatebob.key");
		byte[] before = Files.readAllBytes(bobsKey.toPath());

		final EncryptionApplet applet = Gui.startApplet(server, "bob");
		CountDownLatch job = Gui.run(new Runnable() {
			public void run() {
				applet.restoreKeys("complete");
			}
		});
		enterFile("Choose the private key backup file", backupFile);
		// The dialog that refuses another user's backup is answered with Cancel, and a second
		// dialog reports the cancel.
		Gui.answer("The selected file does not belong to this user.", "Cancel");
		Gui.answer("The restore was canceled.", "OK");
		Gui.await(job);

		assertFalse(applet.status.equals("RESTORED"));
		// Comparing bob's key file with its bytes from before shows that the refused restore left
		// it unchanged.
		assertTrue(java.util.Arrays.equals(before, Files.readAllBytes(bobsKey.toPath())));
	}
}
