/*
 * Runs the salted-password login module through JAAS against the example server's in-memory JNDI,
 * H2 users and Narayana transaction manager. The server is started once for the class. Each test
 * builds a one-entry configuration from option pairs, logs in through ExampleServer.login, and
 * checks the returned Subject's "Roles" group or the LoginException it throws. The static JNDI
 * context and what is bound in it are shared by all tests, so any test that unbinds something must
 * bind it again before it ends.
 */
package de.selvinor.jboss.login;

import static de.selvinor.jboss.login.ExampleServer.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.Principal;
import java.security.acl.Group;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.jboss.security.SimplePrincipal;
import org.junit.BeforeClass;
import org.junit.Test;

public class SaltedPasswordLoginModuleTest {

    /**
     * The context is the shared in-memory one, so names bound here are the ones the module looks
     * up.
     */
    private static Context jndi;

    @BeforeClass
    public static void startServer() throws Exception {
        // Binds the "example" database and the transaction manager once; the salts are random, so
        // the stored hashes differ on every run.
        ExampleServer.start();
        jndi = ExampleServer.jndi();
    }

    /** The login module with the given options, in pairs of name and value. */
    private static Configuration options(String... pairs) {
        Map<String, String> options = new HashMap<>();
        // Pairs must come in even numbers, or pairs[i + 1] runs past the end; options() gives an
        // empty map, leaving the module on its defaults.
        for (int i = 0; i < pairs.length; i += 2) {
            options.put(pairs[i], pairs[i + 1]);
        }
        AppConfigurationEntry entry = new AppConfigurationEntry(SaltedPasswordLoginModule.class.getName(),
                LoginModuleControlFlag.REQUIRED, options);
        return new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                // The same entry is returned for any name, which covers the "example" name that
                // login asks for.
                return new AppConfigurationEntry[] {entry};
            }
        };
    }

    private static Set<String> roles(Subject subject) {
        // get() throws if no group is named "Roles"; bob's empty set shows that the test expects
        // the group even when the user has no roles.
        Group roles = subject.getPrincipals(Group.class).stream()
                .filter(group -> group.getName().equals("Roles")).findFirst().get();
        return Collections.list(roles.members()).stream().map(Principal::getName).collect(Collectors.toSet());
    }

    @Test
    public void logsInWithTheUsersRoles() throws Exception {
        Subject alice = login(options(), "alice", "alice-password");
        assertTrue(alice.getPrincipals().contains(new SimplePrincipal("alice")));
        assertEquals(Set.of("admin", "user"), roles(alice));
        assertEquals(Set.of(), roles(login(options(), "bob", "bob-password")));
    }

    @Test
    public void refusesWrongPasswordsUnknownAndDisabledUsers() {
        // The cases are a wrong password, an unknown user, and carol, who is stored with disabled
        // set to "Y".
        assertThrows(FailedLoginException.class, () -> login(options(), "alice", "bob-password"));
        assertThrows(FailedLoginException.class, () -> login(options(), "nobody", "alice-password"));
        assertThrows(FailedLoginException.class, () -> login(options(), "carol", "carol-password"));
    }

    @Test
    public void usesTheGivenOptions() throws Exception {
        // This is a second database with the same users and new salts; only here does bob also get
        // the admin role.
        DataSource other = ExampleServer.dataSource("other");
        try (Connection connection = other.getConnection()) {
            ExampleServer.execute(connection, "INSERT INTO principalrole (username, groupname) VALUES (?, ?)", "bob", "admin");
        }
        jndi.bind("java:/OtherDS", other);
        assertEquals(Set.of("admin"), roles(login(options("dsJndiName", "java:/OtherDS"), "bob", "bob-password")));

        // This query reads no disabled column, and carol logs in without an exception.
        login(options("principalsQuery", "SELECT password, salt FROM principals WHERE name = ?"), "carol", "carol-password");
        // The alias keeps the column name groupname while the role names come back in upper case.
        assertEquals(Set.of("ADMIN", "USER"), roles(login(options("rolesQuery",
                "SELECT UPPER(groupname) AS groupname FROM principalrole WHERE username = ?"), "alice", "alice-password")));

        Object transactionManager = jndi.lookup(ExampleServer.TRANSACTION_MANAGER);
        // Once the manager is unbound, only the login with suspendResume set to false succeeds;
        // the default fails with the module's message.
        jndi.unbind(ExampleServer.TRANSACTION_MANAGER);
        try {
            login(options("suspendResume", "false"), "alice", "alice-password");
            LoginException refused = assertThrows(LoginException.class, () -> login(options(), "alice", "alice-password"));
            assertTrue(refused.getMessage().contains("TransactionManager not available."));
        } finally {
            // Binding the manager again keeps it available to the tests that run after this one.
            jndi.bind(ExampleServer.TRANSACTION_MANAGER, transactionManager);
        }
    }

    @Test
    public void resumesTheCallersTransaction() throws Exception {
        TransactionManager transactionManager = (TransactionManager) jndi.lookup(ExampleServer.TRANSACTION_MANAGER);
        transactionManager.begin();
        Transaction transaction = transactionManager.getTransaction();
        try {
            login(options(), "alice", "alice-password");
            // The caller's transaction is current again after the login, so the module suspended
            // and resumed it.
            assertEquals(transaction, transactionManager.getTransaction());
        } finally {
            transactionManager.rollback();
        }
        login(options(), "alice", "alice-password");
        // With no transaction open, the login leaves none behind.
        assertNull(transactionManager.getTransaction());
    }

    @Test
    public void reportsLookupFailuresWithTheirCause() {
        // An unbound name surfaces as the password error, with the NamingException as its cause.
        LoginException password = assertThrows(LoginException.class,
                () -> login(options("dsJndiName", "java:/NoSuchDS"), "alice", "alice-password"));
        assertEquals("Problems when retrieving the password.", password.getMessage());
        assertTrue(password.getCause() instanceof NamingException);

        LoginException roles = assertThrows(LoginException.class,
                () -> login(options("rolesQuery", "SELECT groupname FROM nowhere WHERE username = ?"), "alice", "alice-password"));
        assertEquals("Problems when retrieving the associated roles.", roles.getMessage());
        assertTrue(roles.getCause() instanceof SQLException);
    }
}
