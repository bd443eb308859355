/* Stand-in for the ENOVIA host (stubs/): the business objects a Query found. */
package matrix.db;

import java.util.ArrayList;

public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect>
{
    public BusinessObjectWithSelect getElement(int index) {
        return get(index);
    }
}
