/*
 * Authenticates a user name and password against a database reached through a JNDI DataSource,
 * then loads that user's roles with a second query. Stored passwords are compared as the Base64
 * text of SHA-256 over the password's UTF-8 bytes followed by a per-user Base64 salt.
 * getUsersPassword fills the shared salt and exists fields, and validatePassword then reads them,
 * so it depends on running after that call on the same instance. With suspendResume on, both
 * database reads run with the caller's JTA transaction suspended and resume it in a finally block.
 */
package de.selvinor.jboss.login;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.acl.Group;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.sql.DataSource;
import javax.transaction.InvalidTransactionException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.commons.codec.binary.Base64;
import org.jboss.security.SimpleGroup;
import org.jboss.security.SimplePrincipal;
import org.jboss.security.auth.spi.UsernamePasswordLoginModule;
import org.jboss.security.plugins.TransactionManagerLocator;

/**
 * Plugs into the JBoss username/password flow by supplying the stored hash, the password check and
 * the role set.
 */
public class SaltedPasswordLoginModule extends UsernamePasswordLoginModule {

    final static Logger logger = Logger.getLogger(SaltedPasswordLoginModule.class.getName());

    private final static String DS_JNDI_NAME = "dsJndiName";
    private final static String PRINCIPALS_QUERY = "principalsQuery";
    private final static String ROLES_QUERY = "rolesQuery";
    private final static String SUSPEND_RESUME = "suspendResume";
    /**
     * Registered as valid option keys so the base class accepts them in the module configuration.
     */
    private final static String[] ALL_VALID_OPTIONS = {DS_JNDI_NAME, PRINCIPALS_QUERY, ROLES_QUERY, SUSPEND_RESUME};

    /**
     * Each of these defaults holds unless the matching module option is present in initialize.
     */
    protected String dsJndiName = "java:jboss/datasources/ExampleDS";
    protected String principalsQuery = "SELECT name, password, salt, counter, disabled FROM principals WHERE name = ? AND disabled = 'N'";
    protected String rolesQuery = "SELECT a.name AS groupname FROM roles a, principalrole b, principals c WHERE a.name = b.groupname AND b.username = c.name AND c.name = ?";
    protected boolean suspendResume = true;
    protected String txManagerJndiName = "java:/TransactionManager";
    /**
     * Set by getUsersPassword, either from the matched row or from a fixed placeholder when no row
     * is found.
     */
    protected String salt;  // base64 encoded
    /**
     * True only when the principals query returned a row; validatePassword requires it as well as
     * a hash match.
     */
    protected boolean exists;
    /**
     * Looked up only when suspendResume is true at initialize; otherwise it stays null and is
     * never used.
     */
    protected TransactionManager transactionManager;


    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
        logger.log(Level.FINE, "initialize()");

        // Must come before super.initialize so the custom keys are already known while the base
        // class handles the options.
        this.addValidOptions(ALL_VALID_OPTIONS);

        super.initialize(subject, callbackHandler, sharedState, options);

        if (options.containsKey(DS_JNDI_NAME)) {
            this.dsJndiName = (String) options.get(DS_JNDI_NAME);
        }

        if (options.containsKey(PRINCIPALS_QUERY)) {
            this.principalsQuery = (String) options.get(PRINCIPALS_QUERY);
        }

        if (options.containsKey(ROLES_QUERY)) {
            this.rolesQuery = (String) options.get(ROLES_QUERY);
        }

        if (options.containsKey(SUSPEND_RESUME)) {
            // module options usually arrive as strings
            this.suspendResume = Boolean.parseBoolean(String.valueOf(options.get(SUSPEND_RESUME)));
        }

        // A failed lookup aborts initialization here instead of surfacing later at the first
        // suspend.
        if (this.suspendResume) {
            try {
                this.transactionManager = this.getTransactionManager();
            } catch (NamingException ex) {
                throw new RuntimeException(ex);
            }
        }

        logger.log(Level.FINE, "DS_JNDI_NAME = {0}", this.dsJndiName);
        logger.log(Level.FINE, "PRINCIPALS_QUERY = {0}", this.principalsQuery);
        logger.log(Level.FINE, "ROLES_QUERY = {0}", this.rolesQuery);
        logger.log(Level.FINE, "SUSPEND_RESUME = {0}", this.suspendResume);
    }

    @Override
    protected boolean validatePassword(String inputPassword, String expectedPassword) {
        logger.log(Level.FINE, "validatePassword()");
        try {
            // Digest input is the password bytes followed by the decoded salt bytes, since
            // digest(saltBytes) adds the salt before finishing.
            byte[] bytes = inputPassword.getBytes("UTF-8");
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(bytes);
            Base64 codec = new Base64();
            byte[] saltBytes = codec.decode(this.salt);
            byte[] checkSum = messageDigest.digest(saltBytes);
            String saltedInputPassword = codec.encodeToString(checkSum);
            // Lengths must agree, and the loop still visits every character instead of stopping at
            // the first mismatch.
            boolean match = saltedInputPassword.length() == expectedPassword.length();
            // The modulo keeps the index inside expectedPassword when it is shorter, so a length
            // mismatch still runs the full loop without going out of range.
            for (int i = 0; i < saltedInputPassword.length(); i++)
                if (saltedInputPassword.charAt(i) != expectedPassword.charAt(i % expectedPassword.length()))
                    match = false;

            // An unknown user fails here even if the placeholder hash happened to match.
            return match && this.exists;
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException ex) {
            throw new RuntimeException("Problems when validating the password.", ex);
        }
    }

    @Override
    protected String getUsersPassword() throws LoginException {
        logger.log(Level.FINE, "getUsersPassword()");
        String username = this.getUsername();
        // Suspended before any JDBC work so the lookup does not enlist in the caller's
        // transaction.
        Transaction transaction = suspendTransaction();
        logger.log(Level.FINE, "username = {0}", username);
        try {
            InitialContext ctx = new InitialContext();
            DataSource dataSource = (DataSource) ctx.lookup(this.dsJndiName);
            try (Connection connection = dataSource.getConnection()) {
                PreparedStatement preparedStatement = connection.prepareStatement(this.principalsQuery);
                preparedStatement.setString(1, username);
                ResultSet resultSet = preparedStatement.executeQuery();
                String saltedHash;
                // Only the first row is read; the query is expected to return at most one row per
                // name.
                if (resultSet.next()) {
                    saltedHash = resultSet.getString("password");
                    this.salt = resultSet.getString("salt");
                    this.exists = true;
                }
                else {
                    this.exists = false;
                    saltedHash = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
                    this.salt = "xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx";
                }
                return saltedHash;
            } catch (SQLException sEx) {
                // Rethrown so the outer catch converts it into a LoginException after the
                // connection is closed.
                throw sEx;
            }

        } catch (NamingException | SQLException ex) {
            // The NamingException or SQLException is kept as the cause for diagnosis.
            LoginException loginException = new LoginException("Problems when retrieving the password.");
            loginException.initCause(ex);

            throw loginException;
        } finally {
            // Runs on success and failure alike, so the suspended transaction is always handed
            // back.
            resumeTransaction(transaction);
        }
    }

    @Override
    protected Group[] getRoleSets() throws LoginException {
        logger.log(Level.FINE, "getRoleSets()");
        String username = this.getUsername();
        // All roles go into one group named "Roles"; a user with no role rows gets an empty group.
        SimpleGroup simpleGroup = new SimpleGroup("Roles");
        Transaction transaction = suspendTransaction();
        try {
            InitialContext ctx = new InitialContext();
            DataSource dataSource = (DataSource) ctx.lookup(this.dsJndiName);
            try (Connection connection = dataSource.getConnection()) {
                PreparedStatement preparedStatement = connection.prepareStatement(this.rolesQuery);
                preparedStatement.setString(1, username);
                ResultSet resultSet = preparedStatement.executeQuery();
                String groupName;
                while (resultSet.next()) {
                    groupName = resultSet.getString("groupname");
                    simpleGroup.addMember(new SimplePrincipal(groupName));
                }
            } catch (SQLException sEx) {
                throw sEx;
            }

        } catch (NamingException | SQLException ex) {
            LoginException loginException = new LoginException("Problems when retrieving the associated roles.");
            loginException.initCause(ex);

            throw loginException;
        } finally {
            resumeTransaction(transaction);
        }

        // Reached only if the query finished, since every failure path throws a LoginException.
        return new Group[]{simpleGroup};
    }

    protected TransactionManager getTransactionManager() throws NamingException {
        TransactionManagerLocator tml = new TransactionManagerLocator();
        return tml.getTM(this.txManagerJndiName);
    }

    /**
     * Returns null when suspendResume is false; otherwise returns whatever the manager gives back,
     * which resumeTransaction later takes.
     */
    protected Transaction suspendTransaction() {
        Transaction transaction = null;
        if (this.suspendResume) {
            if (this.transactionManager == null) {
                throw new IllegalStateException("TransactionManager not available.");
            }
            try {
                transaction = this.transactionManager.suspend();
            } catch (SystemException ex) {
                throw new RuntimeException(ex);
            }
        }

        return transaction;
    }

    /**
     * Does nothing when suspendResume is false; otherwise passes back the value from
     * suspendTransaction, including null.
     */
    protected void resumeTransaction(Transaction transaction) {
        if (this.suspendResume) {
            try {
                this.transactionManager.resume(transaction);
            } catch (InvalidTransactionException | SystemException ex) {
                throw new RuntimeException(ex);
            }
        }
    }
}
