/*
 * Persists app metadata in the "meta" record store under fixed record ids, as strings and byte
 * blobs. Every read or write opens the store itself when it is not already open, and closes it
 * afterwards only in that case, so a caller can hold it open across several calls, as reset does.
 * A null value is stored as the bytes of "NULL" and read back as null. A record is only added when
 * its id equals the store's next id, so ids must first be created in order; reset does this for
 * ids 1 to 10.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public class MetaStore
{
    /**
     * Fixed record ids: 1 the layout and 2 the sync stamp are strings; 3/4 the splash image, 5/6
     * the late image and 7/8 the splash sound are name and blob pairs; 9 and 10 (the terms) are
     * blobs stored as strings, and 11 is the tune number.
     */
    private volatile RecordStore rs = null;
    /**
     * Tracks whether rs holds an open store; every helper checks it to decide whether to open the
     * store and later close it.
     */
    private boolean opened = false;
    
    public MetaStore()
    {
    }
    
    public void close()
    {
        if( !opened )
            return;
        try
        {
            rs.closeRecordStore();
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        rs = null;
        opened = false;
    }
    
    public boolean open()
    {
        if( opened )
            return true;
        try
        {
            // Passing true creates the store when it does not exist yet.
            rs = RecordStore.openRecordStore( "meta", true );
            opened = true;
        }
        catch( Exception e )
        {
            e.printStackTrace();
            rs = null;
            opened = false;
        }
        return opened;
    }
    
    /**
     * Empty records and the "NULL" marker both come back as null, undoing writeString's mapping of
     * null.
     */
    public String readString( int id )
    {
        byte[] temp = getRecord( id );
        if( null == temp || 0 == temp.length )
            return null;
        String s = new String( temp );
        if( s.equals( "NULL" ) )
            return null;
        else return s;
    }
    
    public String readSyncStamp()
    {
        String s = readString( 2 );
        try
        {
            // Record 2 holds the stamp and time joined by the first dash, so "12-34" gives stamp
            // "12"; a leading dash or no dash yields null.
            if( null == s || s.indexOf( "-" ) <= 0 )
                return null;
            else return s.substring( 0, s.indexOf( "-" ) );
        }
        catch( Exception e )
        {
            return null;
        }
    }
    
    public String readSyncTime()
    {
        String s = readString( 2 );
        try
        {
            // Takes everything after the first dash, so "12-34" gives "34"; a leading dash yields
            // the rest, and no dash yields null.
            if( null == s || s.indexOf( "-" ) <= -1 )
                return null;
            else return s.substring( s.indexOf( "-" ) + 1 );
        }
        catch( Exception e )
        {
            return null;
        }
    }
    
    public String readLayout()
    {
        return readString( 1 );
    }
    
    public String readSplashId()
    {
        return readString( 3 );
    }
    
    public byte[] readSplashImage()
    {
        byte[] temp = getRecord( 4 );
        // A record holding just the "NULL" marker means no image was stored.
        if( null == temp || ( temp.length == "NULL".length() && new String( temp ).equals( "NULL" ) ) )
            return null;
        return getRecord( 4 );
    }
    
    public byte[] readLateImage()
    {
        byte[] temp = getRecord( 6 );
        if( null == temp || ( temp.length == "NULL".length() && new String( temp ).equals( "NULL" ) ) )
            return null;
        return getRecord( 6 );
    }
    
    public byte[] readSplashSound()
    {
        byte[] temp = getRecord( 8 );
        if( null == temp || ( temp.length == "NULL".length() && new String( temp ).equals( "NULL" ) ) )
            return null;
        return getRecord( 8 );
    }
    
    public boolean writeString( String s, int id )
    {
        if( null == s )
            s = "NULL";
        return putRecord( id, s.getBytes() );
    }
    
    public boolean writeSyncStamp( String s )
    {
        return writeString( s, 2 );
    }
    
    public boolean writeLayout( String s )
    {
        return writeString( s, 1 );
    }
    
    public boolean clearSplashImages()
    {
        boolean open = false;
        boolean retval = false;
        if( !opened )
            open = open();
        // Overwrites records 3 to 6, the splash and late image names and data, with the marker;
        // putRecord relies on this to free space when a write fails.
        byte[] bites = "NULL".getBytes();
        try
        {
            rs.setRecord( 3, bites, 0, bites.length );
            rs.setRecord( 4, bites, 0, bites.length );
            rs.setRecord( 5, bites, 0, bites.length );
            rs.setRecord( 6, bites, 0, bites.length );
            retval = true;
        }
        catch( Exception e )
        {
        }
        // Closes only when this call opened the store, leaving a caller's open store untouched.
        if( open )
            close();
        return retval;
    }
    
    public boolean ensureCapacity( int bytes )
    {
        boolean open = false;
        boolean retval = false;
        if( !opened )
            open = open();
        try
        {
            // Keeps a 32-byte margin above the request, and asks the content store to free room
            // when space falls short; the result is true unless one of these calls throws.
            if( rs.getSizeAvailable() < bytes + 32 )
                DataStores.getContentStore().ensureSpace( bytes );
            retval = true;
        }
        catch( Exception e )
        {
        }
        if( open )
            close();
        return retval;
    }
    
    public boolean writeSplashImage( String s, byte[] blob )
    {
        // The size estimate adds the blob length to the name's character count; the name goes to
        // record 3 first, and the blob goes to record 4 only if that succeeds.
        int len = 0;
        if( null != blob )
            len += blob.length;
        if( null != s )
            len += s.length();
        if( len > 0 )
            ensureCapacity( len );
        if( !writeString( s, 3 ) )
            return false;
        // Missing or empty data is stored as the marker, so record 4 keeps existing.
        if( null == blob || 0 == blob.length )
            blob = "NULL".getBytes();
        return putRecord( 4, blob );
    }

    public boolean writeLateImage( String s, byte[] blob )
    {
        int len = 0;
        if( null != blob )
            len += blob.length;
        if( null != s )
            len += s.length();
        if( len > 0 )
            ensureCapacity( len );
        if( !writeString( s, 5 ) )
            return false;
        if( null == blob || 0 == blob.length )
            blob = "NULL".getBytes();
        return putRecord( 6, blob );
    }

    public boolean writeSplashSound( String s, byte[] blob )
    {
        int len = 0;
        if( null != blob )
            len += blob.length;
        if( null != s )
            len += s.length();
        if( len > 0 )
            ensureCapacity( len );
        if( !writeString( s, 7 ) )
            return false;
        if( null == blob || 0 == blob.length )
            blob = "NULL".getBytes();
        return putRecord( 8, blob );
    }
    
    public boolean writeFirstBlob( byte[] blob )
    {
        if( blob != null )
        {
            int len = 0;
            if( null != blob )
                len += blob.length;
            if( len > 0 )
                ensureCapacity( len );
            // The blob is stored through writeString, so its bytes are turned into a String and
            // back with the platform default encoding.
            return writeString( new String( blob ), 9 );
        }
        return writeString( null, 9 );
    }
    
    public boolean writeTerms( byte[] blob )
    {
        if( blob != null )
        {
            int len = 0;
            if( null != blob )
                len += blob.length;
            if( len > 0 )
                ensureCapacity( len );
            return writeString( new String( blob ), 10 );
        }
        return writeString( null, 10 );
    }
    
    public void toggleTune()
    {
        try
        {
            // Writing the marker first makes record 11 exist, adding it when 11 is the next id,
            // before the real value is set; a missing value or "1" becomes "2", and any other
            // value becomes "1".
            String temp = readString( 11 );
            writeString( null, 11 );
            ensureCapacity( 1 );
            if( temp == null || temp.equals( "1" ) )
                writeString( "2", 11 );
            else
                writeString( "1", 11 );
        }
        catch( Exception e )
        {
        }
    }
    
    /**
     * An unset tune reads as "1", matching toggleTune's first switch to "2".
     */
    public String getTuneNumber()
    {
        String temp = readString( 11 );
        if( temp == null )
            return "1";
        return temp;
    }
    
    public String readTerms()
    {               
        return readString( 10 );
    }
    
    private boolean putRecord( int id, byte[] record )
    {
        boolean openedByThisMethod = false;
        boolean put = false;
        if( !opened )
            openedByThisMethod = open();
        try
        {
            if( null == record )
            {
                put = false;
            }
            else
            {
                // getNextRecordID is the id addRecord would assign, so an id equal to it appends
                // the record, a lower id overwrites an existing record, and a higher id cannot be
                // reached and fails.
                int highest = rs.getNextRecordID();
                if( highest >= id )
                {
                    try
                    {
                        if( highest == id )
                        {
                            rs.addRecord( record, 0, record.length );
                            put = true;
                        }
                        else
                        {
                            rs.setRecord( id, record, 0, record.length );
                            put = true;
                        }
                    }
                    catch( RecordStoreFullException rsfe )
                    {
                        put = false;
                    }
                    if( !put )
                    {
                        // For every id except 2, a full store triggers one retry after clearing
                        // the splash and late images; an error in that retry is caught below and
                        // returns false.
                        if( id == 1 || id != 2 )
                        {
                            clearSplashImages();
                            if( highest == id )
                            {
                                rs.addRecord( record, 0, record.length );
                                put = true;
                            }
                            else
                            {
                                rs.setRecord( id, record, 0, record.length );
                                put = true;
                            }
                        }
                    }
                }
                else
                    put = false;
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
            put = false;
        }
        if( openedByThisMethod )
            close();
        return put;
    }
    
    private byte[] getRecord( int id )
    {
        boolean openedHere = false;
        byte[] blob = null;
        if( !opened )
        {
            openedHere = open();
        }
        try
        {
            // A missing record or a closed store throws, which is reported as null.
            blob = rs.getRecord( id );
        }
        catch( Exception e )
        {
            e.printStackTrace();
            blob = null;
        }
        if( openedHere )
            close();
        return blob;
    }
    
    public boolean isOpen()
    {
        return opened;
    }
    
    public void reset()
    {
        // Holding the store open lets each write below reuse it instead of reopening; the writes
        // run in id order 1 to 10, so a new store gets each fixed id.
        open();
        writeLayout( "NULL" );
        writeSyncStamp( "NULL" );
        writeSplashImage( null, null );
        writeLateImage( null, null );
        writeSplashSound( null, null );
        writeFirstBlob( null );
        writeTerms( null );
        close();
    }
}
