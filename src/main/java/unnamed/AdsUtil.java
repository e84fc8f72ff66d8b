package unnamed;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Record stores addressed by name. Each method but openStore opens and closes the store itself;
 * failures are swallowed and give the empty answer.
 */
public final class AdsUtil
{
    /**
     * Opens the store, creating it when missing. The caller closes it.
     */
    public final RecordStore openStore(String name) throws RecordStoreException
    {
        return RecordStore.openRecordStore(name, true);
    }

    public static void closeRecordStore(RecordStore store)
    {
        try
        {
            store.closeRecordStore();
        }
        catch (Exception e) { }
    }

    /**
     * The record ids in ascending order, oldest first, or null when the store is missing.
     */
    public final int[] getRecordIds(String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            int[] ids = new int[store.getNumRecords()];
            for (int id = 1, n = 0; n < ids.length; id++)
            {
                try
                {
                    store.getRecordSize(id);
                    ids[n++] = id;
                }
                catch (InvalidRecordIDException e) { }
            }
            closeRecordStore(store);
            return ids;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public final byte[] readRecord(String name, int id)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(id);
            closeRecordStore(store);
            return data;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public final void saveRecord(byte[] data, String name)
    {
        try
        {
            RecordStore store = openStore(name);
            store.addRecord(data, 0, data.length);
            closeRecordStore(store);
        }
        catch (Exception e) { }
    }

    public final void removeRecord(String name, int id)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            store.deleteRecord(id);
            closeRecordStore(store);
        }
        catch (Exception e) { }
    }

    /**
     * True when the store is missing or holds no record; never creates it.
     */
    public final boolean isStoreEmpty(String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            int count = store.getNumRecords();
            closeRecordStore(store);
            return count == 0;
        }
        catch (Exception e)
        {
            return true;
        }
    }

    public final void deleteStore(String name)
    {
        try
        {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e) { }
    }

    /**
     * The names of this suite's stores, an empty array when it has none.
     */
    public static String[] listNames()
    {
        String[] names = RecordStore.listRecordStores();
        return names == null ? new String[0] : names;
    }
}
