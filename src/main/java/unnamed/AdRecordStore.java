/*
 * Keeps three string slots, numbered 1 to 3, in an RMS record store named "ads" plus an id, such
 * as "ads7" for id 7. readAd returns the slot's bytes as a string. When reading fails, it fills
 * the store with three "-1" records and returns "-1". writeAd overwrites a slot with setRecord,
 * which needs those records to exist, so readAd should run first for each id.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public final class AdRecordStore
{

	    /**
	     * Reassigned by every call to either method, so one instance should not be used from two
	     * threads at once.
	     */
	    private RecordStore store;

	    public AdRecordStore()
	    {
	    }

	    public final String readAd(int option, int id)
	    {
	        byte b[] = null;
	        try
	        {
	            StringBuffer key = (new StringBuffer()).append("ads").append(id);
	            store = AppContext.getInstance().getDataStore().openStore(key.toString());
	            switch(option)
	            {
	            default:
	                break;

	            case 1:
	                b = store.getRecord(1);
	                break;

	            case 2:
	                b = store.getRecord(2);
	                break;

	            case 3:
	                b = store.getRecord(3);
	                break;
	            }
	            store.closeRecordStore();
	        }
	        catch(Exception e)
	        {
	            // store has no records yet: fill it with three default entries
	            try
	            {
	                // RMS numbers the records of a new store from 1, so these three adds create
	                // the ids 1 to 3 that getRecord and setRecord use.
	                String initialValue = "-1";
	                for(int i = 0; i < 3; i++)
	                    store.addRecord(initialValue.getBytes(), 0, initialValue.getBytes().length);

	                store.closeRecordStore();
	            }
	            catch(Exception e1)
	            {
	                e1.printStackTrace();
	            }
	            return "-1";
	        }
	        return new String(b);
	    }

	    public final void writeAd(byte b[], int id, int option)
	    {
	        try
	        {
	            StringBuffer key = (new StringBuffer()).append("ads").append(id);
	            store = AppContext.getInstance().getDataStore().openStore(key.toString());
	            switch(option)
	            {
	            default:
	                break;

	            case 1:
	                store.setRecord(1, b, 0, b.length);
	                break;

	            case 2:
	                store.setRecord(2, b, 0, b.length);
	                break;

	            case 3:
	                store.setRecord(3, b, 0, b.length);
	                break;
	            }
	            store.closeRecordStore();
	        }
	        catch(Exception e)
	        {
	            try
	            {
	                store.closeRecordStore();
	            }
	            catch(Exception ex)
	            {
	                ex.printStackTrace();
	            }
	            e.printStackTrace();
	        }
	    }
}
