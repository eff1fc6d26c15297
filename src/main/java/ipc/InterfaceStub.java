/*
 * Serves as the receiving side of an Android Binder interface. The constructor registers this
 * object under a descriptor. onTransact passes each incoming call either to Binder's own handling
 * or, after the interface token is checked, to handleTransact, which subclasses override.
 */
package ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class InterfaceStub extends Binder implements IInterface {

	protected InterfaceStub(String descriptor) {
		this.attachInterface(this, descriptor);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	        throws RemoteException {
        boolean result=false;
        // codes above 0xffffff are system transactions handled by Binder itself
        if(code>IBinder.LAST_CALL_TRANSACTION) {
            result=super.onTransact(code, data, reply, flags);
        }else{
            // enforceInterface throws when the caller's token does not match this descriptor, so
            // handleTransact never sees a call with a mismatched token.
            data.enforceInterface(this.getInterfaceDescriptor());
        }
        if(!result) {
            result=this.handleTransact(code, data, reply, flags);
        }
        return result;
	}

	// subclasses override this to handle their own transaction codes
	protected boolean handleTransact(int code, Parcel data, Parcel reply, int flags) {
		throw null;
	}

}
