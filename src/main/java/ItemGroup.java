/*
 * Represents a media item of type "1" that holds an ordered list of child items. The list is
 * created lazily on the first add and dropped by clearChildren. Count, lookup and readiness all
 * treat a null list as empty, and the display name appends how many children are PaidItem
 * instances.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ItemGroup extends MediaItem
{
	private Vector children;
	public Image hoverImage;
	public ItemGroup( String imagePath, String id, String name, String productCode,
	                  Image image, Image hoverImage, Vector children )
	{
		// Groups always have type "1".
		super( "1", imagePath, id, name, productCode, image );
		this.children = children;
		this.hoverImage = hoverImage;
	}
	public void clearChildren()
	{
		children = null;
	}
	public boolean addChild( MediaItem item )
	{
		if( null == item )
			return false;
		if( null == children )
			children = new Vector();
		children.addElement( item );
		return true;
	}
	public MediaItem getChild( int index )
	{
		if( null == children || index >= children.size() )
			return null;
		else
			return (MediaItem) children.elementAt( index );
	}
	public int getChildCount()
	{
		if( null == children )
			return 0;
		return children.size();
	}
	public boolean isReady()
	{
		if( getChildCount() > 0 )
			return true;
		return false;
	}
	public String getName()
	{
		String suffix = "";
		if( null != children )
		{
			int forSale = 0;
			Enumeration paid = children.elements();
			while( paid.hasMoreElements() )
			{
				// Example: five children, two of them PaidItem, give a name such as "Songs (2)";
				// with no paid children there is no suffix.
				if( paid.nextElement() instanceof PaidItem )
					forSale++;
			}
			if( forSale > 0 )
				suffix = " ("+ forSale +")";
		}
		return name + suffix;
	}
}
