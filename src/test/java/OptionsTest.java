/*
 * Checks that Options writes sound and vibration to the "options" record store and reads them
 * back, together with the highest level. A dynamic proxy takes the emulator's place, so
 * RecordStore runs on an in-memory manager and the game is never started.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class OptionsTest
{
    @Test
    public void settingsPersist() throws Exception
    {
        // RecordStore asks the host's emulator for its record store manager; nothing else is needed.
        final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler()
                {
                    public Object invoke(Object proxy, Method method, Object[] args)
                    {
                        return method.getName().equals("getRecordStoreManager") ? stores : null;
                    }
                }));
        Options.setSound(false);
        Options.setVibration(true);
        RecordStore store = RecordStore.openRecordStore("options", false);
        // Record 1 holds three bytes: sound, vibration and highest level. Sound off gives 0 and
        // vibration on gives 1.
        assertArrayEquals(new byte[] {0, 1, 0}, store.getRecord(1));
        // as another run left them, with level 2 reached
        store.setRecord(1, new byte[] {1, 0, 2}, 0, 3);
        store.closeRecordStore();
        // After unload, the getters return the rewritten bytes {1, 0, 2} rather than the values
        // set above.
        Options.unload();
        assertTrue(Options.soundEnabled());
        assertFalse(Options.vibrationEnabled());
        // The third byte, 2, comes back as Level.highestLevel.
        assertEquals(2, Level.highestLevel);
    }
}
