/* Stand-in for the ENOVIA host (stubs/): runs an MQL statement and returns its answer; an error throws. */
package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class MqlUtil
{
    // historyOff: the stand-in keeps no history
    public static String mqlCommand(Context context, String command, boolean historyOff, String... args) throws MatrixException {
        return MQLCommand.exec(context, command, args);
    }

    // historyOff and useArgs: the stand-in keeps no history and replaces $1... whenever args are given
    public static String mqlCommand(Context context, boolean historyOff, String command, boolean useArgs, String... args)
            throws MatrixException {
        return MQLCommand.exec(context, command, args);
    }
}
