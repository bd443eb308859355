/* Stand-in for the ENOVIA host (stubs/): a business object found by a Query, read and changed in the data. */
package matrix.db;

import java.util.Map;

import matrix.util.MatrixException;

public class BusinessObjectWithSelect extends BusinessObject
{
    private final Map<String, Object> object;
    private AttributeList pending = new AttributeList();

    public BusinessObjectWithSelect(Map<String, Object> object) {
        super((String) object.get("type"), (String) object.get("name"), (String) object.get("revision"), (String) object.get("vault"));
        this.object = object;
    }

    public String getSelectData(String select) {
        // Answers any selectable from the stored object, not only those the query selected, as the
        // host returns.
        return MQLCommand.selectFirst(object, select);
    }

    public void setAttributeValues(Context context, AttributeList attributes) {
        pending = attributes;
    }

    public void update(Context context) throws MatrixException {
        for (Attribute attribute : pending) {
            ((Map<String, Object>) object.get("attribute")).put(attribute.getName(), attribute.getValue());
        }
        pending = new AttributeList();
    }
}
