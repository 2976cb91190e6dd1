/*
 * Both sides agree on the descriptor string and on five transaction codes numbered up from
 * FIRST_CALL_TRANSACTION, and the write order in each Proxy method must match the read order in
 * onTransact exactly. A call across processes goes from a Proxy method through newData, which
 * writes the interface token first, to call, which transacts and rethrows any exception the
 * service wrote. On the service side onTransact checks the token, runs the abstract method and
 * writes the reply. Within one process asInterface returns the stub itself, so calls skip
 * parceling.
 */
package com.beltatra.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The interface CorePushService serves to CoreService, across processes. Written by hand in the
 * form the aidl tool gives: PushServiceStub is the service side, asInterface gives the caller side.
 */
public interface PushServiceProxy extends IInterface {

    boolean isConnected() throws RemoteException;

    boolean isActive() throws RemoteException;

    void setSigned(boolean signed) throws RemoteException;

    void reconnect() throws RemoteException;

    /**
     * Arguments cross the binder as int, String, int, long, String, long in this order, with
     * signed sent as 1 or 0.
     */
    void updateArguments(boolean signed, String ip, int port, long uid, String tokenId, long tokenKey) throws RemoteException;

    abstract class PushServiceStub extends Binder implements PushServiceProxy {
        /**
         * Sent as the interface token by each Proxy call and checked by enforceInterface on the
         * stub, so both sides must hold the same string.
         */
        private static final String DESCRIPTOR = "com.beltatra.aidl.PushServiceProxy";

        /**
         * These codes are the wire contract: reordering or inserting one changes the code that a
         * caller built against the old order sends.
         */
        static final int TRANSACTION_IS_CONNECTED = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_IS_ACTIVE = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_SET_SIGNED = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_RECONNECT = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_UPDATE_ARGUMENTS = IBinder.FIRST_CALL_TRANSACTION + 4;

        public PushServiceStub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface finds it when caller
            // and service share a process.
            attachInterface(this, DESCRIPTOR);
        }

        /** The local stub in the same process, a proxy over the binder otherwise. */
        public static PushServiceProxy asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder from this process yields the stub itself; a binder from another process
            // yields null here and gets wrapped in a Proxy.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof PushServiceProxy) {
                return (PushServiceProxy) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the framework's query for the descriptor and carries no
                // interface token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_IS_CONNECTED:
                    // enforceInterface throws SecurityException when the token is not DESCRIPTOR,
                    // before the method runs.
                    data.enforceInterface(DESCRIPTOR);
                    boolean connected = isConnected();
                    // writeNoException goes before the result because the Proxy's readException
                    // consumes that header before readInt.
                    reply.writeNoException();
                    reply.writeInt(connected ? 1 : 0);
                    return true;
                case TRANSACTION_IS_ACTIVE:
                    data.enforceInterface(DESCRIPTOR);
                    boolean active = isActive();
                    reply.writeNoException();
                    reply.writeInt(active ? 1 : 0);
                    return true;
                case TRANSACTION_SET_SIGNED:
                    data.enforceInterface(DESCRIPTOR);
                    // Any nonzero int means true, matching the 1 or 0 the Proxy writes.
                    setSigned(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_RECONNECT:
                    data.enforceInterface(DESCRIPTOR);
                    reconnect();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_UPDATE_ARGUMENTS:
                    data.enforceInterface(DESCRIPTOR);
                    // Read in exactly the order Proxy.updateArguments writes them; a mismatch
                    // would shift every later field.
                    boolean signed = data.readInt() != 0;
                    String ip = data.readString();
                    int port = data.readInt();
                    long uid = data.readLong();
                    String tokenId = data.readString();
                    long tokenKey = data.readLong();
                    updateArguments(signed, ip, port, uid, tokenId, tokenKey);
                    reply.writeNoException();
                    return true;
                default:
                    // Unknown codes go to Binder, which answers the framework's own codes and
                    // returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements PushServiceProxy {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * Owns both parcels: data is recycled in every case, and reply is recycled on failure
             * or else handed to the caller, who must recycle it. transact with flags 0 waits for
             * the reply, and readException rethrows an exception the service wrote.
             */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                } catch (RemoteException e) {
                    reply.recycle();
                    throw e;
                } catch (RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
                return reply;
            }

            private Parcel newData() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Recycles the reply even if readInt throws, ending the ownership that call passed on.
             */
            private boolean readBoolean(Parcel reply) {
                try {
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public boolean isConnected() throws RemoteException {
                return readBoolean(call(TRANSACTION_IS_CONNECTED, newData()));
            }

            @Override
            public boolean isActive() throws RemoteException {
                return readBoolean(call(TRANSACTION_IS_ACTIVE, newData()));
            }

            @Override
            public void setSigned(boolean signed) throws RemoteException {
                Parcel data = newData();
                data.writeInt(signed ? 1 : 0);
                // Calls without a return value recycle the reply at once.
                call(TRANSACTION_SET_SIGNED, data).recycle();
            }

            @Override
            public void reconnect() throws RemoteException {
                call(TRANSACTION_RECONNECT, newData()).recycle();
            }

            @Override
            public void updateArguments(boolean signed, String ip, int port, long uid, String tokenId, long tokenKey) throws RemoteException {
                Parcel data = newData();
                data.writeInt(signed ? 1 : 0);
                data.writeString(ip);
                data.writeInt(port);
                data.writeLong(uid);
                data.writeString(tokenId);
                data.writeLong(tokenKey);
                call(TRANSACTION_UPDATE_ARGUMENTS, data).recycle();
            }
        }
    }
}
