/* Stand-in for the ENOVIA host (stubs/): an MQL statement built by append, run by mql or tokenizedMql,
 * which empty it. */
package com.dassault_systemes.iPLMDictionaryUnification.implementation.m1;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class IPLMDictionaryMqlCommand
{
    private final StringBuilder statement = new StringBuilder();

    public void append(String text) {
        statement.append(text);
    }

    public String mql(Context context) throws MatrixException {
        String text = statement.toString();
        statement.setLength(0);
        return MQLCommand.exec(context, text, new String[0]);
    }

    // the answer split on | and newlines
    public List<String> tokenizedMql(Context context) throws MatrixException {
        return tokenizedMql(context, "|\n");
    }

    // the answer split on the separator's characters, empty tokens dropped
    public List<String> tokenizedMql(Context context, String separator) throws MatrixException {
        List<String> tokens = new ArrayList<>();
        StringTokenizer answer = new StringTokenizer(mql(context), separator);
        while ( answer.hasMoreTokens() ) {
            tokens.add(answer.nextToken());
        }
        return tokens;
    }
}
