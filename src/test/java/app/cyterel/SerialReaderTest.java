/*
 * Drives SerialReader from both ends: a pipe feeds its input while a ByteArrayOutputStream
 * captures what it writes, and the started reader thread turns bytes into measurements or into
 * answers for pending commands. packet() builds measurement packets ending in the 16-bit sum the
 * reader checks. awaitLatest polls getLatest because parsing happens on the reader's own thread.
 * Some tests skip the thread and call processBuffer directly on a reader over null streams, so the
 * buffer logic is exercised without any stream.
 */
package app.cyterel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SerialReaderTest {
    /**
     * Bytes written here arrive at the reader's input through the 4096-byte pipe made in start().
     */
    PipedOutputStream feed;
    /**
     * Collects every byte the reader writes, so a test can compare it with the payloads of the
     * commands it sent.
     */
    ByteArrayOutputStream sent = new ByteArrayOutputStream();
    SerialReader reader;

    /** Two sync bytes, the value, the samples, then the 16-bit sum of all bytes so far; zero-filled to size. */
    static byte[] packet(int sync1, int sync2, int size, int value, int... samples) {
        // With six samples the fields take 2 + 4 + 12 = 18 bytes and the sum 2 more, so a 40-byte
        // packet ends in 20 zero bytes; value, samples and sum are all little-endian.
        ByteBuffer p = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        p.put((byte) sync1).put((byte) sync2).putInt(value);
        for (int s : samples)
            p.putShort((short) s);
        int sum = 0;
        // Summing up to position() covers exactly the bytes put so far and leaves out the zero
        // fill.
        for (int i = 0; i < p.position(); i++)
            sum += p.get(i) & 0xff;
        p.putShort((short) sum);
        return p.array();
    }

    @Before
    public void start() throws Exception {
        PipedInputStream in = new PipedInputStream(4096);
        feed = new PipedOutputStream(in);
        reader = new SerialReader(in, sent);
        reader.start();
        // No test writes until the reader reports itself active, so no early bytes are lost.
        while (!reader.isActive())
            Thread.sleep(5);
    }

    @After
    public void stop() {
        reader.stopRequested = true;
    }

    Measurement awaitLatest(Class<?> type) throws InterruptedException {
        // Polls up to 100 times at 20 ms, about two seconds; since the latest stays set, asking
        // for Measurement accepts any result parsed so far.
        for (int i = 0; i < 100; i++) {
            Measurement m = reader.getLatest();
            if (type.isInstance(m))
                return m;
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    @Test
    public void measurementsAreParsedFromTheStream() throws Exception {
        // noise, then a packet; the next packet's first byte completes it
        feed.write(new byte[] {1, 2, (byte) 0xAA});
        // The stray 0xAA is followed by another 0xAA, not 0x55, so it has to be skipped as a false
        // start; 70000 needs more than 16 bits.
        feed.write(packet(0xAA, 0x55, 40, 70000, 1, -2, 3, 4, 5, 6));
        feed.write(0x55);
        Measurement m = awaitLatest(Measurement.class);
        assertEquals(70000, m.value);
        assertArrayEquals(new short[] {1, -2, 3, 4, 5, 6},
                new short[] {m.x1, m.y1, m.z1, m.x2, m.y2, m.z2});

        // The reversed sync 55 AA with 46 bytes gives the extended kind, and -5 checks that the
        // sign of the value is kept.
        feed.write(packet(0x55, 0xAA, 46, -5, 1, 2, 3, 4, 5, 6, 8, 9, 10));
        feed.write(0xAA);
        // Asking for ExtendedMeasurement matters here, because the plain measurement above stays
        // the latest until this packet is parsed.
        ExtendedMeasurement e = (ExtendedMeasurement) awaitLatest(ExtendedMeasurement.class);
        assertEquals(-5, e.value);
        assertArrayEquals(new short[] {1, 2, 3, 4, 5, 6, 0, 8, 9, 10}, new short[] {e.x1, e.y1,
                e.z1, e.x2, e.y2, e.z2, e.sample7, e.sample8, e.sample9, e.sample10});
    }

    @Test
    public void bufferWaitsForWholePacketsAndDropsBadOnes() {
        SerialReader r = new SerialReader(null, null);
        byte[] good = packet(0xAA, 0x55, 40, 1, 1, 1, 1, 1, 1, 1);
        byte[] buf = new byte[1024];

        // a packet waits for one byte past its 40
        System.arraycopy(good, 0, buf, 0, 40);
        // processBuffer returns how many bytes remain unconsumed; all 40 stay until a 41st byte
        // arrives.
        assertEquals(40, r.processBuffer(buf, 40));
        assertNull(r.getLatest());

        // bytes before the sync and a packet failing its sum are consumed, the rest moves to the front
        byte[] bad = good.clone();
        // Changing a sample byte breaks the sum, so the packet is dropped without setting a latest
        // measurement.
        bad[6]++;
        buf[0] = 7;
        System.arraycopy(bad, 0, buf, 1, 40);
        buf[41] = 0x11;
        buf[42] = 0x22;
        // Of the 43 bytes, the noise byte and the 40-byte bad packet are consumed, which leaves 2.
        assertEquals(2, r.processBuffer(buf, 43));
        assertArrayEquals(new byte[] {0x11, 0x22}, new byte[] {buf[0], buf[1]});
        assertNull(r.getLatest());

        // without any sync everything goes, even a trailing first sync byte
        buf[2] = (byte) 0xCC;
        assertEquals(0, r.processBuffer(buf, 3));
    }

    @Test
    public void answersReachTheCommandWaitingOnTheirId() throws Exception {
        PlainCommand read = new PlainCommand();
        IntValueCommand sum = new IntValueCommand(5);
        // sendCommand writes the payload at once, so both payloads appear in sent, in order,
        // before any answer.
        PendingCommand first = reader.sendCommand(read, 2000);
        PendingCommand second = reader.sendCommand(sum, 2000);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(read.getPayload());
        expected.write(sum.getPayload());
        assertArrayEquals(expected.toByteArray(), sent.toByteArray());

        // Holding the command's monitor before writing means the reader cannot notify until wait
        // releases the lock, so the wakeup cannot be missed.
        synchronized (second) {
            // CC 33 starts an answer and the fourth byte is the id; the third byte does not match
            // the command here, so the match is by id alone, and the bytes after the id become the
            // response.
            feed.write(new byte[] {(byte) 0xCC, 0x33, 0x08, second.commandId, 1, 2, 3, 4});
            second.wait(2000);
        }
        assertArrayEquals(new byte[] {1, 2, 3, 4}, second.response);
        assertFalse(second.waiting);
        assertTrue(first.waiting);

        synchronized (first) {
            feed.write(new byte[] {(byte) 0xCC, 0x33, 0x01, first.commandId, 7, 9});
            first.wait(2000);
        }
        assertArrayEquals(new byte[] {7, 9}, first.response);
    }

    /**
     * Kept as a field so the anonymous stream below can refer to the reader it is handed to.
     */
    SerialReader quick;

    @Test
    public void anAnswerThatComesWithTheSendIsKept() {
        PlainCommand read = new PlainCommand();
        // a device that answers before the write returns
        quick = new SerialReader(null, new OutputStream() {
            @Override
            public void write(int b) {
            }

            @Override
            public void write(byte[] b, int off, int len) {
                // The answer is processed inside the write, before sendCommand returns, so the
                // command has to be pending before its payload goes out.
                quick.processBuffer(new byte[] {(byte) 0xCC, 0x33, 0x01, read.header.id, 7, 9}, 6);
            }
        });
        PendingCommand command = quick.sendCommand(read, 1000);
        assertFalse(command.waiting);
        assertArrayEquals(new byte[] {7, 9}, command.response);
    }

    @Test
    public void expiredCommandsAreWokenAndAllDropped() throws Exception {
        SerialReader r = new SerialReader(null, null);
        PendingCommand first = new PendingCommand((byte) 1), second = new PendingCommand((byte) 2);
        // A deadline of 0 is already past, so both commands count as expired.
        first.deadline = second.deadline = 0;
        r.pending.add(first);
        r.pending.add(second);
        Thread waiter = new Thread(() -> {
            synchronized (first) {
                try {
                    first.wait(10000);
                } catch (InterruptedException e) {
                }
            }
        });
        waiter.start();
        // Waits until the waiter is inside wait, so the sweep's notify is not sent before anyone
        // is waiting.
        while (waiter.getState() != Thread.State.TIMED_WAITING)
            Thread.sleep(5);

        // any answer runs the timeout sweep
        r.processBuffer(new byte[] {(byte) 0xCC, 0x33, 0x01, 9, 0, 0}, 6);
        waiter.join(2000);
        // The waiter wakes long before its 10 s timeout, yet first.waiting stays true: an expired
        // command is woken without being answered.
        assertFalse(waiter.isAlive());
        assertTrue(first.waiting);
        assertTrue(r.pending.isEmpty());
    }
}
