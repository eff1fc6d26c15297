package ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterfaceStubTest {
    private static final String DESCRIPTOR = "test.ipc.IValueSink";

    private static final class ValueSink extends InterfaceStub {
        final List<Integer> received = new ArrayList<>();

        ValueSink() {
            super(DESCRIPTOR);
        }

        @Override
        protected boolean handleTransact(int code, Parcel data, Parcel reply, int flags) {
            received.add(code * 1000 + data.readInt());
            reply.writeNoException();
            return true;
        }
    }

    private static final class ValueSender extends RemoteProxy {
        ValueSender(IBinder remote, String descriptor) {
            super(remote, descriptor);
        }

        void send(int value) throws RemoteException {
            Parcel request = newRequestParcel();
            request.writeInt(value);
            transact(7, request);
        }
    }

    @Test
    public void stubAnswersProxyAndRefusesWrongDescriptor() throws Exception {
        ValueSink sink = new ValueSink();

        new ValueSender(sink, DESCRIPTOR).send(42);
        assertEquals(List.of(7042), sink.received);

        ValueSender stranger = new ValueSender(sink, "test.ipc.IOther");
        assertThrows(SecurityException.class, () -> stranger.send(1));
        assertEquals(1, sink.received.size());
    }
}
