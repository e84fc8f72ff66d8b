package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * String slots kept in record 1 of the store "UserSettings": 0 user code, 2 e-mail, 4 and 5 the
 * left and right soft-key codes, 6 the last message record number, 11 the state choice. Empty slots
 * read as "".
 */
public final class UserSettings
{
    private static final String STORE = "UserSettings";
    private final String[] slots = new String[12];

    public UserSettings()
    {
        for (int i = 0; i < slots.length; i++)
            slots[i] = "";
        byte[] data = AppContext.getInstance().getDataStore().readRecord(STORE, 1);
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            for (int i = 0; i < slots.length; i++)
                slots[i] = in.readUTF();
        }
        catch (Exception e)
        {
            save();
        }
    }

    public final String getSlot(int slot)
    {
        return slots[slot];
    }

    /**
     * Rewrites the record only when the value changes.
     */
    public final void setSlot(String value, int slot)
    {
        if (slots[slot].equals(value))
            return;
        slots[slot] = value;
        save();
    }

    private void save()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < slots.length; i++)
                out.writeUTF(slots[i]);
            AdsUtil store = AppContext.getInstance().getDataStore();
            store.deleteStore(STORE);
            store.saveRecord(bytes.toByteArray(), STORE);
        }
        catch (Exception e) { }
    }
}
