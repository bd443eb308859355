/*
 * Checks resetVaultToDefault, propagateProperties and getTypesExt. The default vault comes from
 * the INFRAVaultsSelection rule, which the business logic answers only for the context's role.
 * propagateProperties is called through JPO.invoke with raw string arguments and returns the
 * utilities' result map with their printed text under systemOut. getTypesExt is run through the
 * shell and prints its JSON result.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import matrix.db.JPO;

import org.junit.jupiter.api.Test;

/* resetVaultToDefault, propagateProperties and getTypesExt. */
class VaultAndPropertiesTest extends HostTest
{
    /**
     * The arguments go unpacked, as a plain String array, and the answer is cast to a map, so a
     * null answer stays null.
     */
    private Map<String, Object> propagateProperties(String... args) throws Exception {
        return (Map<String, Object>) JPO.invoke(context, "emxPLMDictionaryProgram", null, "propagateProperties", args, Map.class);
    }

    @Test
    void resetVaultToDefaultTakesTheVaultOfTheRole() throws Exception {
        assertEquals("0", execute("resetVaultToDefault"));
        // The demo data's rule answer for the user's role is vplm, and that becomes the context's
        // vault.
        assertEquals("vplm", context.getVault().getName());
    }

    @Test
    void resetVaultToDefaultNeedsARoleAndAnAnswer() throws Exception {
        // Without a role the rule has no answer, so the business logic returns 1 and the job is
        // expected to answer 1.
        context = session("{\"context\": {\"user\": \"creator\", \"vault\": \"eService Production\"}}");
        assertEquals("1", execute("resetVaultToDefault"));

        // The rule only answers the role VPLMAdmin.Company Name.Default, not Reader, so the job
        // must fail and leave the vault unchanged.
        context = session("{\"context\": {\"user\": \"creator\", \"role\": \"Reader\", \"vault\": \"eService Production\"},"
                + " \"rules\": {\"INFRAVaultsSelection\": {\"VPLMAdmin.Company Name.Default\": \"vplm\"}}}");
        assertEquals("1", execute("resetVaultToDefault"));
        assertEquals("eService Production", context.getVault().getName());
    }

    @Test
    void propagatePropertiesPassesItsArguments() throws Exception {
        // -type is split on commas, and mode and admin are passed through. Each known type gets
        // one line, ended by the platform line separator, hence %n.
        Map<String, Object> result = propagateProperties("-type", "MyPort,MyCnx", "-mode", "2", "-admin", "true");
        assertEquals(true, result.get("succeeded"));
        assertEquals(String.format("properties propagated to type MyPort (mode 2, admin true)%n"
                + "properties propagated to type MyCnx (mode 2, admin true)%n"), result.get("systemOut"));

        // With no arguments every type in the data is handled with mode 1 and admin false; the
        // data holds 11 types, counted by splitting on that marker.
        String all = (String) propagateProperties().get("systemOut");
        assertEquals(11, all.split("\\(mode 1, admin false\\)").length - 1, all);
    }

    @Test
    void helpPrintsTheUsageAndReturns() throws Exception {
        // -help makes propagateProperties return null and getTypesExt answer an empty string. Each
        // prints the usage once, giving two "use option -type" lines and no exception trace.
        assertNull(propagateProperties("-help"));
        assertEquals("", execute("getTypesExt -help"));
        assertEquals(2, printed().split("use option -type").length - 1, printed());
        assertFalse(printed().contains("Exception"), printed());
    }

    @Test
    void getTypesExtPrintsTheResultForTheUser() throws Exception {
        // Without -admin the result names the session user, creator. With -admin true,
        // myWidgetAuthenticate switches to User Agent on the same data.
        execute("getTypesExt");
        assertTrue(printed().contains("{\"user\":\"creator\",\"language\":\"en\",\"types\":[\"VPLMtyp/DemoPart\",\"VPLMtyp/DemoTool\""),
                printed());
        assertTrue(printed().contains("\"interfaces\":[\"VPLMitf/DemoExt\",\"CfgExt\"]}"));
        execute("getTypesExt -admin true");
        assertTrue(printed().contains("{\"user\":\"User Agent\""));
    }
}
