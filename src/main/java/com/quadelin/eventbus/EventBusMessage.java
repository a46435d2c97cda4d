/*
 * Pairs any payload with an int tag so that one subscriber method taking this type can tell
 * messages apart by tag; both fields are public and mutable.
 */
package com.quadelin.eventbus;

public class EventBusMessage {

    public Object object;
    public int tag;

    public EventBusMessage(Object object, int tag) {
        this.object = object;
        this.tag = tag;
    }

    public Object getObject() {
        return object;
    }

    public int getTag() {
        return tag;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

}
