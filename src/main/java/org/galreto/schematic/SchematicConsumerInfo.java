/*
 * Holds a consumer class together with its button image and tooltip.
 */
package org.galreto.schematic;

public class SchematicConsumerInfo
{
//class constructor
	
	public SchematicConsumerInfo( Class c, String i,String s)
	{
		this.c = c;
		this.img =i;
		this.tooltip=s;
	}
	public Class c;
	public String img;
	public String tooltip;
}
