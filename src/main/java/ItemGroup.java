import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ItemGroup extends MediaItem
{
	private Vector children;
	public Image hoverImage;
	public ItemGroup( String location, String name, String description, String excerpt,
	                  Image image, Image hoverImage, Vector children )
	{
		// Group items always use "1" as the first constructor argument.
		super( "1", location, name, description, excerpt, image );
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
	/**
	 * The display name adds a count of PaidItem children. For example, three paid children give
	 * "Name (3)", and with none there is no suffix.
	 */
	public String getName()
	{
		String suffix = "";
		if( null != children )
		{
			int forSale = 0;
			Enumeration paid = children.elements();
			while( paid.hasMoreElements() )
			{
				if( paid.nextElement() instanceof PaidItem )
					forSale++;
			}
			if( forSale > 0 )
				suffix = " ("+ forSale +")";
		}
		return name + suffix;
	}
}
