/* Stand-in for the ENOVIA host (stubs/): the vault of a context. */
package matrix.db;

public class Vault
{
    private final String name;

    public Vault(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
