/* Stand-in for the Freenet client library's FreenetURI: [freenet:]TYPE@key[/document]. */
package Freenet.client;

import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.List;

public class FreenetURI {
    public FreenetURI(String uri) throws MalformedURLException {
        String rest = uri.startsWith("freenet:") ? uri.substring(8) : uri;
        int at = rest.indexOf('@');
        if (at < 0 || !KEY_TYPES.contains(rest.substring(0, at))) {
            throw new MalformedURLException("Not a Freenet URI: " + uri);
        }
        keyType = rest.substring(0, at);
        this.rest = rest.substring(at + 1);
    }

    FreenetURI(String keyType, String rest) {
        this.keyType = keyType;
        this.rest = rest;
    }

    /** CHK, KSK, SSK or MSK. */
    public String getKeyType() {
        return keyType;
    }

    /** What follows the key type, up to the first '/'. */
    String getKeyValue() {
        int slash = rest.indexOf('/');
        return slash < 0 ? rest : rest.substring(0, slash);
    }

    /** What follows the first '/', or null. */
    String getDocName() {
        int slash = rest.indexOf('/');
        return slash < 0 ? null : rest.substring(slash + 1);
    }

    /** The URI without the freenet: scheme, as it follows an fproxy address. */
    public String toURI() {
        return keyType + "@" + rest;
    }

    public String toString() {
        return "freenet:" + toURI();
    }

    public boolean equals(Object o) {
        return o instanceof FreenetURI && o.toString().equals(toString());
    }

    public int hashCode() {
        return toString().hashCode();
    }

    private static final List<String> KEY_TYPES = Arrays.asList("CHK", "KSK", "SSK", "MSK");

    private final String keyType;
    private final String rest;
}
