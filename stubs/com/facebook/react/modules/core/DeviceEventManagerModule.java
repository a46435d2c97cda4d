// Stand-in for React Native's DeviceEventManagerModule (React Native's bridge needs native libraries that can't load on a JVM).
package com.facebook.react.modules.core;

/** Holds the event emitter interface; get one from ReactContext.getJSModule(RCTDeviceEventEmitter.class). */
public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    /** emit appends {eventName, data} to the ReactContext's emittedEvents(). */
    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
