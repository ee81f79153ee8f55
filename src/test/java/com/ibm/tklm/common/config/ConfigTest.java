/*
 * Checks that two named configuration instances bound to one properties file meet only through
 * that file: what one writes the other reads, and reload picks up both a rewrite and a line
 * appended by hand.
 */
package com.ibm.tklm.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void writtenValuesReadBackAndReloadSeesChanges() throws Exception {
		String file = new File(tmp.getRoot(), "conf/config.properties").getPath();
		Config writer = Config.getInstance("ConfigTest.writer");
		writer.init(file);
		writer.add("KMIPListener.ssl.port", Integer.valueOf(5696));
		writer.add("Audit.event.outcome", "success,failure");
		writer.write();

		Config reader = Config.getInstance("ConfigTest.reader");
		reader.init(file);
		// The Integer the writer added is read back as its text.
		assertEquals("5696", reader.get("KMIPListener.ssl.port"));
		assertEquals("success,failure", reader.get("Audit.event.outcome"));

		writer.delete("KMIPListener.ssl.port");
		writer.write();
		FileWriter out = new FileWriter(file, true);
		out.write("Debug.components=all\n");
		out.close();
		// The reload must see both the rewrite without the port and the appended line.
		reader.reload();
		assertNull(reader.get("KMIPListener.ssl.port"));
		assertEquals("all", reader.get("Debug.components"));
	}
}
