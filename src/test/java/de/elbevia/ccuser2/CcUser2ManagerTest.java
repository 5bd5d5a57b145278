/*
 * Checks the user management through CcUser2Manager, working on a TemporaryFolder directory named
 * "users". Each test gets a fresh manager that setUp seeds with role r1 and user u1, whose
 * password is secret1. startHere records every manager it opens, so tearDown also shuts down a
 * second manager opened on the same directory. That second manager shows that data written by one
 * instance reaches the other only through the files and reload. The static start method is shared
 * with CcUser2RulesTest.
 */
package de.elbevia.ccuser2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.elbevia.ccuser2.authorization.permission.CcUser2PermissionChecker;
import de.elbevia.ccuser2.clientcrypt.CcUser2ClientCryptKeyPair;
import de.elbevia.ccuser2.exceptions.CcUser2AuthenticationException;
import de.elbevia.ccuser2.exceptions.CcUser2MembershipException;
import de.elbevia.ccuser2.persistence.CcUser2UserDAO;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * One test per job of the user management, each through CcUser2Manager on a temporary directory.
 */
public class CcUser2ManagerTest {

    /**
     * JUnit creates and deletes this folder around each test, so stored users and roles do not
     * carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Every manager opened by startHere, in start order, so that tearDown can shut each one down.
     */
    private final List<CcUser2Manager> started = new ArrayList<CcUser2Manager>();
    private CcUser2Manager um;

    /** Starts a manager as UserManager does, with cheap hashing and a small key pair cache. */
    static CcUser2Manager start(File dir) throws Exception {
        Properties p = new Properties();
        p.put("encryption.iterations", "1000");
        p.put("clientcrypt.keypair-cache.size", "1");
        CcUser2Manager m = new CcUser2Manager(p, dir);
        // The manager is handed out only after init, so callers get an instance ready for use.
        m.init();
        return m;
    }

    private CcUser2Manager startHere() throws Exception {
        CcUser2Manager m = start(new File(tmp.getRoot(), "users"));
        started.add(m);
        return m;
    }

    @Before
    public void setUp() throws Exception {
        um = startHere();
        // r1 and u1 are the shared starting state that every test in this class relies on.
        um.createRole("r1", "Role one", "first role", true);
        // role, user id, name, description, password
        um.createUser("r1", "u1", "User One", "a user", "secret1", true);
    }

    @After
    public void tearDown() throws Exception {
        for (CcUser2Manager m : started) {
            m.shutdown();
        }
    }

    @Test
    public void usersAndRolesAreStoredReadUpdatedCopiedAndDeleted() throws Exception {
        assertEquals("Role one", um.getRole("r1").getName());
        assertEquals("a user", um.getUser("u1").getDescription());
        JSONObject user = um.getUserAsJSON("u1");
        // A user's JSON lists its roles under "roles", and a role's JSON lists its users under
        // "members"; each entry carries an "id".
        assertEquals("r1", user.getJSONArray("roles").getJSONObject(0).getString("id"));
        assertEquals("u1", um.getRoleAsJSON("r1").getJSONArray("members").getJSONObject(0).getString("id"));
        assertEquals(1, um.getAllRolesAsShortJSON().getJSONArray("roles").length());
        assertTrue(um.getUserMemberships("u1").getJSONArray("roles").getJSONObject(0).getBoolean("isMember"));

        CcUser2UserDAO u1 = um.getUser("u1");
        u1.setDescription("changed");
        um.updateUser(u1);
        // The copy takes a new name and password but keeps the source's description, as the next
        // asserts show.
        um.copyUser("u1", "u2", "User Two", "secret2");
        assertEquals("User Two", um.getUser("u2").getName());
        assertEquals("changed", um.getUser("u2").getDescription());
        assertNotNull(um.authenticateUser("u2", "secret2"));
        // the role-set overload: name, password, description
        um.createUser(Collections.singleton("r1"), "u3", "User Three", "secret3", "third", true, false);
        assertEquals("third", um.getUser("u3").getDescription());
        assertNotNull(um.authenticateUser("u3", "secret3"));
        um.copyRole("r1", "r2", "Role two", "copy", false, true);
        assertEquals("Role two", um.getRole("r2").getName());
        um.deleteUser("u2");
        um.deleteRole("r2");
        assertFalse(um.hasUser("u2"));
        assertFalse(um.hasRole("r2"));

        // A second manager on the same directory reads u1's changed description from disk, which
        // shows that updateUser persisted it. Its new role r3 stays invisible to um until
        // um.reload, since um keeps its own in-memory state.
        CcUser2Manager second = startHere();
        assertEquals("changed", second.getUser("u1").getDescription());
        second.createRole("r3", "Role three", "made elsewhere", true);
        assertFalse(um.hasRole("r3"));
        um.reload();
        assertTrue(um.hasRole("r3"));

        File zip = new File(tmp.getRoot(), "backup.zip");
        // backup reports success and writes a non-empty zip file.
        assertTrue(um.backup(zip));
        assertTrue(zip.length() > 0);
    }

    @Test
    public void logonByPasswordEncryptedPasswordTokenAndIp() throws Exception {
        assertTrue(um.authenticateUser("u1", "secret1").isUserActive());
        expectAuthenticationFailure("u1", "wrong", "Authentication failed");

        CcUser2ClientCryptKeyPair keyPair = um.createCryptKeyPair();
        // The key pair gives its modulus as a hex string; a 2048-bit modulus is checked here.
        assertEquals(2048, new BigInteger(keyPair.getPublicModulus(), 16).bitLength());
        // This overload takes the encrypted form and the key pair that must decrypt it.
        assertTrue(um.authenticateUser("u1", encryptLikeCcuCrypt("secret1", keyPair), keyPair).isUserActive());

        String token = um.createToken("u1");
        // A token from createToken logs on by itself and maps back to its user.
        assertEquals("u1", um.authenticateUser(token).getUser().getId());

        CcUser2UserDAO u1 = um.getUser("u1");
        u1.setIpAddresses(Arrays.asList("127.0.0.2"));
        um.updateUser(u1);
        // Setting the user's IP list lets getUserByIp log that user on by address alone.
        assertEquals("u1", um.getUserByIp("127.0.0.2").getUser().getId());

        u1 = um.getUser("u1");
        u1.setActive(false);
        um.updateUser(u1);
        // The failure message is checked word for word. An inactive user is refused here, and
        // below an active_until 1000 ms in the past gives the expired message.
        expectAuthenticationFailure("u1", "secret1", "u1 is inactive.");

        um.createUser("r1", "u2", "User Two", "expires", "secret2", true);
        CcUser2UserDAO u2 = um.getUser("u2");
        u2.setActive_until(System.currentTimeMillis() - 1000);
        um.updateUser(u2);
        expectAuthenticationFailure("u2", "secret2", "u2 is expired.");
    }

    /**
     * Only CcUser2AuthenticationException is caught, so any other exception type propagates and
     * fails the test.
     */
    private void expectAuthenticationFailure(String id, String password, String message) throws Exception {
        try {
            um.authenticateUser(id, password);
            fail("logon of " + id + " accepted");
        } catch (CcUser2AuthenticationException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /** Does what ccu_crypt.js does in the browser: RSA/PKCS#1 v1.5 of "\t$xQ"+password, Base64, "\t$wQ". */
    static String encryptLikeCcuCrypt(String password, CcUser2ClientCryptKeyPair keyPair) throws Exception {
        // Modulus and exponent arrive as hex strings and are parsed with radix 16 to rebuild the
        // public key.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                new BigInteger(keyPair.getPublicModulus(), 16), new BigInteger(keyPair.getPublicExponent(), 16)));
        // PKCS#1 v1.5 padding is random, so two calls with the same password give different
        // ciphertexts.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = cipher.doFinal(("\t$xQ" + password).getBytes(StandardCharsets.UTF_8));
        return "\t$wQ" + Base64.getEncoder().encodeToString(encrypted);
    }

    @Test
    public void permissionsFollowRolesNegativesWildcardsAndDataVersion() throws Exception {
        // The first entry expands to metadata and downloads under one prefix. "pap:feature:*"
        // covers any id below pap:feature:, while pap:admin:user stays denied.
        um.setPermissions("r1", new String[] { "pap:access:metadata,downloads", "pap:feature:*" });
        assertTrue(um.checkUserPermission("u1", "pap:access:downloads"));
        assertTrue(um.checkUserPermission("u1", "pap:feature:designs:select"));
        assertFalse(um.checkUserPermission("u1", "pap:admin:user"));

        // The negative entry overrides the positive one from the same role. The checker from a
        // fresh logon reflects this, and metadata is unaffected.
        um.addNegativePermission("r1", "pap:access:downloads");
        CcUser2PermissionChecker checker = um.authenticateUser("u1", "secret1");
        assertFalse(checker.hasPermission("pap:access:downloads"));
        assertTrue(checker.hasPermission("pap:access:metadata"));

        um.createRole("r2", "Role two", "without metadata", true);
        // Only roles holding metadata gain the map permission, so r2 gets none. Every role gains
        // changeownpassword. After setDataVersion(1.0), a further call for version 1.0 leaves
        // roles unchanged, so admin:user is absent below. The returned list is sorted and still
        // contains downloads, so the negative entry is kept apart from this list.
        assertTrue(um.setConditionalPermission(1.0f, "pap:access:metadata", "pap:feature:map"));
        assertTrue(um.setUnconditionalPermission(1.0f, "pap:admin:changeownpassword"));
        um.setDataVersion(1.0f);
        um.setUnconditionalPermission(1.0f, "pap:admin:user");
        assertEquals(Arrays.asList("pap:access:downloads", "pap:access:metadata", "pap:admin:changeownpassword",
                "pap:feature:*", "pap:feature:map"), um.getRolePermissions("r1"));
        assertEquals(Arrays.asList("pap:admin:changeownpassword"), um.getRolePermissions("r2"));
        assertEquals(1.0f, um.getRole("r2").getVersion(), 0f);
    }

    @Test
    public void attributesOfUsersAndRoles() throws Exception {
        // The same attribute calls accept a user id or a role id.
        for (String id : new String[] { "u1", "r1" }) {
            um.setAttribute(id, "fotofilter", "holiday");
            assertEquals("holiday", um.getAttributeValue(id, "fotofilter"));
            // Removing a present attribute returns true, after which reading it gives null.
            assertTrue(um.removeAttribute(id, "fotofilter"));
            assertNull(um.getAttributeValue(id, "fotofilter"));
        }
    }

    @Test
    public void membershipsAndTheLastMemberRule() throws Exception {
        um.createRole("r2", "Role two", "second role", true);
        um.assignUser("u1", "r2");
        assertTrue(um.isMemberOf("u1", "r2"));
        // Role ids come back in order r1, r2.
        assertEquals(Arrays.asList("r1", "r2"), um.getRoleIds("u1"));
        um.unassignUser("u1", "r2");
        assertFalse(um.isMemberOf("u1", "r2"));
        try {
            // u1 is now only in r1, and removing that last membership throws, leaving u1 in r1.
            um.unassignUser("u1", "r1");
            fail("last membership removed");
        } catch (CcUser2MembershipException e) {
            assertEquals("Can not unassign user.", e.getMessage());
        }
    }

    @Test
    public void adminCommandsRun() throws Throwable {
        // Each command is a name, a space and comma-separated arguments. r2 ends with metadata
        // only, since map is added and then removed, and u2 ends in r2 only. The copyrole with two
        // extra false arguments gives r4 its description but no permissions. help, getuserasjson,
        // getroleasjson and reload are only required not to throw.
        for (String cmd : new String[] { "help", "createrole r2,Role two,second role", "createuser r2,u2,User Two,made by command,secret2",
                "addpermission r2,pap:access:metadata", "addpermission r2,pap:feature:map", "removepermission r2,pap:feature:map",
                "assignuser u2,r1", "unassignuser u2,r1", "copyuser u2,u3,User Three,secret3", "copyrole r2,r3,Role three,copied",
                "copyrole r2,r4,Role four,bare,false,false", "getuserasjson u2", "getroleasjson r2", "deleteuser u3", "deleterole r3", "reload" }) {
            um.executeCmd(cmd);
        }
        assertEquals("made by command", um.getUser("u2").getDescription());
        assertEquals(Arrays.asList("pap:access:metadata"), um.getRolePermissions("r2"));
        assertEquals("bare", um.getRole("r4").getDescription());
        assertTrue(um.getRolePermissions("r4").isEmpty());
        assertEquals(Arrays.asList("r2"), um.getRoleIds("u2"));
        assertFalse(um.hasUser("u3"));
        assertFalse(um.hasRole("r3"));
    }

    @Test
    public void expiredUsersAreDeleted() throws Exception {
        um.createUser("r1", "u2", "User Two", "expires", "secret2", true);
        CcUser2UserDAO u2 = um.getUser("u2");
        u2.setActive_until(System.currentTimeMillis() - 1000);
        um.updateUser(u2);
        // deleteExpiredUsers returns the ids it deleted; u1 has no expiry and stays.
        assertEquals(Arrays.asList("u2"), um.deleteExpiredUsers());
        assertFalse(um.hasUser("u2"));
        assertTrue(um.hasUser("u1"));
    }

}
