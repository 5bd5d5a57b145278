package de.elbevia.picapport.server;

import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.directoryservices.RootFolder;
import de.elbevia.picapport.userservices.UserSession;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * State of one HTTP session: the user session and the open views by vid.
 */
public class PicApportSession {

    private static final String SESSION_ATTRIBUTE = PicApportSession.class.getName();

    private final UserSession userSession = new UserSession();

    private final Map<Integer, IPicApportViewSession> viewSessions = new ConcurrentHashMap<Integer, IPicApportViewSession>();

    /** vid 0 is left to the query icons. */
    private int lastVid = 0;

    /**
     * Returns the session's instance, created on first use.
     */
    public static PicApportSession getInstance(HttpServletRequest request) {
        HttpSession httpSession = request.getSession(true);
        synchronized (PicApportSession.class) {
            PicApportSession session = (PicApportSession) httpSession.getAttribute(SESSION_ATTRIBUTE);
            if (session == null) {
                session = new PicApportSession();
                httpSession.setAttribute(SESSION_ATTRIBUTE, session);
            }
            return session;
        }
    }

    public UserSession getUserSession() {
        return userSession;
    }

    /**
     * @return the view or null for an unknown vid
     */
    public IPicApportViewSession getViewSession(int vid) {
        return viewSessions.get(vid);
    }

    public void removeVid(int vid) {
        viewSessions.remove(vid);
    }

    public void removeAllViewSessions() {
        viewSessions.clear();
    }

    /**
     * Runs the query with its sort token for the logged on user and keeps it under a new vid.
     */
    public IPicApportViewSession createViewSessionQuery(String query, String sort) {
        String queryWithSort = (query == null) ? "" : query;
        if ((sort != null) && (sort.trim().length() > 0)) {
            queryWithSort = queryWithSort + " " + sort.trim();
        }
        int vid;
        synchronized (this) {
            vid = ++lastVid;
        }
        IPicApportViewSession view = new PicApportViewSession(vid, queryWithSort, userSession.getUid());
        viewSessions.put(vid, view);
        return view;
    }

    public List<RootFolder> getRootFolders() {
        return PicApportProperties.getInstance().getRootFolders();
    }
}
