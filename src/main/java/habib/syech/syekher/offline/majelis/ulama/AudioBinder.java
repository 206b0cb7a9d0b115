package habib.syech.syekher.offline.majelis.ulama;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound service to its clients in this process.
 */
public class AudioBinder<T> extends Binder {
	public final WeakReference<T> serviceReference;

	public AudioBinder(T service) {
		serviceReference = new WeakReference<T>(service);
	}
}
