package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.directoryservices.RelativeFolder;
import de.elbevia.picapport.directoryservices.RootFolder;
import de.elbevia.picapport.server.PicApportSession;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This Servlet-Class- will be used for returning the photo folders as HTML list: the roots, or the
 * child folders of one folder, each with its number of photos and a link to its own child folders.
 */
public class PicApportFolderServlet extends PicApportResourceServlet
{
	/**
	 * When the servlet is called with this servlet-path then this servlet will
	 * be used
	 */
	public static final String SERVLET_PATH = "/" + PICAPPORT_FOLDER_URL;

	/**
	 * Lists the roots (rootId null) or the child folders of folder (relative to the root rootId).
	 * An unknown rootId gives an empty list.
	 */
	public static String parseFolders(HttpServletRequest request, List<RootFolder> roots, String rootId, String folder)
	{
		StringBuilder sb = new StringBuilder("<ul class=\"pa-folders\">\n");
		for (RootFolder root : roots)
		{
			if (rootId == null)
			{
				appendFolder(sb, new RelativeFolder(root, ""), root.getId());
			}
			else if (root.getId().equals(rootId))
			{
				RelativeFolder parent = new RelativeFolder(root, (folder == null) ? "" : folder);
				for (File child : parent.getChildDirectorys())
				{
					appendFolder(sb, new RelativeFolder(root, parent.extractRelativePath(child)), child.getName());
				}
			}
		}
		return sb.append("</ul>\n").toString();
	}

	private static void appendFolder(StringBuilder sb, RelativeFolder rf, String label)
	{
		sb.append("<li><a href=\"").append(SERVLET_PATH).append('?').append(ROOTID).append('=')
			.append(escapeURL(rf.getRootId())).append("&amp;").append(FOLDER).append('=')
			.append(escapeURL(rf.getRelativePath())).append("\">").append(escapeHtml(label))
			.append("</a> <span class=\"pa-count\">").append(rf.getNumPhotos()).append("</span></li>\n");
	}

	@Override
	protected void doGet(
		HttpServletRequest request,
		HttpServletResponse response) throws ServletException, IOException
	{
		String html = parseFolders(request, PicApportSession.getInstance(request).getRootFolders(),
			request.getParameter(ROOTID), request.getParameter(FOLDER));
		response.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		response.setContentType("text/html; charset=utf-8");
		response.getWriter().write(html);
	}
}
