/* Stand-in for the ENOVIA host (stubs/): JPO arguments and calls. Packed arguments are one serialized object;
 * invoke constructs PROGRAM_mxJPO(Context, String[]) and calls METHOD(Context, String[]) by reflection. */
package matrix.db;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Base64;

import matrix.util.MatrixException;

public class JPO
{
    public static String[] packArgs(Object args) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(args);
        }
        return new String[] { Base64.getEncoder().encodeToString(bytes.toByteArray()) };
    }

    public static Object unpackArgs(String[] args) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(args[0])))) {
            return in.readObject();
        }
    }

    public static Object invoke(Context context, String program, String[] initArgs, String method, String[] args,
            Class<?> returnType) throws MatrixException {
        try {
            Class<?> jpo = Class.forName(program + "_mxJPO");
            Object instance = jpo.getConstructor(Context.class, String[].class).newInstance(context, initArgs);
            return returnType.cast(jpo.getMethod(method, Context.class, String[].class).invoke(instance, context, args));
        }
        catch ( InvocationTargetException e ) {
            throw (MatrixException) new MatrixException(e.getCause().toString()).initCause(e.getCause());
        }
        catch ( ReflectiveOperationException e ) {
            throw new MatrixException("cannot invoke " + program + " " + method + ": " + e);
        }
    }
}
