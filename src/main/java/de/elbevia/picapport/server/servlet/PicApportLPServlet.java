/*
 * Serves one image of a view session as JPEG: a scaled version when any of cx, cy or sq is at
 * least 1, and the full image otherwise. The view session comes from the vid parameter in the
 * caller's PicApportSession, and the user session decides access. An inactive user is refused, and
 * a full image also needs the download permission. A refused request gets the shared no-access
 * image from PicApportResourceServlet instead, either at full size or scaled to the thumbnail
 * height.
 */
package de.elbevia.picapport.server.servlet;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.server.IPicApportViewSession;
import de.elbevia.picapport.server.PicApportSession;
import de.elbevia.picapport.userservices.Permission;
import de.elbevia.picapport.userservices.UserSession;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.essc.util.GenLog;
import net.essc.util.StringUtil;

/**
 * This Servlet-Class- will be used for returning the "Low Profile Images" (lp)
 */
public class PicApportLPServlet extends PicApportResourceServlet
{
	/**
	 * When the servlet is called with this servlet-path then this servlet will
	 * be used
	 */
	public static final String SERVLET_PATH = "/lp";

	@Override
	protected void doGet(
		HttpServletRequest request,
		HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			// A missing or non-numeric vid makes parseInt throw, which the catch below only logs,
			// so the response gets no image.
			IPicApportViewSession viewSession =
				PicApportSession.getInstance(request).getViewSession(
					Integer.parseInt(request.getParameter(VID)));

			if ((viewSession != null))
			{
				boolean bAllowed = true;
				response.setContentType("image/jpeg");
				response.setHeader(
					"Cache-Control",
					"no-cache, no-store, max-age=0, must-revalidate");
				response.setHeader("Pragma", "no-cache");

				// without any size parameter the full image is requested,
				// which needs download rights
				int cx = StringUtil.string2int(request.getParameter(CX));
				int cy = StringUtil.string2int(request.getParameter(CY));
				int sq = StringUtil.string2int(request.getParameter(SQ));
				// Example: cx=0, cy=0, sq=0 asks for the full image and so needs download rights;
				// cx=300 asks for a scaled one and does not.
				boolean bNeedDownloadRights = (cx < 1) && (cy < 1) && (sq < 1);
				UserSession userSession =
					PicApportSession.getInstance(request).getUserSession();

				if (!userSession.isActive())
				{
					bAllowed = false;
				}
				if (bNeedDownloadRights
					&& !userSession.hasPermission(Permission.PAP_ACCESS_DOWNLOADS))
				{
					bAllowed = false;
				}

				if (bAllowed)
				{
					viewSession.writeImageToStream(response.getOutputStream(),
						Integer.parseInt(request.getParameter(INDEX)),
						cx,
						cy,
						sq);
				}
				else
				{
					/*
					 * no access: deliver a no access image
					 */
					float thumbQuality =
						PicApportProperties.getInstance().getFotoThumbQuality();

					// The refusal matches the request kind: a refused full image gets the
					// no-access image unscaled, and a refused scaled image gets it scaled to
					// thumbHeight in both dimensions.
					if (bNeedDownloadRights)
					{
						CcJpegUtils.getInstance().writeImage(
							getNoAccessImage(),
							response.getOutputStream(),
							thumbQuality);
					}
					else
					{
						int thumbHeight =
							PicApportProperties.getInstance().getThumbHeight();
						CcJpegUtils
							.getInstance()
							.writeScaledImage(
								response.getOutputStream(),
								getNoAccessImage(),
								thumbHeight,
								thumbHeight,
								thumbQuality,
								PicApportProperties.getInstance().getFotoJpgScaleMethod());
					}
				}
			}
			else
			{
				// An unknown vid gets 205 Reset Content with an empty body.
				response.setStatus(HttpServletResponse.SC_RESET_CONTENT);
			}
			response.getOutputStream().close();
		}
		catch (Exception e)
		{
			if (GenLog.isTracelevel(4))
			{
				GenLog.dumpException(e);
			}
			else
			{
				GenLog.dumpExceptionError(
					"PicApportLPServlet.getResource",
					e);
			}
		}
	}
}
