/*
 * Serves as the calling side of a Binder interface. Callers get a parcel from newRequestParcel,
 * which already holds the interface token, fill it with arguments, then pass it to transact.
 */
package ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class RemoteProxy implements IInterface {

	protected RemoteProxy(IBinder remote, String descriptor) {
		this.remote=remote;
		this.descriptor=descriptor;
	}

	protected final Parcel newRequestParcel() {
        Parcel p = Parcel.obtain();
        p.writeInterfaceToken(this.descriptor);
        return p;	
	}
	
	@Override
	public IBinder asBinder() {
		return this.remote;
	}

	protected final void transact(int code, Parcel request) throws RemoteException {
		Parcel reply=Parcel.obtain();
		try {
			this.remote.transact(code, request, reply, 0);
			// readException rethrows any exception the remote side wrote into the reply. The
			// finally block recycles both parcels, so the request must not be reused afterwards.
			reply.readException();
		}finally{
			request.recycle();
			reply.recycle();
		}
	}
	
	private final IBinder remote;
	private final String descriptor;
}
