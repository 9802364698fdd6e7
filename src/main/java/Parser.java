/*
 * Splits records in a text format where '*' separates fields, '|' ends a record and a backslash
 * escapes one character. Three cursors (token, parse and nested) are each advanced by splitTokens,
 * so repeated calls walk successive records. parseItem turns one record into an ItemGroup or
 * PaidItem and loads its images from application resources through a cache shared by all
 * instances. matchesPattern tests whether a value appears as a whole field in such text.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Each instance keeps its own cursors over text, and parseItem replaces text, so a later tokenize
 * reads the new text from the old tokenStart.
 */
public class Parser
{

	private  String text;
	/**
	 * tokenStart moves past each record that tokenize returns; tokenEnd is the text length set by
	 * the constructor.
	 */
	private  int tokenStart = -1, tokenMark = -1, tokenEnd = -1;
	private  int parseStart = -1, parseEnd = -1, parseLimit = -1;
	/**
	 * The nested cursor starts at -1, so selector 2 yields an empty list until it is set.
	 */
	private  int nestedStart = -1, nestedEnd = -1;
	private  String nestedText;

	/**
	 * Keyed by resource path; thumbnails use the path with "b" appended, so one path can have two
	 * entries.
	 */
	private static Hashtable imageCache = null;

	/**
	 * Only paths starting with "/" are loaded, as JAR resources; "/p5" to "/p8" are redirected to
	 * "/p2", so "/p7" returns and caches the "/p2" image. A failed load returns null and is not
	 * cached.
	 */
	public static Image loadImage(String uri, boolean cache)
	{

		Image image = null;

		if (null == uri)
		{
			return null;
		}

		if (null == imageCache)
		{
			imageCache = new Hashtable();
		}

		if (uri.startsWith("/"))
		{
			String category = uri.substring("/".length());

			if (category.equals("p5") || category.equals("p6") || category.equals("p7") || category.equals("p8"))
			{
				uri = "/p2";
			}

			image = (Image) imageCache.get(uri);

			if (null != image)
				return image;

			try {
				image = Image.createImage(uri);
			} catch (Exception ex) {
				// might not be stored
			}

		}

		if (cache && null != image) {
			imageCache.put(uri, image);
		}

		return image;


	}

	/**
	 * Loads uri + "b", so "/p3" becomes "/p3b"; unlike loadImage, there is no "/p5" to "/p8"
	 * redirect.
	 */
	public static Image loadThumbnail(String uri, boolean cache)
	{

		Image image = null;

		if (null == uri)
		{
			return null;
		}

		if (null == imageCache)
		{
			imageCache = new Hashtable();
		}

		if (uri.startsWith("/"))
		{
				image = (Image) imageCache.get(uri + "b");

				if (null != image)
					return image;

				try {
					image = Image.createImage(uri + "b");
				} catch (Exception ex) {
					// might not be stored
				}
		}

		if (cache && null != image) {
			imageCache.put(uri + "b", image);
		}

		return image;


	}

	/**
	 * Sets the token cursor to cover the whole text; a null text throws at length().
	 */
	public Parser(String text)
	{
		this.text = text;
		tokenStart = 0;
		tokenMark = 0;
		tokenEnd = this.text.length();
		nestedText = "";
		nestedEnd = -1;
	}

	/**
	 * Each call returns the next record, continuing from where the previous call stopped.
	 */
	public Vector tokenize()
	{
		return splitTokens(1);
	}

	/**
	 * Reads one record from text: field 0 is the type, 1 the id, 2 the name, 3 the product code, 5
	 * the image path, 6 the terms, 7 the price, and 8 the free flag. A record with fewer fields
	 * leaves the rest null.
	 */
	public MediaItem parseItem(String text, boolean isCategory)
	{
		this.text = text;
		if (null != text)
		{
			parseStart = 0;
			parseLimit = text.length();
		}
		else
		{
			parseStart = -1;
			parseLimit = -1;
		}

	
		Vector parts = splitTokens(0);


		if (parts.isEmpty())
		{
			return null;
		}

                String type = null;
                String id = null;
                String name = null;
                String productCode = null;
                String imagePath = null;
                String terms = null;
                String price = null;
                String free = null;


		// Fields are read in order, and the first missing index stops the reads; a record with six
		// fields sets type to imagePath and leaves terms, price and free null. Field 4 is never
		// read.
		try
		{
			type = (String) parts.elementAt(0);
			id = (String) parts.elementAt(1);
			name = (String) parts.elementAt(2);
			productCode = (String) parts.elementAt(3);
			imagePath = (String) parts.elementAt(5);
                        terms = (String) parts.elementAt(6);
                        price = (String) parts.elementAt(7);
                        free = (String) parts.elementAt(8);

		} catch (ArrayIndexOutOfBoundsException ex)
		{
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		// A null or non-"/" image path gives null images for both.
		Image mainImage = loadImage(imagePath, true);
		Image thumbnail = loadThumbnail(imagePath, true);
		System.gc();

		// A type of "1" or "0" marks a category; anything else is a paid item, and a free flag of
		// "F" makes it free.
		if (type.equals("1") || type.equals("0"))
		{
			// category
			return new ItemGroup(imagePath, id, name, productCode, mainImage, thumbnail, null);
		}
                else
                {
                    if(free != null && free.equals("F"))
                    {
			return new PaidItem(type, imagePath, id, name, productCode, mainImage, terms, price, true);
                    }
                    else
                    {
                        return new PaidItem(type, imagePath, id, name, productCode, mainImage, terms, price, false);
                    }
                }
	}

	/**
	 * True when template is a whole field: first and followed by '*', between two '*', after '*'
	 * and before '|', or after '|' and before '*'. For "a*b|c*", "b" matches through "*b|".
	 * Escapes are not taken into account.
	 */
	public static boolean matchesPattern(String uri, String template)
	{
		if (null == uri)
		{
			return false;
		}
		int index = -1;

		if (uri.startsWith(template + "*"))
		{
			return true;
		}

		index = uri.indexOf("*" + template + "*");

		if (-1 < index)
		{
			return true;
		}

		index = uri.indexOf("*" + template + "|");

		if (-1 < index)
		{
			return true;
		}

		index = uri.indexOf("|" + template + "*");

		if (-1 < index)
		{
			return true;
		}

		return false;
	}

	/**
	 * Selector 0 uses the parse cursor, 1 the token cursor and 2 the nested cursor; any other
	 * value leaves limit at -1 and returns an empty list without moving a cursor.
	 */
	public Vector splitTokens(int selector
							  )
	{
		int start = 0;
		int limit = -1;
		String arg = null;

		if (0 == selector
			) // parseItem request
			{
			start = parseStart;
			limit = parseLimit;
			arg = text;
		}
		else if (1 == selector
				 )
				{
			start = tokenStart;
			limit = tokenEnd;
			arg = text;
		}
		else if (2 == selector
				 )
				{
			start = nestedStart;
			limit = nestedEnd;
			arg = nestedText;
		}

		Vector result = new Vector();

		// Returns early for a null text or an unset cursor, such as parseItem given null text.
		if (null == arg || -1 == limit || start < 0)
		{
			return result;
		}

		char test;
		StringBuffer title = new StringBuffer();
		int index = start;
		String value = null;

		while (index < limit)
		{
			test = arg.charAt(index);
			// Only \\, \* and \| keep the escaped character; any other, such as "\n", is appended
			// as '?'.
			if (test == '\\')
			{
				// escape next; a backslash that ends the text escapes nothing
				++index;
				if (index >= limit)
					break;

				test = arg.charAt(index);
				if( test != '\\' && test != '*' && test != '|')
				{
					test = '?';

				}
				title.append(test);
			}
			else if (test == '*')
			{
				// add an item
				if (0 < title.length())
				{
					// An empty field between separators is stored as "", not null.
					result.addElement(title.toString());
					title.delete(0, title.length());
				}
				else
				{
					// null
					result.addElement("");
				}
			}
			else if (test == '|')
			{
				if (0 < title.length())
				{
					value = title.toString();
				}
				else
				{
					// null
					value = null;
				}

				// Ends the record: the last field is added (null if empty), and the index moves
				// past '|'. For "a*b|c", the first call returns [a, b] and the next returns [c].
				result.addElement(value);
				index++;
				break;
			}
			else
			{
				title.append(test);
			}

			index++;
		}

		// Adds trailing text that has no closing '|'; after a non-empty '|' field, value is
		// non-null, which keeps the uncleared title from being added twice.
		if (null == value && 0 < title.length())
		{
			result.addElement(title.toString());
		}

		if (0
			 == selector
			 )
			{
			// Once the cursor reaches the limit, later calls skip the loop and return an empty
			// list.
			parseStart = index;
		}
		else if (1
				 == selector
				 )
				{
			tokenStart = index;
		}
		else {
			nestedStart = index;
		}

		return result;
	}
}
