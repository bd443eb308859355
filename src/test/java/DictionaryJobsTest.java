/*
 * Checks the dictionary jobs of emxPLMDictionaryProgram. Each job is run one of three ways:
 * through the MQL shell with execute, through JPO.invoke with packed arguments, or by calling
 * addBus directly. The test then reads the returned string, the output captured by printed(), and
 * the files written under the temp folder. Each test starts from a new Context read from
 * stubs/demo.json, which HostTest sets up before the test.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.HashMap;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;

import matrix.db.JPO;
import matrix.util.MatrixException;

import org.junit.jupiter.api.Test;

/* invalidateCache, buildDefinitionstream, compileOOTBDictionary, runCommand and addBus. */
class DictionaryJobsTest extends HostTest
{
    @Test
    void invalidateCacheReachesTheDictionary() throws Exception {
        assertEquals("0", execute("invalidateCache"));
        // The dictionary's invalidate prints its level line first, so the indexOf comparison
        // checks that the job's reset message comes after it, not merely that both appear.
        int invalidated = printed().indexOf("PLMDictionary: cache invalidated (level 3)");
        assertTrue(invalidated >= 0 && printed().indexOf("INFO: PLMDictionary cache reseted.") > invalidated, printed());
    }

    @Test
    void buildDefinitionstreamReturnsEveryAdminObject() throws Exception {
        JsonArray stream = Json.createReader(new StringReader(execute("buildDefinitionstream"))).readArray();
        // The sizes match only when the job passes empty package and type lists, because
        // buildDefinitionStream then writes every admin object of the data.
        assertEquals(context.list("admin").size(), stream.size());
        assertEquals("mxTNR", stream.getJsonObject(stream.size() - 1).getString("name"));
    }

    @Test
    void compileOOTBDictionaryWritesTheNonCustomPackages() throws Exception {
        File cof = new File(TMP + "PLMDictionary", "COFOOTB.json");
        // Deleting the file first makes the read below prove that this run wrote it.
        cof.delete();
        assertEquals("true", execute("compileOOTBDictionary"));
        JsonObject compiled = Json.createReader(new FileReader(cof)).readObject();
        // jsonify with scope OOTB keeps only the packages whose custom value is not true, so
        // CustoPack-style packages must be absent from the keys.
        assertEquals("[PLMCORE, PRODUCTCFG]", compiled.keySet().toString());
        // Index 3 is the fourth member listed for PLMCORE.
        assertEquals("type MyPort", compiled.getJsonArray("PLMCORE").getString(3));

        // With a custom package as the only one, jsonify for OOTB finds nothing, and the job is
        // expected to answer false.
        context = session("{\"admin\": [{\"admin\": \"package\", \"name\": \"CustoPack\", \"custom\": true}]}");
        assertEquals("false", execute("compileOOTBDictionary"));
    }

    @Test
    void runCommandRunsItsFileWithPackedArgs() throws Exception {
        HashMap<String, String> programMap = new HashMap<String, String>();
        // The two statements are joined by a semicolon and a newline; the echo below shows each
        // one run on its own, without its semicolon and with its quotes kept.
        programMap.put("mqlCmd", "modify type \"MyPlain\" remove property DMSStatus;\nmodify type MyCnx add property X;");
        programMap.put("filePrefix", "RunCommandTest");
        Object answer = JPO.invoke(context, "emxPLMDictionaryProgram", null, "runCommand", JPO.packArgs(programMap), String.class);
        assertEquals("", answer);
        assertTrue(printed().contains("mql> modify type \"MyPlain\" remove property DMSStatus\nmql> modify type MyCnx add property X\n"), printed());
        // Files left by earlier runs also match this name pattern, so only at least one file is
        // required.
        File[] files = new File(TMP).listFiles((dir, name) -> name.matches("PLMDictionaryMainTenant_[-_.0-9]+_RunCommandTest\\.mql"));
        assertTrue(files.length > 0);

        // An empty command must be refused with the error string.
        programMap.put("mqlCmd", "");
        answer = JPO.invoke(context, "emxPLMDictionaryProgram", null, "runCommand", JPO.packArgs(programMap), String.class);
        assertEquals(">>ERROR<< Command not executed", answer);
        // Splitting on the echo marker gives one more piece than there are echoes, for example 3
        // pieces for 2 echoes. The count staying at the first call's two proves the refused call
        // ran nothing.
        assertEquals(2, printed().split("mql> ").length - 1);
    }

    @Test
    void addBusWritesAndRunsItsTransportFile() throws Exception {
        // The directory and folder arguments nest as AddBusTest/Sub under the temp folder, and the
        // file is deleted so the read below sees this run's content.
        File transport = new File(TMP + "AddBusTest" + File.separator + "Sub", "transport.mql");
        transport.delete();
        emxPLMDictionaryProgram_mxJPO program = new emxPLMDictionaryProgram_mxJPO(context, null);
        program.addBus(context, "modify type MyPort add property Y;", "transport.mql", "AddBusTest", "Sub");
        // The file holds the command exactly as given, with no added newline.
        assertEquals("modify type MyPort add property Y;", new String(Files.readAllBytes(transport.toPath()), "UTF-8"));
        assertTrue(printed().contains("mql> modify type MyPort add property Y\n"), printed());

        // A statement naming an unknown path must make addBus throw the MatrixException, whose
        // message names the bad token.
        MatrixException failed = assertThrows(MatrixException.class,
                () -> program.addBus(context, "mod path NOPE SyncSpec x;", "transport.mql", "AddBusTest", "Sub"));
        assertTrue(failed.getMessage().contains("NOPE"));
    }
}
