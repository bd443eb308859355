/* Stand-in for the ENOVIA host (stubs/): the public interface of the PLM dictionary. */
package com.dassault_systemes.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public interface IPLMDictionaryPublicItf
{
    void invalidate(Context context, int level, List<String> types) throws MatrixException;

    boolean isIRPCCustoPackage(Context context, String packageName, List<String> usedPackages) throws MatrixException;

    boolean isKindOfType(Context context, String type, String parentType) throws MatrixException;

    boolean isMayBeAggregated(Context context, String name, String adminType) throws MatrixException;
}
