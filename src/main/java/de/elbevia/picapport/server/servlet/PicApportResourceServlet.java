/*
 * Serves the static web client files, and is the base class of the image servlets, which share its
 * parameter names, its no-access image and its escaping helpers. doGet takes the servlet path and
 * redirects the root to index.html. For any other path it asks getResource for a stream and copies
 * it to the response with a content type from the file extension, or answers 404. getResource
 * looks in the themes folder for "/images/", in the design directory for "/designs/", in localized
 * classpath files for "/nls/", and otherwise on the classpath under RESOURCE_ROOT. Subclasses can
 * override getResource and getContentType.
 */
package de.elbevia.picapport.server.servlet;

import de.elbevia.picapport.PicApportDesignManager;
import de.elbevia.picapport.PicApportProperties;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.swing.ImageIcon;

import net.essc.util.GenImage;
import net.essc.util.GenLog;
import net.essc.util.StringUtil;

/**
 * This Servlet-Class- will be used for returning Resources like *.jpg, *.gif,
 * *.png, *.js, *.css, ...
 */
public class PicApportResourceServlet extends HttpServlet
{

	// For URL-Parameter
	protected final static String PICAPPORT_URL = "picapport";
	protected final static String PICAPPORT_FOLDER_URL = "picapport_folder";

	/**
	 * Request parameter names read by subclasses: vid picks a view session, index a photo in it,
	 * and cx, cy and sq the requested size.
	 */
	public static final String VID = "vid";
	public static final String ROOTID = "rootid";
	public static final String FOLDER = "folder";
	public static final String QUERY = "query";
	public static final String SORT = "sort";
	public static final String VIEW = "view";
	public static final String INDEX = "index";
	public static final String CX = "cx";
	public static final String CY = "cy";
	public static final String QID = "qid";
	public static final String SQ = "sq";
	public static final String MRID = "mrid";

	/**
	 * Parallel arrays: the entry at position i in the chars array pairs with position i in the
	 * values array, so each pair of arrays must keep the same length and order.
	 */
	private static String[] ESC_CHARS_HTML =
		{
				"<", ">", "&", "\u00e4", "\u00f6", "\u00fc", "\u00c4", "\u00d6", "\u00dc" };
	private static String[] ESC_VALS_HTML =
		{
				"&lt;", "&gt;", "&amp;", "&auml;", "&ouml;", "&uuml;", "&Auml;", "&Ouml;", "&Uuml;" };
	private static String[] ESC_CHARS_JS_STRING = { "'", "\"", "\\" };
	private static String[] ESC_VALS_JS_STRING = { "\\x27", "\\x22", "\\\\" };

	/**
	 * When the servlet is called with this servlet-path then this servlet will
	 * be used
	 */
	public static final String SERVLET_PATH = "/";

	/**
	 * The root directory of the web-resources on the classpath
	 */
	private static final String RESOURCE_ROOT = "de/elbevia/picapport/server/web";

	/**
	 * helper to prevent this a lot of threads try to load the image via
	 * no-access parameter at the same time
	 */
	private static Object noAccessSem = new Object();
	/**
	 * Loaded once by getNoAccessImage and then shared by every servlet instance; volatile so the
	 * published image is visible to all threads.
	 */
	private volatile static BufferedImage noAccessImage = null;

	/**
	 * This method is returning a resource from the local file system or the
	 * classpath
	 */
	protected InputStream getResource(
		HttpServletRequest request,
		HttpServletResponse response,
		String path)
	{
		// Theme images only apply once PicApportProperties is ready; before that, or if the file
		// is missing, the lookup falls through to the later branches. Example: "/images/logo.png"
		// becomes themes/logo.png inside the PicApport home.
		if ((PicApportProperties.getInstance().isReady())
			&& (path.startsWith("/images/")))
		{
			// "/images/..."
			try
			{
				// A path containing ".." skips this file system lookup and falls through to the
				// later lookups.
				if (!path.contains(".."))
				{
					File f =
						PicApportProperties.getInstance().getFileInPicApportHome(
							"themes"
								+ File.separatorChar
								+ path.substring(8));
					if (f.exists())
					{
						return new FileInputStream(f);
					}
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
						"PicApportResourceServlet.getImageResource",
						e);
				}
			}
		}
		if (path.startsWith("/designs/"))
		{
			// "/designs/..."
			try
			{
				if (!path.contains(".."))
				{
					File f =
						new File(
							PicApportDesignManager
								.getInstance()
								.getDesignDirectrory()
								.getAbsolutePath()
								+ File.separator
								+ path.substring(8));
					if (f.exists())
					{
						return new FileInputStream(f);
					}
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
						"PicApportResourceServlet.getDesignResource",
						e);
				}
			}
		}

		// "/nls/" paths never reach the generic classpath lookup below; getNlsResource does its
		// own fallback.
		if (path.startsWith("/nls/"))
		{
			return getNlsResource(request, response, path);
		}

		// normaly resource is in web-directory:
		return PicApportResourceServlet.class.getClassLoader().getResourceAsStream(
			RESOURCE_ROOT
				+ path);
	}

	protected InputStream getNlsResource(
		HttpServletRequest request,
		HttpServletResponse response,
		String path)
	{
		// versuchen die lokalisierte Version zu liefern
		try
		{
			// Example: with a German default locale, "/nls/help.html" first tries
			// "/nls/help_de.html"; the language comes from the server's JVM locale, not from the
			// request.
			if (path.endsWith(".html"))
			{
				String newPath =
					path.substring(0, path.length() - ".html".length())
						+ "_"
						+ Locale.getDefault().getLanguage()
						+ ".html";
				InputStream is =
					PicApportResourceServlet.class.getClassLoader().getResourceAsStream(
						RESOURCE_ROOT
							+ newPath);
				if (is != null)
				{
					return is;
				}
			}
		}
		catch (Exception e)
		{}

		// die lokalisierte Version gibt es nicht ...
		// nimm dann halt die englische/unlokalisierte:
		return PicApportResourceServlet.class.getClassLoader().getResourceAsStream(
			RESOURCE_ROOT
				+ path);

	}

	protected String getContentType(
		HttpServletRequest request,
		HttpServletResponse response,
		String path)
	{
		// Lower-casing and trimming first lets "/Photo.JPG" match ".jpg"; any unlisted extension
		// keeps the HTML default.
		String pathLower = path.toLowerCase().trim();
		String ret = "text/html; charset=utf-8"; // default

		if (pathLower.endsWith(".css"))
		{
			ret = "text/css; charset=utf-8";
		}
		else if (pathLower.endsWith(".js"))
		{
			ret = "text/javascript; charset=utf-8";
		}
		else if (pathLower.endsWith(".html"))
		{
			ret = "text/html; charset=utf-8";
		}
		else if (pathLower.endsWith(".gif"))
		{
			ret = "image/gif";
		}
		else if (pathLower.endsWith(".png"))
		{
			ret = "image/png";
		}
		else if (pathLower.endsWith(".jpg") || pathLower.endsWith(".jpeg"))
		{
			ret = "image/jpeg";
		}
		else if (pathLower.endsWith(".appcache"))
		{
			ret = "text/cache-manifest";
		}

		if (GenLog.isTracelevel(4))
		{
			GenLog.dumpDebugMessage("PicApportResourceServlet.getContentType:"
				+ pathLower
				+ "="
				+ ret);
		}

		return ret;
	}

	@Override
	protected void doGet(
		HttpServletRequest request,
		HttpServletResponse response) throws ServletException, IOException
	{
		String servletPath = request.getServletPath();
		if (servletPath != null)
		{

			// Both the root path and a blank path go to the start page instead of being looked up
			// as a file.
			if (servletPath.equals("/") || servletPath.trim().equals(""))
			{// weiterleiten auf index.html
				response.sendRedirect("/index.html");
			}
			else
			{ // anderer pfad --> Datei suchen
				response.setHeader(
					"Cache-Control",
					"no-cache, max-age=0, must-revalidate");
				response.setHeader("Pragma", "no-cache");

				response.setCharacterEncoding("UTF-8");
				InputStream is = this.getResource(request, response, servletPath);
				if (is != null)
				{
					try
					{
						// SimpleDateFormat is not thread-safe, and IFM_DF is one static instance
						// shared by all requests, so every use is locked on it.
						synchronized (IFM_DF)
						{
							response.setHeader(
								"Date",
								IFM_DF.format(System.currentTimeMillis()));
						}
						response.setHeader("Connection", "keep-alive");

						String contentType =
							this.getContentType(
								request,
								response,
								servletPath);
						if (contentType != null)
						{
							response.setHeader("Content-Type", contentType);
						}
						OutputStream out = response.getOutputStream();
						byte[] buffer = new byte[10240];
						int size = -1;
						// Copies in 10,240-byte chunks until read returns -1 at end of stream,
						// flushing each chunk so the client receives data while the resource is
						// still being read.
						while ((size = is.read(buffer)) > 0)
						{
							out.write(buffer, 0, size);
							out.flush();
						}
						out.close();
					}
					finally
					{
						// The resource stream is closed even when writing to the client fails.
						is.close();
					}
				}
				else
				{
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
				}
			} // IF nach default oder anderer seite
		} // IF request.getServletPath() != null
		else
		{ // servlet path has not matched
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}

	protected int getOptionalIntFromParameter(
		HttpServletRequest request,
		String key,
		int defaultVal)
	{
		// A missing or non-numeric parameter makes parseInt throw, which leaves the default; "abc"
		// with default 5 returns 5.
		int ret = defaultVal;
		try
		{
			ret = Integer.parseInt(request.getParameter(key));
		}
		catch (Exception e)
		{}
		return ret;
	}

	protected boolean getOptionalBooleanFromParameter(
		HttpServletRequest request,
		String key,
		boolean defaultVal)
	{
		boolean ret = defaultVal;
		try
		{
			ret = Boolean.parseBoolean(request.getParameter(key));
		}
		catch (Exception e)
		{}
		return ret;
	}

	/**
	 * Returns image used to show that an image is not available (try do load
	 * same image only once!)
	 * 
	 * @return image
	 */
	protected BufferedImage getNoAccessImage()
	{
		// The lock makes concurrent first callers load access-denied.jpg only once; later callers
		// get the cached copy.
		synchronized (noAccessSem)
		{
			if (noAccessImage == null)
			{
				ImageIcon ii = GenImage.iconFactory("access-denied.jpg");
				// Drawing the icon into a TYPE_INT_RGB BufferedImage gives the image type this
				// method returns and the subclasses pass to CcJpegUtils.
				noAccessImage =
					new BufferedImage(
						ii.getIconWidth(),
						ii.getIconHeight(),
						BufferedImage.TYPE_INT_RGB);

				noAccessImage.getGraphics().drawImage(
					ii.getImage(),
					0,
					0,
					null);
			}
			return noAccessImage;
		}
	}

	/**
	 * Mask Strings for JavaScript-string-escaping
	 */
	public final static String escapeJavaScriptString(String str)
	{
		return StringUtil.substString(
			str,
			ESC_CHARS_JS_STRING,
			ESC_VALS_JS_STRING);
	}

	/**
	 * Mask Strings for HTML-escaping
	 */
	public final static String escapeHtml(String str)
	{
		return StringUtil.substString(str, ESC_CHARS_HTML, ESC_VALS_HTML);
	}

	/**
	 * Mask Strings for url-escaping
	 */
	protected final static String escapeURL(String s)
	{
		try
		{
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (Exception e)
		{
			// If encoding throws, the input is returned unencoded.
			return s;
		}
	}

	// Format for the Date header: English names, GMT time
	private static final DateFormat IFM_DF =
		new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
	static
	{
		// The pattern prints a literal GMT, so the formatter must run in the GMT zone for the
		// printed time to match that label.
		IFM_DF.setTimeZone(TimeZone.getTimeZone("GMT"));
	}
}
