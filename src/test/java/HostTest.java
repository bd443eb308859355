import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import matrix.db.Context;
import matrix.db.MQLCommand;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/* The tests' host: a session of the stand-in on stubs/demo.json, its MQL shell, and what the jobs print (out and err). */
abstract class HostTest
{
    protected static final String TMP = System.getProperty("java.io.tmpdir") + File.separator;
    protected Context context;
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    @BeforeEach
    void startSession() throws Exception {
        // Each test reads stubs/demo.json afresh, so changes a test makes to the data do not reach
        // the next test.
        context = new Context(new FileReader("stubs/demo.json"));
        // Autoflush and one shared stream keep out and err in the order they were written.
        System.setOut(new PrintStream(printed, true));
        System.setErr(System.out);
    }

    @AfterEach
    void endSession() {
        // Restored so that output after the test is no longer captured.
        System.setOut(stdout);
        System.setErr(stderr);
    }

    /**
     * A session on inline JSON for cases the demo data lacks; it replaces the context only for the
     * test that assigns it.
     */
    protected static Context session(String json) {
        return new Context(new StringReader(json));
    }

    // the method run as an administrator runs it from the MQL shell
    protected String execute(String methodAndArgs) throws Exception {
        return MQLCommand.exec(context, "execute program emxPLMDictionaryProgram -method " + methodAndArgs + ";", new String[0]);
    }

    protected String printed() {
        return printed.toString();
    }

    // a script of KWDDMAMMigration/, removed so that a run that writes none shows
    protected static String takeScript(String name) throws Exception {
        // Files.readAllBytes throws when the job wrote no such script, which fails the calling
        // test.
        File script = new File(TMP + "KWDDMAMMigration", name);
        String text = new String(Files.readAllBytes(script.toPath()), "UTF-8");
        script.delete();
        return text;
    }
}
