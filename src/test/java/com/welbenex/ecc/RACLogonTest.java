/*
 * Starts an in-memory LDAP directory loaded from directory.ldif, writes the rac.* settings to a
 * temp properties file and points the rac.properties and JAAS configuration system properties at
 * it before any test runs. The logon tests go through a LoginContext on the RAC entry and inspect
 * the Subject's principals. The other tests get an IRAC from RACFactory with the same settings,
 * authenticate to get a user's groups, and then ask Authorize about datasets and programs. The
 * directory is shared by all tests and is shut down after the last one.
 */
package com.welbenex.ecc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.security.Principal;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** Logon and authorization through the shipped JAAS configuration against an LDAP server on 127.0.0.1. */
class RACLogonTest {
	/**
	 * Shared by every test: started once in startDirectory and stopped in stopDirectory.
	 */
	static InMemoryDirectoryServer ldap;
	/**
	 * Also passed straight to RACFactory.getRAC; startDirectory fills it before any test reads it.
	 */
	static Properties settings = new Properties();

	@BeforeAll
	static void startDirectory() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.addAdditionalBindCredentials("cn=admin", "adminpw");
		// Port 0 lets the listener pick a free port, and the URL below is built from getListenPort
		// once listening has started.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", java.net.InetAddress.getByName("127.0.0.1"), 0, null));
		// A null schema turns off schema checking, so the LDIF may use attributes such as racacl
		// and racrule that no standard schema defines.
		config.setSchema(null);
		ldap = new InMemoryDirectoryServer(config);
		// true clears the directory before the import; the LDIF is found on the class path beside
		// this class.
		ldap.importFromLDIF(true, new File(RACLogonTest.class.getResource("directory.ldif").toURI()));
		ldap.startListening();
		settings.setProperty("rac.connectionurl", "ldap://127.0.0.1:" + ldap.getListenPort());
		settings.setProperty("rac.connectionname", "cn=admin");
		settings.setProperty("rac.connectionpassword", "adminpw");
		settings.setProperty("rac.userpattern", "uid={0},ou=people,dc=example,dc=com");
		settings.setProperty("rac.rolebase", "ou=groups,dc=example,dc=com");
		settings.setProperty("rac.rolesearch", "(member={0})");
		settings.setProperty("rac.rolename", "cn");
		settings.setProperty("rac.resourcebase", "cn={0},ou={1},ou=resources,dc=example,dc=com");
		settings.setProperty("rac.resourcememberattribute", "racacl");
		settings.setProperty("rac.resourceruleattribute", "racrule");
		// The LoginContext tests pass no settings of their own; the properties reach them through
		// this file, named by rac.properties.
		File file = File.createTempFile("rac", ".properties");
		try (FileOutputStream out = new FileOutputStream(file)) {
			settings.store(out, null);
		}
		System.setProperty("rac.properties", file.getPath());
		// A path relative to the working directory, so the tests must run from the directory that
		// holds 005_welbenex.
		System.setProperty("java.security.auth.login.config", "005_welbenex/src/main/resources/rac.jaas");
		// Drops any Configuration already loaded, so the next LoginContext reads the file named by
		// java.security.auth.login.config just set.
		Configuration.setConfiguration(null);
	}

	@AfterAll
	static void stopDirectory() {
		ldap.shutDown(true);
	}

	/**
	 * The handler assumes it is asked for exactly a NameCallback and then a PasswordCallback, in
	 * that order; any other order fails with a ClassCastException.
	 */
	static LoginContext logon(Subject subject, String user, String password) throws LoginException {
		return new LoginContext("RAC", subject, callbacks -> {
			((NameCallback)callbacks[0]).setName(user);
			((PasswordCallback)callbacks[1]).setPassword(password.toCharArray());
		});
	}

	@Test
	void logonFillsTheSubjectWithTheUserAndOneRolePerGroup() throws Exception {
		Subject subject = new Subject();
		// login fills the Subject passed in, not one made by LoginContext.
		logon(subject, "alice", "secret1").login();
		Set<String> names = new TreeSet<>();
		for (Principal p : subject.getPrincipals())
			names.add(p.getClass().getSimpleName() + ":" + p.getName());
		// One RACUser, one RACRole for each group alice belongs to, and a further role named
		// Roles.
		assertEquals(new TreeSet<>(Arrays.asList("RACUser:alice", "RACRole:payroll", "RACRole:staff", "RACRole:Roles")), names);
		RACRole all = subject.getPrincipals(RACRole.class).stream().filter(r -> r.getName().equals("Roles")).findFirst().get();
		// Roles counts every other role as a member, but not itself.
		for (RACRole role : subject.getPrincipals(RACRole.class))
			assertEquals(role != all, all.isMember(role));
	}

	@Test
	void aWrongPasswordOrAnUnknownUserIsRefused() throws Exception {
		// A wrong password and an unknown user both end in LoginException from login; creating the
		// LoginContext does not fail.
		assertThrows(LoginException.class, () -> logon(new Subject(), "alice", "wrong").login());
		assertThrows(LoginException.class, () -> logon(new Subject(), "nobody", "secret1").login());
	}

	@Test
	void groupsOfAnAuthenticatedUserAreKept() {
		IRAC rac = RACFactory.getRAC(null, settings);
		// Authenticate returns the user's group names, in no order the test relies on, hence the
		// TreeSet.
		assertEquals(new TreeSet<>(Arrays.asList("payroll", "staff")), new TreeSet<>(rac.Authenticate("alice", "secret1")));
		assertEquals(new TreeSet<>(Arrays.asList("payroll", "staff")), new TreeSet<>(rac.GetGroupsForUser("alice")));
		// Each test makes its own IRAC and ends it with TearDown.
		rac.TearDown();
	}

	@Test
	void aResourceInAResourceGroupKeepsItsOwnRules() {
		// A copy of settings plus the resource-group keys, so the other tests keep the plain
		// settings.
		Properties grouped = new Properties();
		grouped.putAll(settings);
		grouped.setProperty("rac.resourcename", "cn");
		grouped.setProperty("rac.resourcegroupbase", "ou=resourcegroups,dc=example,dc=com");
		grouped.setProperty("rac.resourcegroupname", "cn");
		grouped.setProperty("rac.resourcegroupmemberattribute", "member");
		grouped.setProperty("rac.resourcegroupruleattribute", "racrule");
		IRAC rac = RACFactory.getRAC(null, grouped);
		java.util.List<String> bobGroups = rac.Authenticate("bob", "secret2");
		java.util.List<String> aliceGroups = rac.Authenticate("alice", "secret1");
		// the group's default gives read; the resource's own entry gives payroll update
		assertTrue(rac.Authorize("bob", bobGroups, IRAC.RESOURCETYPE_DATASET, "PAYROLL.DATA", IRAC.RESOURCERIGHT_READ));
		// alice's payroll group reaches UPDATE through PAYROLL.DATA's own entry, even though the
		// resource sits in a group.
		assertTrue(rac.Authorize("alice", aliceGroups, IRAC.RESOURCETYPE_DATASET, "PAYROLL.DATA", IRAC.RESOURCERIGHT_UPDATE));
		rac.TearDown();
	}

	@Test
	void authorizeFollowsGroupRulesThenDefaultsUpTheResourceName() {
		IRAC rac = RACFactory.getRAC(null, settings);
		assertTrue(rac.IsRACon());
		java.util.List<String> aliceGroups = rac.Authenticate("alice", "secret1");
		java.util.List<String> bobGroups = rac.Authenticate("bob", "secret2");
		// payroll may update PAYROLL.* datasets (and so read them); no rule gives alter
		assertTrue(rac.Authorize("alice", aliceGroups, IRAC.RESOURCETYPE_DATASET, "PAYROLL.DATA", IRAC.RESOURCERIGHT_READ));
		assertTrue(rac.Authorize("alice", aliceGroups, IRAC.RESOURCETYPE_DATASET, "PAYROLL.DATA", IRAC.RESOURCERIGHT_UPDATE));
		// These expectations show UPDATE bringing READ with it but not ALTER.
		assertFalse(rac.Authorize("alice", aliceGroups, IRAC.RESOURCETYPE_DATASET, "PAYROLL.DATA", IRAC.RESOURCERIGHT_ALTER));
		// bob is only staff: the resource's default allows read, not update
		assertTrue(rac.Authorize("bob", bobGroups, IRAC.RESOURCETYPE_DATASET, "PAYROLL.DATA", IRAC.RESOURCERIGHT_READ));
		assertFalse(rac.Authorize("bob", bobGroups, IRAC.RESOURCETYPE_DATASET, "PAYROLL.DATA", IRAC.RESOURCERIGHT_UPDATE));
		// no rule anywhere up the name: refused
		assertFalse(rac.Authorize("bob", bobGroups, IRAC.RESOURCETYPE_PROGRAM, "PAYROLL.DATA", IRAC.RESOURCERIGHT_EXECUTE));
		rac.TearDown();
	}
}
