/* Stand-in for the ENOVIA host (stubs/): a list of String. */
package matrix.util;

import java.util.ArrayList;

public class StringList extends ArrayList<String>
{
}
