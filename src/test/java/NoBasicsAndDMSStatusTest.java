/*
 * Checks migrNoBasicsMapping, which rewrites the SyncSpec attribute of the data's paths and
 * reports each impacted one, and removeDMSStatus, which removes the DMSStatus property from admin
 * objects. Results are read back in three ways: from the session's paths through syncSpec, from
 * the reports and echoes in printed(), and from whether a transaction is still active after the
 * run.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import matrix.db.MQLCommand;

import org.junit.jupiter.api.Test;

/* migrNoBasicsMapping (with -check) and removeDMSStatus. */
class NoBasicsAndDMSStatusTest extends HostTest
{
    /**
     * Returns the first SyncSpec value of the path with the given id, or null when no path in the
     * data has that id.
     */
    private String syncSpec(String id) {
        for (Map<String, Object> path : context.list("paths")) {
            if ( id.equals(path.get("id")) ) {
                return MQLCommand.selectFirst(path, "attribute[SyncSpec]");
            }
        }
        return null;
    }

    @Test
    void migrNoBasicsMappingMapsTheSyncSpecs() throws Exception {
        assertEquals("0", execute("migrNoBasicsMapping"));
        // SR-0001 changes from V_user,V_organization to owner,organization, and exactly two paths
        // are reported as impacted.
        assertTrue(printed().contains("Impact in SR-0001. New content=owner,organization\n"
                + "Impact in SR-0002. New content=originated>majorrevision\n # of impacted SRs  2/3."), printed());
        assertEquals("owner,organization", syncSpec("SR-0001"));
        assertEquals("originated>majorrevision", syncSpec("SR-0002"));
        // SR-0005 and SR-0006 still hold V_user and V_project, so not every V_ value is rewritten.
        assertEquals("Weight", syncSpec("SR-0003"));
        assertEquals("V_user", syncSpec("SR-0005"));
        assertEquals("V_project", syncSpec("SR-0006"));
        assertEquals("FINISHED", emxPLMDictionaryProgram_mxJPO.getMigrationStatus(context, "PLMDictionaryNoBasicsMapping"));
        // The job must close the transaction it opened.
        assertFalse(context.isTransactionActive());
    }

    @Test
    void migrNoBasicsMappingReportsAPathItCannotUpdate() throws Exception {
        // A copy of the first path without an id cannot be updated. The report then shows an empty
        // name, hence the two spaces after "update", and the job answers 1 with its failure count.
        Map<String, Object> path = new HashMap<>(context.list("paths").get(0));
        path.remove("id");
        context.list("paths").add(path);
        assertEquals("1", execute("migrNoBasicsMapping"));
        assertTrue(printed().contains("ERROR, fail to update  with owner,organization"), printed());
        assertTrue(printed().contains("1 failures on 3"));
    }

    @Test
    void migrNoBasicsMappingCheckChangesNothing() throws Exception {
        // -check prints the same impacts but must leave SR-0001 at its old value and record no
        // status object.
        assertEquals("0", execute("migrNoBasicsMapping -check"));
        assertTrue(printed().contains("Impact in SR-0002. New content=originated>majorrevision\n # of impacted SRs  2/3."), printed());
        assertEquals("V_user,V_organization", syncSpec("SR-0001"));
        assertTrue(context.list("businessobjects").stream().noneMatch(bo -> "PLMDictionaryNoBasicsMapping".equals(bo.get("name"))));
    }

    @Test
    void removeDMSStatusRemovesEachProperty() throws Exception {
        // The job answers an empty string, and each of the type, relationship and interface
        // holding DMSStatus gets its own remove statement.
        assertEquals("", execute("removeDMSStatus"));
        assertTrue(printed().contains("mql> modify type \"MyPlain\" remove property DMSStatus\n"), printed());
        assertTrue(printed().contains("mql> modify relationship \"VPLMrel/DemoLink\" remove property DMSStatus\n"));
        assertTrue(printed().contains("mql> modify interface \"VPLMitf/DemoExt\" remove property DMSStatus\n"));
        assertTrue(printed().contains("[Running command to remove DMSStatus]:>> ended successfully."));
        assertFalse(context.isTransactionActive());
    }

    @Test
    void removeDMSStatusWithoutAnyPropertyDoesNothing() throws Exception {
        // The only object carries a different property, so there is nothing to remove: no
        // statement is echoed and no transaction is left open.
        context = session("{\"admin\": [{\"admin\": \"type\", \"name\": \"MyPlain\", \"property\": {\"IRPCCusto\": \"TRUE\"}}]}");
        assertEquals("", execute("removeDMSStatus"));
        assertTrue(printed().contains("[Running command to remove DMSStatus]:>> finished without any action."));
        assertFalse(printed().contains("mql>"));
        assertFalse(context.isTransactionActive());
    }
}
