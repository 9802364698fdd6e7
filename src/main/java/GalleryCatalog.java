import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.xmlpull.v1.XmlPullParser;

/**
 * Singleton that parses catalog XML read through kXML into item and folder trees, and that owns a
 * shared image cache.
 */
public final class GalleryCatalog {
    GalleryMidlet midlet;
    /**
     * Shared by all callers and created on first use in loadImage. It holds only images loaded
     * with isCache set to true.
     */
    private static Hashtable imageCache = null;
    private static GalleryCatalog instance;

    private static String rootTag = "root";
    private static String updTimeTag = "updtime";
    private static String folderTag = "folder";
    private static String searchTag = "search";
    private static String splashTag = "splash";

    private static String imageTag = "image";
    private static String image2Tag = "image2";
    private static String soundTag = "sound";
    private static String headImgTag = "headimg";
    private static String bgImgTag = "bgimg";
    private static String tncTag = "tnc";
    
    private static String trueValue = "true";
    private static String itemsTag = "items";
    private static String itemTag = "item";
    private static String itemImageTag = "itemimage";
    private static String itemTextTag = "itemtext";
    private static String itemUrlTag = "itemurl";
    private static String itemPreviewTag = "itempreview";

    private static String idAttr = "id";
    private static String nameAttr = "name";
    private static String iconAttr = "icon";
    private static String iconGridAttr = "icon_grid";
    private static String iconListAttr = "icon_list";
    private static String imgBgAttr = "img_bg";
    private static String valAttr = "val";
    private static String freeAttr = "free";
    private static String actionAttr = "action";
    private static String titleAttr = "title";
    private static String descriptionAttr = "description";
    private static String mimeTypeAttr = "mimetype";
    private static String typeAttr = "type";

    private static String contentType = "content";
    private static String downloadType = "download";
    private static String linkType = "link";

    private GalleryCatalog(GalleryMidlet midlet) {
        this.midlet = midlet;
    }

    /**
     * Only the first call's midlet is kept. Later calls return the same instance and ignore their
     * argument.
     */
    public static final GalleryCatalog getInstance(GalleryMidlet midlet) {
        if (instance == null)
            instance = new GalleryCatalog(midlet);
        return instance;
    }

    /**
     * This function returns the latest updatetime of the catalog file.
     */
    public final String readUpdateTime(InputStreamReader is)
    throws org.xmlpull.v1.XmlPullParserException, IOException {
        // Returns the val attribute of the first updtime element, or null if the document has
        // none.
        org.kxml2.io.KXmlParser xpp = new org.kxml2.io.KXmlParser();
        xpp.setInput(is);
        int j = xpp.getEventType();
        String updateTime = null;

        while (j != XmlPullParser.END_DOCUMENT) {
            // Stops at the first match, so any later updtime elements are never read.
            if (j == XmlPullParser.START_TAG &&
            xpp.getName().equals(updTimeTag)) {
                updateTime = xpp.getAttributeValue(null, valAttr);
                break;
            }
            j = xpp.next();
        }

        return updateTime;
    }

    /**
     * This function reads an item contained in a file into memory.
     */
    public final GalleryItem readItem(InputStreamReader is)
    throws org.xmlpull.v1.XmlPullParserException, IOException {
        // Reads a single item. The first start tag in the document must be item, otherwise an
        // exception is thrown.
        org.kxml2.io.KXmlParser xpp = new org.kxml2.io.KXmlParser();
        xpp.setInput(is);
        GalleryItem item = null;

        int j = -1;
        // skip to the first START_TAG; a document with none ends the skip at END_DOCUMENT
        while (j != XmlPullParser.START_TAG && j != XmlPullParser.END_DOCUMENT)
            j = xpp.next();

        if (j == XmlPullParser.START_TAG &&
        xpp.getName().equals(itemTag)) {
            item = readItemElement(xpp);
        } else {
            throw new org.xmlpull.v1.XmlPullParserException("Item not found");
        }
        return item;
    }

    /**
     * Builds one item from the item start tag and its nested tags. Returns at the item end tag, or
     * at the end of the document. Returns null if no item tag is seen or the mimetype is not
     * recognised.
     */
    private final GalleryItem readItemElement(org.kxml2.io.KXmlParser xpp) throws org.xmlpull.v1.XmlPullParserException, IOException {
        GalleryItem item = null;
        int j = xpp.getEventType();
        boolean isText = false;
        while (j != XmlPullParser.END_DOCUMENT) {
            if (j == XmlPullParser.START_TAG) {
                if (xpp.getName().equals(itemTag)) {
                    String itemId = xpp.getAttributeValue(null, idAttr);
                    String iconPath = xpp.getAttributeValue(null, iconAttr);
                    String title = xpp.getAttributeValue(null, titleAttr);
                    String description = xpp.getAttributeValue(null, descriptionAttr);
                    String mimeType = xpp.getAttributeValue(null, mimeTypeAttr);
                    String free = xpp.getAttributeValue(null, freeAttr);
                    // The mimetype attribute must be present. Only content, download and link
                    // produce an item; any other value leaves item null.
                    if (mimeType.equals(contentType)) {
                        item = new ImageItem(itemId, title, description, iconPath, null, null);
                    } else if (mimeType.equals(downloadType)) {
                        item = new ToneItem(itemId, title, description, iconPath, "null", null, null);
                        if (free != null && free.equals(trueValue))
                            ((ToneItem)item).markFree();
                    } else if (mimeType.equals(linkType)) {
                        item = new PlainItem(itemId, title, description, iconPath);
                        // A link carries its address in the description attribute.
                        item.url = description;
                    }
                } else if (item == null) {
                    // The children of an item with an unrecognised mimetype are skipped with it.
                } else if (xpp.getName().equals(itemImageTag)) {
                    // Valid only when the enclosing item is content (ImageItem); under any other
                    // mimetype the cast throws ClassCastException.
                    String val = xpp.getAttributeValue(null, valAttr);
                    ((ImageItem) item).setImageName(val);
                } else if (xpp.getName().equals(itemTextTag)) {
                    isText = true;
                } else if (xpp.getName().equals(itemUrlTag)) {
                    // itemurl and itempreview are valid only under a download item. The url's val
                    // goes into the download address.
                    String val = xpp.getAttributeValue(null, valAttr);
                    ((ToneItem) item).downloadUrl = val;
                } else if (xpp.getName().equals(itemPreviewTag)) {
                    String val = xpp.getAttributeValue(null, valAttr);
                    String type = xpp.getAttributeValue(null, typeAttr);
                    ((ToneItem) item).path = val;
                    ((ToneItem) item).kind = type;
                }
            } else if (j == XmlPullParser.END_TAG){
                // Leaving at the item end tag hands the following events back to the caller, which
                // may read more items.
                if (xpp.getName().equals(itemTag))
                    break;
                else if (xpp.getName().equals(itemTextTag)) {
                    isText = false;
                }
            } else if (j == XmlPullParser.TEXT) {
                // Text counts only between itemtext start and end tags. It becomes the text of an
                // image item or of a tone item; link items ignore it.
                if(isText) {
                    String text = xpp.getText();
                    if(item.type == GalleryItem.TYPE_IMAGE)
                        ((ImageItem) item).setText(text);
                    else if(item.type == GalleryItem.TYPE_TONE)
                        ((ToneItem) item).setText(text);
                }
            }
            j = xpp.next();
        }
        return item;
    }

    /**
     * Reads every item under a top-level items element. Items that come back null are skipped
     * rather than stored.
     */
    public final Vector readItems(InputStreamReader is)
    throws org.xmlpull.v1.XmlPullParserException, IOException {
        org.kxml2.io.KXmlParser xpp = new org.kxml2.io.KXmlParser();
        xpp.setInput(is);
        Vector itemList = null;

        int j = -1;
        // skip to the first START_TAG; a document with none ends the skip at END_DOCUMENT
        while (j != XmlPullParser.START_TAG && j != XmlPullParser.END_DOCUMENT)
            j = xpp.next();

        if (j == XmlPullParser.START_TAG &&
            xpp.getName().equals(itemsTag)) {
            itemList = new Vector();
            GalleryItem item = null;
            // Runs until END_DOCUMENT, so every item after the items tag ends up in the list.
            while( j != XmlPullParser.END_DOCUMENT) {
                item = readItemElement(xpp);
                if(item != null) {
                    itemList.addElement(item);
                }
                j = xpp.next();
            }
        } else {
            throw new org.xmlpull.v1.XmlPullParserException("Item not found");
        }
        return itemList;
    }

    /**
     * This function reads folder into memory from a file.
     */
    public final ContainerItem readFolder(InputStreamReader is)
    throws org.xmlpull.v1.XmlPullParserException, IOException {
        // Builds the folder tree under a root element. The first start tag must be root. Splash
        // children are forwarded to the midlet as they are met, not stored in the tree.
        org.kxml2.io.KXmlParser xpp = new org.kxml2.io.KXmlParser();
        xpp.setInput(is);
        ContainerItem root = null;
        boolean attached = false;
        boolean isSplash = false;
        int j = -1;
        
        // skip to the first START_TAG; a document with none ends the skip at END_DOCUMENT
        while (j != XmlPullParser.START_TAG && j != XmlPullParser.END_DOCUMENT)
            j = xpp.next();

        if (j == XmlPullParser.START_TAG &&
        xpp.getName().equals(rootTag)) {

            String rootid = xpp.getAttributeValue(null, idAttr);
            String rootName = xpp.getAttributeValue(null, nameAttr);

            // Missing root id or name attributes fall back to fixed defaults, so root always has
            // both.
            if( rootid == null)
                rootid = "T1";
            if( rootName == null)
                rootName = "NGROOT";
            root = new ContainerItem(rootid, rootName, rootName, null, null);
        } else {
            throw new org.xmlpull.v1.XmlPullParserException("Root not found");
        }

        // The top of the stack is always the container that receives new children. Root stays at
        // the bottom throughout the parse.
        Stack s = new Stack();
        s.push(root);
        Folder currentFolder = null;

        while (j != XmlPullParser.END_DOCUMENT) {
            if (j == XmlPullParser.START_TAG) {
                if (xpp.getName().equals(folderTag)) {

                    String folderId = xpp.getAttributeValue(null, idAttr);
                    String folderName = xpp.getAttributeValue(null, nameAttr);
                    String iconPath = xpp.getAttributeValue(null, iconAttr);
                    String gridIconPath = xpp.getAttributeValue(null, iconGridAttr);
                    String listIconPath = xpp.getAttributeValue(null, iconListAttr);
                    String bgImgPath = xpp.getAttributeValue(null, imgBgAttr);

                    String val = xpp.getAttributeValue(null, actionAttr);
                    // The text after '*' is a list of key:value pairs separated by '|'. For
                    // example, "search*a:1|b:2" adds the pairs (a,1) and (b,2).
                    if( val != null && val.startsWith(searchTag)) {
                        currentFolder = new Folder(folderId, folderName, iconPath);
                        String subText = val.substring(val.indexOf("*")+1);
                        int pos = 0;
                        while(true) {
                            if(subText.indexOf("|", pos) == -1) {
                                String pair = subText.substring(pos);
                                // Every segment needs a ':'. A segment without one makes substring
                                // throw, which aborts the whole parse.
                                String key = pair.substring(0, pair.indexOf(":"));
                                String value = pair.substring(pair.indexOf(":") + 1);
                                currentFolder.addPair(key, value);
                                break;
                            } else {
                                String pair = subText.substring(pos, subText.indexOf("|", pos));
                                String key = pair.substring(0, pair.indexOf(":"));
                                String value = pair.substring(pair.indexOf(":") + 1);
                                currentFolder.addPair(key, value);
                                pos = subText.indexOf("|", pos) + 1;
                            }
                        }
                        // Pop then push only attaches the folder to the top container; the stack
                        // is unchanged. attached tells the matching end tag not to pop.
                        ContainerItem parent = (ContainerItem) s.pop();
                        parent.addChild(currentFolder);
                        s.push(parent);
                        attached = true;
                        j = xpp.next();
                        continue;
                    }

                    ContainerItem container = new ContainerItem(folderId, folderName, null, iconPath, null);
                    if(gridIconPath != null) {
                        container.setGridIcon(gridIconPath);
                    }
                    if(listIconPath != null) {
                        container.setListIcon(listIconPath);
                    }
                    if(bgImgPath != null) {
                        container.setBackground(bgImgPath);
                    }

                    // In this branch the container is attached at once and never pushed. In the
                    // other branch it is pushed, and attached to its parent when its folder end
                    // tag arrives.
                    if(xpp.isEmptyElementTag()) {
                        ContainerItem parentContainer = (ContainerItem) s.pop();
                        parentContainer.addChild(container);
                        s.push(parentContainer);
                        attached = true;
                    } else {
                        s.push(container);
                    }
                } else if (xpp.getName().equals(searchTag)) {
                } else if (xpp.getName().equals(splashTag)) {
                    // The tags handled below only take effect between splash start and end tags;
                    // elsewhere they are ignored.
                    isSplash = true;
                } else if (xpp.getName().equals(imageTag)) {
                    if(isSplash) {
                        String imgPath = xpp.getAttributeValue(null, idAttr);
                        midlet.updateSplashImage(imgPath);
                    }
                } else if (xpp.getName().equals(image2Tag)) {
                    if(isSplash) {
                        String imgPath = xpp.getAttributeValue(null, idAttr);
                        midlet.updateLateImage(imgPath);
                    }
                } else if (xpp.getName().equals(soundTag)) {
                    if(isSplash) {
                        String imgPath = xpp.getAttributeValue(null, idAttr);
                        midlet.updateSplashSound(imgPath);
                    }
                } else if (xpp.getName().equals(headImgTag)) {
                    if(isSplash) {
                        String imgPath = xpp.getAttributeValue(null, idAttr);
                        midlet.updateHeader(imgPath);
                    }
                } else if (xpp.getName().equals(bgImgTag)) {
                    if(isSplash) {
                        String imgPath = xpp.getAttributeValue(null, idAttr);
                        midlet.updateBackground(imgPath);
                    }
                } else if (xpp.getName().equals(tncTag)) {
                    // A missing val attribute leaves the stored setting unchanged.
                    if(isSplash) {
                        String tnc = xpp.getAttributeValue(null, valAttr);
                        if( tnc != null) {
                            RecordStoreCache prop = DatabaseManager.getSettings();
                            prop.setTerms(tnc);
                        }
                    }
                } else if (xpp.getName().equals(itemsTag)) {
                    // Items are added to the container on top of the stack. Reading stops at the
                    // items end tag, at once for an items element with no item, or at the end of
                    // the document.
                    ContainerItem itemsFolder = (ContainerItem) s.pop();
                    GalleryItem item = null;
                    j = xpp.nextTag();
                    while( j != XmlPullParser.END_DOCUMENT && !(j == XmlPullParser.END_TAG && xpp.getName().equals(itemsTag))) {
                        item = readItemElement(xpp);
                        if(item != null)
                            itemsFolder.addChild(item);
                        j = xpp.nextTag();
                        if( j == XmlPullParser.END_TAG &&
                               xpp.getName().equals(itemsTag)) {
                            break;
                        }
                    }
                    s.push(itemsFolder);
                }
            } else if (j == XmlPullParser.END_TAG) {
                if (xpp.getName().equals(folderTag)) {
                    // A folder that was attached immediately was never pushed, so popping here
                    // would detach the wrong container.
                    if(!attached) {
                        ContainerItem current = (ContainerItem) s.pop();
                        ContainerItem parent = (ContainerItem) s.pop();
                        parent.addChild(current);
                        s.push(parent);
                    }
                    attached = false;
                } else  if (xpp.getName().equals(searchTag)) {
                } else if (xpp.getName().equals(splashTag)) {
                    isSplash = false;
                }
            }
            j = xpp.next();
        }
        // Only root, which holds the whole tree, is returned; the stack is no longer needed.
        s.removeAllElements();
        return root;
    }

    /**
     * This function loads image cache so that they are not loaded from
     * the persistance storage every time they need painting.
     * @param path image path; paths starting with "/" are resources
     * @param isCache whether the loaded image is kept in the cache
     * @return the image, or null if it could not be loaded
     */
    public static final Image loadImage(String path, boolean isCache) {
        // A null path yields null. Any failure to create the image also yields null rather than an
        // exception.
        if(null == path) return null;
        Image image = null;
        if(imageCache == null)
            imageCache  = new Hashtable();
        // Paths starting with "/" are application resources and are looked up in the cache before
        // loading.
        if(path.startsWith("/")) {
            image = (Image) imageCache.get(path);
            if(null != image)
                return image;
            try {
                image = Image.createImage(path);
            } catch(Exception e) {}
        } else {
            // Other paths are read from the icon store on every call. Missing entries and
            // undecodable bytes give null.
            RecordCache iconDb = DatabaseManager.getIconDb();
            if(iconDb.contains(path)) {
                byte[] bimg  = iconDb.load(path);
                try{
                    image = Image.createImage(bimg,0,bimg.length);
                } catch (Exception e) {
                    image = null;
                }
            }
        }
        // Failed loads are never cached, so a later call tries the load again.
        if(isCache && null != image)
            imageCache.put(path, image);
        return image;
    }

    /**
     * This function wraps the description into multiple lines based on the width of the font
     * @param desc - Description to be wrapped.
     * @param lineWidth - Maximum line width in pixels.
     * @param gf - Font used to measure the text.
     * @return Vector containing the offsets in the description at which lines end
     */
    public static final Vector wrapText( String desc, int lineWidth, Font gf ) {
        // Offsets index desc, and each one marks where a line ends. With everything fitting, "ab
        // cd" gives [5] and "ab\ncd" gives [3, 5]. An empty desc gives [0].
        Vector screenText = new Vector();
        int chunkSize = 0;

        StringBuffer line = new StringBuffer();
        StringBuffer word = new StringBuffer();
        while( chunkSize < desc.length() ) {
            try {
                // Collect the characters of the next word.
                while( chunkSize < desc.length() &&
                      (desc.charAt( chunkSize ) != ' ' &&
                       desc.charAt( chunkSize ) != '\n' &&
                       desc.charAt( chunkSize ) != '\r' &&
                       desc.charAt( chunkSize ) != '>')
                      ) {
                    word.append( desc.charAt( chunkSize ) );
                    chunkSize++;
                }

                // The text ended while reading a word. The last offset is always desc.length().
                if(chunkSize >= desc.length()) {
                    //add line of length word and append <br> to the end of word
                    if ( gf.stringWidth(line.toString()+word.toString()) > lineWidth ) {
                        if (chunkSize - word.length() > 0) {
                            screenText.addElement(new Integer(chunkSize-word.length()));
                        }
                        //check if the word is itself bigger than width, if yes,  add break
                        //in between [here]
                        if(gf.stringWidth(word.toString()) > lineWidth) {
                            line.delete(0,line.length()); //clear the line
                            String temp = word.toString();
                            for (int it = 0 ; it < temp.length() ; it ++) {
                                line.append(temp.charAt(it));
                                if(gf.stringWidth(line.toString()) > lineWidth) {
                                    it--;
                                    screenText.addElement(new Integer(chunkSize-word.length()+it));
                                    line.delete(0,line.length()); //clear the line
                                }
                            }
                        }
                    }
                    screenText.addElement(new Integer(desc.length()));
                }else if ( desc.charAt( chunkSize ) == ' ' ) { // white space between two words
                    //take complete word of length word and white space and append to the end of line
                    chunkSize++;
                    // A trailing space makes chunkSize reach the end, which sends the word down
                    // the flush path below; that path then ends the last line at the end of desc.
                    if (gf.stringWidth(line.toString()+word.toString()) <= lineWidth  &&
                        chunkSize < desc.length()  ) {
                        line.append(word.toString());
                        line.append(" ");
                        word.delete(0,word.length()); //clear the word
                    } else { //display the whole line and reuse the buffer for new word
                        // The offset of the space before the word ends the previous line. It is
                        // skipped when that line would be empty.
                        if (chunkSize-word.length()-1 > 0) {
                            screenText.addElement(new Integer(chunkSize-word.length()-1));
                        }
                        line.delete(0,line.length()); //clear the line
                        //check if the word is itself bigger than width, if yes,  add break
                        //in between.[here]
                        if(gf.stringWidth(word.toString()) < lineWidth ) {
                            line.append(word.toString());
                            line.append(" ");
                            word.delete(0, word.length());
                        } else {
                            String temp = word.toString();
                            for (int it = 0 ; it < temp.length() ; it ++) {
                                line.append(temp.charAt(it));
                                if(gf.stringWidth(line.toString()) > lineWidth) {
                                    it--;
                                    screenText.addElement(new Integer(chunkSize-word.length()-1+it));
                                    line.delete(0,line.length());                                   //clear the line
                                }
                            }
                            if( line.length() > 0 ) {
                                line.append(" ");
                            }
                            word.delete(0, word.length());
                        }
                        if (chunkSize >= desc.length()) {
                            screenText.addElement(new Integer(desc.length()));
                        }
                    }
                }else if ( desc.charAt( chunkSize ) == '\n' || desc.charAt( chunkSize ) == '\r' ) {
                    // we just bumped into a newline.
                    // append this line to the output, and start a new line.
                    chunkSize++;
                    // The offset recorded after a newline points just past it. In "ab\ncd" that is
                    // 3.
                    if (gf.stringWidth(line.toString()+word.toString()) > lineWidth) {
                        //display the whole line and reuse the buffer for new word
                        if (chunkSize - word.length() - 1 > 0) {
                            screenText.addElement(new Integer(chunkSize - word.length() - 1));
                        }
                        line.delete(0,line.length()); //clear the line
                        //check if the word is itself bigger than width, if yes,  add break
                        //in between.[here]
                        if(gf.stringWidth(word.toString()) < lineWidth ) {
                            screenText.addElement(new Integer(chunkSize));
                            word.delete(0,word.length()); //clear the word for next round
                        } else {
                            String temp = word.toString();
                            for (int it = 0 ; it < temp.length() - 1; it ++) {
                                line.append(temp.charAt(it));
                                if(gf.stringWidth(line.toString()) > lineWidth) {
                                    it--;
                                    screenText.addElement(new Integer(chunkSize-word.length()-1+it));
                                    line.delete(0,line.length()); //clear the line
                                }
                            }
                            if( line.length() > 0 ) {
                                screenText.addElement( new Integer(chunkSize)) ; //end of line
                                line.delete(0,line.length()); //clear the line
                            }
                            word.delete(0, word.length());
                        }
                    } else { //the line can take complete word.
                        // A line break is recorded even when the line is short, so every newline
                        // yields an offset.
                        screenText.addElement( new Integer(chunkSize)) ; //end of line
                        line.delete(0,line.length()); //clear the line
                        word.delete(0,word.length()); //clear the word
                    }
                } else if( desc.charAt( chunkSize ) == '>' ) {
                    // A '>' not closing "<br/" is consumed without clearing the word, so the word
                    // continues across it.
                    chunkSize++;
                    //find the <br/ in the word end and try to break it there if it exist
                    //and display the rest in next line.
                    if( word!= null && word.toString().endsWith("<br/")) {
                        word = word.delete(word.length()-4, word.length());//take the rest in the word
                        if( gf.stringWidth(line.toString()+word.toString()) > lineWidth) {
                            //display the whole line and reuse the buffer for new word
                            if (chunkSize - word.length() - 1 - 4 > 0) {
                                screenText.addElement(new Integer(chunkSize - word.length() - 1 -4));
                            }
                            line.delete(0, line.length()); //clear the line
                            //check if the word is itself bigger than width, if yes,  add brea
                            //in between.[here]
                            if(gf.stringWidth(word.toString()) < lineWidth ) {
                                screenText.addElement(new Integer(chunkSize-4-1));
                                word.delete(0, word.length());
                            } else {
                                String temp = word.toString();
                                for (int it = 0 ; it < temp.length() - 1; it ++) {
                                    line.append(temp.charAt(it));
                                    if(gf.stringWidth(line.toString()) > lineWidth) {
                                        it--;
                                        screenText.addElement(new Integer(chunkSize-word.length()-1-4+it));
                                        line.delete(0, line.length());                                         //clear the line
                                    }
                                }
                                if( line.length() > 0 ) {
                                    screenText.addElement(new Integer(chunkSize-4-1));
                                    line.delete(0, line.length());                                 //clear the line
                                }
                                word.delete(0,word.length());
                            }
                        } else {
                            screenText.addElement(new Integer(chunkSize-4-1));
                            line.delete(0,line.length()); //clear the line
                            word.delete(0,word.length());
                        }
                     }
                }
            }catch(Exception e) {
            }
        }
        // Guarantees at least one offset when desc is empty.
        if (chunkSize == 0) {
            screenText.addElement(new Integer(0));
        }
        System.gc();
        return( screenText );
    }
}
