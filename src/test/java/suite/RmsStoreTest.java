/*
 * Stores a record through RmsStore, reads it back as a data stream, then removes it and expects no
 * stream; the emulator starts once beforehand.
 */
package suite;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

import com.altatro.redstar.client.extra.RmsStore;

public class RmsStoreTest
	{
	@BeforeClass
	public static void boot()
		{
		Emulator.start();
		}

	@Test
	public void putOpenStreamRemoveRoundTrip() throws Exception
		{
		// Bytes 0, 3 are the length that readUTF reads, giving "abc"; 42 is left for read().
		RmsStore.put("Uid", new byte[] { 0, 3, 'a', 'b', 'c', 42 }, true);
		DataInputStream in = RmsStore.openStream("Uid");
		assertNotNull(in);
		assertEquals("abc", in.readUTF());
		assertEquals(42, in.read());
		RmsStore.remove("Uid", true);
		assertNull(RmsStore.openStream("Uid"));
		}
	}
