/*
 * Turns db commands carried as URI query parameters into operations on the DBProvider key/value
 * store. add and delete read the key, and the value for add, from the command. They expand
 * {name%width} placeholders using the same command's parameters, turn pluses into spaces and pass
 * the result to DBProvider. query and clear pass straight through, and query logs each row it
 * returns.
 */
package wf.rosetta_nomap.db;

import android.net.Uri;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import wf.rosetta_nomap.utils.Logging;

public class DBManager {
    /**
     * Matches placeholders such as {id%4}: group 1 is the query parameter to read and group 2 the
     * field width.
     */
    public static final Pattern sVariablePat = Pattern.compile("\\{([a-zA-Z0-9]+)%([0-9]+)\\}");
    public static final String WF_COMMAND_PREFIX = "db";
    public static final String ACTION_ADD = "add";
    public static final String ACTION_DELETE = "delete";
    public static final String ACTION_QUERY = "query";
    public static final String ACTION_RESET = "reset";

    /**
     * Each placeholder becomes the parameter's value right-aligned in a field of the given width,
     * and a missing parameter counts as empty. Width 5 and value "ab" give "   ab", width 2 and
     * value "abcd" give "ab", and width 0 removes the placeholder.
     */
    public static String replaceVariable(String value, Uri command) {

        Matcher m = sVariablePat.matcher(value);
        StringBuffer myStringBuffer = new StringBuffer();

        while (m.find()) {
            String name = m.group(1);
            String paddingStr = m.group(2);
            int padding = 0;
            Logging.d("DB", "Name: " + name);
            Logging.d("DB", "Padding: " + paddingStr);
            String v = command.getQueryParameter(name);
            if(v==null) {
                v = "";
            }
            // This fallback width is used only if the digits are too large to parse as an int.
            padding = v.length();
            try {
                padding = Integer.parseInt(paddingStr);
            }
            catch(NumberFormatException e) {
                e.printStackTrace();
            }
            if(padding==0) {
                m.appendReplacement(myStringBuffer, "");
                continue;
            }
            StringBuffer tmp = new StringBuffer(padding);
            // Appends width minus length spaces and lowers padding to the value's length, so the
            // substring below takes the whole value. When the value is longer than the width the
            // loop never runs and the value is cut to the width.
            for(int i = padding - v.length() - 1; i>=0; i--) {
                tmp.append(" ");
                padding--;
            }
            if(padding > 0)
                tmp.append(v.substring(0, padding));
            // quoteReplacement keeps any $ or backslash in the value literal.
            m.appendReplacement(myStringBuffer, Matcher.quoteReplacement(tmp.toString()));
        }
        m.appendTail(myStringBuffer);
        return myStringBuffer.toString();
    }

    public static void add(Uri command) {
        String key = command.getQueryParameter("key");
        // Commands without a key do nothing, and a missing value is stored as an empty string.
        if(key!=null) {
            String value = command.getQueryParameter("value");
            if(value==null) {
                value = "";
            }
            Logging.d("DB", "Key: " + key);
            Logging.d("DB", "Value: " + value);
            key = replaceVariable(key, command);
            value = replaceVariable(value, command);
            Logging.d("DB", "Replaced Key: " + key);
            Logging.d("DB", "Replaced Value: " + value);
            DBProvider.insert(key.replace('+', ' '), value.replace('+', ' '));
        }

    }
    public static void delete(Uri command) {
        String key = command.getQueryParameter("key");
        if(key!=null) {
            Logging.d("DB", "Key: " + key);
            key = replaceVariable(key, command);
            Logging.d("DB", "Replaced Key: " + key);
            DBProvider.delete(key.replace('+', ' '));
        }
    }

    public static ArrayList<DBProvider.DBObject> query (Uri command) {
        ArrayList<DBProvider.DBObject> dbs  = DBProvider.query(command);
        Logging.d("DB", "Query for: " + command.toString());
        for (int i =0; i < dbs.size() ; i++) {
            Logging.d("DB", String.format("Key: %s, Value: %s", dbs.get(i).Key, dbs.get(i).Value));
        }
        return dbs;
    }

    public static void clear() {
        DBProvider.clearDB();
    }

}
