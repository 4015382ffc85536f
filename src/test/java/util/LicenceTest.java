/*
 * Exercises the registry and activation classes against the file named by LORVOVIK_REGISTRY, which
 * setUp deletes so each test starts with no keys. The first test writes, reads, overwrites and
 * deletes a key's default value and checks home lookup. The second stores user data and keys,
 * expects both the install key and the trial key to be refused, and checks the hardware hash.
 */
package util;

import java.io.File;

import junit.framework.TestCase;

/** The licence check through the native stand-in: the registry file, keys refused. */
public class LicenceTest extends TestCase {

    private static final int HKLM = -2147483646;

    protected void setUp() {
        Resources.setTextResource(lorvovik.Environment.lang);
        new File(System.getenv("LORVOVIK_REGISTRY")).delete();
    }

    public void testInstallFolderIsWrittenToAndReadFromTheRegistryFile() throws Exception {
        // With no registry file, the lookup returns null rather than throwing.
        assertNull(new RegistryHome("Software\\Lorvovik").getHomeDir());
        RegistryManager rm = new RegistryManager(HKLM, "Software\\Lorvovik");
        rm.createKey();
        // The empty name is the key's default value, which RegistryHome reads as the install
        // folder.
        rm.setStringValue("", "/opt/lorvovik");
        assertEquals("/opt/lorvovik", new RegistryHome("Software\\Lorvovik").getHomeDir());
        rm.setStringValue("", "/opt/other");
        assertEquals("/opt/other", rm.getStringValue(""));
        // Values belong to one key path, so another path finds nothing.
        assertNull(new RegistryHome("Software\\Other").getHomeDir());
        rm.deleteValue("");
        assertFalse(rm.existValue(""));
        try {
            // A deleted value throws on read instead of returning null.
            rm.getStringValue("");
            fail();
        } catch (RegistryException expected) {
        }
    }

    public void testInstallAndTrialKeysAreRefused() throws Exception {
        ActivationManager manager = new ActivationManager();
        manager.storeUserInfoToRegistry("user", "PRODUCT-1");
        assertFalse(manager.compare("ABCD-EFGH"));
        manager.storeInstallKeyToRegistry("ABCD-EFGH");
        assertTrue(manager.existInstallKey());
        assertFalse(new LorvovikLogin().verifyInstallKey());
        manager.storeRandomNumber();
        // A negative result marks the trial key as refused, and the remaining trial days are then
        // negative too.
        assertTrue(manager.compareTrial("TRIAL-KEY") < 0);
        assertTrue(manager.getTrialDays() < 0);
        String hash = manager.getHardwareHash("PRODUCT-1");
        assertEquals(16, hash.length());
        // The hash is repeatable for one product and differs for another.
        assertEquals(hash, manager.getHardwareHash("PRODUCT-1"));
        assertFalse(hash.equals(manager.getHardwareHash("PRODUCT-2")));
    }
}
