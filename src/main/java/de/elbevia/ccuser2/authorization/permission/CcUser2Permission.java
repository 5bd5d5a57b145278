package de.elbevia.ccuser2.authorization.permission;

import de.elbevia.ccuser2.CcUser2ConfigProperties;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Wildcard permission engine. A permission is a string of parts, e.g. "pap:access:metadata",
 * configured by the permission.* settings of CcUser2ConfigProperties:
 * <ul>
 * <li>the part divider (':') separates the parts; empty parts are dropped;</li>
 * <li>the sub-part divider (',') lists alternatives inside a part: "pap:access:metadata,downloads"
 * stands for "pap:access:metadata" and "pap:access:downloads";</li>
 * <li>the ignore tokens ("[]") are removed, whitespace is removed if configured, and the text is
 * lower-cased unless permissions are case sensitive;</li>
 * <li>a part that is the wildcard ('*') matches any part; a wildcard as last part also covers all
 * deeper parts;</li>
 * <li>two permissions are compared over the length of the shorter one, or over the full length of
 * the longer one if permission.full-length is set.</li>
 * </ul>
 * An instance holds a set of single permissions, each with its parts, and tells whether they imply
 * a given permission.
 */
public class CcUser2Permission {

    private final CcUser2ConfigProperties props;

    private final Map<String, char[][]> permissionMap = new HashMap<String, char[][]>();

    public CcUser2Permission(CcUser2ConfigProperties props) {
        this.props = props;
    }

    public CcUser2Permission(CcUser2ConfigProperties props, String permission) throws CcUser2IllegalArgumentException {
        this(props);
        add(permission);
    }

    /**
     * @param permissionMap permissions already parsed by getPermissionMap
     */
    public CcUser2Permission(CcUser2ConfigProperties props, Map<String, char[][]> permissionMap) {
        this(props);
        this.permissionMap.putAll(permissionMap);
    }

    /**
     * Null entries are skipped.
     */
    public CcUser2Permission(CcUser2ConfigProperties props, Collection<String> permissions) throws CcUser2IllegalArgumentException {
        this(props);
        for (String permission : permissions) {
            if (null != permission) {
                add(permission);
            }
        }
    }

    private void add(String permission) throws CcUser2IllegalArgumentException {
        for (String single : getThisPermissionsAsSet(permission)) {
            permissionMap.put(single, toParts(single));
        }
    }

    /**
     * Expands one permission string with sub-part lists into the set of normalised single
     * permissions it stands for: "a:b,c:d" gives "a:b:d" and "a:c:d". A string without any part
     * gives the empty set.
     */
    public Set<String> getThisPermissionsAsSet(String permission) throws CcUser2IllegalArgumentException {
        if (null == permission) {
            throw new CcUser2IllegalArgumentException(CcUser2IllegalArgumentException.CANT_BE_NULL);
        }
        String partDivider = String.valueOf(props.getPermissionTokenPartDivider());
        List<String> expanded = new ArrayList<String>();
        for (String part : split(normalise(permission), props.getPermissionTokenPartDivider())) {
            List<String> subparts = split(part, props.getPermissionTokenSubpartDivider());
            if (subparts.isEmpty()) {
                continue;
            }
            List<String> next = new ArrayList<String>();
            for (String subpart : subparts) {
                if (expanded.isEmpty()) {
                    next.add(subpart);
                }
                for (String prefix : expanded) {
                    next.add(prefix + partDivider + subpart);
                }
            }
            expanded = next;
        }
        return new LinkedHashSet<String>(expanded);
    }

    /**
     * @return true if every single permission the given string stands for is implied by one of
     *         the permissions held here
     */
    public boolean implies(String permission) throws CcUser2IllegalArgumentException {
        Set<String> requested = getThisPermissionsAsSet(permission);
        if (requested.isEmpty()) {
            return false;
        }
        for (String single : requested) {
            char[][] wanted = toParts(single);
            boolean found = false;
            for (char[][] held : permissionMap.values()) {
                if (implies(held, wanted)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the single permissions held here, each with its parts
     */
    public Map<String, char[][]> getPermissionMap() {
        return new HashMap<String, char[][]>(permissionMap);
    }

    private boolean implies(char[][] held, char[][] wanted) {
        int length = props.isPermissionFullLength() ? Math.max(held.length, wanted.length) : Math.min(held.length, wanted.length);
        for (int i = 0; i < length; i++) {
            char[] h = partAt(held, i);
            char[] w = partAt(wanted, i);
            if (isWildcard(h) || isWildcard(w)) {
                continue;
            }
            if (null == h || null == w || !Arrays.equals(h, w)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The part at index i; beyond the end, the last part if it is a wildcard, else null.
     */
    private char[] partAt(char[][] parts, int i) {
        if (i < parts.length) {
            return parts[i];
        }
        char[] last = parts[parts.length - 1];
        return isWildcard(last) ? last : null;
    }

    private boolean isWildcard(char[] part) {
        return null != part && part.length == 1 && part[0] == props.getPermissionTokenWildcard();
    }

    private char[][] toParts(String single) {
        List<String> parts = split(single, props.getPermissionTokenPartDivider());
        char[][] result = new char[parts.size()][];
        for (int i = 0; i < result.length; i++) {
            result[i] = parts.get(i).toCharArray();
        }
        return result;
    }

    private String normalise(String permission) {
        StringBuilder sb = new StringBuilder(permission.length());
        String ignore = props.getPermissionIgnoreTokens();
        for (char c : permission.toCharArray()) {
            boolean drop = ignore.indexOf(c) >= 0 || (props.isPermissionRemoveWhiteSpaces() && Character.isWhitespace(c));
            if (!drop) {
                sb.append(c);
            }
        }
        return props.isPermissionCaseSensitive() ? sb.toString() : sb.toString().toLowerCase(Locale.ROOT);
    }

    /**
     * Splits at the divider and drops empty pieces.
     */
    private static List<String> split(String text, char divider) {
        List<String> pieces = new ArrayList<String>();
        for (String piece : text.split(Pattern.quote(String.valueOf(divider)))) {
            if (piece.length() > 0) {
                pieces.add(piece);
            }
        }
        return pieces;
    }

}
