/*
 * Models one saved query with its text, name, sort, view settings and owner, and moves it between
 * an XML Properties file, JSON and memory. The file constructor reads a stored query. The field
 * constructor builds a new one whose id comes from PicApportUtil.escapeStringAsFilename(name).
 * setUserId or setGroupId then choose the owner. getType turns the owner into public, user or
 * group, and getDirectory turns it into the folder holding both the .xml file and its .jpg
 * thumbnail. writeToFile resolves that folder against the query directory of
 * PicApportQueryManager's instance.
 */
package de.elbevia.picapport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.json.JSONObject;

/**
 * A saved query ("dynamic collection"), stored as XML file &lt;id&gt;.xml in the query directory
 * (public), in user/&lt;userId&gt;/ (private) or in roles/&lt;roleId&gt;/ (group). The id is made
 * from the name, so saving under an existing name replaces that query.
 */
public class PicApportQuery implements Comparable<PicApportQuery> {

    private static final String XML_SUFFIX = ".xml";
    private static final String THUMB_SUFFIX = ".jpg";

    private String id;
    private String query;
    private String name;
    private String description;
    private String sort;
    private String viewId;
    private int viewTime;
    private String userId = null;
    private String groupId = null;

    /**
     * Reads a query from its XML file; the id is the file name without extension.
     */
    public PicApportQuery(File xmlFile) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(xmlFile)) {
            p.loadFromXML(in);
        }
        String fileName = xmlFile.getName();
        // Strips the last four characters on the assumption that the name ends in .xml. For
        // example, holiday.xml gives the id holiday. A file name shorter than four characters
        // throws StringIndexOutOfBoundsException.
        this.id = fileName.substring(0, fileName.length() - XML_SUFFIX.length());
        this.query = p.getProperty("query", "");
        // A file without a name key shows its id as the name.
        this.name = p.getProperty("name", id);
        this.description = p.getProperty("description", "");
        this.sort = p.getProperty("sort", "");
        this.viewId = p.getProperty("view", "");
        // A missing viewtime defaults to 1. A non-integer value throws NumberFormatException from
        // the constructor.
        this.viewTime = Integer.parseInt(p.getProperty("viewtime", "1"));
    }

    public PicApportQuery(String query, String name, String desc, String sort, String viewId, int viewTime) {
        // The id is derived from the raw name before nn is applied, so a null name reaches
        // escapeStringAsFilename unchanged.
        this.id = PicApportUtil.escapeStringAsFilename(name);
        // Null arguments become empty strings. Together with the defaults in the file constructor,
        // this keeps these fields non-null for toJSON, writeToFile and getQueryWithSort.
        this.query = nn(query);
        this.name = nn(name);
        this.description = nn(desc);
        this.sort = nn(sort);
        this.viewId = nn(viewId);
        this.viewTime = viewTime;
    }

    private static String nn(String s) {
        return (s == null) ? "" : s;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * @return 0 = public, 1 = user query, 2 = group query
     */
    public int getType() {
        // A user id takes precedence over a group id when both are set.
        if (userId != null) {
            return 1;
        }
        return (groupId != null) ? 2 : 0;
    }

    public String getUserOrGroupId() {
        return (userId != null) ? userId : groupId;
    }

    public String getQueryWithSort() {
        // Appends the trimmed sort after one space. For example, query "tag:sea" and sort " order
        // by date " give "tag:sea order by date". A blank sort leaves the query unchanged.
        return (sort.trim().length() > 0) ? (query + " " + sort.trim()) : query;
    }

    private File getDirectory(File queryDir) {
        switch (getType()) {
        case 1:
            return new File(new File(queryDir, "user"), userId);
        case 2:
            return new File(new File(queryDir, "roles"), groupId);
        default:
            return queryDir;
        }
    }

    public File getQueryFile(File queryDir) {
        return new File(getDirectory(queryDir), id + XML_SUFFIX);
    }

    public File getThumbFile(File queryDir) {
        return new File(getDirectory(queryDir), id + THUMB_SUFFIX);
    }

    /**
     * Writes the query into its file below the query directory of the query manager.
     */
    public void writeToFile() throws IOException {
        File file = getQueryFile(PicApportQueryManager.getInstance().getQueryDirectrory());
        // Creates user/<id> or roles/<id> when such a query is first saved.
        file.getParentFile().mkdirs();
        Properties p = new Properties();
        p.setProperty("query", query);
        p.setProperty("name", name);
        p.setProperty("description", description);
        p.setProperty("sort", sort);
        p.setProperty("view", viewId);
        p.setProperty("viewtime", Integer.toString(viewTime));
        try (OutputStream out = new FileOutputStream(file)) {
            // FileOutputStream truncates an existing file with the same id before the new
            // properties are written.
            p.storeToXML(out, "PicApport query", "UTF-8");
        }
    }

    public JSONObject toJSON() {
        // A public query reports userOrGroupId as "" rather than null.
        return new JSONObject().put("id", id).put("query", query).put("name", name).put("description", description)
                .put("sort", sort).put("view", viewId).put("viewtime", viewTime).put("type", getType())
                .put("userOrGroupId", (getUserOrGroupId() == null) ? "" : getUserOrGroupId());
    }

    @Override
    public int compareTo(PicApportQuery other) {
        // Sorts by display name, ignoring case, not by id. Two queries whose names differ only in
        // case compare as equal.
        return name.compareToIgnoreCase(other.name);
    }
}
