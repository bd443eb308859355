/* The README's example (not part of the program): another JPO calling emxPLMDictionaryProgram's runCommand,
 * with packed arguments, and addBus. From the shell:
 *   execute program emxPLMDictionaryExample -method runCommand "MQL STATEMENTS" FILEPREFIX;
 *   execute program emxPLMDictionaryExample -method addBus "MQL STATEMENTS" FILENAME DIRNAME FOLDERNAME; */
import java.util.HashMap;

import matrix.db.Context;
import matrix.db.JPO;

public class emxPLMDictionaryExample_mxJPO
{
    public emxPLMDictionaryExample_mxJPO(Context context, String[] args) {
    }

    public String runCommand(Context context, String[] args) throws Exception {
        HashMap<String, String> programMap = new HashMap<String, String>();
        programMap.put("mqlCmd", args[0]);
        programMap.put("filePrefix", args[1]);
        return (String) JPO.invoke(context, "emxPLMDictionaryProgram", null, "runCommand", JPO.packArgs(programMap), String.class);
    }

    public int addBus(Context context, String[] args) throws Exception {
        new emxPLMDictionaryProgram_mxJPO(context, null).addBus(context, args[0], args[1], args[2], args[3]);
        return 0;
    }
}
