/*
 * The example: it does the application server's part for the login module and no more. The
 * in-memory JNDI of simple-jndi stands in for the server's naming service, an H2 database for its
 * ExampleDS and Narayana for its transaction manager; the login itself runs through JAAS.
 */
package de.selvinor.jboss.login;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Base64;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;
import javax.transaction.TransactionManager;

import org.h2.jdbcx.JdbcDataSource;

import com.arjuna.ats.arjuna.common.ObjectStoreEnvironmentBean;
import com.arjuna.common.internal.util.propertyservice.BeanPopulator;

public class ExampleServer {

    public static final String DATASOURCE = "java:jboss/datasources/ExampleDS";
    public static final String TRANSACTION_MANAGER = "java:/TransactionManager";

    /** The shared in-memory JNDI, the same one that the module's own new InitialContext() sees. */
    public static Context jndi() throws NamingException {
        // Both properties must be set before the first InitialContext is made. Shared mode gives
        // every InitialContext the same memory tree, so bindings made here are seen by the
        // module's own lookups.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        return new InitialContext();
    }

    /** A new H2 database in memory holding schema.sql and the sample users. */
    public static DataSource dataSource(String name) throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        // DB_CLOSE_DELAY=-1 keeps the in-memory database after its last connection closes, which
        // happens at the end of this try. Each name is its own database, so a repeated name would
        // run the script and inserts again on existing data.
        dataSource.setURL("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
        try (Connection connection = dataSource.getConnection()) {
            connection.createStatement().execute("RUNSCRIPT FROM 'classpath:/schema.sql'");
            // bob has no roles and carol is disabled ("Y"), so together the three cover the
            // login's cases.
            addUser(connection, "alice", "alice-password", "N", "admin", "user");
            addUser(connection, "bob", "bob-password", "N");
            addUser(connection, "carol", "carol-password", "Y", "user");
        }
        return dataSource;
    }

    /** Stores the user's password as the module checks it: Base64(SHA-256(password, salt)). */
    static void addUser(Connection connection, String name, String password, String disabled, String... roles)
            throws Exception {
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The hash covers the password bytes followed by the salt bytes, and this order must match
        // the module's. 16 salt bytes give 24 Base64 characters and the 32-byte digest gives 44.
        digest.update(password.getBytes(StandardCharsets.UTF_8));
        String hash = Base64.getEncoder().encodeToString(digest.digest(salt));
        execute(connection, "INSERT INTO principals (name, password, salt, disabled) VALUES (?, ?, ?, ?)",
                name, hash, Base64.getEncoder().encodeToString(salt), disabled);
        for (String role : roles) {
            // MERGE adds "user" only once, although alice and carol both have it.
            execute(connection, "MERGE INTO roles (name) KEY (name) VALUES (?)", role);
            execute(connection, "INSERT INTO principalrole (username, groupname) VALUES (?, ?)", name, role);
        }
    }

    static void execute(Connection connection, String sql, String... values) throws Exception {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                // JDBC parameters count from 1.
                statement.setString(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    /** Narayana's transaction manager, with its object store under target/. */
    public static TransactionManager transactionManager() {
        // null is the default named instance. All three stores are set before the transaction
        // manager is first obtained, so they land under target/.
        for (String store : new String[] {null, "communicationStore", "stateStore"}) {
            BeanPopulator.getNamedInstance(ObjectStoreEnvironmentBean.class, store).setObjectStoreDir("target/ObjectStore");
        }
        return com.arjuna.ats.jta.TransactionManager.transactionManager();
    }

    /** Binds the datasource and the transaction manager where the server has them. */
    public static void start() throws Exception {
        Context jndi = jndi();
        jndi.bind(DATASOURCE, dataSource("example"));
        jndi.bind(TRANSACTION_MANAGER, transactionManager());
    }

    /** Logs the user in through JAAS, with the login module as the configuration's entry "example" names it. */
    public static Subject login(Configuration configuration, String username, String password) throws LoginException {
        LoginContext loginContext = new LoginContext("example", new Subject(), callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback name) {
                    name.setName(username);
                } else if (callback instanceof PasswordCallback secret) {
                    secret.setPassword(password.toCharArray());
                } else {
                    // The module may ask only for a name and a password.
                    throw new UnsupportedCallbackException(callback);
                }
            }
        }, configuration);
        loginContext.login();
        return loginContext.getSubject();
    }

    public static void main(String[] args) throws Exception {
        start();
        try {
            // Missing arguments throw ArrayIndexOutOfBoundsException, which is not caught here.
            System.out.println(login(Configuration.getConfiguration(), args[0], args[1]));
        } catch (LoginException ex) {
            System.out.println("Login refused: " + ex.getMessage());
        }
    }
}
