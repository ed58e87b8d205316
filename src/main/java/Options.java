import javax.microedition.rms.RecordStore;

// The sound and vibration settings and the highest level reached, kept in the record store
// "options" as one record of three bytes.
public final class Options
{
    private static boolean loaded;
    private static boolean sound = true;
    private static boolean vibration = true;

    private static void load()
    {
        // Reads the store at most once; later reads come from memory until unload.
        if (loaded)
        {
            return;
        }
        // Set before the read so that a failed read is not retried on every call; the defaults
        // stay in effect.
        loaded = true;
        try
        {
            RecordStore store = RecordStore.openRecordStore("options", true);
            // An empty store keeps sound and vibration on and leaves Level.highestLevel as it is.
            if (store.getNumRecords() > 0)
            {
                // RMS record IDs start at 1, so this is the first record ever added.
                byte[] data = store.getRecord(1);
                sound = data[0] != 0;
                vibration = data[1] != 0;
                // A byte above 127 reads back negative, so levels past 127 do not survive a save
                // and load.
                Level.highestLevel = data[2];
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            App.report(e, -1);
        }
    }

    public static final void save()
    {
        byte[] data = {(byte) (sound ? 1 : 0), (byte) (vibration ? 1 : 0), (byte) Level.highestLevel};
        try
        {
            RecordStore store = RecordStore.openRecordStore("options", true);
            // The store holds one record, so this overwrites it rather than adding a second.
            if (store.getNumRecords() > 0)
            {
                store.setRecord(1, data, 0, 3);
            }
            else
            {
                store.addRecord(data, 0, 3);
            }
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            App.report(e, -1);
        }
    }

    public static final boolean soundEnabled()
    {
        load();
        return sound;
    }

    public static final boolean vibrationEnabled()
    {
        load();
        return vibration;
    }

    // The options menu's switches: each change is stored at once; sound also takes effect.
    public static final void setSound(boolean on)
    {
        // Loading first keeps save from writing the defaults over the stored values of the other
        // two bytes.
        load();
        sound = on;
        save();
        Sound.setEnabled(on);
    }

    public static final void setVibration(boolean on)
    {
        load();
        vibration = on;
        save();
    }

    // Forgets the settings; the next read takes them from the record store again.
    public static final void unload()
    {
        // The next read, or the next setter, reloads all three values, including
        // Level.highestLevel.
        loaded = false;
    }
}
