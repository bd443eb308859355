/* Stand-in for the ENOVIA host (stubs/): a path found by a PathQuery. */
package matrix.db;

import java.util.Map;

public class PathWithSelect
{
    private final Map<String, Object> path;

    public PathWithSelect(Map<String, Object> path) {
        this.path = path;
    }

    public String getSelectData(String select) {
        return MQLCommand.selectFirst(path, select);
    }
}
