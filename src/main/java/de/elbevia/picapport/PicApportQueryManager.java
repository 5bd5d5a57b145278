package de.elbevia.picapport;

import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;
import de.elbevia.picapport.server.PicApportViewSession;
import de.elbevia.picapport.userservices.UserManager;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import net.essc.util.FileUtil;
import net.essc.util.GenLog;

import org.json.JSONArray;
import org.json.JSONException;

/** This class provides all function that are necessary to support the so called QueryFiles.
 * QueryFiles are XML files stored in the query directory. Public queries are located
 * directly in the query directory, user and role specific queries in the sub directories
 * <tt>user/&lt;userId&gt;</tt> and <tt>roles/&lt;roleId&gt;</tt>.
 */
public class PicApportQueryManager {

    private static final int DATAFILTER_AB = 25;

	/** This is the id for the query overview page request. */
    private static String LAUNCH_LIST_ID = "query-launch-list";

	/** Language bundle for this application. */
	protected static final transient ResourceBundle res = ResourceBundle.getBundle("de.elbevia.picapport.Res");

    /** Name of the query sub directory*/
    public static String DIRECTORY_QUERIES = "queries";

    /** The instance of  this manager class .*/
    private static PicApportQueryManager instance = null;

    /** Directory that contains all PicApport query objects.*/
    private File                queryDirectory;

    /** Map that contains all PicApport query objects. The key is the
     * query id and the value a PicApportQuery object. */
    private volatile Map<String, PicApportQuery> qMap;

    /** HTML Representation of the query list. */
    private String htmlList="";

    /*------------------------------------------------------------*/

    /** getInstance() for singleton design pattern
     * @return the PicApportQueryManager instance
     */
    public static PicApportQueryManager getInstance(){
        // Returns null until setGlobalInstance has been called.
        return instance;
    }

    /*------------------------------------------------------------*/

    /** setInstance() for singleton design pattern
    *  @param qmgr the new instance
    */
    static void setGlobalInstance( PicApportQueryManager qmgr){
        instance = qmgr;
    }

    /*------------------------------------------------------------*/

    /**
     * @return Returns the queryDirectory.
     */
    public synchronized File getQueryDirectrory() {
        return queryDirectory;
    }

    /*------------------------------------------------------------*/

    public File getQueryFile( PicApportQuery   obj){
        // Reads queryDirectory without the manager lock, unlike getQueryDirectrory.
        return obj.getQueryFile( queryDirectory);
    }

    /*------------------------------------------------------------*/

    public File getThumbFileForQID( String id){
        // Returns null for an unknown id, for an id refused by the path test, and when no
        // thumbnail file exists yet.
        return getThumbFileForQuery( getQuery( id), true);
    }

    /*------------------------------------------------------------*/

    private File getThumbFileForQuery( PicApportQuery   obj, boolean mustExist){
        if( obj != null){
            // Security test
            if( obj.getId().contains("..")||
                obj.getId().contains("\\") ||obj.getId().contains("/")){
    	        return null;
            }
            File thumbFile = obj.getThumbFile( queryDirectory);
            // With mustExist false the file is returned even if it does not exist yet, so a caller
            // can learn where to write the thumbnail.
            if( !mustExist){
                return thumbFile;
            }
            if( thumbFile.exists()){
                return thumbFile;
            }
        }
        return null;
    }

    /*------------------------------------------------------------*/

    /** Set new query directory and reload query data.
     * @param queryDirectory The queryDirectory to set.
     */
    public synchronized void setQueryDirectrory(File queryDirectory) {
        this.queryDirectory = queryDirectory;
        // Runs under the same lock as the setter, so no synchronized reader sees the new directory
        // paired with the old map.
        reloadMap();
    }

    /*------------------------------------------------------------*/

    /** Reload all queries from the queryDirectory.
     */
    public synchronized void reloadMap() {
        // The map is built aside and only assigned at the end, so readers never see a half-filled
        // qMap; the volatile field publishes the finished map.
        HashMap<String, PicApportQuery> tmpMap = new HashMap<String, PicApportQuery>();
        if( GenLog.isTracelevel( 3) ){
        	GenLog.dumpInfoMessage(  "PicApportQueryManager.reloadMap: "+
        			this.queryDirectory.getAbsolutePath());
        }
        // Query types: 0 = public, 1 = user, 2 = group query
        listQueriesInDirectory( tmpMap, queryDirectory, 0, null);
        // Order matters: a later put with the same id replaces an earlier one, so a user query
        // overrides a public query and a role query overrides both.
        listUserOrRolesDirectory( tmpMap, queryDirectory, 1);
        listUserOrRolesDirectory( tmpMap, queryDirectory, 2);
        PicApportStatus status = PicApportStatus.getInstance();
        // The status object may not exist yet during startup; it is then skipped.
        if( status != null){
            status.updateQueries();
        }
        qMap = tmpMap;
        GenLog.dumpFormattedMessage( "Queries loaded: "+qMap.size());
    }

    /*------------------------------------------------------------*/

    private void listUserOrRolesDirectory( HashMap<String, PicApportQuery> tmpMap,
    		                  File                curDir,
    		                  int                 type){
        // Only 1 (user) and 2 (roles) are accepted; public queries are read by
        // listQueriesInDirectory directly.
        if( (type != 1) &&
            (type != 2)){
        	throw new InvalidParameterException( "TYPE_USER_QUERY or TYPE_GROUP_QUERY expected");
        }
        String subDirName = (type == 1)?"user":"roles";
        File usrDir = new File( curDir.getAbsolutePath() + File.separator + subDirName);
        final File[] files = usrDir.listFiles();
        // listFiles returns null if the subdirectory is missing, which simply loads nothing.
        if( files != null){
	        for( final File aktFile : files){
                // Each subdirectory name is taken as the user or role id; plain files directly in
                // user/ or roles/ are ignored.
                if( aktFile.isDirectory()){
                	listQueriesInDirectory( tmpMap, aktFile, type, aktFile.getName());
    			}
            }
        }
    }

    /*------------------------------------------------------------*/

    private void listQueriesInDirectory( Map<String, PicApportQuery> tmpMap,
    		                  File                curDir,
    		                  int                 type,
    		                  String              userOrRoleId){
        // Not recursive: only files directly in curDir are read.
        final File [] list = curDir.listFiles();
        if( list != null){
            for (final File element : list) {
                // The extension test ignores case, so "a.XML" is loaded too.
                if( element.isFile()  &&
                    element.getName().toLowerCase().endsWith(".xml")){
                    if( GenLog.isTracelevel( 4) ){
                    	GenLog.dumpDebugMessage( "PicApportQueryManager.reloadQueryMapFile: "+
                        		element.getAbsolutePath());
                    }
                    try{
                        PicApportQuery aktQuery = new PicApportQuery( element);
                        // Type 0 leaves user and group unset, which marks the query as public.
                        if( type == 1){
                            aktQuery.setUserId( userOrRoleId);
                        }else if( type == 2){
                            aktQuery.setGroupId( userOrRoleId);
                        }
                        // A duplicate id replaces the entry read before it.
                        tmpMap.put( aktQuery.getId(), aktQuery);
                    }catch( Exception e){
                    	GenLog.dumpExceptionError( "PicApportQueryManager.reloadMap: "+
                                element.getAbsolutePath(), e);
                        if( GenLog.isTracelevel( 4) ){
                        	GenLog.dumpException( e);
                        }
                    }
                }
            }
        }
    }

    /*------------------------------------------------------------*/

    /** Creates a cached thumbnail for every query that has none yet,
     * using the first match of the query.<br>
     */
    public synchronized void createAllQueryIconsIfRequired(  ){
        if( GenLog.isTracelevel( 3) ){
        	GenLog.dumpInfoMessage(  "PicApportQueryManager.createAllQueryIconsIfRequired: "+
        			this.queryDirectory.getAbsolutePath());
        }
    	// Iterates the live map under the manager lock, so putQuery and removeQuery cannot change
    	// it meanwhile; a failure for one query is logged and the loop continues.
    	final Collection<PicApportQuery> col = qMap.values();
        for (final PicApportQuery query : col) {
            try{
                createQueryIconIfRequired( query);
            }catch( Exception e){
            	GenLog.dumpExceptionError( "PicApportQueryManager.createAllQueryIconsIfRequired: "+
                        query.getId(), e);
                if( GenLog.isTracelevel( 4) ){
                	GenLog.dumpException( e);
                }
            }
        }
    }

    /*------------------------------------------------------------*/

    protected void createQueryIconIfRequired( PicApportQuery   obj){
        File thumbFile = getThumbFileForQuery( obj, false);
        try{
	    	// An existing thumbnail is never regenerated.
	    	if( !thumbFile.exists()){
	            PicApportViewSession ses =
	            new PicApportViewSession( 0, obj.getQueryWithSort(), null);
	            // An empty result writes no file, so the next call tries again.
	            if( ses.getNumPhotos() > 0){
	                FileUtil.writeBytesToFile( ses.getPhoto( 0).getThumb(), thumbFile);
	            }
	    	}
        	GenLog.dumpFormattedMessage(
            "PicApportQueryManager.createQueryIcon: "+thumbFile.getAbsolutePath());
        }catch( Exception e){
        	GenLog.dumpExceptionError( "PicApportQueryManager.createQueryIconIfRequired: "+
        			thumbFile.getAbsolutePath(), e);
            if( GenLog.isTracelevel( 4) ){
            	GenLog.dumpException( e);
            }
        }
    }

    /*------------------------------------------------------------*/

    /** Query count getter
     * @return query count
     */
    public synchronized int getQueryCount(){
        return qMap.size();
    }

    /*------------------------------------------------------------*/

    /** Query getter
     * @param   id the requested id
     * @return  the PicApportQuery object or null
     */
    public synchronized PicApportQuery getQuery( String id){
        // Returns null for an unknown id.
        return qMap.get( id);
    }

    /*------------------------------------------------------------*/

    /** Query new or updated
     * @param   modQuery the modified PicApportQuery object
     */
    public synchronized void putQuery( PicApportQuery modQuery){
        // Only the in-memory map changes here; a query with the same id is replaced.
        qMap.put( modQuery.getId(), modQuery);
        PicApportStatus.getInstance().updateQueries();
    }

    /*------------------------------------------------------------*/

    /** Query remover
     * @param   id the requested id
     */
    public synchronized void removeQuery( String id){
        try{
            // An unknown id deletes nothing, but the status is still updated. The delete results
            // are ignored, so a file that could not be deleted is loaded again on the next reload.
            PicApportQuery obj = qMap.remove( id);
            if( obj != null){
                File queryFile = obj.getQueryFile( queryDirectory);
                queryFile.delete();
                File thumbFile = obj.getThumbFile( queryDirectory);
                thumbFile.delete();
            }
            PicApportStatus.getInstance().updateQueries();
        }catch( Exception e){
        	GenLog.dumpExceptionError( "PicApportQueryManager.removeQuery: "+ id, e);
            if( GenLog.isTracelevel( 4) ){
            	GenLog.dumpException( e);
            }
        }
    }

    /*------------------------------------------------------------*/

    /** Sorted query array getter*/
    public synchronized List<PicApportQuery> getSortedQueries() {
        // A copy, so callers may change the list without touching the map; the order is the
        // natural order of PicApportQuery.
        ArrayList<PicApportQuery> resList = new ArrayList<PicApportQuery>( qMap.values());
        Collections.sort( resList);
        return resList;
    }

    /**
     * An empty loggedUserId yields an empty array. Type 1 queries are listed only for their owner,
     * type 2 only for members of the role, all others for everyone.
     */
    public JSONArray getQueriesAsJSON( String loggedUserId) throws JSONException, CcUser2IllegalArgumentException, CcUser2InvalidIdException {
        JSONArray resArr = new JSONArray();
		if( loggedUserId.length() > 0) {
            // Role ids are read once per call, not once per query.
            List<String> aktRolesList = UserManager.getInstance().getCcum().getRoleIds( loggedUserId);
            // Write queries sorted
            for (PicApportQuery obj : getSortedQueries()) {
                // Filter user/group specific queries
                if( obj.getType() == 1){
                    if( !loggedUserId.equals( obj.getUserOrGroupId())){
                        if( GenLog.isTracelevel( 4) ){
                        	GenLog.dumpDebugMessage( "PicApportQueryManager.getQueriesAsJSON: Filter query userId:"+
                                            obj.getUserOrGroupId()+" query:"+obj.getName());
                        }
                        continue;   // Filter from list
                    }
                }else if( obj.getType() == 2){
                    // Filter query by group
                    if( !aktRolesList.contains( obj.getUserOrGroupId())){
                        if( GenLog.isTracelevel( 4) ){
                        	GenLog.dumpDebugMessage( "PicApportQueryManager.getQueriesAsJSON: Filter query groupId:"+
                                            obj.getUserOrGroupId()+" query:"+obj.getName());
                        }
                        continue;   // Filter from list
                    }
                }
                resArr.put( obj.toJSON());
            }
        }
        return resArr;
    }

}   // CLASS PicApportQueryManager
