package de.elbevia.picapport;

import de.elbevia.base.CcResourceBundle;

/******************************************************************************************
 * The English texts of the server, its replies and its web page ($$@key$$ markers).
 *****************************************************************************************/
public final class Res extends CcResourceBundle {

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
    };

    @Override
    public Object[][] getContents() {
        return contents;
    }
}
