/*
 * Stand-in for the car's SOME/IP server service (package com.ts.car.someip.service), which only the
 * car has. It is the Binder that SomeIpHudHelper binds to: it reads the start, stop and fire-event
 * transactions in the order the helper writes them and keeps what it was sent.
 */
package com.ts.car.someip.service;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SomeIpServerBinder extends Binder {
    public static final String DESCRIPTOR = "ts.car.someip.sdk.ISomeIpServerInterface";

    /** One fired event. */
    public static final class Event {
        public final long topic;
        public final byte[] payload;

        Event(long topic, byte[] payload) {
            this.topic = topic;
            this.payload = payload;
        }
    }

    /** Ids of the services running (started and not stopped yet), in the order they were started. */
    public final Set<Long> startedServices = Collections.synchronizedSet(new LinkedHashSet<>());
    /** Fired events, in the order they came. */
    public final List<Event> events = Collections.synchronizedList(new ArrayList<>());

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code > LAST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        try {
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 4: // start service: long id
                    startedServices.add(data.readLong());
                    break;
                case 5: // stop service: long id
                    startedServices.remove(Long.valueOf(data.readLong()));
                    break;
                case 6: // fire event: int, long topic, long, int size, byte[] payload
                    data.readInt();
                    long topic = data.readLong();
                    data.readLong();
                    int size = data.readInt();
                    byte[] payload = data.createByteArray();
                    if (payload == null || payload.length != size) {
                        throw new IllegalArgumentException("Payload does not have its size " + size);
                    }
                    events.add(new Event(topic, payload));
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown transaction " + code);
            }
            reply.writeNoException();
            reply.writeInt(0);
        } catch (RuntimeException e) {
            reply.writeException(e);
        }
        return true;
    }
}
