/* Stand-in for the ENOVIA host (stubs/): a query on the data's `paths` by type, vault and where expression. */
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class PathQuery
{
    private String pathType = "*";
    private String vaultPattern = "*";
    private String where = null;

    public void setPathType(String pathType) {
        this.pathType = pathType;
    }

    public void setVaultPattern(String vaultPattern) {
        this.vaultPattern = vaultPattern;
    }

    public void setWhereExpression(String where) {
        this.where = where;
    }

    // all the found paths at once; the selects are read from them on demand
    public PathQueryIterator getIterator(Context context, StringList selects, short pageSize, StringList relationshipSelects)
            throws MatrixException {
        List<PathWithSelect> found = new ArrayList<>();
        for (Map<String, Object> path : MQLCommand.filter(context, "paths", pathType, vaultPattern, where)) {
            found.add(new PathWithSelect(path));
        }
        return new PathQueryIterator(found);
    }
}
