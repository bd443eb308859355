/* Stand-in for the ENOVIA host (stubs/): the paths a PathQuery found. */
package matrix.db;

import java.util.Iterator;
import java.util.List;

public class PathQueryIterator
{
    private final Iterator<PathWithSelect> paths;

    public PathQueryIterator(List<PathWithSelect> paths) {
        this.paths = paths.iterator();
    }

    public boolean hasNext() {
        return paths.hasNext();
    }

    public PathWithSelect next() {
        return paths.next();
    }

    public void close() {
        // nothing held on the server
    }
}
