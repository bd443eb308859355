/*
 * Checks the migrations that write an MQL script under KWDDMAMMigration in the temp folder and
 * record a VPLMDataMigration business object with status FINISHED. Each test runs a job through
 * the MQL shell, then checks three things: the script, read and deleted by takeScript; the echoes
 * in printed(); and the status read by getMigrationStatus. Before a run, the session's data is
 * edited in place through context.list and MQLCommand.find to reach a case. A status object added
 * by hand makes a job skip its work, and an open transaction makes it throw.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.MQLCommand;
import matrix.util.MatrixException;

import org.junit.jupiter.api.Test;

/* The marker-guarded migrations: migrMValAttributes, migrNoNameMapping, removeIRPCCustoFromERPackages, updatemxTNR. */
class MigrationJobsTest extends HostTest
{
    @Test
    void migrMValAttributesMakesTheRelationshipHeldAttributesMultivalue() throws Exception {
        // DemoTool holds a Colors too: both owners' Colors are migrated
        ((List<Object>) MQLCommand.find(context, "type", "VPLMtyp/DemoTool").get("immediateattribute.name")).add("VPLMatt/DemoTool/Colors");
        // Gives DemoTool its own Colors relationship, named by the same VPLMrel/<type>/<attribute>
        // pattern as the VPLMrel/DemoPart/Colors used in the transition below.
        context.list("admin").add(new HashMap<>(Map.of("admin", "relationship", "name", "VPLMrel/DemoTool/Colors")));
        assertEquals("0", execute("migrMValAttributes"));
        String script = takeScript("KWDDMAMigrMVal.mql");
        // The expected block for one attribute runs inside a transaction: detach the attribute,
        // rename it to temp_, copy it back under the old name, make the copy multivalue, and
        // reattach it. After the commit, the values move from the temp attribute through the
        // relationship, ordered by VPLMsys/RANK, with cleanup.
        assertTrue(script.contains("# treatement of VPLMatt/DemoPart/Colors in VPLMtyp/DemoPart;\nstart transaction;\n"
                + "mod type VPLMtyp/DemoPart remove attribute VPLMatt/DemoPart/Colors;\n"
                + "mod attribute VPLMatt/DemoPart/Colors name temp_VPLMatt/DemoPart/Colors;\n"
                + "copy attribute temp_VPLMatt/DemoPart/Colors VPLMatt/DemoPart/Colors;\n"
                + "mod attribute VPLMatt/DemoPart/Colors multivalue;\n"
                + "mod type VPLMtyp/DemoPart add attribute VPLMatt/DemoPart/Colors;\ncommit transaction;\n"
                + "transition attribute from temp_VPLMatt/DemoPart/Colors relationship VPLMrel/DemoPart/Colors orderby VPLMsys/RANK"
                + " to VPLMatt/DemoPart/Colors cleanup;\n"), script);
        // Interface and relationship owners get their attribute reattached too, not only types.
        assertTrue(script.contains("mod interface VPLMitf/DemoExt add attribute VPLMatt/DemoExt/Tags;"));
        assertTrue(script.contains("mod relationship VPLMrel/DemoLink add attribute VPLMatt/DemoLink/Notes;"));
        assertTrue(script.contains("delete rel VPLMrel/DemoTool/Sizes;"));
        assertTrue(script.contains("mod type VPLMtyp/DemoTool add attribute VPLMatt/DemoTool/Colors;"));
        // Weight is an attribute of DemoPart as well, so this guards against the job migrating
        // every attribute of a migrated owner.
        assertFalse(script.contains("Weight"));
        // The multivalue change for Sizes is checked in the echo, so it is expected to be run and
        // not only written.
        assertTrue(printed().contains("mql> mod attribute VPLMatt/DemoTool/Sizes multivalue\n"));
        assertEquals("FINISHED", emxPLMDictionaryProgram_mxJPO.getMigrationStatus(context, "KWDDMAMValAttributes"));
    }

    @Test
    void migrNoNameMappingRenamesThePackagesAndTheirMembers() throws Exception {
        // The script opens a single transaction and starts with the VPLMpac/ package renamed to
        // the part after its slash; the double space in the comment line is part of the expected
        // text.
        assertEquals("0", execute("migrNoNameMapping"));
        String script = takeScript("KWDDMAMigrNoName.mql");
        assertTrue(script.startsWith("start transaction;\n# treatement of the package  VPLMpac/DemoCusto;\n"
                + "modify package \"VPLMpac/DemoCusto\" name DemoCusto;\n"), script);
        assertTrue(script.contains("modify type \"VPLMtyp/DemoPart\" name DemoPart;\n"));
        assertTrue(script.contains("modify interface \"VPLMitf/DemoExt\" name DemoExt;\n"));
        assertTrue(script.contains("modify relationship \"VPLMrel/DemoLink\" name DemoLink;\n"));
        // An attribute moves in two steps. First its owner becomes the renamed type, which makes
        // its name DemoPart.VPLMatt/DemoPart/Weight; then it is renamed to Weight. The mapping
        // program then replaces the property built from the @-joined old name with
        // attribute_DemoPart.Weight.
        assertTrue(script.contains("modify attribute \"VPLMatt/DemoPart/Weight\" owner  type  DemoPart;\n"
                + "modify attribute \"DemoPart.VPLMatt/DemoPart/Weight\" name  Weight;\n"
                + "modify program \"eServiceSchemaVariableMapping.tcl\" add property attribute_DemoPart.Weight to attribute DemoPart.Weight"
                + " remove property \"attribute_VPLMatt@DemoPart@Weight\" to attribute DemoPart.Weight;\n"));
        assertTrue(script.contains("modify package \"VPLMpac/DemoTools\" name DemoTools;\n"));
        // CustoPack has no VPLMpac/ prefix and must not appear at all.
        assertFalse(script.contains("CustoPack"));
    }

    @Test
    void removeIRPCCustoFromERPackagesKeepsTheIRPCCustoPackages() throws Exception {
        assertEquals("0", execute("removeIRPCCustoFromERPackages"));
        // The dictionary reports every VPLMpac/ package as IRPCCusto, so those keep the property.
        // The exact equality proves that only CustoPack and CustoDocs are changed, inside one
        // transaction.
        assertEquals("start transaction;\nmodify package CustoPack remove property IRPCCusto;\n"
                + "modify package CustoDocs remove property IRPCCusto;\ncommit transaction;\n",
                takeScript("PLMDictionaryRemoveIRPCCUsto.mql"));
    }

    @Test
    void updatemxTNRRemovesThePortsConnectionsAndAggregatedTypes() throws Exception {
        assertEquals("true", execute("updatemxTNR"));
        // The exact equality fixes the whole single-line statement, including the space before its
        // closing semicolon.
        assertEquals("modify uniquekey mxTNR remove type \"MyPort\" remove type \"MyCnx\" remove type \"MyAggregated\" ;",
                takeScript("updatemxTNR.mql"));
        assertEquals("FINISHED", emxPLMDictionaryProgram_mxJPO.getMigrationStatus(context, "PLMDictionaryUpdatemxTNR"));
    }

    @Test
    void updatemxTNRWithNothingToRemoveSucceeds() throws Exception {
        // Leaving only types that are kept on mxTNR checks the empty case: the job must still
        // answer true and record FINISHED.
        MQLCommand.find(context, "uniquekey", "mxTNR").put("type", List.of("PLMCoreReference", "MyPlain"));
        assertEquals("true", execute("updatemxTNR"));
        assertEquals("FINISHED", emxPLMDictionaryProgram_mxJPO.getMigrationStatus(context, "PLMDictionaryUpdatemxTNR"));
    }

    @Test
    void aFinishedMigrationIsNotRunAgain() throws Exception {
        execute("migrMValAttributes");
        // The first run records FINISHED. Once its script is removed, the second run must write
        // none, which proves the status stops the job before any work.
        takeScript("KWDDMAMigrMVal.mql");
        assertEquals("0", execute("migrMValAttributes"));
        assertFalse(new File(TMP + "KWDDMAMMigration", "KWDDMAMigrMVal.mql").exists());

        // A status object built by hand, with the type, name, vault and status attribute, is
        // enough to make updatemxTNR skip its work.
        Map<String, Object> marker = new HashMap<>();
        marker.put("type", "VPLMDataMigration");
        marker.put("name", "PLMDictionaryUpdatemxTNR");
        marker.put("vault", "vplm");
        marker.put("attribute", new HashMap<>(Map.of("VPLMsys/MigrationStatus", "FINISHED")));
        context.list("businessobjects").add(marker);
        new File(TMP + "KWDDMAMMigration", "updatemxTNR.mql").delete();
        assertEquals("true", execute("updatemxTNR"));
        assertFalse(new File(TMP + "KWDDMAMMigration", "updatemxTNR.mql").exists());
        // No uniquekey statement may be echoed either, so nothing was run.
        assertFalse(printed().contains("mql> modify uniquekey"));
    }

    @Test
    void aMigrationRefusesAnActiveTransaction() throws Exception {
        // An open transaction must make the migration refuse to start. The shell hands the job's
        // Exception back wrapped in a MatrixException, whose message keeps the trailing space.
        context.start(true);
        MatrixException refused = assertThrows(MatrixException.class, () -> execute("migrNoNameMapping"));
        assertEquals("java.lang.Exception: TRANSACTION MUST NOT BE ALREADY STARTED!! ", refused.getMessage());
    }
}
