/*
 * Defines string constants in one class with no other members: a namespace URI and lowercase or
 * hyphenated names. Each constant is public, static and final, so callers read it through the
 * class without creating an instance.
 */
package de.elbevia.ccuser2.values;

/**
 * The Class CcUser2Values.
 */
public class CcUser2Values {

	  /**
	   * The namespace is a fixed URI string, kept apart from the short names below.
	   */
	  public static final String XML_NAMESPACE = "http://www.vendor.example/2015/ccuser/V1";

    public static final String ID = "id";
    public static final String VALUE = "value";
    public static final String NAME = "name";
    public static final String ACTIVE = "active";
    public static final String CREATED= "created";
    public static final String VERSION= "version";
    public static final String LASTUPDATE= "lastupdate";
    public static final String LASTLOGIN = "lastlogin";
    public static final String ACTIVE_UNTIL= "active-until";
    public static final String DESCRIPTION = "description";
    
    public static final String SECURITY = "security";
    public static final String PASSWORD = "password";

    /**
     * Names come in singular and plural pairs, such as attribute and attributes.
     */
    public static final String ATTRIBUTE="attribute";
	  public static final String ATTRIBUTES="attributes";

	  public static final String TOKEN = "token";
	  public static final String TOKENS = "tokens";
	  
	  public static final String MEMBER = "member";
	  public static final String MEMBERS= "members";
	  /**
	   * Unlike the lowercase and hyphenated values around it, this value is camelCase.
	   */
	  public static final String IS_MEMBER = "isMember";
	  
	  public static final String PERMISSION = "permission";
	  public static final String PERMISSIONS = "permissions";
  
	  public static final String NOTPERMITTED = "not-permitted";

	  public static final String IP_ADDRESS = "ip-address";
	  public static final String IP_ADDRESSES = "ip-addresses";
	  /**
	   * IP_ADDRESSES and IPADDRESSES hold different strings, "ip-addresses" and "ipaddresses",
	   * which differ only by the hyphen.
	   */
	  public static final String IPADDRESSES = "ipaddresses"; 

	  public static final String HASHED_VALUE = "hashed-value";
	  public static final String UNHASHED_VALUE = "unhashed-value";

	  public static final String USERDEFINITION = "userdefinition";
	  public static final String USER  = "user";
	  public static final String USERS = "users";
	  
	  /**
	   * The constant is named ROLEDEFINITON, but its value is "roledefinition", so references must
	   * spell the name exactly as declared.
	   */
	  public static final String ROLEDEFINITON = "roledefinition";
	  public static final String ROLE  = "role";
	  public static final String ROLES = "roles";
}
