/*
 * Overrides one method of the default ContextImpl shadow and forwards it to the real class; every
 * other method keeps the behaviour of ShadowContextImpl.
 */
package wf.rosetta;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Lets ContextImpl check a service intent by its own rule: Robolectric's default shadow refuses
 * every implicit one, while Android refuses them only to apps that target Lollipop or later, so
 * the push registration (an implicit intent; the manifest targets Android 2.2) could not be asked.
 */
@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
public class RealServiceIntents extends ShadowContextImpl {
	/**
	 * Robolectric injects the ContextImpl this shadow belongs to.
	 */
	@RealObject
	private Context mRealContext;

	@Implementation
	@Override
	protected void validateServiceIntent(Intent service) {
		// A reflector marked @Direct calls the real method body and skips shadow dispatch, which
		// would otherwise route the call back here.
		reflector(ContextImplReflector.class, mRealContext).validateServiceIntent(service);
	}

	@ForType(className = "android.app.ContextImpl")
	interface ContextImplReflector {
		@Direct
		void validateServiceIntent(Intent service);
	}
}
