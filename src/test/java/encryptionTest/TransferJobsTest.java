/*
 * Runs the upload and download jobs against a local key server after alice and bob have registered
 * through KeyJobsTest.register. Alice uploads items picked in a file chooser; the server keeps
 * them under server/files, and bob downloads them into a folder picked the same way. setUp gives
 * each test fresh home, temporary, server and outbox folders through system properties. The tests
 * check the stored form, the bytes and line endings after decryption, resuming from partial data
 * in tmp/NGPTransactions, and refusal of changed data. The last test calls the plugin directly to
 * check when a temporary upload file may be resumed.
 */
package encryptionTest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * The upload and download jobs of AppletDialog, run as a user runs them, against the key server
 * stand-in, and the rules that they rest on.
 */
public class TransferJobsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private File serverFiles;
	private File transactions;
	private File outbox;

	@Before
	public void setUp() throws Exception {
		System.setProperty("user.home", folder.newFolder("home").getPath());
		System.setProperty("java.io.tmpdir", folder.newFolder("tmp").getPath());
		// The NGPTransactions folder under the temporary folder set just above. A download resumes
		// from partial data placed here, and the tests expect it to be empty after a job ends.
		transactions = new File(folder.getRoot(), "tmp/NGPTransactions");
		server = Gui.startServer(folder.newFolder("server"));
		// Uploaded items are stored here under their own names; a folder item also gets a .type
		// file beside it.
		serverFiles = new File(folder.getRoot(), "server/files");
		outbox = folder.newFolder("outbox");
	}

	@After
	public void tearDown() throws Exception {
		Gui.closeAll();
		server.stop(0);
	}

	private void registerAliceAndBob() throws Exception {
		KeyJobsTest.register(Gui.startApplet(server, "alice"));
		KeyJobsTest.register(Gui.startApplet(server, "bob"));
	}

	private static File write(File file, byte[] data) throws Exception {
		file.getParentFile().mkdirs();
		// Missing parent folders are created first, and the file is returned so calls can nest
		// inside upload's arguments.
		Files.write(file.toPath(), data);
		return file;
	}

	private static byte[] randomBytes(int length) {
		byte[] data = new byte[length];
		// The length is also the seed, so equal lengths always give equal bytes. The download test
		// relies on this when it compares randomBytes(100) with the inner.bin written earlier.
		new Random(length).nextBytes(data);
		return data;
	}

	private void upload(String userID, File... files) throws Exception {
		final EncryptionApplet applet = Gui.startApplet(server, userID);
		CountDownLatch job = Gui.run(new Runnable() {
			public void run() {
				applet.uploadFilesInternal("complete");
			}
		});
		Gui.choose(files);
		Gui.answer("These files will be encrypted and uploaded:", "OK");
		Gui.await(job);
		// The status check is what makes a failed upload fail the caller's test.
		assertEquals("UPLOADED", applet.status);
	}

	/** Runs the download job into the folder; with an error message, answers the error it shows. */
	private EncryptionApplet download(String userID, File into, String error) throws Exception {
		final EncryptionApplet applet = Gui.startApplet(server, userID);
		CountDownLatch job = Gui.run(new Runnable() {
			public void run() {
				applet.downloadFiles("complete");
			}
		});
		Gui.choose(into);
		// The error dialog has to be answered before await; otherwise the job would still be
		// waiting on it and await would time out.
		if (error != null)
			Gui.answer(error, "OK");
		Gui.await(job);
		return applet;
	}

	@Test
	public void uploadEncryptsAndPostsEachChosenItem() throws Exception {
		registerAliceAndBob();
		File text = write(new File(outbox, "notes.txt"), "one\r\ntwo\r\n".getBytes("UTF-8"));
		write(new File(outbox, "folder/inner.bin"), randomBytes(100));

		upload("alice", text, new File(outbox, "folder"));

		byte[] stored = Files.readAllBytes(new File(serverFiles, "notes.txt").toPath());
		// The stored form begins with the big-endian int 0xdeadbeef at offset 0. The folder item
		// is recorded as a .type file that holds "folder".
		assertEquals(0xdeadbeef, EncryptionUtil.big_endian_to_int(stored, 0));
		assertEquals("folder", new String(Files.readAllBytes(new File(serverFiles, "folder.type").toPath()), "UTF-8"));
		assertEquals(0, transactions.list().length);
	}

	@Test
	public void downloadDecryptsChecksAndSavesEachItem() throws Exception {
		registerAliceAndBob();
		byte[] binary = randomBytes(300000);
		write(new File(outbox, "folder/sub/inner.bin"), randomBytes(100));
		upload("alice", write(new File(outbox, "notes.txt"), "one\r\ntwo\rthree\n".getBytes("UTF-8")),
				write(new File(outbox, "data.bin"), binary), new File(outbox, "folder"));
		File inbox = folder.newFolder("inbox");

		EncryptionApplet applet = download("bob", inbox, null);

		assertEquals("DOWNLOADED", applet.status);
		assertArrayEquals(binary, Files.readAllBytes(new File(inbox, "data.bin").toPath()));
		// Text comes back with the platform line separator: "one\r\ntwo\rthree\n" turns CRLF, a
		// lone CR and LF each into one eol. The binary file comes back unchanged.
		String eol = System.getProperty("line.separator");
		assertEquals("one" + eol + "two" + eol + "three" + eol,
				new String(Files.readAllBytes(new File(inbox, "notes.txt").toPath()), "UTF-8"));
		assertArrayEquals(randomBytes(100), Files.readAllBytes(new File(inbox, "folder/sub/inner.bin").toPath()));
	}

	@Test
	public void textReadByteByByteFromAStreamOfSingleBytesKeepsEveryLine() throws Exception {
		InputStream in = new NativeTextInputStream(new FilterInputStream(new ByteArrayInputStream("one\r\ntwo\rthree".getBytes("UTF-8"))) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));		// as a slow connection delivers it
			}
		});
		StringBuffer text = new StringBuffer();
		// "\r" and "\n" of "one\r\ntwo" arrive in separate reads, yet they must still give a
		// single eol. "three" has no line end, so no eol follows it.
		for (int c = in.read(); c != -1; c = in.read())
			text.append((char) c);

		String eol = System.getProperty("line.separator");
		assertEquals("one" + eol + "two" + eol + "three", text.toString());
	}

	@Test
	public void aPausedDownloadResumesAtTheOffsetItHas() throws Exception {
		registerAliceAndBob();
		byte[] binary = randomBytes(300000);
		upload("alice", write(new File(outbox, "data.bin"), binary));
		File stored = new File(serverFiles, "data.bin");
		// The first 150000 bytes are copied into the transactions folder as download-data.bin and
		// then zeroed on the server. A correct result therefore shows that the download used the
		// local prefix and fetched only from offset 150000 on.
		byte[] prefix = new byte[150000];
		RandomAccessFile file = new RandomAccessFile(stored, "rw");
		file.readFully(prefix);
		file.seek(0);
		file.write(new byte[prefix.length]);		// the server's copy of the part already fetched is now wrong
		file.close();
		write(new File(transactions, "download-data.bin"), prefix);
		File inbox = folder.newFolder("inbox");

		download("bob", inbox, null);

		assertArrayEquals(binary, Files.readAllBytes(new File(inbox, "data.bin").toPath()));
	}

	@Test
	public void aChangedFileOnTheServerIsRefusedAndNotSaved() throws Exception {
		registerAliceAndBob();
		upload("alice", write(new File(outbox, "data.bin"), randomBytes(100000)));
		RandomAccessFile file = new RandomAccessFile(new File(serverFiles, "data.bin"), "rw");
		file.seek(50000);
		file.write(file.read() ^ 1);
		file.close();
		File inbox = folder.newFolder("inbox");

		download("bob", inbox, "Verification failed. Check the sender's key.");

		// After the verification error nothing is saved, and no partial data stays in the
		// transactions folder.
		assertEquals(0, inbox.list().length);
		assertEquals(0, transactions.list().length);
	}

	@Test
	public void withoutAKeyFileTheUserIsSentToRegistrationAndPreferencesAreKept() throws Exception {
		final EncryptionApplet applet = Gui.startApplet(server, "carol");
		// Carol never registered, so no key file exists. The preferences are encoded name=value&
		// pairs, here PrivateKeyFile "/keys/carol.key".
		applet.plugin.setPreferences("PrivateKeyFile=%2Fkeys%2Fcarol.key&");
		CountDownLatch job = Gui.run(new Runnable() {
			public void run() {
				applet.downloadFiles("complete");
			}
		});
		Gui.answer("The private key file does not exist.", "OK");
		Gui.await(job);

		String preferences = Gui.startApplet(server, "carol").plugin.getPreferences();
		// A new applet still reads the PrivateKeyFile entry first, now followed by a Random entry.
		assertTrue(preferences, preferences.startsWith("PrivateKeyFile=%2Fkeys%2Fcarol.key&Random="));
	}

	@Test
	public void anUploadResumesOnlyFromACompleteTempFileForTheRecipientsListed() throws Exception {
		registerAliceAndBob();
		EncryptionApplet alice = Gui.startApplet(server, "alice");
		EncryptionPlugin plugin = (EncryptionPlugin) alice.plugin;
		// The filter is built outside a job, so the plugin's public keys are loaded by hand first.
		plugin.publicKeys = plugin.readPublicKeys();
		File temp = new File(folder.getRoot(), "temp");
		OutputStream out = plugin.getUploadFilter(new FileOutputStream(temp), -1, 0, alice);
		out.write(randomBytes(5000));
		out.close();

		// A complete temporary file may be resumed; the same file cut one byte short may not.
		assertTrue(plugin.canResumeUpload(temp, -1, 0));
		RandomAccessFile file = new RandomAccessFile(temp, "rw");
		file.setLength(temp.length() - 1);
		file.close();
		assertFalse(plugin.canResumeUpload(temp, -1, 0));

		// with Plugin-PublicKeyID1 the file is for bob alone
		File page = new File(folder.getRoot(), "page.properties");
		java.util.Properties parameters = new java.util.Properties();
		parameters.load(new java.net.URL("http://127.0.0.1:" + server.getAddress().getPort() + "/page?UserID=alice").openStream());
		parameters.setProperty("Plugin-PublicKeyID1", "bob");
		parameters.setProperty("Plugin-PublicKeyVersion1", "1");
		parameters.store(new FileOutputStream(page), null);
		alice = EncryptionApplet.startFromPage(page.getPath());
		plugin = (EncryptionPlugin) alice.plugin;
		plugin.publicKeys = plugin.readPublicKeys();
		out = plugin.getUploadFilter(new FileOutputStream(temp), -1, 0, alice);
		out.write(randomBytes(5000));
		out.close();

		assertTrue(plugin.canResumeUpload(temp, -1, 0));
		byte[] header = Files.readAllBytes(temp.toPath());
		// Header values as checked: the short 2665 at offset 52, the key ID "bob" at 60 (52 + 8)
		// and the short 3338 at 204 (52 + 24 + 128).
		assertEquals(2665, EncryptionUtil.big_endian_to_short(header, 52));
		assertEquals("bob", EncryptionUtil.get_key_id(header, 52 + 8));
		assertEquals(3338, EncryptionUtil.big_endian_to_short(header, 52 + 24 + 128));
	}
}
