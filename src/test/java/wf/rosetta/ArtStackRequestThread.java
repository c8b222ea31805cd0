/*
 * A Robolectric shadow that replaces RequestThread.run. It starts the real run on a new thread and
 * blocks the calling thread until that thread ends. The real run is reached through a @Direct
 * reflector, so the shadow is not called again.
 */
package wf.rosetta;

import static org.robolectric.util.reflector.Reflector.reflector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import wf.rosetta_nomap.http.RequestThread;

/**
 * Runs a RequestThread's body as ART would: ART adds 1 MB to the 32 KB stack the engine asks for,
 * while the JVM keeps to its minimum, too small for a screen built and measured on that thread.
 */
@Implements(value = RequestThread.class, isInAndroidSdk = false)
public class ArtStackRequestThread {
	@RealObject
	private RequestThread mReal;

	@Implementation
	public void run() throws InterruptedException {
		// Stack size is (1 << 20) + 32768 = 1,081,344 bytes.
		Thread body = new Thread(null, () -> reflector(Real.class, mReal).run(), "RequestThread", (1 << 20) + 32768L);
		body.start();
		body.join();
	}

	@ForType(RequestThread.class)
	interface Real {
		@Direct
		void run();
	}
}
