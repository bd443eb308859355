/* Stand-in for the ENOVIA host (stubs/): business logics on types, answered from the data's `rules`
 * ({"RULE": {"ROLE": "ANSWER"}}). */
package com.dassault_systemes.iPLMBusinessLogicsOnTypes;

import java.util.Map;

import com.dassault_systemes.knowledge_itfs.IKweInstance;

import matrix.db.Context;
import matrix.util.MatrixException;

public class PLMBusinessLogicsOnTypes
{
    public interface IBuildBRArguments
    {
        IKweInstance buildContext() throws MatrixException;

        void updateFact(IKweInstance cntxtInstanceFact);
    }

    // 0 and the rule's answer for the context's role in out[0][1]; 1 when the rule has none
    public static int executeComputationServiceOnTypeBL(Context context, IBuildBRArguments arguments, String rule, String type,
            Object[][] in, Object[][] out) throws MatrixException {
        arguments.updateFact(arguments.buildContext());
        Object rules = context.get("rules");
        Object answers = rules instanceof Map ? ((Map) rules).get(rule) : null;
        Object answer = answers instanceof Map ? ((Map) answers).get(context.getRole()) : null;
        if ( answer == null ) {
            return 1;
        }
        out[0][1] = answer;
        return 0;
    }
}
