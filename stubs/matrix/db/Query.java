/* Stand-in for the ENOVIA host (stubs/): a query on the data's `businessobjects` by type, vault and where expression. */
package matrix.db;

import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class Query
{
    private String vaultPattern = "*";
    private String type = "*";
    private String where = null;

    public void open(Context context) {
        // the stand-in has no query to open on the server
    }

    public void setVaultPattern(String vaultPattern) {
        this.vaultPattern = vaultPattern;
    }

    public void setBusinessObjectType(String type) {
        this.type = type;
    }

    public void setWhereExpression(String where) {
        this.where = where;
    }

    public void setExpandType(boolean expandType) {
        // the data's business object types have no sub-types
    }

    // the selects are read from the found objects on demand
    public BusinessObjectWithSelectList selectTmp(Context context, StringList selects) throws MatrixException {
        BusinessObjectWithSelectList found = new BusinessObjectWithSelectList();
        for (Map<String, Object> object : MQLCommand.filter(context, "businessobjects", type, vaultPattern, where)) {
            found.add(new BusinessObjectWithSelect(object));
        }
        return found;
    }
}
