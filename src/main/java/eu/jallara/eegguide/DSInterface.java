/*
 * Defines the Binder interface through which clients call a download service: start a download of
 * a named book with a position and id, stop it, and ask whether the download thread is working.
 * Stub runs on the service side and unpacks each incoming transaction into a call on the
 * implementing subclass. Proxy runs on the client side and packs each call into a Parcel under the
 * matching transaction code. Both sides must write and read arguments in the same order and use
 * the same codes and descriptor token.
 */
package eu.jallara.eegguide;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/*
 * Interprocess comunication for the Download Service.
 */
public interface DSInterface extends IInterface {
	/**
	 * The service extends this class and implements the three interface methods; onTransact routes
	 * incoming calls to them.
	 */
	public abstract class Stub extends Binder implements DSInterface {

		private static final String DESCRIPTOR = "eu.jallara.eegguide.DSInterface";
		/**
		 * Codes are offsets from FIRST_CALL_TRANSACTION; Proxy sends the same constants, so
		 * renumbering one side without the other routes calls to the wrong method.
		 */
		static final int TRANSACTION_download_Interface = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_stop_download_Interface = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_download_thread_is_working_Interface = (IBinder.FIRST_CALL_TRANSACTION + 2);

		public Stub() {
			// Registering this object under DESCRIPTOR lets queryLocalInterface return it directly
			// to callers in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		//Cast an IBinder object into a DSInterface interface, generating
		//a proxy if needed.
		public static DSInterface asInterface(IBinder obj) {
			// A null binder yields null; a local object is used without marshalling; a remote one
			// is wrapped in a Proxy.
			if ((obj == null)) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof DSInterface))) {
				return ((DSInterface) iin);
			}
			return new Proxy(obj);
		}

		public IBinder asBinder() {
			return this;
		}

		/**
		 * enforceInterface checks the token that Proxy writes with writeInterfaceToken before any
		 * argument is read.
		 */
		public boolean onTransact(int code, Parcel data, Parcel reply,
				int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_download_Interface: {
				data.enforceInterface(DESCRIPTOR);
				String str_book_name = data.readString();
				// Arguments are read as string, int, int, the exact order download_Interface in
				// Proxy writes them.
				int int_position = data.readInt();
    			int int_id = data.readInt();
				this.download_Interface(str_book_name, int_position, int_id);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_stop_download_Interface: {
				data.enforceInterface(DESCRIPTOR);
				this.stop_download_Interface();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_download_thread_is_working_Interface: {
				data.enforceInterface(DESCRIPTOR);
				boolean _result = this.download_thread_is_working_Interface();
				reply.writeNoException();
				// The boolean crosses as an int, 1 or 0; Proxy treats any nonzero value as true.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
		}
			// Codes not handled here, such as Binder's own system transactions, go to the default
			// Binder handling.
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements DSInterface {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			public IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			public void download_Interface(String str_book_name, int int_position, int int_id) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(str_book_name);
                    _data.writeInt(int_position);
                    _data.writeInt(int_id);
					mRemote.transact(
							Stub.TRANSACTION_download_Interface, _data, _reply,
							0);
					// readException rethrows on the client side an exception the service reported,
					// and returns quietly after writeNoException.
					_reply.readException();
				} finally {
					// Both Parcels are recycled in finally, so they return to the pool even when
					// transact throws.
					_reply.recycle();
					_data.recycle();
				}
			}

			public void stop_download_Interface() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(
							Stub.TRANSACTION_stop_download_Interface, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}
			
			public boolean download_thread_is_working_Interface() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(
							Stub.TRANSACTION_download_thread_is_working_Interface, _data, _reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
			
		}

	}

	public void download_Interface(String str_book_name, int int_position, int int_id) throws RemoteException;
	public void stop_download_Interface() throws RemoteException;
	public boolean download_thread_is_working_Interface() throws RemoteException;
}
