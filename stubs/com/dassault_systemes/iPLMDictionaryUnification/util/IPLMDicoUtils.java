/* Stand-in for the ENOVIA host (stubs/): dictionary utilities behind propagateProperties and getTypesExt. */
package com.dassault_systemes.iPLMDictionaryUnification.util;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;

import matrix.db.Context;
import matrix.db.MQLCommand;

public class IPLMDicoUtils
{
    // a line per type (all the data's types when types is null); succeeded is false when a type is unknown
    public static Map<String, Object> propagateProperties(Map<String, Object> result, Context context, PrintWriter out,
            List<String> types, int mode, boolean isAdmin) {
        boolean succeeded = true;
        List<String> known = names(context, "type");
        for (String type : types == null ? known : types) {
            if ( known.contains(type) ) {
                out.println("properties propagated to type " + type + " (mode " + mode + ", admin " + isAdmin + ")");
            }
            else {
                out.println("unknown type " + type);
                succeeded = false;
            }
        }
        result.put("succeeded", succeeded);
        return result;
    }

    // a context of User Agent on the same data when asAdmin, else the context itself
    public static Context myWidgetAuthenticate(Context context, boolean asAdmin) {
        return asAdmin ? new Context(context.getData(), "User Agent") : context;
    }

    // Result: {"user": ..., "language": ..., "types": [...], "interfaces": [...]} of the data
    public static Map<String, Object> getTypesExt(Context context, String language, boolean store, String ftsUrl, Object options) {
        Map<String, Object> result = new HashMap<>();
        result.put("Result", Json.createObjectBuilder()
                .add("user", context.getUser())
                .add("language", language)
                .add("types", Json.createArrayBuilder(names(context, "type")))
                .add("interfaces", Json.createArrayBuilder(names(context, "interface")))
                .build().toString());
        return result;
    }

    public static String getFTSURL(Context context) {
        return (String) context.get("ftsurl");
    }

    private static List<String> names(Context context, String admin) {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> object : MQLCommand.admins(context, admin)) {
            names.add((String) object.get("name"));
        }
        return names;
    }
}
