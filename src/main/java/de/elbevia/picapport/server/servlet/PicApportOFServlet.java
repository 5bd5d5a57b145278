/*
 * Sends the original file behind an "other format" picture as a download, for users with the
 * download permission. The view session found by vid gives the photo file at index, and
 * PluginManager maps it back to its original. The plugin descriptor of that original gives the
 * MIME type. Users without the permission get the shared no-access JPEG, and an unknown vid gets
 * 205 Reset Content.
 */
package de.elbevia.picapport.server.servlet;

import de.elbevia.imageutils.CcJpegUtils;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.plugins.PluginManager;
import de.elbevia.picapport.plugins.otherformats.OtherFormatsDescriptor;
import de.elbevia.picapport.server.IPicApportViewSession;
import de.elbevia.picapport.server.PicApportSession;
import de.elbevia.picapport.userservices.Permission;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.essc.util.GenLog;

/**
 * This Servlet-Class- will be used for returning the originals of "Other
 * Format" Files (of)
 */
public class PicApportOFServlet extends PicApportResourceServlet
{
	/**
	 * When the servlet is called with this servlet-path then this servlet will
	 * be used
	 */
	public static final String SERVLET_PATH = "/of";

	@Override
	protected void doGet(
		HttpServletRequest request,
		HttpServletResponse response) throws ServletException, IOException
	{
		try
		{
			IPicApportViewSession viewSession =
				PicApportSession.getInstance(request).getViewSession(
					Integer.parseInt(request.getParameter(VID)));

			if ((viewSession != null))
			{
				// Stays image/jpeg unless both an original and its plugin descriptor are found;
				// then the original file is sent with the descriptor's type, otherwise the photo
				// file itself is sent.
				String mimeType = "image/jpeg";

				response.setHeader(
					"Cache-Control",
					"no-cache, no-store, max-age=0, must-revalidate");
				response.setHeader("Pragma", "no-cache");
				if (PicApportSession
					.getInstance(request)
					.getUserSession()
					.hasPermission(Permission.PAP_ACCESS_DOWNLOADS))
				{
					File f =
						viewSession.getPhotoFile(Integer.parseInt(request
							.getParameter(INDEX)));

					File original =
						PluginManager.getOriginalFileFromSubstitue(f);
					if (original != null)
					{
						OtherFormatsDescriptor ofd =
							PluginManager.getInstance().getPlugInDescriptor(
								original);
						if (ofd != null)
						{
							f = original;
							mimeType = ofd.getMimeType();
						}
					}
					response.setContentType(mimeType);
					// The attachment disposition makes the browser save the file under its own
					// name rather than display it.
					response.addHeader(
						"Content-Disposition",
						"attachment; filename="
							+ f.getName());
					Files.copy(f.toPath(), response.getOutputStream());
				}
				else
				{
					// no access: deliver a no-access image
					CcJpegUtils.getInstance().writeImage(
						getNoAccessImage(),
						response.getOutputStream(),
						PicApportProperties.getInstance().getFotoThumbQuality());
				}
			}
			else
			{
				response.setStatus(HttpServletResponse.SC_RESET_CONTENT);
			}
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
					"PicApportOFServlet.getResource",
					e);
			}
		}
		finally
		{
			// Runs on every path, including exceptions from parsing vid or index, so the output
			// stream is closed even when nothing was written.
			response.getOutputStream().close();
		}
	}
}
