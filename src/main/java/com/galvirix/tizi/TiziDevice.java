/*
 * Represents one networked device by address, port and name, and keeps the session ID obtained
 * from a handshake query. Queries sent to the device run one at a time: enqueueQuery starts an
 * AsyncTask at once if none is running, and otherwise puts the query in a FIFO queue. Each
 * finished task calls the query's listener on the main thread, then starts the next queued query.
 * deactivate and cancelQueries empty that queue. Marking a device as default replaces its reported
 * port and name with fixed values.
 */
package com.galvirix.tizi;

import android.os.AsyncTask;
import android.os.Looper;

import java.net.InetAddress;
import java.util.LinkedList;
import java.util.Queue;

public class TiziDevice {

    public static interface HandshakeListener {
        public void onHandshakeCompleted(String sessionID);
    }

    private static final String TAG = "tizi device";

    private TiziDeviceStatus status_;
    private InetAddress address_;
    private int port_;
    private String name_;
    private String sessionID_;
    private boolean isDefaultDevice_;

    // Assume queries will be initiated from main thread.
    private Queue<TiziDeviceQuery> queries_;

    /**
     * Non-null only while a query is running; enqueueQuery checks it to choose between running a
     * query now and queueing it.
     */
    private AsyncQueryProcessor currentQueryProcessor_;

    private class AsyncQueryProcessor extends AsyncTask<TiziDeviceQuery, Void, TiziDeviceQuery> {

        /**
         * Runs on a worker thread and handles exactly one query. It returns that query so
         * onPostExecute can reach its listener.
         */
        protected TiziDeviceQuery doInBackground(TiziDeviceQuery... queries) {
            assert queries.length == 1;
            TiziDeviceQuery query = queries[0];
            query.execute();
            return query;
        }

        @Override
        protected void onPostExecute(TiziDeviceQuery query) {
            assert Looper.myLooper() == Looper.getMainLooper();

            TiziDeviceQuery.Listener listener = query.getListener();
            if (listener != null) {
                listener.onQueryProcessed(query);
            }

            // Chaining the next query here keeps queries strictly sequential in FIFO order.
            // Clearing the field when the queue is empty lets the next enqueueQuery start a task
            // directly.
            TiziDeviceQuery nextQuery = queries_.poll();
            if (nextQuery != null) {
                currentQueryProcessor_ = new AsyncQueryProcessor();
                currentQueryProcessor_.execute(nextQuery);
            } else {
                currentQueryProcessor_ = null;
            }
        }

    }

    public TiziDevice(InetAddress address, int port, String name) {
        address_ = address;
        port_ = port;
        name_ = name;
        queries_ = new LinkedList<TiziDeviceQuery>();
        status_ = new TiziDeviceStatus(this);
    }

    @Override
    public void finalize() {
        // Only queued queries are cancelled here; a query already running in a task is left to
        // finish.
        cancelQueries();
    }

    public TiziDeviceStatus getStatus() {
        return status_;
    }

    public InetAddress getAddress() {
        if (isDefaultDevice_) {
            assert address_.getHostAddress().equals("192.168.16.30");
        }
        return address_;
    }

    public void setAddress(InetAddress address) {
        address_ = address;
    }

    public int getPort() {
        // The default device always reports this fixed port, whatever setPort stored. Because
        // equals compares getPort values, two default devices with equal addresses compare equal.
        return isDefaultDevice_ ? 9931 : port_;
    }

    public void setPort(int port) {
        port_ = port;
    }

    public String getName() {
        // Falls back to "tizi" for the default device or for an empty stored name.
        return isDefaultDevice_ || name_.length() == 0 ? "tizi" : name_;
    }

    public void setName(String name) {
        name_ = name;
    }

    public String getSessionID() {
        return sessionID_;
    }

    /**
     * Mark device as "active", querying its full status if a session has been established.
     */
    public void activate() {
        // Status is queried only after a handshake has left a non-empty session ID.
        if (sessionID_ != null && sessionID_.length() != 0)
            status_.queryEverything();
    }

    /**
     * Mark device as "inactive", will also clear any queued queries.
     */
    public void deactivate() {
        status_.clearEverything();
        sessionID_ = null;
        cancelQueries();
    }

    public boolean isDefaultDevice() {
        return isDefaultDevice_;
    }

    public void setIsDefaultDevice(boolean value) {
        isDefaultDevice_ = value;
    }

    public void handshake(final TiziDevice.HandshakeListener listener) {
        if (listener != null) {

            Log.d(TAG, "Attempting to handshake with "
                    + address_.getHostAddress());
            TiziDeviceQuery query = TiziDeviceQuery.createQuery(
                    this, TiziDeviceQuery.Type.HANDSHAKE,
                    new TiziDeviceQuery.Listener() {

                        public void onQueryProcessed(TiziDeviceQuery query) {
                            String sessionId = null;
                            // Success needs both a SUCCEEDED status and an intValue of 0. In every
                            // other case the session is cleared, and the listener receives null.
                            if ((query.getStatus() == TiziDeviceQuery.Status.SUCCEEDED)
                                    && (query.intValue() == 0)) {
                                sessionId = query.stringValue();
                                Log.d(TAG, "Handshake succeeed "
                                        + "with session ID " + sessionId);
                                sessionID_ = sessionId;
                            } else {
                                Log.d(TAG, "Handshake failed ("
                                        + query.getStatus() + ", "
                                        + query.stringValue() + ")");
                                sessionID_ = null;
                            }

                            listener.onHandshakeCompleted(sessionID_);
                        }

                    });
            // With a null listener no handshake query is made at all.
            enqueueQuery(query);

        }
    }

    public void enqueueQuery(TiziDeviceQuery query) {
        assert Looper.myLooper() == Looper.getMainLooper();

        if (currentQueryProcessor_ == null) {
            currentQueryProcessor_ = new AsyncQueryProcessor();
            currentQueryProcessor_.execute(query);
        } else {
            queries_.add(query);
        }
    }

    public void cancelQueries() {
        // Drains only the pending queue. Each query that has a listener is marked cancelled before
        // the listener is called. Queries without a listener are removed without a call to
        // cancel().
        while (true) {
            TiziDeviceQuery query = queries_.poll();
            if (query == null)
                break;

            TiziDeviceQuery.Listener listener = query.getListener();
            if (listener != null) {
                query.cancel();
                listener.onQueryProcessed(query);
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof TiziDevice))
            return false;
        TiziDevice otherDevice = (TiziDevice) other;
        // Compares ports through getPort, so the default-device override applies, together with
        // the two addresses.
        return otherDevice.getPort() == this.getPort()
                && otherDevice.getAddress().equals(this.address_);
    }
}
