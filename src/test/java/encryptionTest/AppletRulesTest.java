/*
 * Checks the rules the applet applies to page parameters and preference lists by starting it
 * through Gui.startPage on a new temporary file for each test. It covers typed parameter parsing
 * and refusal, two levels of nested preference lists, a plug-in refusing a malformed list,
 * switching the message bundle and placeholder substitution.
 */
package encryptionTest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The page parameters and the preference lists that the jobs read through the applet.
 */
public class AppletRulesTest {
	/**
	 * TemporaryFolder gives each test new files and removes them afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private EncryptionApplet start(String... nameValues) throws Exception {
		return Gui.startPage(folder.newFile(), nameValues);
	}

	/**
	 * The name's prefix picks the getter, with minValue 1 for Long; the refusal's message must
	 * contain the parameter name.
	 */
	private static void assertInvalid(String name, EncryptionApplet applet) {
		try {
			if (name.startsWith("Hex"))
				applet.getHexParameter(name);
			else if (name.startsWith("Long"))
				applet.getLongParameter(name, 1);
			else
				applet.getURLParameter(name);
			fail(name + " was accepted");
		} catch (EncryptionApplet.InvalidAppletParamException e) {
			assertTrue(e.getMessage(), e.getMessage().indexOf(name) >= 0);
		}
	}

	@Test
	public void parametersAreReadOrRefused() throws Exception {
		// Each bad value breaks one rule: odd length, a non-hex digit, a number under 1, a
		// non-number and text that is not a URL.
		EncryptionApplet applet = start("Hex", "00fF7a", "HexOdd", "abc", "HexBad", "0g", "Long", "42", "LongSmall", "0",
				"LongBad", "4x", "URL", "http://127.0.0.1:1/x", "URLBad", "no url", "Empty", "");

		// "fF" becomes -1 as a signed byte, which also shows both letter cases are accepted.
		assertArrayEquals(new byte[] { 0, -1, 0x7a }, applet.getHexParameter("Hex"));
		assertEquals(Long.valueOf(42), applet.getLongParameter("Long", 1));
		assertEquals("/x", applet.getURLParameter("URL").getPath());
		// An empty value reads back as null, just like a missing one.
		assertNull(applet.getStringParameter("Empty"));
		assertNull(applet.getHexParameter("Missing"));
		assertNull(applet.getLongParameter("Missing", 1));
		assertInvalid("HexOdd", applet);
		assertInvalid("HexBad", applet);
		assertInvalid("LongSmall", applet);
		assertInvalid("LongBad", applet);
		assertInvalid("URLBad", applet);
	}

	@Test
	public void preferenceListsNestAndAMalformedOneIsRefused() throws Exception {
		StringBuffer inner = new StringBuffer();
		// The value holds both separators, so it survives only if each level of encoding hides
		// them from the outer list.
		EncryptionApplet.addPreference(inner, "PrivateKeyFile", "/keys/a=b&c.key");
		StringBuffer list = new StringBuffer();
		EncryptionApplet.addPreference(list, "other", "x");
		EncryptionApplet.addPreference(list, "pluginPrefs", inner.toString());

		// Entries come back in the order they were added, each consumed from the front.
		assertArrayEquals(new String[] { "other", "x" }, EncryptionApplet.getNextPreference(list));
		String[] nested = EncryptionApplet.getNextPreference(list);
		assertEquals("pluginPrefs", nested[0]);
		assertArrayEquals(new String[] { "PrivateKeyFile", "/keys/a=b&c.key" },
				EncryptionApplet.getNextPreference(new StringBuffer(nested[1])));
		// After both entries the outer list is empty.
		assertEquals(0, list.length());

		// The ExtraPreferences value has neither '=' nor '&', so the plug-in is expected to refuse
		// it when the job starts.
		EncryptionApplet applet = start("UserID", "dave", "Plugin", "encryptionTest.EncryptionPlugin",
				"Plugin-ExtraPreferences", "pluginPrefs");
		try {
			applet.plugin.onBeforeTransfers(applet, false, "download", new ParameterSpecBean());
			fail("a malformed list was accepted");
		} catch (EncryptionApplet.InvalidAppletParamException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("Plugin-ExtraPreferences: Invalid list"));
		}
	}

	@Test
	public void thePagesLanguageIsShownAsItsBundleHoldsIt() throws Exception {
		try {
			// Messages keeps the bundle statically, so the finally block restores en/US for later
			// tests.
			start("Language", "fr", "Region", "FR");
			assertEquals("Donn\u00e9es illisibles", Messages.getString("error"));
		} finally {
			Messages.setResourceBundle("en", "US");
		}
	}

	@Test
	public void substituteFillsEveryNumberedPlace() {
		assertEquals("1 of 2 KB, 1", EncryptionApplet.substitute("{0} of {1} {2}, {0}", "1", "2", "KB"));
		// A short argument is written with String.valueOf, so it appears as "3".
		assertEquals("version 3", EncryptionApplet.substitute(Messages.getString("key.version"), (short) 3));
	}
}
