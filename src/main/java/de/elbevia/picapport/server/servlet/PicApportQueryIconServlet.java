package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.PicApportQueryManager;
import de.elbevia.picapport.PicApportUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This Servlet-Class- will be used for returning the icon of a saved query (qid), or the dummy
 * thumbnail while the query has none.
 */
public class PicApportQueryIconServlet extends PicApportResourceServlet
{
	public static final String SERVLET_PATH = "/qicon";

	@Override
	protected void doGet(
		HttpServletRequest request,
		HttpServletResponse response) throws ServletException, IOException
	{
		File icon = PicApportQueryManager.getInstance().getThumbFileForQID(request.getParameter(QID));
		response.setContentType("image/jpeg");
		response.setHeader("Cache-Control", "no-cache, no-store, max-age=0, must-revalidate");
		response.setHeader("Pragma", "no-cache");
		if (icon != null)
		{
			Files.copy(icon.toPath(), response.getOutputStream());
		}
		else
		{
			response.getOutputStream().write(PicApportUtil.getDummyThumb());
		}
	}
}
