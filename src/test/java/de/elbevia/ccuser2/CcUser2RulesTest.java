/*
 * Tests the rules the user jobs rest on: ids and password lengths, wildcard and prefix matching of
 * permission ids, and the exact exception types and messages. Each test starts its own manager
 * through CcUser2ManagerTest.start, seeded with r1 and u1, and shuts it down afterwards. The
 * failure helper runs a Call lambda and returns the message of the exception it expects. It
 * rethrows any other throwable and fails the test when nothing is thrown.
 */
package de.elbevia.ccuser2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.elbevia.ccuser2.authorization.permission.CcUser2Permission;
import de.elbevia.ccuser2.clientcrypt.CcUser2ClientCryptKeyPair;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidEncryptionException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidTokenException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules the jobs rest on: id and password validation, wildcard permission matching and the
 * exception paths.
 */
public class CcUser2RulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CcUser2Manager um;

    @Before
    public void setUp() throws Exception {
        um = CcUser2ManagerTest.start(new File(tmp.getRoot(), "users"));
        um.createRole("r1", "Role one", "first role", true);
        um.createUser("r1", "u1", "User One", "a user", "secret1", true);
    }

    @After
    public void tearDown() throws Exception {
        um.shutdown();
    }

    /** Runs the call and returns the message of the exception it must throw. */
    private static String failure(Class<? extends Throwable> expected, Call call) throws Throwable {
        try {
            call.run();
        } catch (Throwable e) {
            if (expected.isInstance(e)) {
                return e.getMessage();
            }
            throw e;
        }
        // Reached only when the call returned normally. fail throws, and the return only satisfies
        // the compiler.
        fail(expected.getSimpleName() + " expected");
        return null;
    }

    interface Call {
        /**
         * Unlike Runnable, this may throw any Throwable, including checked exceptions, so the
         * manager calls fit in lambdas directly.
         */
        void run() throws Throwable;
    }

    @Test
    public void idsAndPasswordsAreValidated() throws Throwable {
        String badChars = "Invalid characters in ID. Whitespace and special characters are forbidden.";
        assertEquals(badChars, failure(CcUser2IllegalArgumentException.class, () -> um.createUser("r1", "bad id", "n", "d", "secret", true)));
        assertEquals(badChars, failure(CcUser2IllegalArgumentException.class, () -> um.createRole("a/b", "n", "d", true)));
        // default limits 4..75, both inclusive
        assertEquals("Password is to short.", failure(CcUser2IllegalArgumentException.class, () -> um.createUser("r1", "u2", "n", "d", "abc", true)));
        // 76 characters, one more than the upper limit of 75.
        char[] tooLong = new char[76];
        Arrays.fill(tooLong, 'x');
        assertEquals("Password is to long.", failure(CcUser2IllegalArgumentException.class,
                () -> um.createUser("r1", "u2", "n", "d", new String(tooLong), true)));
        // Four characters, the lower limit itself, is accepted.
        um.createUser("r1", "u2", "n", "d", "abcd", true);
        assertTrue(um.hasUser("u2"));
        // An empty role set is refused by the role-set overload of createUser.
        assertEquals("Illegal argument: Set<?> cant be empty", failure(CcUser2IllegalArgumentException.class,
                () -> um.createUser(new HashSet<String>(), "u3", "n", "pw12", "d", true, false)));
    }

    @Test
    public void wildcardPermissionMatching() throws Throwable {
        CcUser2ConfigProperties props = new CcUser2ConfigProperties();
        // Parsing trims the spaces and the brackets, then expands the comma list under the shared
        // prefix into two ids.
        assertEquals(new HashSet<String>(Arrays.asList("pap:access:metadata", "pap:access:downloads")),
                new CcUser2Permission(props).getThisPermissionsAsSet(" [pap: access :metadata,downloads] "));
        CcUser2Permission wildcard = new CcUser2Permission(props, "pap:*");
        assertTrue(wildcard.implies("pap:access:metadata"));
        assertFalse(wildcard.implies("other:access"));
        // A bare prefix covers longer ids below it but not a sibling branch, and by default
        // matching is case-sensitive.
        CcUser2Permission prefix = new CcUser2Permission(props, Collections.singletonList("pap:access"));
        assertTrue(prefix.implies("pap:access:metadata"));
        assertFalse(prefix.implies("pap:admin:user"));
        assertFalse(prefix.implies("PAP:access"));
        // A permission rebuilt from another's map matches the same ids, and implies also accepts
        // the comma-list form.
        assertTrue(new CcUser2Permission(props, prefix.getPermissionMap()).implies("pap:access:metadata,downloads"));

        // The existing instances follow the property change: the bare prefix no longer covers
        // longer ids, while the explicit wildcard still does.
        props.setProperty("permission.full-length", "true");
        assertFalse(prefix.implies("pap:access:metadata"));
        assertTrue(wildcard.implies("pap:access:metadata"));
        props.setProperty("permission.case-sensitive", "false");
        // With case-sensitivity switched off, ids differing only in case match.
        assertTrue(new CcUser2Permission(props, "PAP:Access").implies("pap:ACCESS"));
    }

    @Test
    public void exceptionPaths() throws Throwable {
        assertEquals("Unknown ID! nobody", failure(CcUser2InvalidIdException.class, () -> um.getUser("nobody")));
        assertEquals("Duplicated ID: r1", failure(CcUser2InvalidIdException.class, () -> um.createRole("r1", "n", "d", true)));
        failure(CcUser2InvalidTokenException.class, () -> um.authenticateUser("no-such-token"));
        CcUser2ClientCryptKeyPair keyPair = um.createCryptKeyPair();
        // The password is encrypted with a second key pair but checked against the first, so
        // decryption fails.
        String otherKeys = CcUser2ManagerTest.encryptLikeCcuCrypt("secret1", um.createCryptKeyPair());
        failure(CcUser2InvalidEncryptionException.class, () -> um.authenticateUser("u1", otherKeys, keyPair));
        // An unknown command name gives NoSuchMethodException, and too few arguments for a known
        // one give CcUser2IllegalArgumentException.
        assertEquals("Unknown method: nosuchcmd", failure(NoSuchMethodException.class, () -> um.executeCmd("nosuchcmd x")));
        assertEquals("Illegal arguments", failure(CcUser2IllegalArgumentException.class, () -> um.executeCmd("createrole onlyid")));
    }

    @Test
    public void userFileWithoutPasswordIsDroppedOnLoad() throws Throwable {
        // The manager is shut down before the file is edited, and a new one is started to load the
        // edited file.
        um.shutdown();
        File userFile = new File(tmp.getRoot(), "users/user/u1/u1.xml");
        String xml = new String(Files.readAllBytes(userFile.toPath()), StandardCharsets.UTF_8);
        // Removing the security element leaves the user file without its password data.
        Files.write(userFile.toPath(), xml.replaceAll("<security>.*</security>", "").getBytes(StandardCharsets.UTF_8));
        um = CcUser2ManagerTest.start(new File(tmp.getRoot(), "users"));
        // Loading drops the user and deletes its directory, while its role r1 survives.
        assertFalse(um.hasUser("u1"));
        assertFalse(userFile.getParentFile().exists());
        assertTrue(um.hasRole("r1"));
    }

}
