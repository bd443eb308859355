/* Stand-in for the ENOVIA host (stubs/): an attribute's type, by name. */
package matrix.db;

public class AttributeType
{
    private final String name;

    public AttributeType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
