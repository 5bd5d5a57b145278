/*
 * Base record for a realm-scoped entity. It holds a CcUser2RealmId, a name, a description, an
 * active flag, timestamps, a version and a map of string attributes. Instances are built empty,
 * from an id string, as a copy of another instance, or from a JSON object. The active flag is
 * forced to false once active_until lies in the past. That check runs only in the copy and JSON
 * constructors and in setActive_until. Attributes are stored as strings, and the typed getters
 * parse them back, falling back to a caller-supplied default.
 */
package de.elbevia.ccuser2.persistence.dao;

import de.elbevia.ccuser2.CcUser2RealmId;
import de.elbevia.ccuser2.exceptions.CcUser2IllegalArgumentException;
import de.elbevia.ccuser2.exceptions.CcUser2InvalidIdException;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CcUser2DAO {

	protected CcUser2RealmId	realmId			= null;
	/**
	 * A Boolean so it can be null: the empty and id constructors, and JSON without an "active"
	 * key, leave it unset, and isActive() then returns null.
	 */
	protected Boolean			isActive		= null;
	protected String			description		= null;
	protected String			name			= null;
	protected long				created			= 0;
	protected long				lastupdate		= 0;
	/**
	 * Compared with System.currentTimeMillis(), so it is epoch milliseconds; 0 means the entry
	 * never expires.
	 */
	protected long				active_until	= 0;
	protected float				version			= 0;

	/**
	 * Null until setAttributes is called; before that getAttribute and setAttribute throw
	 * NullPointerException, while the optional getters and removeAttribute catch it.
	 */
	protected Map<String, String>	attributes		= null;

	protected CcUser2DAO() {}

	protected CcUser2DAO( String id ) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {
		this.realmId = new CcUser2RealmId( id );
	}

	protected CcUser2DAO( final CcUser2DAO obj ) {
		this.realmId = obj.getRealmId();
		this.name = obj.getName();
		this.description = obj.getDescription();
		this.isActive = obj.isActive();
		this.created = obj.getCreated();
		this.lastupdate = obj.getLastupdate();
		this.version = obj.getVersion();
		this.active_until = obj.getActive_until();
		// Re-running the expiry check means a copy made after active_until has passed is inactive,
		// even if the source still says active.
		this.checkIfActive();
	}

	protected CcUser2DAO( final JSONObject json ) throws CcUser2IllegalArgumentException, CcUser2InvalidIdException {

		// "id" is mandatory: org.json's getString throws JSONException when it is absent. Each
		// other key is optional and keeps the field default (null or 0) when missing.
		this( json.getString( "id" ) );

		if ( json.has( "name" ) ) {
			this.name = json.getString( "name" );
		}

		if ( json.has( "description" ) ) {
			this.description = json.getString( "description" );
		}

		if ( json.has( "active" ) ) {
			this.isActive = json.getBoolean( "active" );
		}

		if ( json.has( "active-until" ) ) {
			this.active_until = json.getLong( "active-until" );
		}

		if ( json.has( "created" ) ) {
			this.created = json.getLong( "created" );
		}

		if ( json.has( "lastupdate" ) ) {
			this.lastupdate = json.getLong( "lastupdate" );
		}

		this.checkIfActive();
	}

	private void checkIfActive() {
		// Example: active_until = 1000 and a current time above 1000 gives expired = true, so
		// isActive becomes false. With active_until = 0 the flag is left as it is. The check never
		// sets the flag back to true.
		final boolean expired = this.active_until < System.currentTimeMillis() && this.active_until != 0l;
		if ( expired ) {
			this.isActive = false;
		}
	}

	public CcUser2RealmId getRealmId() {
		return this.realmId;
	}

	public String getId() {
		return this.realmId.getId();
	}

	public String getKey() {
		return this.realmId.getKey();
	}

	public String getName() {
		return this.name;
	}

	public void setName( final String name ) {
		this.name = name;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription( final String description ) {
		this.description = description;
	}

	public Boolean isActive() {
		return this.isActive;
	}

	/**
	 * Does not run the expiry check, so an entity whose active_until has passed can be set active
	 * again here.
	 */
	public void setActive( boolean active ) {
		this.isActive = active;
	}

	public long getCreated() {
		return this.created;
	}

	public void setCreated( final long created ) {
		this.created = created;
	}

	public long getLastupdate() {
		return this.lastupdate;
	}

	public void setLastupdate( final long lastupdate ) {
		this.lastupdate = lastupdate;
	}

	public long getActive_until() {
		return this.active_until;
	}

	public void setActive_until( final long active_until ) {
		this.active_until = active_until;
		this.checkIfActive();
	}

	public float getVersion() {
		return this.version;
	}

	public void setVersion( float version ) {
		this.version = version;
	}

	public void setAttributes( final Map<String, String> attributeHashMap ) {
		// Keeps a copy, so later changes to the caller's map are not seen here; a null argument
		// throws from the HashMap constructor.
		this.attributes = new HashMap<String, String>( attributeHashMap );
	}

	public Map<String, String> getAttributes() {
		if ( this.attributes == null ) return null;
		return new HashMap<String, String>( this.attributes );
	}

	public String getAttribute( String key ) {
		return this.attributes.get( key );
	}

	public String getOptionalStringAttribute( String key, String defaultValue ) {
		String returnValue = defaultValue;
		try {
			String value = this.attributes.get( key );
			if ( null != value ) returnValue = value;
		}
		catch ( Exception e ) {

		}
		return returnValue;
	}

	public int getOptionalIntAttribute( String key, int defaultValue ) {
		int returnValue = defaultValue;
		try {
			String value = this.attributes.get( key );
			// Example: "42" yields 42. "abc" makes parseInt throw NumberFormatException, which is
			// caught, so defaultValue is returned.
			if ( null != value ) returnValue = Integer.parseInt( value );
		}
		catch ( Exception e ) {

		}
		return returnValue;
	}

	public long getOptionalLongAttribute( String key, long defaultValue ) {
		long returnValue = defaultValue;
		try {
			String value = this.attributes.get( key );
			if ( null != value ) returnValue = Long.parseLong( value );
		}
		catch ( Exception e ) {

		}
		return returnValue;
	}

	public boolean getOptionalBooleanAttribute( String key, boolean defaultValue ) {
		boolean returnValue = defaultValue;
		try {
			String value = this.attributes.get( key );
			// Only a present value falls through to parsing. parseBoolean returns true only for
			// "true", ignoring case, so "yes" yields false rather than defaultValue.
			if ( null != value ) returnValue = Boolean.parseBoolean( value );
		}
		catch ( Exception e ) {

		}
		return returnValue;
	}

	public void setAttribute( String key, String value ) {
		this.attributes.put( key, value );
	}

	public void setAttribute( String key, int value ) {
		this.setAttribute( key, Integer.toString( value ) );
	}

	public void setAttribute( String key, long value ) {
		this.setAttribute( key, Long.toString( value ) );
	}

	public void setAttribute( String key, boolean value ) {
		this.setAttribute( key, Boolean.toString( value ) );
	}

	public boolean removeAttribute( String key ) {
		boolean ok = false;
		try {
			// Returns true only when the key was mapped to a non-null value. A null attribute map
			// throws here, and the catch turns that into false.
			if ( this.attributes.remove( key ) != null ) ok = true;
		}
		catch ( Exception e ) {
		}

		return ok;
	}

}
