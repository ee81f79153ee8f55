/*
 * Fills a fresh database in a temporary directory with four device keys and two groups, then
 * checks which member the key manager serves in turn and which groups the group manager accepts.
 * The tapes group lists an active, a pre-active and an active key in that order; idle holds one
 * pre-active key. Each getNextKeyToServe call moves the group's turn on, so the order of calls
 * within the rotation test matters.
 */
package com.ibm.tklm.keyserver.ekm.keygroups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMDeviceType.DefaultDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.keyserver.ekm.km.EkmKeyManager;
import com.ibm.tklm.server.db.dao.GroupEntity;
import com.ibm.tklm.server.db.dao.jdbc.ConnectionFactory;
import com.ibm.tklm.server.db.daokmip.KmipKeyEntity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.crypto.spec.SecretKeySpec;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Key groups in the data store: the key served for a group is its next active member, and a
 * group is valid when it exists and has an active key.
 */
public class KeyGroupTest {

	private static final String LTO = DefaultDeviceType.LTO.getDeviceTypeName();

	private static String first;

	private static String third;

	@BeforeClass
	public static void freshStore() throws Exception {
		File dir = Files.createTempDirectory("keygroups").toFile();
		Config config = TKLMUtil.getConfig();
		config.add(ConnectionFactory.DATABASE_URL, "jdbc:db2:file:" + new File(dir, "db") + ";AUTO_SERVER=TRUE;MODE=DB2");
		// Written before any key or group is created, so the entities are stored in the new
		// database.
		config.write();
		first = key("tape-1", KeyState.ACTIVE);
		// Pre-active, so the rotation passes over it.
		String second = key("tape-2", KeyState.PREACTIVE);
		third = key("tape-3", KeyState.ACTIVE);
		group("tapes", first, second, third);
		group("idle", key("idle-1", KeyState.PREACTIVE));
	}

	@Test
	public void nextKeyServedIsTheNextActiveMember() throws Exception {
		EkmKeyManager keyManager = EkmKeyManager.getInstance();
		// Turns run first, third, first: the pre-active second key is skipped and the turn wraps
		// to the start.
		assertEquals(first, keyManager.getNextKeyToServe("tapes", LTO).getUUID());
		assertEquals(third, keyManager.getNextKeyToServe("tapes", LTO).getUUID());
		assertEquals(first, keyManager.getNextKeyToServe("tapes", LTO).getUUID());
		// the member served last can be set; the turn goes on from it
		keyManager.updateGroupLastActiveMember("tapes", "tape-3", DefaultDeviceType.LTO.ordinal(), "ks");
		// With tape-3 as the last served, the next active member wraps round to tape-1.
		assertEquals(first, keyManager.getNextKeyToServe("tapes", LTO).getUUID());
		keyManager.updateGroupLastActiveMember("tapes", "tape-1", DefaultDeviceType.LTO.ordinal(), "ks");
		// With tape-1 as the last served, the pre-active tape-2 is passed over and tape-3 comes
		// next.
		assertEquals(third, keyManager.getNextKeyToServe("tapes", LTO).getUUID());
	}

	@Test
	public void groupIsValidWhenItHasAnActiveKey() throws Exception {
		KeyGroupManager manager = KeyGroupManager.getInstance(TKLMUtil.getConfig(), Audit.getInstance(), null);
		assertTrue(manager.validateGroup("tapes", null, LTO));
		// A group without an active key, or one that does not exist, is reported invalid rather
		// than raising an error.
		assertFalse(manager.validateGroup("idle", null, LTO));
		assertFalse(manager.validateGroup("missing", null, LTO));
	}

	private static String key(String alias, KeyState state) throws Exception {
		KLMKey key = new KLMKey();
		key.setType(ObjectTypes.SYMMETRIC_KEY.name());
		key.setAlias(alias);
		key.setState(state);
		key.setKeyStoreName("ks");
		key.setDeviceType(DefaultDeviceType.LTO.ordinal());
		key.setKeyMaterial(new SecretKeySpec(new byte[32], "AES"));
		KmipKeyEntity.getInstance().create(key);
		// The UUID the key holds once created, used to compare what the manager serves.
		return key.getUUID();
	}

	private static void group(String name, String... members) throws Exception {
		KLMKeyGroup group = new KLMKeyGroup();
		group.setGroupName(name);
		group.setDeviceType(DefaultDeviceType.LTO.ordinal());
		GroupEntity.getInstance().create(group);
		ArrayList<String> uuids = new ArrayList<String>();
		for (String member : members)
			uuids.add(member);
		// The UUIDs are passed in the order given and added as key members of the new group.
		GroupEntity.getInstance().addMembers(uuids, group.getUuid(), KLMGroup.MEMBER_TYPE.KEY.getMemberType());
	}
}
