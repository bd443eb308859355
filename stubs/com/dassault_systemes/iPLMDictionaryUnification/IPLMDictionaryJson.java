/* Stand-in for the ENOVIA host (stubs/): the compiled dictionary as JSON, and the files it is written to. */
package com.dassault_systemes.iPLMDictionaryUnification;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import matrix.db.Context;
import matrix.db.MQLCommand;

public class IPLMDictionaryJson
{
    private final Context context;

    public IPLMDictionaryJson(Context context) {
        this.context = context;
    }

    // scope OOTB: the non-custom packages with their members, {"PACKAGE": ["type X", ...]}; other scopes: the custom ones
    public JsonObject jsonify(String scope, String tenant) {
        JsonObjectBuilder packages = Json.createObjectBuilder();
        for (Map<String, Object> object : MQLCommand.admins(context, "package")) {
            if ( Boolean.parseBoolean(MQLCommand.selectFirst(object, "custom")) != "OOTB".equals(scope) ) {
                packages.add((String) object.get("name"), Json.createArrayBuilder(MQLCommand.select(object, "member")));
            }
        }
        return packages.build();
    }

    // kept in the data, under `dictionaries`
    public void createJsonObjectInDatabase(JsonObject dictionary, String scope, String tenant) {
        Map<String, Object> stored = new HashMap<>();
        stored.put("scope", scope);
        stored.put("json", dictionary.toString());
        context.list("dictionaries").add(stored);
    }

    // <temp folder>/PLMDictionary/COF<scope>.json
    public String getDictionaryPath(String scope, boolean createFolder) {
        File folder = new File(System.getProperty("java.io.tmpdir"), "PLMDictionary");
        if ( createFolder ) {
            folder.mkdirs();
        }
        return new File(folder, "COF" + scope + ".json").getPath();
    }

    public void writeToJsonFile(String path, JsonObject dictionary, boolean append) throws IOException {
        try (Writer writer = new FileWriter(path, StandardCharsets.UTF_8, append)) {
            Json.createWriter(writer).writeObject(dictionary);
        }
    }

    // writes the file in the temp folder and returns its absolute path
    public static String writeToMqlFile(String fileName, String content) throws IOException {
        File file = new File(System.getProperty("java.io.tmpdir"), fileName);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file.getAbsolutePath();
    }
}
