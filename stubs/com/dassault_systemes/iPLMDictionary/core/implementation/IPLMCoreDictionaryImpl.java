/* Stand-in for the ENOVIA host (stubs/): the PLM dictionary, read from the data's admin objects. */
package com.dassault_systemes.iPLMDictionary.core.implementation;

import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.json.Json;

import com.dassault_systemes.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.dassault_systemes.knowledge_itfs.IKweInstance;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class IPLMCoreDictionaryImpl implements IPLMDictionaryPublicItf
{
    // the stand-in caches nothing: it says it was asked
    public void invalidate(Context context, int level, List<String> types) {
        System.out.println("PLMDictionary: cache invalidated (level " + level + ")");
    }

    // a package of the VPLMpac/ domain is an IRPCCusto package
    public boolean isIRPCCustoPackage(Context context, String packageName, List<String> usedPackages) {
        return packageName.startsWith("VPLMpac/");
    }

    // follows the type's `derived` up to its root
    public boolean isKindOfType(Context context, String type, String parentType) {
        for (String kind = type; kind != null; ) {
            if ( kind.equals(parentType) ) {
                return true;
            }
            Map<String, Object> object = MQLCommand.find(context, "type", kind);
            kind = object == null ? null : (String) object.get("derived");
        }
        return false;
    }

    public boolean isMayBeAggregated(Context context, String name, String adminType) {
        Map<String, Object> object = MQLCommand.find(context, adminType, name);
        return object != null && Boolean.parseBoolean(String.valueOf(object.get("mayBeAggregated")));
    }

    // writes the admin objects named in packages or types (all of them when both are empty) as a JSON array
    public void buildDefinitionStream(Context context, List<String> packages, List<String> types, Writer writer,
            boolean withProperties) throws MatrixException {
        List<Object> objects = new ArrayList<>();
        for (Map<String, Object> object : context.list("admin")) {
            if ( (packages.isEmpty() && types.isEmpty()) || packages.contains(object.get("name")) || types.contains(object.get("name")) ) {
                objects.add(object);
            }
        }
        Json.createWriter(writer).writeArray(Json.createArrayBuilder(objects).build());
    }

    // the knowledge instance of a rule's context: the stand-in's rules read their facts from the Context itself
    public static IKweInstance computeKweInstanceFromContext(Context context, String contextType, String rule) throws MatrixException {
        return new IKweInstance() {
        };
    }
}
