/* Stand-in for the Freenet client library's Params: "-name value" options, positional args and name=value files. */
package Freenet;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Params {
    /** Reads "-name value" pairs from args; every other word is a positional arg. */
    public Params(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("-") && args[i].length() > 1 && i + 1 < args.length) {
                values.put(args[i].substring(1), args[++i]);
            } else {
                positional.add(args[i]);
            }
        }
    }

    /** Reads the name=value lines of file, then args, which override them. */
    public Params(String file, String[] args) throws IOException {
        this(new String[0]);
        BufferedReader in = new BufferedReader(new FileReader(file));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                int eq = line.indexOf('=');
                if (eq > 0 && !line.trim().startsWith("#")) {
                    values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } finally {
            in.close();
        }
        Params cl = new Params(args);
        values.putAll(cl.values);
        positional = cl.positional;
    }

    public String getParam(String name, String def) {
        String value = values.get(name);
        return value == null ? def : value;
    }

    public int getint(String name, int def) {
        String value = getParam(name, null);
        return value == null ? def : Integer.parseInt(value.trim());
    }

    /** yes/true and no/false; anything else gives def. */
    public boolean getboolean(String name, boolean def) {
        String value = getParam(name, "");
        if (value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("true")) {
            return true;
        }
        if (value.equalsIgnoreCase("no") || value.equalsIgnoreCase("false")) {
            return false;
        }
        return def;
    }

    public void setParam(String name, String value) {
        values.put(name, value);
    }

    public int getNumArgs() {
        return positional.size();
    }

    public String getArg(int i) {
        return positional.get(i);
    }

    /** Writes every param as a name=value line; errors are reported on stderr. */
    public void writeParams(String file) {
        try {
            PrintWriter out = new PrintWriter(new FileWriter(file));
            for (Map.Entry<String, String> e : values.entrySet()) {
                out.println(e.getKey() + "=" + e.getValue());
            }
            out.close();
        } catch (IOException e) {
            System.err.println("Params.writeParams -- couldn't write " + file + ": " + e);
        }
    }

    private final Map<String, String> values = new TreeMap<>();
    private List<String> positional = new ArrayList<>();
}
