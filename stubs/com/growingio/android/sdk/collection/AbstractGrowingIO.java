package com.growingio.android.sdk.collection;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for GrowingIO's AbstractGrowingIO (the SDK is not served here). Nothing is sent to an
 * analytics server: each call is recorded, in order, and a run reads them with getCalls().
 */
public abstract class AbstractGrowingIO {

    /** One recorded call. */
    public static final class Call {
        /** "start", "setEvar", "track", "setUserId" or "clearUserId". */
        public final String method;
        /** The event name (track), the user id (setUserId); else null. */
        public final String name;
        /** The JSON text of the properties given (setEvar, track); else null. */
        public final String properties;

        Call(String method, String name, JSONObject properties) {
            this.method = method;
            this.name = name;
            this.properties = properties == null ? null : properties.toString();
        }

        @Override
        public String toString() {
            return method + "(" + name + ", " + properties + ")";
        }
    }

    private static final AbstractGrowingIO INSTANCE = new GrowingIO();

    private final List<Call> calls = new ArrayList<>();

    AbstractGrowingIO() {
    }

    /** The one instance, whether or not startWithConfiguration has run. */
    public static AbstractGrowingIO getInstance() {
        return INSTANCE;
    }

    public AbstractGrowingIO setEvar(JSONObject variables) {
        record(new Call("setEvar", null, variables));
        return this;
    }

    public AbstractGrowingIO track(String eventName, JSONObject variables) {
        record(new Call("track", eventName, variables));
        return this;
    }

    public AbstractGrowingIO setUserId(String userId) {
        record(new Call("setUserId", userId, null));
        return this;
    }

    public AbstractGrowingIO clearUserId() {
        record(new Call("clearUserId", null, null));
        return this;
    }

    /** A copy of the calls recorded so far, oldest first. */
    public List<Call> getCalls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    void record(Call call) {
        synchronized (calls) {
            calls.add(call);
        }
    }
}
