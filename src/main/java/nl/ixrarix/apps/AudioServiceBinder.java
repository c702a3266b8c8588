package nl.ixrarix.apps;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the app's services; the bound screen reads the service from serviceRef.
 */
public class AudioServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public AudioServiceBinder(T service) {
        this.serviceRef = new WeakReference<T>(service);
    }
}
