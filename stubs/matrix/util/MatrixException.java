/* Stand-in for the ENOVIA host (stubs/): the error of the host's calls. */
package matrix.util;

public class MatrixException extends Exception
{
    public MatrixException() {
    }

    public MatrixException(String message) {
        super(message);
    }
}
