/* Stand-in for the ENOVIA host (stubs/): its MQL, interpreted over the data of a Context, and the MQL shell.
 * Queries (list, print) answer from the data; `mod path` and `run FILE` are carried out; every other statement
 * (modify, copy, delete, transition, transactions, # lines) is printed as the journal line `mql> STATEMENT` and
 * applies no schema change.
 * Shell: java matrix.db.MQLCommand DATA.json "STATEMENT;" ...  (one session for all the statements) */
package matrix.db;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import matrix.util.MatrixException;

public class MQLCommand
{
    private static final Pattern TOKEN = Pattern.compile("'([^']*)'|\"([^\"]*)\"|(\\S+)");
    private static final Pattern INDEXED = Pattern.compile("(\\w+)\\[(.*)\\](\\.value)?");
    private static final Pattern COMPARISON = Pattern.compile("(.+?)\\s*(==|!=)\\s*(.*)");
    private static final List<String> KEYWORDS = Arrays.asList("where", "select", "dump");

    private String error = "";

    public static void main(String[] args) throws Exception {
        Context context = new Context(new FileReader(args[0]));
        for (int i = 1; i < args.length; i++) {
            try {
                String answer = exec(context, args[i], new String[0]);
                if (!answer.isEmpty()) {
                    System.out.println(answer);
                }
            }
            catch ( MatrixException e ) {
                System.out.println("Error: " + e.getMessage());
            }
        }
    }

    public void open(Context context) {
        // the stand-in has no connection to open
    }

    public boolean executeCommand(Context context, String command, String[] args) {
        try {
            exec(context, command, args);
            error = "";
            return true;
        }
        catch ( MatrixException e ) {
            error = e.getMessage();
            return false;
        }
    }

    public String getError() {
        return error;
    }

    // runs one statement; $1, $2... are replaced by args token by token
    public static String exec(Context context, String command, String[] args) throws MatrixException {
        String statement = command.trim().replaceAll("[;\\s]+$", "");
        List<String> t = new ArrayList<>();
        Matcher m = TOKEN.matcher(statement);
        while (m.find()) {
            String token = m.group(1) != null ? m.group(1) : m.group(2) != null ? m.group(2) : m.group(3);
            int n = token.matches("\\$\\d+") ? Integer.parseInt(token.substring(1)) : 0;
            t.add(n > 0 && n <= args.length ? args[n - 1] : token);
        }
        String verb = t.isEmpty() ? "" : t.get(0);
        if ( verb.equals("list") && t.size() == 4 && t.get(1).equals("property") ) {
            return listProperty(context, t.get(3));
        }
        if ( verb.equals("print") && t.size() == 2 && t.get(1).equals("context") ) {
            return "context user " + context.getUser() + " role " + context.getRole() + " vault " + context.getVault().getName();
        }
        if ( verb.equals("list") || verb.equals("print") ) {
            return query(context, t, verb.equals("print"));
        }
        if ( verb.equals("run") && t.size() == 2 ) {
            String script;
            try {
                script = new String(Files.readAllBytes(Paths.get(t.get(1))), "UTF-8");
            }
            catch ( IOException e ) {
                throw new MatrixException("cannot read file " + t.get(1) + ": " + e);
            }
            for (String line : script.split(";")) {
                if ( !line.trim().isEmpty() ) {
                    exec(context, line, new String[0]);
                }
            }
            return "";
        }
        if ( (verb.equals("mod") || verb.equals("modify")) && t.size() == 5 && t.get(1).equals("path") ) {
            for (Map<String, Object> path : context.list("paths")) {
                if ( t.get(2).equals(path.get("id")) ) {
                    ((Map<String, Object>) path.get("attribute")).put(t.get(3), t.get(4));
                    return "";
                }
            }
            throw new MatrixException("path '" + t.get(2) + "' does not exist");
        }
        if ( verb.equals("execute") && t.size() >= 5 && t.get(1).equals("program") && t.get(3).equals("-method") ) {
            String[] jpoArgs = t.subList(5, t.size()).toArray(new String[0]);
            Object result = JPO.invoke(context, t.get(2), new String[0], t.get(4), jpoArgs, Object.class);
            return result == null ? "" : result instanceof byte[] ? new String((byte[]) result) : String.valueOf(result);
        }
        for (int i = args.length; i > 0; i--) {
            statement = statement.replace("$" + i, args[i - 1]);
        }
        System.out.println("mql> " + statement);
        return "";
    }

    // list ADMIN [PATTERN] [where EXPR] [select F... [dump [SEP]]], print ADMIN NAME select F... dump SEP
    private static String query(Context context, List<String> t, boolean print) throws MatrixException {
        String admin = t.get(1);
        String pattern = "*";
        String where = null;
        String separator = null;
        List<String> fields = new ArrayList<>();
        int i = 2;
        if ( t.size() > 2 && !KEYWORDS.contains(t.get(2)) ) {
            pattern = t.get(i++);
        }
        for (; i < t.size(); i++) {
            if ( t.get(i).equals("where") && i + 1 < t.size() ) {
                where = t.get(++i);
            }
            else if ( t.get(i).equals("dump") ) {
                separator = i + 1 < t.size() ? t.get(++i) : ",";
            }
            else if ( !t.get(i).equals("select") ) {
                fields.add(t.get(i));
            }
        }
        List<String> lines = new ArrayList<>();
        for (Map<String, Object> object : admins(context, admin)) {
            String name = (String) object.get("name");
            if ( !glob(pattern, name) || (where != null && !matches(object, where)) ) {
                continue;
            }
            List<String> values = new ArrayList<>();
            for (String field : fields) {
                for (String value : select(object, field)) {
                    values.add(separator != null ? value : "    " + field + " = " + value);
                }
            }
            if ( fields.isEmpty() ) {
                lines.add(name);
            }
            else if ( separator != null ) {
                lines.add(String.join(separator, values));
            }
            else {
                lines.add(admin + " " + name + (values.isEmpty() ? "" : "\n" + String.join("\n", values)));
            }
        }
        if ( print && lines.isEmpty() ) {
            throw new MatrixException(admin + " '" + pattern + "' does not exist");
        }
        return String.join("\n", lines);
    }

    // list property name P: one line per admin object holding P
    private static String listProperty(Context context, String property) {
        List<String> lines = new ArrayList<>();
        for (Map<String, Object> object : context.list("admin")) {
            Object properties = object.get("property");
            if ( properties instanceof Map && ((Map) properties).containsKey(property) ) {
                lines.add(property + " on " + object.get("admin") + " " + object.get("name") + " value " + ((Map) properties).get(property));
            }
        }
        return String.join("\n", lines);
    }

    // the admin objects of a kind (package, type, interface, relationship, attribute, uniquekey)
    public static List<Map<String, Object>> admins(Context context, String admin) {
        List<Map<String, Object>> objects = new ArrayList<>();
        for (Map<String, Object> object : context.list("admin")) {
            if ( admin.equals(object.get("admin")) ) {
                objects.add(object);
            }
        }
        return objects;
    }

    // the admin object of that kind and name, or null
    public static Map<String, Object> find(Context context, String admin, String name) {
        for (Map<String, Object> object : admins(context, admin)) {
            if ( name.equals(object.get("name")) ) {
                return object;
            }
        }
        return null;
    }

    // the objects of the data's list under key whose type and vault match the patterns and that meet where (when given)
    public static List<Map<String, Object>> filter(Context context, String key, String type, String vaultPattern, String where) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> object : context.list(key)) {
            if ( glob(type, (String) object.get("type")) && glob(vaultPattern, (String) object.get("vault"))
                    && (where == null || matches(object, where)) ) {
                found.add(object);
            }
        }
        return found;
    }

    public static boolean glob(String pattern, String name) {
        return name != null && name.matches(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"));
    }

    // the values of a selectable on an object: F, F[K] of a map (property, attribute), F[K] of a list (interface: TRUE/FALSE)
    public static List<String> select(Map<String, Object> object, String field) {
        Matcher m = INDEXED.matcher(field);
        Object value = object.get(m.matches() ? m.group(1) : field);
        if ( m.matches() ) {
            value = value instanceof Map ? ((Map) value).get(m.group(2))
                    : value instanceof List ? (((List) value).contains(m.group(2)) ? "TRUE" : "FALSE") : null;
        }
        List<String> values = new ArrayList<>();
        if ( value instanceof List ) {
            for (Object item : (List) value) {
                values.add(String.valueOf(item));
            }
        }
        else if ( value != null ) {
            values.add(String.valueOf(value));
        }
        return values;
    }

    public static String selectFirst(Map<String, Object> object, String field) {
        List<String> values = select(object, field);
        return values.isEmpty() ? "" : values.get(0);
    }

    // where EXPR: terms joined by AND, each `SEL == V`, `SEL != V` or a boolean selectable such as `custom`
    public static boolean matches(Map<String, Object> object, String expression) {
        // Only AND-joined terms with == or != or a bare boolean selectable are understood. Host
        // MQL where clauses also take OR, NOT, match operators and parentheses. Here such an
        // expression is read as one plain comparison or as a boolean selectable instead, so its
        // result can differ from the host's.
        for (String term : expression.trim().split("\\s+AND\\s+")) {
            Matcher m = COMPARISON.matcher(term.trim());
            if ( !m.matches() ) {
                if ( !Boolean.parseBoolean(selectFirst(object, term.trim())) ) {
                    return false;
                }
                continue;
            }
            String value = m.group(3).trim().replaceAll("^([\"'])(.*)\\1$", "$2");
            if ( selectFirst(object, m.group(1).trim()).equals(value) == m.group(2).equals("!=") ) {
                return false;
            }
        }
        return true;
    }
}
