import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Limited size cache using Record Store for permanent caching data<br/>
 * The key index is saved at record #2<br/>
 * The free id list is saved at record #1
 */
public final class RecordCache
{
    /**
     * Record 1 holds the free id list as "id*id*" and record 2 the index as
     * "key*id,tag|key*id,tag|". Either holds "NULL" when empty, so keys and tags must not contain
     * '*', ',' or '|', or parsing breaks.
     */
    private RecordStore recordStore = null;
    private boolean open = false;
    private String freeIds = "";

    private String storeName;
    private int maxSize;

    public RecordCache(String storeName, int maxSize)
    {
        this.storeName = storeName;
        this.maxSize   = maxSize;
    }

    public final boolean ensureSpace(int neededSpace)
    {
        // free some space
        int freeSpace = 0;
        // Every public method opens the store if needed and closes only what it opened itself. A
        // caller that opened the store keeps it open across calls.
        boolean mustClose = !open;
        if (!this.open) open();

        try
        {
            // check how much free space is available
            freeSpace = this.recordStore.getSizeAvailable();
        }
        catch (Exception e)
        {
        }

        // If getSizeAvailable failed, freeSpace stays 0 and eviction starts.
        if (freeSpace > neededSpace)
        {
            // close the store if open
            if (mustClose) close();
            return true;
        }

        // remove cache items from the end of the index until we have the needed space
        Vector keys = listKeys();
        // Evicts from the end of the index, which is the most recently added keys, until there is
        // enough space or no keys remain. Each removal only shrinks the record to "NULL", so freed
        // space is its old size minus four bytes.
        while (keys != null && keys.size() > 0 && freeSpace < neededSpace)
        {
            String key = (String)keys.lastElement();
            keys.removeElement(key);
            remove(key);

            try
            {
                // check how much free space is available
                freeSpace = this.recordStore.getSizeAvailable();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // close the store if open
        if (mustClose) close();
        // False when the keys ran out before neededSpace was reached.
        return freeSpace >= neededSpace;
    }

    public final boolean open()
    {
        if (this.open) return true;

        try
        {
            // Open the record store and create the two bookkeeping records if it is new
            this.recordStore = RecordStore.openRecordStore(this.storeName, true);

            // Next id 1 means no record was ever added, so these two adds get ids 1 and 2.
            // Swapping them would swap the free list and the index.
            if (1 == recordStore.getNextRecordID())
            {
                this.recordStore.addRecord("NULL".getBytes(), 0, "NULL".getBytes().length); // free id list
                this.recordStore.addRecord("NULL".getBytes(), 0, "NULL".getBytes().length); // index
            }

            this.open = true;
            return true;
        }
        catch (Exception e)
        {
            // a store opened but left without its bookkeeping records is closed again
            try
            {
                if (null != this.recordStore) this.recordStore.closeRecordStore();
            }
            catch (Exception ce)
            {
            }
            this.recordStore = null;
        }
        return false;
    }


    public final boolean put(String key, String tag, byte[] bytes, int size)
    {
        boolean retValue = true;
        boolean mustClose = !open;
        int existingId = -1;
        int nextStart = -1;
        String existingTag = null;
        if (!open) open();

        // getSize includes the two bookkeeping records and blanked records, so they count against
        // maxSize.
        try
        {
            // refuse the item if it would exceed the maximum size of the store
            if (this.recordStore.getSize()+size > this.maxSize)
            {
                if (mustClose) close();
                return false;
            }
        }
        catch (Exception e)
        {
        }

        try
        {
            // We should always have id's saved in record #2
            String index = new String(this.recordStore.getRecord(2));
            // check for NULL
            if (index.equals("NULL")) index = "";

            // We can't have null in the tag, sorry
            if (null == tag || tag.length() == 0) tag = "NULL";

            int keyStartIndex = -1;
            // A match past the start must follow a '|'. In "ab*3,NULL|b*4,NULL|", a plain search
            // for "b*" would land inside "ab*" and not on b's own entry.
            if (index.startsWith(key+"*"))
            {
                // we do indeed have the right place
                keyStartIndex = 0;
            }
            else
            if ((keyStartIndex = index.indexOf("|"+key+"*")) > -1)
            {
                // skip the leading separator
                keyStartIndex ++;
            }

            // Now lets see if I have it.
            if (keyStartIndex > -1)
            {
                try
                {
                    // Example: for "b*4,img|" this reads id 4 and tag "img". A malformed entry
                    // leaves existingId at -1, so the item is stored as a new entry.
                    int recordStart = keyStartIndex + (""+key+"*").length();
                    existingId = Integer.parseInt(index.substring(recordStart, index.indexOf(",", recordStart)));
                    existingTag = index.substring(index.indexOf(",", recordStart) + 1, index.indexOf("|", recordStart));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // compute the position where the next piece of string is located. and cut it off
                nextStart = index.indexOf("|", keyStartIndex) + 1;
            }

            // Now lets see if we have an existingId, if we do, then overwrite it
            if (existingId != -1)
            {
                // Overwriting in place keeps the id and the key's position in the index. The index
                // is rewritten only if the tag changed.
                this.recordStore.setRecord(existingId, bytes, 0, size);

                // check if the tag is changed, if it is we must save it again
                if (!tag.equals(existingTag))
                {
                    // rebuild the index with the new tag for this key
                    String indexTmp = "";
                    // A prefix taken from a later entry already ends in its '|'. The rebuilt entry
                    // keeps its place in the index.
                    if (keyStartIndex > 0)
                    {
                        indexTmp = index.substring(0, keyStartIndex);
                    }

                    String indexEnd = indexTmp + key + "*" + existingId + "," + tag + "|";
                    if (nextStart < index.length())
                    {
                        indexEnd += index.substring(nextStart);
                    }
                    this.recordStore.setRecord(2, indexEnd.getBytes(), 0, indexEnd.getBytes().length);
                } 
                // return if we already had the key or did our best to save it
                if (mustClose) close();
                return true;
            }

            // We need to add a new record to the Record Store
            String freeIdList = null;
            // We should always have free id's saved in record #1
            freeIdList = new String(this.recordStore.getRecord(1));
            // check for NULL
            if (freeIdList.equals("NULL")) freeIdList = "";
            // A list with no '*' has no free ids, so a new record is appended.
            int freeIdLength = freeIdList.indexOf("*");
            if (freeIdLength == -1)
            {
                // We must add the record
                int id = this.recordStore.addRecord(bytes, 0, size);

                // now save the new index record
                String newIndex = index + key + "*" +id+","+tag+"|";
                // New keys are always appended at the end of the index. That makes them the first
                // ones ensureSpace evicts.
                this.recordStore.setRecord(2, newIndex.getBytes(), 0, newIndex.getBytes().length);
                // return if we already had the key or did our best to save it
                if (mustClose) close();
                return true;
            }
            else
            {
                // We must try to find the first free id and put the record there
                int freeId = -1;
                try
                {
                    String freeIdStr = freeIdList.substring(0, freeIdLength);
                    freeId = Integer.parseInt(freeIdStr);
                }
                catch (Exception e)
                {
                }

                // remove that part from the freeIds, ok the string
                this.freeIds = freeIdList.substring(freeIdLength + 1);
                // if empty
                if (0 == this.freeIds.length()) this.freeIds = "NULL";
                this.recordStore.setRecord(1, this.freeIds.getBytes(), 0, this.freeIds.getBytes().length);

                // now save the record
                int id = freeId;

                // If the first free id does not parse, it has already been dropped from the list
                // above, and a new record is appended.
                if (freeId == -1)
                {
                    // We must add the record
                    id = this.recordStore.addRecord(bytes, 0, size);

                    // now save the new index record
                    String newIndex = index + key + "*" +id+","+tag+"|";
                    this.recordStore.setRecord(2, newIndex.getBytes(), 0, newIndex.getBytes().length);
                }
                else
                {
                    // Reuses a blanked record from the free list. Its id was removed from record 1
                    // just before, so it cannot be handed out twice.
                    this.recordStore.setRecord(freeId, bytes, 0, size);
                    // now save the new index record
                    String newIndex = index + key + "*" +id+","+tag+"|";
                    this.recordStore.setRecord(2, newIndex.getBytes(), 0, newIndex.getBytes().length);
                }
            }
        }
        catch (RecordStoreFullException e)
        {
            retValue = false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            retValue = false;
        }

        // return if we already had the key or did our best to save it
        if (mustClose) close();
        return retValue;
    }


    public final boolean contains(String key)
    {
        boolean mustClose = false;
        boolean retValue = false;

        if (!open)
        {
            open();
            mustClose = true;
        }

        try
        {
            int keyStartIndex = -1;
            // We should always have id's saved in record #2
            String index = new String(this.recordStore.getRecord(2));
            // check for NULL
            if (index.equals("NULL")) index = "";

            if (index.startsWith(key+"*"))
            {
                // we do indeed have the right place
                keyStartIndex = 0;
                String indexValues = index.substring((key+"*").length());
                // cut off the next peace of the index
                int nextPos = indexValues.indexOf("|");
                indexValues = indexValues.substring(0, nextPos);

                // we have the key, were all done
                retValue = true;
            }
            else
            if ((keyStartIndex = index.indexOf("|"+key+"*")) > -1)
            {
                // compute the position where the next piece of string is located. and cut it off
                String indexValues = index.substring(keyStartIndex + ("|"+key+"*").length(), index.indexOf("|", keyStartIndex + 1));

                // we have the key, were all done
                retValue = true;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            retValue = false;
        }

        // return if we already had the key or did our best to save it
        if (mustClose) close();

        return retValue;
    }


    public final Vector listKeys()
    {
        boolean mustClose = false;
        // Always returns a Vector, never null. It is empty when the index is empty or cannot be
        // read.
        Vector retValue = new Vector();

        if (!open)
        {
            open();
            mustClose = true;
        }

        try
        {
            // We should always have id's saved in record #2
            String index = new String(this.recordStore.getRecord(2));
            // check for NULL
            if (index.equals("NULL")) index = "";
            int pos = 0;
            // Walks entries in index order. The key runs up to '*', and the next entry starts
            // after the following '|'.
            while (pos < index.length())
            {
                int end = index.indexOf("*", pos);
                retValue.addElement(index.substring(pos, end));
                pos = index.indexOf("|", end) + 1;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // return if we already had the key or did our best to save it
        if (mustClose) close();

        return retValue;
    }


    public final byte [] load(String key)
    {
        boolean mustClose = false;
        byte [] retValue = null;

        if (!open)
        {
            open();
            mustClose = true;
        }

        try
        {
            int id = -1;
            int keyStartIndex = -1;
            String indexValues = null;
            // We should always have id's saved in record #2
            String index = new String(this.recordStore.getRecord(2));
            // check for NULL
            if (index.equals("NULL")) index = "";

            // For the first entry the id is cut at the first ','. A later entry is cut at the
            // first ',' after its leading '|'.
            if (index.startsWith(key+"*"))
            {
                // we do indeed have the right place
                keyStartIndex = 0;
                indexValues = index.substring((key+"*").length());
                // cut off the next peace of the index
                int nextPos = indexValues.indexOf(",");
                indexValues = indexValues.substring(0, nextPos);
            }
            else
            if ((keyStartIndex = index.indexOf("|"+key+"*")) > -1)
            {
                // compute the position where the next piece of string is located. and cut it off
                indexValues = index.substring(keyStartIndex + ("|"+key+"*").length(), index.indexOf(",", keyStartIndex + 1));
            }
            else
            {
                // we don't have the key
                if (mustClose) close();
                // Returns null for a missing key, an unparsable id or a failed read.
                return retValue;
            }

            try
            {
                id = Integer.parseInt(indexValues);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // return if we already had the key or did our best to save it
                if (mustClose) close();
                return retValue;
            }

            retValue = this.recordStore.getRecord(id);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // return if we already had the key or did our best to save it
        if (mustClose) close();
        return retValue;
    }


    public final boolean remove(String key)
    {
        boolean mustClose = false;
        boolean retValue = false;

        if (!open)
        {
            open();
            mustClose = true;
        }

        try
        {
            int id = -1;
            int keyStartIndex = -1;
            String indexValues = null;
            // We should always have id's saved in record #2
            String index = new String(this.recordStore.getRecord(2));
            // check for NULL
            if (index.equals("NULL")) index = "";

            if (index.startsWith(key+"*"))
            {
                // we do indeed have the right place
                keyStartIndex = 0;
                // For the first entry, the new index is everything after this entry's '|'. No
                // leading separator is left behind.
                String rest = index.substring((key+"*").length());
                // cut off the next peace of the index
                int nextPos = rest.indexOf("|");
                indexValues = rest.substring(0, nextPos);

                // remove the part that refers to that key
                String index2 = rest.substring(nextPos+1);
                // we must keep the next piece, because we removed this one
                if (index2.length() == 0) index2 = "NULL";
                this.recordStore.setRecord(2, index2.getBytes(), 0, index2.getBytes().length);
            }
            else
            if ((keyStartIndex = index.indexOf("|"+key+"*")) > -1)
            {
                // Example: in "a*1,x|b*2,y|c*3,z|", removing b gives keyStartIndex 5 and nextStart
                // 11. The prefix "a*1,x" plus "|c*3,z|" gives "a*1,x|c*3,z|". If b was last, the
                // result ends in a single "|".
                int nextStart = index.indexOf("|", keyStartIndex + 1);
                // compute the position where the next piece of string is located. and cut it off
                indexValues = index.substring(keyStartIndex + ("|"+key+"*").length(), nextStart);

                // remove the part that refers to that key
                String index2 = index.substring(0, keyStartIndex);
                // we must keep the next piece, because we removed this one
                index2 += index.substring(nextStart);
                // Removing the only entry leaves the "NULL" marker, so record 2 is never written
                // empty.
                if (index2.length() == 0) index2 = "NULL";
                this.recordStore.setRecord(2, index2.getBytes(), 0, index2.getBytes().length);
            }
            else
            {
                // we don't have the key
                if (mustClose) close();
                return retValue;
            }

            try
            {
                // indexValues is "id,tag", and only the id is needed to blank the record.
                id = Integer.parseInt(indexValues.substring(0, indexValues.indexOf(",")));
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // return if we already had the key or did our best to save it
                if (mustClose) close();
                return retValue;
            }

            // blank the freed record's data
            this.recordStore.setRecord(id, "NULL".getBytes(), 0, "NULL".getBytes().length);

            // Now lets add it to the free id list if everything is ok
            // We should always have free id's saved in record #1
            this.freeIds = new String(this.recordStore.getRecord(1));
            // check for NULL
            if (this.freeIds.equals("NULL")) this.freeIds = "";

            // The record was overwritten with "NULL" and not deleted, so its id stays valid for
            // reuse by put. Example: list "5*" plus id 7 gives "5*7*".
            this.freeIds += id + "*";

            // write back to the record store
            this.recordStore.setRecord(1, this.freeIds.getBytes(), 0, this.freeIds.getBytes().length);

            retValue = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // return if we already had the key or did our best to save it
        if (mustClose) close();

        return retValue;
    }


    public final boolean isOpen()
    {
        return open;
    }


    public final void close()
    {
        if (!open) return;

        try
        {
            this.recordStore.closeRecordStore();
            this.recordStore = null;
            // The state is reset only after a successful close. If closing throws, open stays
            // true.
            this.open = false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
