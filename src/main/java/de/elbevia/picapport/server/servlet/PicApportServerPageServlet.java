package de.elbevia.picapport.server.servlet;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.essc.util.GenLog;

import de.elbevia.ccuser2.exceptions.CcUser2Exception;
import de.elbevia.picapport.userservices.UserManager;

/**
 * This Servlet-Class- will be used for Serversides parsing fix known variable
 * Names
 */
public class PicApportServerPageServlet extends PicApportResourceServlet
{

	/**
	 * Resource Language Files
	 */
	protected final static transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

	/**
	 * Both markers are the same string, so a variable ends at the next "$$" after the opening one.
	 */
	private static final String MASK_LEFT = "$$";
	private static final String MASK_RIGHT = "$$";
	private final static String METHOD_PREFIX = "parse";

	/**
	 * Built on first use. A race only rebuilds the same array.
	 */
	private volatile String[] variableNames = null;

	/**
	 * Liefert String fuer eine Resourcen-Variable
	 * 
	 * @param variable
	 *            die Variable
	 * @return Resourcen-Wert oder static String "@NA"
	 */
	public String resParseVar(String variable)
	{
		// Takes a marker like "$$@title$$". The +1 skips the '@', so the bundle key is "title". A
		// marker of 4 characters or fewer, or an unknown key, gives "@NA".
		String retVal = "@NA";
		try
		{
			if (variable.length() <= MASK_LEFT.length() + MASK_RIGHT.length())
			{
				// Variable ist leer
				return retVal;
			}
			retVal =
				res.getString(variable.substring(
					MASK_LEFT.length() + 1,
					variable.length() - MASK_RIGHT.length()));
		}
		catch (Exception e)
		{
			retVal = "@NA";
			GenLog.dumpErrorMessage("PicApportServerPageServlet.resParseVar: Var not in res-file:"
				+ variable);
		}
		return retVal;
	}

	/**
	 * The client crypt script for the page variable "$$CryptJS$$".
	 * 
	 * @param request
	 *            the request
	 * @return the script that encrypts the password before the logon
	 */
	public String parseCryptJS(HttpServletRequest request) throws CcUser2Exception
	{
		return UserManager.getInstance().getCcum().getCryptJS().getJavascript();
	}

	/**
	 * Returns a list of all variables, that are implemented as methodes inside
	 * this class.
	 * 
	 * Variable names are the method names without METHOD_PREFIX, enclosed in
	 * MASK_LEFT and MASK_RIGHT.
	 * 
	 * @return List_of_variable_names
	 */
	public String[] getVariableNames()
	{
		// Collects public methods, subclass ones included, named parse... that take one parameter
		// and return String. For example parseUser gives "$$User$$".
		if (variableNames == null)
		{
			List<String> ret = new ArrayList<String>();
			Method methods[] = this.getClass().getMethods();

			for (Method method : methods)
			{
				if ((method.getName().startsWith(METHOD_PREFIX))
					&& (method.getParameterTypes().length == 1)
					&& (method.getReturnType().equals(String.class)))
				{
					ret.add(MASK_LEFT
						+ method.getName().substring(METHOD_PREFIX.length())
						+ MASK_RIGHT);
				}
			}
			variableNames = ret.toArray(new String[ret.size()]);
		}

		return variableNames;
	}

	private String getVariable(
		HttpServletRequest request,
		String var_name)
	{
		// "$$User$$" becomes parseUser. It must be a public method taking exactly an
		// HttpServletRequest; otherwise "@NA" is inserted.
		String var = METHOD_PREFIX
			+ var_name.substring(
				MASK_LEFT.length(),
				var_name.length() - MASK_RIGHT.length());
		try
		{

			@SuppressWarnings(
			{ "rawtypes", "unchecked" })
			Method method =
				this.getClass().getMethod(
					var,
					new Class[]
					{ HttpServletRequest.class });
			return (String) method.invoke(
				PicApportServerPageServlet.this,
				request);
		}
		catch (Exception e)
		{
			GenLog.dumpErrorMessage("Missing or Error in Method: "
				+ var);
			return "@NA";
		}
	}

	@Override
	protected InputStream getResource(
		HttpServletRequest request,
		HttpServletResponse response,
		String path)
	{

		try
		{
			InputStream inputStream =
				super.getResource(request, response, path);

			// With no variables defined, or for a file that is not .html, the stream is passed
			// through untouched. Otherwise the whole resource is read as UTF-8 lines, so line ends
			// become "\n" and a final newline is always added.
			if (inputStream != null && getVariableNames().length > 0 && path.toLowerCase().endsWith(".html"))
			{
				// parse for Variables
				BufferedReader reader =
					new BufferedReader(new InputStreamReader(
						inputStream,
						Charset.forName("UTF-8")));

				try
				{

					StringWriter stringWriter = new StringWriter();

					String line;
					while ((line = reader.readLine()) != null)
					{
						stringWriter.write(line + "\n");
					}

					Set<String> setvar =
						new HashSet<String>(Arrays.asList(getVariableNames()));

					String source = stringWriter.toString();
					StringBuffer sb = new StringBuffer();
					int start = 0;
					int pos;
					while ((pos = source.indexOf(MASK_LEFT, start)) >= 0)
					{
						sb.append(source.substring(start, pos));

						int end = source.indexOf(MASK_RIGHT, pos + MASK_LEFT.length());
						if (end >= 0)
						{
							String var_name =
								source.substring(pos, end + MASK_RIGHT.length());
							// "$$@" marks a resource-bundle key rather than a method variable.
							if ((var_name.length() > MASK_LEFT.length())
								&& (var_name.charAt(MASK_LEFT.length()) == '@'))
							{
								// Variablen aus der res-file ersetzen
								sb.append(resParseVar(var_name));
								start = end + MASK_RIGHT.length();
								continue;
							}
							// Only names collected by getVariableNames are invoked. Any other
							// "$$...$$" text is left in place.
							if ((setvar.contains(var_name)))
							{
								sb.append(getVariable(request, var_name));
								start = end + MASK_RIGHT.length();
								continue;
							}
						}

						// nothing found to replace, keep the first character
						// of MASK_LEFT and continue with source after it
						sb.append(source.charAt(pos));
						start = pos + 1;
					}

					sb.append(source.substring(start));

					inputStream =
						new ByteArrayInputStream(
							sb.toString().getBytes("UTF-8"));
				}
				finally
				{
					reader.close();
				}
			}

			return inputStream;
		}
		catch (Exception e)
		{
			// Wenn Fehler, dann Stacktrace zurueckgeben
			GenLog.dumpException(e);
			// On failure the stack trace text is served as the resource content.
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			try
			{
				return new ByteArrayInputStream(sw.toString().getBytes(
					"UTF-8"));
			}
			catch (UnsupportedEncodingException e1)
			{
				return new ByteArrayInputStream(sw.toString().getBytes());
			}
		}
	}
}
