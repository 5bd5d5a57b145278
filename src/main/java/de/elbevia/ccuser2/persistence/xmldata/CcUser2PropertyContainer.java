package de.elbevia.ccuser2.persistence.xmldata;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.essc.util.GenProperties;

abstract class CcUser2PropertyContainer
{
	private GenProperties props = null;

	/**
	 * @return a list to store the properties
	 */
	protected abstract List<CcUser2Property> getPropList();

	protected CcUser2PropertyContainer()
	{
	}

	/**
	 * 
	 * @return all properties of the list, built once and cached
	 */
	protected GenProperties getProperties()
	{
		// Built only once. Edits to the list made other than through setProperties are not seen
		// until setProperties resets the cache.
		if (props == null)
		{
			props = new GenProperties();
			for (CcUser2Property prop : getPropList())
			{
				props.put(prop.getName(), prop.getValue());
			}
		}
		return props;
	}

	/**
	 * Saves a set of properties into the list of properties.
	 * 
	 * @param properties properties replacing the current list
	 */
	protected void setProperties(Properties properties)
	{
		// Drop the cache before touching the list so the next getProperties() call rebuilds it
		// from the new entries.
		props = null;
		getPropList().clear();
		for (Map.Entry<Object, Object> entry : properties.entrySet())
		{
			getPropList().add(new CcUser2Property(entry.getKey().toString(), entry.getValue().toString()));
		}
		// The list stays sorted after every replacement.
		Collections.sort(getPropList());
	}
}
