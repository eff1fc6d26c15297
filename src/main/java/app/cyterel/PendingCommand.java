/*
 * One awaited answer: the reader stores response, clears waiting and notifies this object. The
 * default deadline is one second ahead.
 */
package app.cyterel;

import app.bluetooth.ScanResultFilter;

class PendingCommand {
    public byte commandId;
    byte[] response;
    boolean waiting = true;
    long deadline;

    ScanResultFilter callback = null;

    public PendingCommand(byte commandId) {
        this.commandId = commandId;
        this.deadline = System.currentTimeMillis() + 1000;
    }
}
