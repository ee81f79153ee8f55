/*
 * Configures auditing to a temporary log file for the runtime and key_management types with
 * failure outcomes only, then checks which type and outcome pairs are on. It records one failing
 * runtime event and reads the log back, changes the configuration and refreshes, then shuts
 * auditing down.
 */
package com.ibm.tklm.common.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.tklm.common.config.Config;

public class AuditTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void recordsOnlyConfiguredTypesAndOutcomes() throws Exception {
		File log = new File(tmp.getRoot(), "audit.log");
		Config config = Config.getInstance("AuditTest");
		config.init(new File(tmp.getRoot(), "config.properties").getPath());
		config.add(Audit.LOG_FILE, log.getPath());
		config.add(Audit.EVENT_TYPES, "runtime,key_management");
		config.add(Audit.EVENT_OUTCOME, "failure");
		Audit audit = Audit.getInstance();
		audit.init(config);

		assertTrue(audit.isOn("runtime", "failure"));
		assertFalse(audit.isOn("runtime", "success"));
		assertFalse(audit.isOn("resource_management", "failure"));
		// The false argument gives the failure outcome that the log line then shows.
		audit.record(new Runtime_Event(this, "listen", "listener down", false));
		List<String> lines = Files.readAllLines(log.toPath(), Charset.forName("UTF-8"));
		assertEquals(1, lines.size());
		assertTrue(lines.get(0).contains("runtime failure source=[" + AuditTest.class.getName() + "]"));

		config.add(Audit.EVENT_TYPES, "all");
		config.add(Audit.EVENT_OUTCOME, "success,failure");
		// refresh reads the changed settings, so types outside the first list are now on.
		audit.refresh(config);
		assertTrue(audit.isOn("resource_management", "success"));

		audit.shutdown();
		// After shutdown every pair is off.
		assertFalse(audit.isOn("runtime", "failure"));
	}
}
