/* Stand-in for the ENOVIA host (stubs/): a session on the host's data, a JSON file (see stubs/demo.json).
 * Changes stay in memory; the file is never written back. */
package matrix.db;

import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonString;
import javax.json.JsonValue;

public class Context
{
    private static int sessions = 0;

    private final Map<String, Object> data;
    private final String user;
    private final String sessionId = "session" + (++sessions);
    private final String role;
    private final String tenant;
    private String vault;
    private String application;
    private boolean transactionActive = false;

    public Context(Reader json) {
        this((Map<String, Object>) toJava(Json.createReader(json).readObject()), null);
    }

    // a new session on the same data, for that user (the data's own when null)
    public Context(Map<String, Object> data, String user) {
        this.data = data;
        Map<String, Object> session = (Map<String, Object>) data.getOrDefault("context", new HashMap<>());
        this.user = user != null ? user : (String) session.get("user");
        this.role = (String) session.get("role");
        this.vault = (String) session.get("vault");
        this.tenant = (String) session.get("tenant");
    }

    private static Object toJava(JsonValue value) {
        switch (value.getValueType()) {
            case OBJECT:
                Map<String, Object> map = new LinkedHashMap<>();
                ((JsonObject) value).forEach((key, item) -> map.put(key, toJava(item)));
                return map;
            case ARRAY:
                List<Object> list = new ArrayList<>();
                ((JsonArray) value).forEach(item -> list.add(toJava(item)));
                return list;
            case STRING:
                return ((JsonString) value).getString();
            case TRUE:
                return true;
            case FALSE:
                return false;
            case NULL:
                return null;
            default:
                return value.toString();
        }
    }

    // the data's value under key: "rules", "ftsurl"...
    public Object get(String key) {
        return data.get(key);
    }

    // the data's list under key: "admin", "businessobjects", "paths"...
    public List<Map<String, Object>> list(String key) {
        return (List<Map<String, Object>>) data.computeIfAbsent(key, k -> new ArrayList<>());
    }

    public Map<String, Object> getData() {
        return data;
    }

    public boolean isTransactionActive() {
        return transactionActive;
    }

    /**
     * The update flag is ignored in this stub, while the ENOVIA Context uses it to choose between
     * an update and a read-only transaction.
     */
    public void start(boolean update) {
        transactionActive = true;
    }

    public void start(boolean update, boolean wait, boolean history) {
        transactionActive = true;
    }

    public void commit() {
        transactionActive = false;
    }

    /**
     * Only the flag is cleared here, so edits made to the data since start stay in place, unlike
     * ENOVIA, where abort rolls the transaction back.
     */
    public void abort() {
        transactionActive = false;
    }

    // ends a read-only transaction
    public void resume() {
        transactionActive = false;
    }

    public String getUser() {
        return user;
    }

    public String getRole() {
        return role;
    }

    public Vault getVault() {
        return new Vault(vault);
    }

    public void resetVault(String vault) {
        this.vault = vault;
    }

    public String getTenant() {
        return tenant;
    }

    public String getApplication() {
        return application;
    }

    public void setApplication(String application) {
        this.application = application;
    }

    public Session getSession() {
        return new Session(sessionId);
    }
}
