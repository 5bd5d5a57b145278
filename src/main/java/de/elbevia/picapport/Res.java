/*
 * Supplies the English texts of the server as a resource bundle. contents pairs each key with its
 * text, and getContents hands that table to CcResourceBundle for lookup. Most values are plain
 * strings. Month3 holds an array of short month names, and the entries containing {0} carry a
 * placeholder for one value. Each Web.Sort.* key is a sort option name prefixed with Web.Sort., so
 * adding a sort order needs a matching row here.
 */
package de.elbevia.picapport;

import de.elbevia.base.CcResourceBundle;

/******************************************************************************************
 * The English texts of the server, its replies and its web page ($$@key$$ markers).
 *****************************************************************************************/
public final class Res extends CcResourceBundle {

    /**
     * Each row is a two-element {key, value} array. The value is typed Object, which lets Month3
     * hold a String[] indexed from 0 for January to 11 for December.
     */
    static final Object[][] contents = {
            { "Month3", new String[] { "Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec" } },
            { "MapMsgMaxMarkersReached", "Only the first {0} photos are shown on the map." },
            { "Status.CrawlerStarted", "The photo crawler has started." },
            { "Status.CrawlerStopped", "The photo crawler has stopped." },
            { "NotAuthorized", "You are not authorised to do this." },
            { "Error", "Error" },
            { "ShowInNewTab", "Show in a new tab" },
            { "MsgNPhotosFoundForQuery", "{0} photos found." },
            { "NothingFound", "Nothing found." },
            { "IsOwnIpAddress", "your own address" },
            { "UserManagement", "User management" },
            { "Web.Title", "Photo server" },
            { "Web.LoggedOnAs", "Logged on as" },
            { "Web.NotLoggedOn", "Not logged on" },
            { "Web.User", "User" },
            { "Web.Password", "Password" },
            { "Web.StayLoggedOn", "Stay logged on" },
            { "Web.Logon", "Log on" },
            { "Web.Logoff", "Log off" },
            { "Web.LogonRefused", "Logon refused: wrong user or password." },
            { "Web.Search", "Search" },
            { "Web.Sort", "Sort by" },
            { "Web.Sort.datetimeascending", "Date taken, oldest first" },
            { "Web.Sort.datetimedescending", "Date taken, newest first" },
            { "Web.Sort.nameascending", "File name, A to Z" },
            { "Web.Sort.namedescending", "File name, Z to A" },
            { "Web.Sort.random", "Random" },
            { "Web.Sort.importdatetimeascending", "Date imported, oldest first" },
            { "Web.Sort.importdatetimedescending", "Date imported, newest first" },
            { "Web.Sort.newestwithupdate", "Newest imports, kept up to date" },
            { "Web.MetaData", "Photo details" },
            { "Web.FullImage", "Open the full image" },
            { "Web.Folders", "Folders" },
            { "Web.SavedQueries", "Saved queries" },
    };

    @Override
    public Object[][] getContents() {
        // Returns the table itself, so a caller that edits a row changes it for every later
        // lookup.
        return contents;
    }
}
