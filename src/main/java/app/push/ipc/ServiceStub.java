/*
 * Server-side base for Service2: subclasses supply send and register, and onTransact unpacks
 * incoming Parcels and dispatches to them. Code 1 reads an optional message, calls send and writes
 * a no-exception reply. Code 2 reads an optional message and a callback Binder, wraps the Binder
 * with CallbackStub.asInterface and calls register without writing a reply. asInterface returns
 * the local object when the Binder has a Service2 attached under the descriptor, and otherwise
 * wraps the Binder in a ServiceProxy.
 */
package app.push.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import util.strings.codec.StringDecoder;

public abstract  class ServiceStub extends Binder implements  Service2{
    private  static final String DESCRIPTOR = StringDecoder.decode("");

    public static final int TRANSACTION_register = 2;
    public static final int TRANSACTION_send = 1;

    public ServiceStub() {

        attachInterface(this, StringDecoder.decode(""));
    }

    public static Service2 getDefaultImpl(){
        return ServiceProxy.defaultImpl;
    }

    /**
     * Succeeds only once. It returns false and changes nothing if a default is already stored or
     * the argument is null.
     */
    public static boolean setDefaultImpl(Service2 service2){
        if (ServiceProxy.defaultImpl != null||service2 == null){return false;}
        ServiceProxy.defaultImpl =service2;
        return true;
    }

    public static Service2 asInterface(IBinder iBinder){
        if (iBinder == null)
            return  null;
        IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
        if (queryLocalInterface != null && (queryLocalInterface instanceof Service2))
            return (Service2)queryLocalInterface;
        return new ServiceProxy(iBinder);

    }

    @Override
    public  IBinder asBinder(){
        return this;
    }

    @Override
    public  boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
        String str = DESCRIPTOR;
        PushMessage pushMessage = null;
        if (i != 1) {
            if (i != 2) {
                // INTERFACE_TRANSACTION is answered with the descriptor so a caller can check
                // which interface this Binder implements. Unknown codes go to Binder's default
                // handling.
                if (i != INTERFACE_TRANSACTION) {
                    return super.onTransact(i, parcel, parcel2, i2);
                }
                parcel2.writeString(str);
                return true;
            }
            // register is one-way, so no reply is written
            parcel.enforceInterface(str);
            if (parcel.readInt() != 0) {
                pushMessage = PushMessage.CREATOR.createFromParcel(parcel);
            }
            register(pushMessage, CallbackStub.asInterface(parcel.readStrongBinder()));
            return true;
        }
        parcel.enforceInterface(str);
        if (parcel.readInt() != 0) {
            pushMessage = PushMessage.CREATOR.createFromParcel(parcel);
        }
        send(pushMessage);
        parcel2.writeNoException();
        return true;
    }
}
