/*
 * Runs a background loop that reads a stream into a 1024-byte buffer, finds frames by two-byte
 * sync markers and decodes them. Measurement frames replace the latest value, which is guarded by
 * lock and handed out as copies; command answer frames fill and notify the pending entry that
 * sendCommand registered under the same id. Each handler moves unconsumed bytes to the buffer
 * start and returns their count, or returns len while a frame is incomplete, and run() continues
 * from that fill position. shutdown asks the loop to stop through stopRequested and falls back to
 * an interrupt.
 */
package app.cyterel;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class SerialReader extends Thread {
    private InputStream input;
    private OutputStream output;
    boolean running = false;
    /**
     * Checked once per loop pass; shutdown sets it and clears paused, so even a paused loop
     * reaches the check.
     */
    boolean stopRequested = false;
    /**
     * While set, run() reads nothing and sleeps 200 ms per pass; bytes already buffered stay
     * unprocessed.
     */
    boolean paused = false;

    /**
     * Monitor for latest only; the pending list and answer handling use this reader's own monitor.
     */
    private String lock = "";
    private Measurement latest;

    enum PacketType { Unknwon, Measurement, Measurement2, CmdAnswer };

    /**
     * Set when run() starts and after every read that returned data; isIdle measures from it.
     */
    long lastReceived;

    /**
     * Callers add to it from their own threads while run() answers and drops entries; both hold
     * this reader's monitor.
     */
    ArrayList<PendingCommand> pending;

    public SerialReader(InputStream input, OutputStream output) {
        this.input = input;
        this.output = output;

        pending = new ArrayList<PendingCommand>();
    }

    /**
     * Returns a copy taken under lock, so callers can modify it freely; null until a frame with a
     * valid checksum arrives.
     */
    public Measurement getLatest() {
        synchronized (lock) {
            return latest != null ? latest.clone() : null;
        }
    }

    /**
     * True once more than 50000 ms pass without data.
     */
    public boolean isIdle() {
        return System.currentTimeMillis() - lastReceived > 50000;
    }

    public boolean isActive() {
        return running && this.isAlive();
    }

    /**
     * Byte start+2 selects the total frame length (0x07 gives 5, 0x01 gives 6, 0x08 gives 8,
     * anything else 4), and byte start+3 is the id compared with pending entries; the bytes after
     * the 4-byte header become the response. Synchronized because callers add to pending from
     * other threads.
     */
    synchronized int handleCommandAnswer(byte[] data, int len, int start) {
        // get full packet

        int p = start + 4;
        // Needs at least five bytes from start before reading id and size; returning len keeps the
        // whole buffer, including anything before start, for the next pass.
        if (!(p < len)) return len;

        byte commandId = data[p-1];
        byte size = data[p-2];

        int bytes = 4;

        switch(size) {
            case 0x07: bytes = 5; break;
            case 0x01: bytes = 6; break;
            case 0x08: bytes = 8; break;
        }

        // wait until the whole answer is in the buffer
        if (start + bytes > len) return len;

        // check if handler exists
        int i = 0, keep = 0;
        while(i < pending.size()) {
            PendingCommand handler = pending.get(i);
            if (handler == null) {
                i++;
                continue;
            }

            // notify needs the entry's monitor; a thread waiting on the entry wakes with response
            // set and waiting already false.
            synchronized (handler) {
                if (commandId == handler.commandId) {
                    byte[] answer = new byte[bytes - 4];

                    // copy data
                    for(int c = 0; c < answer.length; c++) {
                        answer[c] = data[p + c];
                    }

                    handler.response = answer;
                    handler.waiting = false;
                    try {
                        handler.notify();
                    } catch (IllegalMonitorStateException e) {
                        e.printStackTrace();
                    }

                    if (handler.callback != null) {
                        // The callback receives null, not the answer bytes, so it has to read
                        // response from the entry.
                        handler.callback.accept(null);
                    }

                    // The loop breaks right after removing, so only the first entry with this id
                    // is answered and the shifted index is never reused.
                    pending.remove(i);
                    break;
                }
            }
            i++;
        }

        // process command timeouts - empty entries and expired commands are dropped
        i = 0;
        // Timeouts are checked only here, when a complete answer frame is handled, so an expired
        // entry stays listed until some answer arrives.
        while(i < pending.size()) {
            PendingCommand handler = pending.get(i);
            if (handler != null) {
                if (System.currentTimeMillis() <= handler.deadline) {
                    i++;
                    continue;
                }

                // waiting is left true, so a thread woken here can tell a timeout from an answer.
                Log.d("JAVAD", "Timeout for command " + handler.commandId);
                synchronized (handler) {
                    try {
                        handler.notify();
                    } catch (IllegalMonitorStateException e) {
                        handler.waiting = true;
                    }
                }
            }

            // the next entry moves into slot i
            pending.remove(i);
        }

        // move remaining data to beginning of buffer
        keep = len - (start + bytes);
        // Bytes before start and the frame itself are discarded. Example: len 20, start 3, bytes 6
        // gives keep 11, which copies data[9..19] to data[0..10].
        for(i = 0; i < keep; i++) {
            data[i] = data[start + bytes + i];
        }

        return keep;
    }

    /**
     * Scans pairs for the first AA 55, 55 AA or CC 33 marker and hands that index to its handler,
     * so only one frame is parsed per call. With no marker the whole buffer is dropped, including
     * a lone marker byte at the end.
     */
    int processBuffer(byte[] data, int len) {
        PacketType type = PacketType.Unknwon;

        int start = -1;
        int i = 0;
        while(i < len - 1) {
            int a = data[i] & 0xff;
            int b = data[i+1] & 0xff;

            if ((a == 0xAA) && (b == 0x55)) {
                type = PacketType.Measurement;
                start = i;
                break;
            }

            if ((a == 0x55) && (b == 0xAA)) {
                type = PacketType.Measurement2;
                start = i;
                break;
            }

            if ((a == 0xCC) && (b == 0x33)) {
                type = PacketType.CmdAnswer;
                start = i;
                break;
            }
            i++;
        }

        // no sync -> drop all data
        if (start == -1) return 0;

        if (type == PacketType.Measurement) return handleMeasurement(data, len, start);
        if (type == PacketType.Measurement2) return handleExtendedMeasurement(data, len, start);
        if (type == PacketType.CmdAnswer) return handleCommandAnswer(data, len, start);
        return 0;
    }

    /**
     * The 40-byte frame carries a little-endian checksum at offsets 18-19 over bytes 0-17, marker
     * included. Fields are read little-endian as a 16-bit value at 0, a 32-bit value at 2 and six
     * 16-bit values at offsets 6 to 16.
     */
    int handleMeasurement(byte[] data, int len, int start) {
        // no full measurement received
        int end = start + 40;
        // Proceeds only when more than 40 bytes are buffered from start; for example, start 0
        // needs len 41. Otherwise everything is kept.
        if (!(end < len)) return len;

        byte[] data1 = new byte[2];
        byte[] data2 = new byte[4];

        // validate checksum
        for(int i = 0; i < 2; i++) {
            data1[i] = data[18+i+start];
        }

        short checksum =  ByteBuffer.wrap(data1).order(ByteOrder.LITTLE_ENDIAN).getShort();

        short checksumCalculated = PacketCommand.checksum(data, start, 18);
        // On a checksum mismatch no measurement is stored, but the 40 bytes are still consumed
        // below.
        if (checksumCalculated == checksum) {
            Measurement m = new Measurement();
            m.timestamp = System.currentTimeMillis();

            for(int i = 0; i < 2; i++) {
                data1[i] = data[0+i+start];
            }
            m.sequence = ByteBuffer.wrap(data1).order(ByteOrder.LITTLE_ENDIAN).getShort();

            for(int i = 0; i < 4; i++) {
                data2[i] = data[2+i+start];
            }
            m.value = ByteBuffer.wrap(data2).order(ByteOrder.LITTLE_ENDIAN).getInt();

            for(int i = 0; i < 2; i++) {
                data1[i] = data[6+i+start];
            }
            m.x1 = ByteBuffer.wrap(data1).order(ByteOrder.LITTLE_ENDIAN).getShort();

            for(int i = 0; i < 2; i++) {
                data1[i] = data[8+i+start];
            }
            m.y1 = ByteBuffer.wrap(data1).order(ByteOrder.LITTLE_ENDIAN).getShort();

            for(int i = 0; i < 2; i++) {
                data1[i] = data[10+i+start];
            }
            m.z1 = ByteBuffer.wrap(data1).order(ByteOrder.LITTLE_ENDIAN).getShort();

            for(int i = 0; i < 2; i++) {
                data1[i] = data[12+i+start];
            }
            m.x2 = ByteBuffer.wrap(data1).order(ByteOrder.LITTLE_ENDIAN).getShort();

            for(int i = 0; i < 2; i++) {
                data1[i] = data[14+i+start];
            }
            m.y2 = ByteBuffer.wrap(data1).order(ByteOrder.LITTLE_ENDIAN).getShort();

            for(int i = 0; i < 2; i++) {
                data1[i] = data[16+i+start];
            }
            m.z2 = ByteBuffer.wrap(data1).order(ByteOrder.LITTLE_ENDIAN).getShort();

            setLatest(m);
        }

        // move remaining data to beginning of buffer
        int keep = len - end;
        // Frame bytes 20-39 are skipped unread, as is anything before start.
        for(int i = 0; i < keep; i++) {
            data[i] = data[end+i];
        }
        return keep;
    }

    /**
     * Same scheme as handleMeasurement with a 46-byte frame: the checksum is at 24-25 over bytes
     * 0-23, and three extra 16-bit values sit at 18, 20 and 22. sample7 keeps its default of 0.
     */
    int handleExtendedMeasurement(byte[] data, int len, int start) {
        int end = start + 46;
        if (!(end < len)) return len;

        byte[] data1 = new byte[2];
        byte[] data2 = new byte[4];

        // validate checksum
        for(int i = 0; i < 2; i++) {
            data1[i] = data[24+i+start];
        }

        short checksum =  ByteBuffer.wrap(data1).order(ByteOrder.LITTLE_ENDIAN).getShort();

        short checksumCalculated = PacketCommand.checksum(data, start, 24);
        if (checksumCalculated == checksum) {
            ExtendedMeasurement m = new ExtendedMeasurement();
            m.timestamp = System.currentTimeMillis();

            for(int i = 0; i < 2; i++) {
                data1[i] = data[0+i+start];
            }
            m.sequence = ByteBuffer.wrap(data1).order(ByteOrder.LITTLE_ENDIAN).getShort();

            for(int i = 0; i < 4; i++) {
                data2[i] = data[2+i+start];
            }
            m.value = ByteBuffer.wrap(data2).order(ByteOrder.LITTLE_ENDIAN).getInt();

            for(int i = 0; i < 2; i++) {
                data1[i] = data[6+i+start];
            }
            m.x1 = ByteBuffer.wrap(data1).order(ByteOrder.LITTLE_ENDIAN).getShort();

            for(int i = 0; i < 2; i++) {
                data1[i] = data[8+i+start];
            }
            m.y1 = ByteBuffer.wrap(data1).order(ByteOrder.LITTLE_ENDIAN).getShort();

            for(int i = 0; i < 2; i++) {
                data1[i] = data[10+i+start];
            }
            m.z1 = ByteBuffer.wrap(data1).order(ByteOrder.LITTLE_ENDIAN).getShort();

            for(int i = 0; i < 2; i++) {
                data1[i] = data[12+i+start];
            }
            m.x2 = ByteBuffer.wrap(data1).order(ByteOrder.LITTLE_ENDIAN).getShort();

            for(int i = 0; i < 2; i++) {
                data1[i] = data[14+i+start];
            }
            m.y2 = ByteBuffer.wrap(data1).order(ByteOrder.LITTLE_ENDIAN).getShort();

            for(int i = 0; i < 2; i++) {
                data1[i] = data[16+i+start];
            }
            m.z2 = ByteBuffer.wrap(data1).order(ByteOrder.LITTLE_ENDIAN).getShort();

            for(int i = 0; i < 2; i++) {
                data1[i] = data[18+i+start];
            }
            m.sample8 = ByteBuffer.wrap(data1).order(ByteOrder.LITTLE_ENDIAN).getShort();

            for(int i = 0; i < 2; i++) {
                data1[i] = data[20+i+start];
            }
            m.sample9 = ByteBuffer.wrap(data1).order(ByteOrder.LITTLE_ENDIAN).getShort();

            for(int i = 0; i < 2; i++) {
                data1[i] = data[22+i+start];
            }
            m.sample10 = ByteBuffer.wrap(data1).order(ByteOrder.LITTLE_ENDIAN).getShort();

            setLatest(m);
        }

        // move remaining data to beginning of buffer
        int keep = len - end;
        for(int i = 0; i < keep; i++) {
            data[i] = data[end+i];
        }

        return keep;
    }

    /**
     * Answers are matched on the header's id, the per-command sequence value, not the
     * command code. The entry is registered before the write, so a quick answer finds it, and is
     * dropped again if the write fails; its deadline is now plus timeout in ms. run() starts with a
     * fresh list, so entries added before the thread runs are lost.
     */
    PendingCommand sendCommand(PacketCommand command, int timeout) {
        PendingCommand result = new PendingCommand(command.header.id);

        // Replaces the one-second default deadline set by the PendingCommand constructor.
        result.deadline = System.currentTimeMillis() + timeout;
        synchronized (this) {
            pending.add(result);
        }

        if (!this.writeBytes(command.getPayload())) {
            synchronized (this) {
                pending.remove(result);
            }
            return null;
        }

        return result;
    }

    void setLatest(Measurement latest) {
        synchronized (lock) {
            this.latest = latest;
        }
    }

    /**
     * Sets stopRequested up to three times, 100 ms apart, while the thread is active, then
     * interrupts it if it is still active. The result is the interrupt flag read right after, so a
     * loop that stopped on request yields false.
     */
    boolean shutdown() {
        // shutdown thread - first try tp request stop
        int i = 0;
        while(i < 3 && isActive()) {
            paused = false;
            stopRequested = true;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
            i++;
        }

        // if still running -> interrupt
        if (isActive()) {
            this.interrupt();
        }

        return this.isInterrupted();
    }

    /**
     * Arrays of 3000 bytes or more are written in slices of at most 3000; for example, 7000 bytes
     * go out as 3000, 3000 and 1000. Returns false when there is no stream or a write throws
     * IOException.
     */
    public boolean writeBytes(byte[] data) {
        if (output != null) {
            boolean failed = false;
            try {
                if (data.length < 3000) {
                    output.write(data);
                }
                else { // split it when too long
                    int offset = 0;
                    while(offset < data.length) {
                        int count = offset+3000 < data.length ? 3000 : data.length - offset;
                        output.write(data, offset, count);
                        offset += count;
                    }
                }
            } catch (IOException e) {
                failed = true;
            }
            return !failed;
        }
        return false;
    }

    @Override
    public void run() {
        byte[] data;
        int rcv = 0;
        int pos = 0;


        // Because stopRequested is reset here, a stop requested before the thread began is
        // ignored.
        running = false;
        stopRequested = false;
        paused = false;

        pending = new ArrayList<>();
        data = new byte[1024];

        running = true;

        lastReceived = System.currentTimeMillis();

        while(!stopRequested) {
            // keep running
            if (input == null) {
                break;
            }

            try {
                if (!paused) {
                    int avail = input.available();
                    // Caps the read so pos never passes 1022. For example, pos 1000 with 50 bytes
                    // available reads only 22, and at pos 1022 nothing is read until a handler
                    // frees space.
                    if (avail >= (1024 - 2) - pos) avail = (1024 - 2) - pos;

                    if (avail > 0 && !stopRequested) {
                        rcv = input.read(data, pos, avail);
                    } else {
                        rcv = 0;
                    }

                    // add to buffer, process
                    if (rcv > 0) {
                        lastReceived = System.currentTimeMillis();
                        pos = pos + rcv;
                        if (pos >= 1023) {
                            pos = 1023;
                        }
                    }

                    // The handler's return becomes the new fill length: the bytes left after the
                    // frame, or pos unchanged while a frame is incomplete.
                    if (pos > 0) {
                        pos = processBuffer(data, pos);
                    }

                    // Sleeps only when nothing was read, so incoming bursts are drained without
                    // delay.
                    if (rcv == 0) {
                        Thread.sleep(100);
                    }
                } else {
                    Thread.sleep(200);
                }
            }
            catch(IOException e) {
                e.printStackTrace();
                break;
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        running = false;
    }
}
