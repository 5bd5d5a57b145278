package de.elbevia.picapport.server.servlet;

import de.elbevia.ccuser2.CcUser2Manager;
import de.elbevia.ccuser2.persistence.CcUser2RoleDAO;
import de.elbevia.ccuser2.persistence.CcUser2UserDAO;
import de.elbevia.picapport.PicApportDesignManager;
import de.elbevia.picapport.PicApportProperties;
import de.elbevia.picapport.PicApportQuery;
import de.elbevia.picapport.PicApportQueryManager;
import de.elbevia.picapport.PicApportStatus;
import de.elbevia.picapport.db.UserFilterManager;
import de.elbevia.picapport.plugins.PluginManager;
import de.elbevia.picapport.plugins.otherformats.OtherFormatsDescriptor;
import de.elbevia.picapport.server.IPicApportViewSession;
import de.elbevia.picapport.server.PicApportSession;
import de.elbevia.picapport.userservices.NotAuthorisedException;
import de.elbevia.picapport.userservices.Permission;
import de.elbevia.picapport.userservices.UserManager;
import de.elbevia.picapport.userservices.UserSession;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.essc.util.GenLog;
import net.essc.util.StringUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PicApportJsonServlet extends PicApportResourceServlet {

	private static final transient ResourceBundle res=ResourceBundle.getBundle("de.elbevia.picapport.Res");
	public static final String SERVLET_PATH = "/picapport_json";

	@Override
	protected void doPost(HttpServletRequest request,HttpServletResponse response)
			throws ServletException, IOException {
		this.doGet(request, response);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException{
		String cmd=request.getParameter("cmd");
		String methodName="doCmd"+cmd;
		Object result=null;
		try {
			result=this.getClass().getMethod(methodName,new Class[]{HttpServletRequest.class,HttpServletResponse.class}).invoke(this, new Object[]{request,response});
		} catch(Exception e) {
			if (GenLog.isTracelevel(4)) {
				GenLog.dumpException(e);
			} else {
				GenLog.dumpExceptionError("PicApportJsonServlet.doGet",e);
			}
			throw new ServletException("Illegal picapport_json request:"+methodName,e);
		}
		try {
			response.setHeader("Content-Type","application/json; charset=utf-8");
			response.setHeader("Cache-Control","no-cache, no-store, max-age=0, must-revalidate");
			response.setHeader("Pragma","no-cache");
			response.setCharacterEncoding("UTF-8");
			if (result instanceof JSONObject) {
				((JSONObject)result).write(response.getWriter());
			} else {
				((JSONArray)result).write(response.getWriter());
			}
			response.flushBuffer();
			response.getWriter().close();
		} catch (JSONException e) {
			throw new ServletException("Unexpected JSON error",e);
		}
	}

	private UserSession getUserSessionWithImplicitLogon(HttpServletRequest request,HttpServletResponse response) {
		PicApportSession picApportSession=PicApportSession.getInstance(request);
		UserSession us=picApportSession.getUserSession();
		if (!us.isValid()) {
			//Not logged in ==> try to create from cookie
			us.createFromCookie(request.getRemoteAddr(), request.getCookies());
			us.setCookieInResponse(response);
		}

		return us;
	}
	
	private void checkQueryPermissions(PicApportQuery query,HttpServletRequest request) throws NotAuthorisedException {
		switch(query.getType()) {
		case 1:
			checkPermission(request, Permission.PAP_FEATURE_DYNCOL_EDIT_USER);
			if (!PicApportSession.getInstance(request).getUserSession().getUid().equals(query.getUserOrGroupId())) {
				throw new NotAuthorisedException(res.getString("NotAuthorized"));
			}
			break;
		case 2:
			checkPermission(request, Permission.PAP_FEATURE_DYNCOL_EDIT_GROUP);
			if (!UserManager.getInstance().getCcum().isMemberOf(PicApportSession.getInstance(request).getUserSession().getUid(), query.getUserOrGroupId())) {
				throw new NotAuthorisedException(res.getString("NotAuthorized"));
			}
			break;
		default:
			checkPermission(request, Permission.PAP_FEATURE_DYNCOL_EDIT_GLOB);
			break;
		}			
	}

	/**
	 * Remove a query from list of saved queries
	 * @param request
	 * @param response
	 * @return
	 */
	public JSONObject doCmdRemoveQuery(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try {
			JSONObject jo=new JSONObject().put("status", "OK");
			String qid=request.getParameter("qid");
			PicApportQuery query=PicApportQueryManager.getInstance().getQuery(qid);
			checkQueryPermissions(query, request);
			if (!PicApportProperties.getInstance().isDemoMode()) {
				PicApportQueryManager.getInstance().removeQuery(qid);
			} else {
				if(GenLog.isTracelevel(2)) GenLog.dumpWarningMessage("PicApportJsonServlet.doCmdRemoveQuery not active in Demo-Mode");
			}
			jo.put("qid", qid);
			return jo;
		} catch (Exception e) {
			return handleExpectedException("PicApportJsonServlet.RemoveQuery", res.getString("Error"), e);
		}
	}
	
	/**
	 * Saves a new query. Could also be a replacement
	 * @param request
	 * @param response
	 * @return
	 */
	public JSONObject doCmdSaveQuery(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try {
			JSONObject jo=new JSONObject().put("status", "OK");
			String query=request.getParameter("query");
			String qName=request.getParameter("qName");
			String qDesc=request.getParameter("qDesc");
			String sort=request.getParameter("sort");
			String viewId=request.getParameter("view");
			int viewTime=StringUtil.string2int(request.getParameter("viewtime"));
			viewTime=Math.max(1, viewTime);
			String qType=request.getParameter("type");
			String groupId=request.getParameter("grpid");
			
			PicApportQuery pappq = new PicApportQuery(query,qName,qDesc,sort,viewId,viewTime);
			if ("group".equals(qType)) {
				pappq.setGroupId(groupId);
			} else if ("private".equals(qType)) {
				pappq.setUserId(PicApportSession.getInstance(request).getUserSession().getUid());
			} else if (!"global".equals(qType)) {
				throw new RuntimeException("Invalid type:"+qType);
			}
			checkQueryPermissions(pappq, request);
			if (!PicApportProperties.getInstance().isDemoMode()) {
				pappq.writeToFile();
				PicApportQueryManager.getInstance().putQuery(pappq);
			} else {
				if(GenLog.isTracelevel(2)) GenLog.dumpWarningMessage("PicApportJsonServlet.doCmdSaveQuery not active in Demo-Mode");
			}
			jo.put("query",pappq.toJSON());
			return jo;
		} catch (Exception e) {
			return  handleExpectedException("PicApportJsonServlet.SaveQuery", res.getString("Error"), e);
		}
	}

	/**
	 * Return a list of all queries
	 * @param request
	 * @param response
	 * @return
	 */
	public JSONArray doCmdListQueries(HttpServletRequest request, HttpServletResponse response) throws Exception{
		return PicApportQueryManager.getInstance().getQueriesAsJSON(PicApportSession.getInstance(request).getUserSession().getUid());
	}

	public JSONArray doCmdGetDesigns(HttpServletRequest request, HttpServletResponse response) throws Exception {
		return PicApportDesignManager.getInstance().getDesignsAsJSON(PicApportSession.getInstance(request).getUserSession().getUid());
	}

	/**
	 * Remove View Window
	 * @param request
	 * @param response
	 * @return
	 */
	public JSONObject doCmdClearVid(HttpServletRequest request,HttpServletResponse response) throws Exception{
		JSONObject result=new JSONObject().put("status","OK");
		int vid=StringUtil.string2int(request.getParameter("vid"));
		if (GenLog.isTracelevel(4)) GenLog.dumpDebugMessage("PicApportJsonServlet.doCmdClearVid:"+vid);
		PicApportSession.getInstance(request).removeVid(vid);
		return result;
	}

	/**
	 * Metadata for photo
	 * @param request
	 * @param response
	 * @return
	 */
	public JSONObject doCmdGetMetaData(HttpServletRequest request,HttpServletResponse response) throws Exception{
		JSONObject result=new JSONObject().put("status","OK");
		if (!hasPermission(request, Permission.PAP_ACCESS_METADATA)) {
			result.put("status", "ACCESSDENIED");
			result.put("title", res.getString("NotAuthorized"));
			result.put("messagetitle", "GetMetaData");
			result.put("message", res.getString("NotAuthorized"));
		} else {
			int vid=StringUtil.string2int(request.getParameter("vid"));
			int pid=StringUtil.string2int(request.getParameter("index"));
			if (GenLog.isTracelevel(4)) GenLog.dumpDebugMessage("PicApportJsonServlet.doCmdGetMetaData:"+vid+","+pid);
			IPicApportViewSession papvs=PicApportSession.getInstance(request).getViewSession(vid);
			if (papvs != null) {					
				papvs.getPhoto(Integer.parseInt(request.getParameter("index"))).toJSON(result);
			} else {
				result.put("status", "NORESULT");
			}
		}
		return result;
	}

	/**
	 * Test if view needs an update
	 * @param request
	 * @param response
	 * @return
	 */
	public JSONObject doCmdTestIfVidNeedsUpdate(HttpServletRequest request,HttpServletResponse response) throws Exception{
		JSONObject result=new JSONObject().put("status","OK");
		int vid=StringUtil.string2int(request.getParameter("vid"));
		boolean vidNeedsUpdate=true;
		//No update needed only if vid was created after the latest database modification
		IPicApportViewSession papvs=PicApportSession.getInstance(request).getViewSession(vid);
		if (papvs != null && (papvs.getTimeStampCreated() > PicApportStatus.getInstance().getLatestUpdateOrInsertTimestamp())) {
			vidNeedsUpdate = false;
		}
		result.put("vidNeedsUpdate",vidNeedsUpdate);
		return result;
	}

	/**
	 * Original text for photo
	 * @param request
	 * @param response
	 * @return
	 */
	public JSONObject doCmdGetViewOriginalText(HttpServletRequest request,HttpServletResponse response) throws Exception{
		JSONObject result=new JSONObject().put("status","NORESULT");
		int vid=StringUtil.string2int(request.getParameter("vid"));
		int pid=StringUtil.string2int(request.getParameter("index"));
		if (GenLog.isTracelevel(4)) GenLog.dumpDebugMessage("PicApportJsonServlet.doCmdGetViewOriginalText:"+vid+","+pid);
		IPicApportViewSession papvs=PicApportSession.getInstance(request).getViewSession(vid);
		if (papvs != null) {					
			papvs.getPhoto(pid);
			File file=papvs.getPhotoFile(pid);
			File origPhotoFile = PluginManager.getOriginalFileFromSubstitue(file);
			if(origPhotoFile!=null) {
				OtherFormatsDescriptor ofd=PluginManager.getInstance().getPlugInDescriptor(origPhotoFile);
				if (ofd != null) {
					result.put("text", ofd.getLocalisedText("menudownload.text", res.getString("ShowInNewTab")));
					result.put("status", "OK");
				}
			}
		}
		return result;
	}

	/**
	 * Get infos about picapport status. Call with additional parameter
	 * <ul><li>"clearNewPhotos" = true, to mark all photos in the database as seen</li>
	 * <li>"getCrypt" = true, to return user crypt scheme information</li>
	 * </ul>
	 * @param request
	 * @param response
	 * @return
	 */
	public JSONObject doCmdGetStatus(HttpServletRequest request,HttpServletResponse response) throws Exception{
		JSONObject result=PicApportStatus.getInstance().toJSON();
		boolean clearNewPhotos=Boolean.parseBoolean(request.getParameter("clearNewPhotos"));
		boolean getCrypt=Boolean.parseBoolean(request.getParameter("getCrypt"));
		UserSession user=getUserSessionWithImplicitLogon(request, response);
		//
		//User request to mark all photos as seen =>  set marker-timestamp to now
		if (clearNewPhotos) {
			long now=System.currentTimeMillis();
			//First update markerNewPhotos in DB
			UserManager.getInstance().setUserMarker(user.getUid(), now);
			//Afterwards update markerNewPhotos in session
			user.setMarkerNewPhotos(now);
		}
		user.checkForNewPhotos();
		result.put("user",  user.toJSON(getCrypt));
		
		return result;
	}

	public JSONObject doCmdLogon(HttpServletRequest request,HttpServletResponse response) throws Exception{
		PicApportSession picApportSession=PicApportSession.getInstance(request);
		UserSession user=picApportSession.getUserSession();
		JSONObject result=new JSONObject().put("status","NOTAUTHORIZED");
		if (user.doLogon(
				request.getParameter("uid"),
				request.getParameter("pw"),
				Boolean.parseBoolean(request.getParameter("sp")),
				user.getRsaCryptKeyPair(),
				request.getRemoteAddr()
				)
		) {
			user.setCookieInResponse(response);				
			result.put("user", PicApportSession.getInstance(request).getUserSession().toJSON(false));
			result.put("status", "OK");
		}
		return result;
	}
	
	public JSONObject doCmdLogoff(HttpServletRequest request,HttpServletResponse response) throws Exception{
		JSONObject result=new JSONObject().put("status","OK");
		PicApportSession picApportSession=PicApportSession.getInstance(request);
		UserSession user=picApportSession.getUserSession();
		user.doLogoff();
		picApportSession.removeAllViewSessions();
		response.addCookie(user.getRemoveTokenCookie());
		result.put("user", PicApportSession.getInstance(request).getUserSession().toJSON(false));
		return result;
	}
	
	public JSONObject doCmdGetDbInitMsg(HttpServletRequest request,HttpServletResponse response) throws Exception{
		JSONObject result=new JSONObject().put("status","OK");
		boolean isInInit=PicApportStatus.getInstance().isInInitialDbBuild();
		String initMsg=isInInit?PicApportStatus.getInstance().getInitialBuildMessage():"";
		result.put("isInInitialBuild", isInInit);
		result.put("initialBuildMessage", escapeHtml(initMsg));
		return result;
	}
	
	/**
	 * Run query and create new PicApportView
	 * @param req
	 * @param resp
	 * @return
	 * @throws JSONException 
	 */
	public JSONObject doCmdRunQuery(HttpServletRequest req,HttpServletResponse resp) throws Exception{
		PicApportSession picApportSession=PicApportSession.getInstance(req);
		String query=req.getParameter("query");
		String sort=req.getParameter("sort");
		UserSession user=getUserSessionWithImplicitLogon(req, resp);		
		IPicApportViewSession papvs= picApportSession.createViewSessionQuery(query,sort);
		JSONObject result=new JSONObject();
		if (papvs.getNumPhotos() > 0) {
			result.put("status", "OK").put("vid", papvs.getVid()).put("numPhotos", papvs.getNumPhotos())
				.put("message",StringUtil.getFormattedString(res,"MsgNPhotosFoundForQuery",""+papvs.getNumPhotos()))
				.put("query", papvs.getQuery())
				.put("maprect", papvs.getGeoRect().toJSON());
		} else {
			result.put("status", "NORESULT").put("vid", papvs.getVid()).put("numPhotos", 0)
				.put("message",res.getString("NothingFound"))
				.put("query", papvs.getQuery());
		}
		result.put("user",  user.toJSON(false));
		return result;
	}

	/**
	 * Map markers of a view. Call with parameter "maprect" = true to get the rectangle of the markers, too.
	 * @param request
	 * @param response
	 * @return
	 */
	public JSONObject doCmdGetMapMarkers(HttpServletRequest request,HttpServletResponse response) throws Exception{
		IPicApportViewSession papvs=PicApportSession.getInstance(request).getViewSession(StringUtil.string2int(request.getParameter("vid")));
		if (papvs == null) {
			return new JSONObject().put("status","NORESULT");
		}
		StringWriter out=new StringWriter().append("{\"status\":\"OK\",");
		papvs.writeMarkerToStream(out, Boolean.parseBoolean(request.getParameter("maprect")));
		return new JSONObject(out.append('}').toString());
	}

	/**
	 * Returns folders as HTML
	 * @param request
	 * @param response
	 * @return
	 */
	public JSONObject doCmdGetFoldersAsHtml(HttpServletRequest request,HttpServletResponse response) throws Exception {
		PicApportSession picApportSession=PicApportSession.getInstance(request);
		String html=PicApportFolderServlet.parseFolders(request, picApportSession.getRootFolders(), null, null);
		JSONObject result=new JSONObject();
		result.put("status", "OK").put("html",html);
		
		return result;
	}

	private List<String> getStringListFromJsonArray(JSONArray jArray) throws JSONException {
		List<String> resList=new ArrayList<String>();
		for (int i=0;i<jArray.length();i++) {
			resList.add(jArray.getString(i));
		}
		return resList;
	}
	
	//**************************
	//User-Management
	//**************************
	/**
	 * User management: Return a json array of all available roles.
	 * Does NOT return permissions for roles!
	 * @param request
	 * @param response
	 * @return
	 */
	public JSONObject doCmdUmGetAllGroups(HttpServletRequest request,HttpServletResponse response) throws Exception{
		JSONObject result=new JSONObject();
		result.put("roles", new JSONArray());
		if (hasOneOfThesePermissions(request, new Permission[]{Permission.PAP_ADMIN_GROUP,Permission.PAP_ADMIN_USER})) {
			result = UserManager.getInstance().getCcum().getAllRolesAsShortJSON();
		}
		JSONObject res=new JSONObject();
		res.put("status", "OK").put("roles", result.get("roles")).put("permissions", Permission.getAllPermissionsAsJSON());
		return res;					
	}

	/**
	 * User management: Return one role.
	 * Does return permissions for roles
	 * @param request
	 * @param response
	 * @return
	 * @throws JSONException 
	 */
	public JSONObject doCmdUmGetGroup(HttpServletRequest request,HttpServletResponse response) throws Exception{
		checkHasOneOfThesePermissions(request, new Permission[]{Permission.PAP_ADMIN_GROUP,Permission.PAP_ADMIN_USER});
		String grpId=request.getParameter("grpid");
		JSONObject role = UserManager.getInstance().getCcum().getRoleAsJSON(grpId);
		JSONObject jr=new JSONObject();
		jr.put("status", "OK").put("role", role);
		return jr;
	}

	/**
	 * User management: Update existing role and return role
	 * Does return permissions for roles
	 * @param request
	 * @param response
	 * @return
	 * @throws JSONException 
	 */
	public JSONObject doCmdUmUpdateGroup(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try {
			checkPermission(request,Permission.PAP_ADMIN_GROUP);
			String grpId=request.getParameter("grpid");
			CcUser2RoleDAO role= UserManager.getInstance().getCcum().getRole(grpId);
			String sJRole=request.getParameter("role");

			JSONObject jRole=new JSONObject(sJRole);
			String fotoFilter="";
			if (jRole.getJSONObject("attributes").has("fotofilter")) {
				fotoFilter=jRole.getJSONObject("attributes").getString("fotofilter");
			}
			role.setName(jRole.getString("name"));
			role.setDescription(jRole.getString("description"));
			role.setActive(jRole.getBoolean("active"));
			role.setPermissions(getStringListFromJsonArray(jRole.getJSONArray("permissions")));
			role.setAttribute(UserManager.ATTR_PHOTO_FILTER, fotoFilter);
			CcUser2RoleDAO updatedRole= UserManager.getInstance().getCcum().updateRole(role);
			//Update filter for role...
			UserFilterManager.getInstance().updateFilter(updatedRole.getId(), updatedRole.getAttribute(UserManager.ATTR_PHOTO_FILTER));
			return doCmdUmGetGroup(request, response);

		} catch (Exception e) {
			return handleUMExpectedException("PicApportJsonServlet.doCmdUmUpdateGroup", e);
		}
	}

	/**
	 * User management: Remove an existing role
	 * Does return id of removed role
	 * @param request
	 * @param response
	 * @return
	 * @throws JSONException 
	 */
	public JSONObject doCmdUmDeleteGroup(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try {
			checkPermission(request,Permission.PAP_ADMIN_GROUP);
			JSONObject res=new JSONObject();
			String grpId=request.getParameter("grpid");
			UserManager.getInstance().getCcum().deleteRole(grpId);
			res.put("status","OK").put("id",grpId);
			return res;
		} catch (Exception e) {
			return handleUMExpectedException("PicApportJsonServlet.doCmdUmDeleteGroup", e);
		}
	}

	/**
	 * User management: Create new role. Set default permissions
	 * Does return newly created new role
	 * @param request
	 * @param response
	 * @return
	 * @throws JSONException 
	 */
	public JSONObject doCmdUmCreateGroup(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try {
			checkPermission(request,Permission.PAP_ADMIN_GROUP);
			String sJRole=request.getParameter("role");
			JSONObject jRole=new JSONObject(sJRole);
			CcUser2RoleDAO role= UserManager.getInstance().getCcum().createRole(jRole.getString("id"),jRole.getString("name"),jRole.getString("description"),jRole.getBoolean("active"));
			role.setPermissions(Permission.getDefaultPermissions());
			UserManager.getInstance().getCcum().updateRole(role);
			return doCmdUmGetGroup(request, response);

		} catch (Exception e) {
			return handleUMExpectedException("PicApportJsonServlet.doCmdUmCreateGroup", e);
		}
	}

	/**
	 * User management: Create new user with the given password
	 * Does return newly created new user
	 * @param request
	 * @param response
	 * @return
	 * @throws JSONException 
	 */
	public JSONObject doCmdUmCreateUser(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try {
			checkPermission(request,Permission.PAP_ADMIN_USER);
			String sJUser=request.getParameter("user");
			String grpId=request.getParameter("grpid");
			JSONObject jUser=new JSONObject(sJUser);
			CcUser2Manager ccum=UserManager.getInstance().getCcum();
			CcUser2UserDAO user= ccum.createUser(grpId,jUser.getString("id"),jUser.getString("name"),jUser.getString("description"),jUser.getString("password"),
					PicApportSession.getInstance(request).getUserSession().getRsaCryptKeyPair(),
					jUser.getBoolean("active"));
			user.setAttribute(UserManager.ATTR_MARKER_NEW_PHOTOS, System.currentTimeMillis());
			ccum.updateUser(user);
			return doCmdUmGetUser(request, response);

		} catch (Exception e) {
			return handleUMExpectedException("PicApportJsonServlet.doCmdUmCreateUser", e);
		}
	}

	/**
	 * User management: Update existing user
	 * Does return updated user
	 * The user object may contain currentPassword (current password of the user) and password (new password)
	 * @param request
	 * @param response
	 * @return
	 * @throws JSONException 
	 */
	public JSONObject doCmdUmUpdateUser(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try {
			String userId=request.getParameter("userid");
			String sJUser=request.getParameter("user");
			boolean updatePassword=request.getParameter("updpw").trim().equalsIgnoreCase("true");
			JSONObject jUser=new JSONObject(sJUser);

			//Check permission for CHANGE USERS or, if password change it's the own user, for CHANGE OWN PASSWORD
			if ((!PicApportSession.getInstance(request).getUserSession().hasPermission(Permission.PAP_ADMIN_USER))||updatePassword) {
				if (userId.equals(jUser.getString("id")) && PicApportSession.getInstance(request).getUserSession().getUid().equals(userId) ) {
					checkPermission(request, Permission.PAP_ADMIN_CHANGEOWNPASSWORD);
					//Own permission ==> check old own password

					String userpw="";
					if (jUser.has("currentPassword")) {
						userpw=jUser.getString("currentPassword");
					}
					//throws exception, if not authenticated
					UserManager.getInstance().getCcum().authenticateUser(userId, userpw,PicApportSession.getInstance(request).getUserSession().getRsaCryptKeyPair());
				} else {
					checkPermission(request, Permission.PAP_ADMIN_USER);
				}
			}
			//Update password if necessary
			if (updatePassword) {			
				if (jUser.has("password")) {
					UserManager.getInstance().getCcum().updateUserPassword(jUser.getString("id"),jUser.getString("password"),PicApportSession.getInstance(request).getUserSession().getRsaCryptKeyPair());
				}
			}
			CcUser2UserDAO user= UserManager.getInstance().getCcum().getUser(userId);

			user.setName(jUser.getString("name"));
			user.setDescription(jUser.getString("description"));
			user.setActive(jUser.getBoolean("active"));
			UserManager.getInstance().getCcum().updateUser(user);
			return doCmdUmGetUser(request, response);


		} catch (Exception e) {
			return handleUMExpectedException("PicApportJsonServlet.doCmdUmUpdateUser", e);
		}
	}


	/**
	 * User management: 
	 * Return user-details as json
	 * @param request
	 * @param response
	 * @return detailed user object
	 * @throws JSONException 
	 */
	public JSONObject doCmdUmGetUser(HttpServletRequest request,HttpServletResponse response) throws Exception{


		try {
			JSONObject res=new JSONObject();
			String uid=request.getParameter("userid");
			JSONObject jUser = UserManager.getInstance().getCcum().getUserAsJSON(uid);
			//Admins may change passwords. Others only their own 
			if (!PicApportSession.getInstance(request).getUserSession().hasPermission(Permission.PAP_ADMIN_USER)) {
				if (PicApportSession.getInstance(request).getUserSession().getUid().equals(uid)) {
					//Own user: needs permission to change own password
					checkPermission(request, Permission.PAP_ADMIN_CHANGEOWNPASSWORD);
				} else {
					//Other user: Not authorized exception will be thrown
					checkPermission(request, Permission.PAP_ADMIN_USER);
				}
			}
			res.put("status","OK").put("user",jUser);
			return res;					
		} catch (Exception e) {
			return handleUMExpectedException("PicApportJsonServlet.doCmdUmGetUser", e);
		}
	}


	/**
	 * User management: unassign user from given role
	 * @param request
	 * @param response
	 * @return
	 * @throws JSONException 
	 */
	public JSONObject doCmdUmRemoveUserFromGroup(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try {
			checkPermission(request,Permission.PAP_ADMIN_USER);
			JSONObject res=new JSONObject();
			String grpId=request.getParameter("grpid");
			String uid=request.getParameter("userid");
			UserManager.getInstance().getCcum().unassignUser(uid, grpId);
			res.put("status","OK");

			return res;
		} catch (Exception e) {
			return handleUMExpectedException("PicApportJsonServlet.doCmdUmRemoveUserFromGroup", e);
		}
	}

	/**
	 * User management: delete user. 
	 * @param request
	 * @param response
	 * @return
	 * @throws JSONException 
	 */
	public JSONObject doCmdUmDeleteUser(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try {
			checkPermission(request,Permission.PAP_ADMIN_USER);
			JSONObject res=new JSONObject();
			String uid=request.getParameter("userid");
			UserManager.getInstance().getCcum().deleteUser(uid);
			res.put("status","OK");

			return res;
		} catch (Exception e) {
			return handleUMExpectedException("PicApportJsonServlet.doCmdUmDeleteUser", e);
		}
	}


	/**
	 * Get all groups for user (as JSON object)
	 * @param request
	 * @param response
	 * @return
	 * @throws JSONException 
	 */
	public JSONObject doCmdUmGetGroupListForUser(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try {
			checkPermission(request,Permission.PAP_ADMIN_USER);
			JSONObject res=new JSONObject();
			String uid=request.getParameter("userid");
			JSONObject jo=UserManager.getInstance().getCcum().getUserMemberships(uid);

			res.put("status","OK");
			res.put("id",jo.getString("id"));
			res.put("name",jo.getString("name"));
			res.put("roles",jo.getJSONArray("roles"));
			return res;
		} catch (Exception e) {
			return handleUMExpectedException("PicApportJsonServlet.UmGetGroupListForUser", e);

		}
	}

	/**
	 * User management: Set GroupAssignments for user (as JSONObject)
	 * @param request
	 * @param response
	 * @return
	 * @throws JSONException 
	 */
	public JSONObject doCmdUmSetGroupListForUser(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try {
			checkPermission(request,Permission.PAP_ADMIN_USER);
			JSONObject res=new JSONObject();

			String userId=request.getParameter("userid");

			String sroles=request.getParameter("roles");

			JSONObject jo= new JSONObject(sroles);
			JSONArray ja=jo.getJSONArray("roles");
			//To recreate all filters for all photos
			PicApportStatus.getInstance().updateFilterUpdate();
			//Assign all selected groups
			for (int i=0;i<ja.length();i++) {
				if (ja.getJSONObject(i).getBoolean("isMember")) {
					UserManager.getInstance().getCcum().assignUser(userId,ja.getJSONObject(i).getString("id"),true);
				}
			}
			//Unassign all unselected groups
			for (int i=0;i<ja.length();i++) {
				if (!ja.getJSONObject(i).getBoolean("isMember")) {
					UserManager.getInstance().getCcum().unassignUser(userId,ja.getJSONObject(i).getString("id"),true);
				}
			}

			res.put("status","OK");
			res.put("id",userId);
			res.put("roles",ja);
			return res;
		} catch (Exception e) {
			return handleUMExpectedException("PicApportJsonServlet.UmSetGroupListForUser", e);

		}
	}

	/**
	 * User management: Get IP-Addresses of given user. (json)
	 * @param request
	 * @param response
	 * @return
	 * @throws JSONException 
	 */
	public JSONObject doCmdUmGetIpListForUser(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try {
			checkPermission(request,Permission.PAP_ADMIN_ASSIGNIPADRESS);
			JSONObject res=new JSONObject();
			String userId=request.getParameter("userid");

			CcUser2UserDAO user=UserManager.getInstance().getCcum().getUser(userId);

			boolean isCurrentIpMember=false;
			int ipCount=0;
			String addrAppend=" ("+PicApportJsonServlet.res.getString("IsOwnIpAddress")+")";
			String remoteHost=request.getRemoteAddr();
			JSONArray ipa=new JSONArray();
			for(String ip: user.getIpAddresses()) {
				String addAppend="";
				if(ip.equals(remoteHost)) {
					isCurrentIpMember=true;
					addAppend=addrAppend;
				}
				ipa.put(new JSONObject().put("id","ip"+ipCount++).put("name",ip+addAppend).put("value",ip).put("isMember",true));
			}

			if(!isCurrentIpMember) {
				ipa.put(new JSONObject().put("id","ip"+ipCount++).put("name",remoteHost+addrAppend).put("value",remoteHost).put("isMember",false));
			}
			
			res.put("status","OK");
			res.put("id",user.getId());
			res.put("name",user.getName());
			res.put("ipaddresses",ipa);
			return res;
		} catch (Exception e) {
			return handleUMExpectedException("PicApportJsonServlet.UmGetGroupListForUser", e);

		}
	}

	/**
	 * User management: Set IP-Adresses for given user from request-parameter
	 * and return (json)
	 * @param request
	 * @param response
	 * @return
	 * @throws JSONException 
	 */
	public JSONObject doCmdUmSetIpListForUser(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try {
			checkPermission(request,Permission.PAP_ADMIN_ASSIGNIPADRESS);
			JSONObject res=new JSONObject();

			String userId=request.getParameter("userid");

			String sIps=request.getParameter("ipaddresses");

			JSONObject jo= new JSONObject(sIps);
			List<String> ipAdresses=new ArrayList<>();
			JSONArray ja=jo.getJSONArray("ipaddresses");
			for (int i=0;i<ja.length();i++) {
				ipAdresses.add(ja.getString(i));
			}

			CcUser2UserDAO user=UserManager.getInstance().getCcum().getUser(userId);
			user.setIpAddresses(ipAdresses);

			CcUser2UserDAO newUser=UserManager.getInstance().getCcum().updateUser(user);

			JSONArray ipa=new JSONArray(newUser.getIpAddresses());
			res.put("status","OK");
			res.put("id",userId);
			res.put("ipaddresses",ipa);
			return res;
		} catch (Exception e) {
			return handleUMExpectedException("PicApportJsonServlet.UmSetGroupListForUser", e);

		}
	}


	/**
	 * User management: save current design for user (as JSONObject)
	 * @param request
	 * @param response
	 * @return
	 * @throws JSONException 
	 */
	public JSONObject doCmdUmSaveCurrentDesignForUser(HttpServletRequest request,HttpServletResponse response) throws Exception{
		try {
			checkPermission(request,Permission.PAP_FEATURE_DESIGN_CHANGEDEFAULT);
			JSONObject res=new JSONObject();
			String designId=request.getParameter("designid");
			UserSession userSession = PicApportSession.getInstance(request).getUserSession();
			UserManager.getInstance().setUserDesign(userSession.getUid(), designId);
			userSession.updateCurrentDesign(designId);
			res.put("status","OK");
			return res;
		} catch (Exception e) {
			return handleUMExpectedException("PicApportJsonServlet.UmSaveCurrentDesignForUser", e);
		}
	}

	//Helpers
	/**
	 * Check if current user has permission. Else throw NotAuthorisedException
	 *
	 * @param request
	 * @param permission
	 * @throws NotAuthorisedException
	 */
	public void checkPermission(HttpServletRequest request,Permission permission) throws NotAuthorisedException {
		PicApportSession.getInstance(request).getUserSession().checkPermission(permission);
	}

	/**
	 * Check if logged in user has one of the given permissions. Throw NotAuthorisedException, if not.
	 *
	 * @param request
	 * @param permissions
	 * @throws NotAuthorisedException
	 */
	public void checkHasOneOfThesePermissions(HttpServletRequest request,Permission[] permissions) throws NotAuthorisedException {
		PicApportSession.getInstance(request).getUserSession().checkHasOneOfThesePermissions(permissions);
	}
	/**
	 * Return true, if logged in user has ONE of the given permissions.
	 *
	 * @param request
	 * @param permissions
	 * @throws NotAuthorisedException
	 */
	public boolean hasOneOfThesePermissions(HttpServletRequest request,Permission[] permissions) throws NotAuthorisedException {
		return PicApportSession.getInstance(request).getUserSession().hasOneOfThesePermissions(permissions);
	}

	/**
	 * Return true, if current logged in user has permission.
	 *
	 * @param request
	 * @param permission
	 * @throws NotAuthorisedException
	 */
	public boolean hasPermission(HttpServletRequest request,Permission permission) throws NotAuthorisedException {
		return PicApportSession.getInstance(request).getUserSession().hasPermission(permission);
	}
	
	/**
	 * Log the exception and return an error object titled for user management.
	 * @param source
	 * @param e
	 * @return
	 * @throws JSONException
	 */
	private JSONObject handleUMExpectedException(String source,Throwable e) throws JSONException {
		return handleExpectedException(source,res.getString("UserManagement"), e);
	}
	private JSONObject handleExpectedException(String source,String title,Throwable e) throws JSONException {
		JSONObject jo=new JSONObject();
		//Dump the plain stack trace
		if (GenLog.isTracelevel(4)) {
			GenLog.dumpException(e);
		} else {
			GenLog.dumpExceptionError(source, e);
		}
		String msg=e.getLocalizedMessage();
		if (msg==null) msg=e.getClass().getName();
		jo.put("status", "ERROR").put("message",msg).put("messagetitle", title);
		return jo;
	}
	
	
	
} // PicApportJsonServlet
