package com.quanotec.NFoundation;

/**
 * NNotification holds a notification's name, object and user info.
 */
public class NNotification extends NObject {
    public NNotification(NObjectNonExistent t) {
        super(t);
    }

    public native NString name();

    public native NObject object();

    /**
     * Typed as NDictionary, so callers get no mutating methods.
     */
    public native NDictionary userInfo();
}
