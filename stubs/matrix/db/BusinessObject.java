/* Stand-in for the ENOVIA host (stubs/): a business object of the data's `businessobjects`. */
package matrix.db;

import java.util.LinkedHashMap;
import java.util.Map;

import matrix.util.MatrixException;

public class BusinessObject
{
    protected final String type;
    protected final String name;
    protected final String revision;
    protected final String vault;

    public BusinessObject(String type, String name, String revision, String vault) {
        this.type = type;
        this.name = name;
        this.revision = revision;
        this.vault = vault;
    }

    // adds the object to the data, in vault when given, else in the object's own
    public void create(Context context, String policy, String vault, AttributeList attributes) throws MatrixException {
        Map<String, Object> object = new LinkedHashMap<>();
        object.put("type", type);
        object.put("name", name);
        object.put("revision", revision);
        object.put("vault", vault != null ? vault : this.vault);
        object.put("policy", policy);
        Map<String, Object> values = new LinkedHashMap<>();
        for (Attribute attribute : attributes) {
            values.put(attribute.getName(), attribute.getValue());
        }
        object.put("attribute", values);
        context.list("businessobjects").add(object);
    }
}
