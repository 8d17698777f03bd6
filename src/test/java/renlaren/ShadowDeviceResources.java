/*
 * Shadows Resources.getIdentifier so that a name starting with '@' resolves as it does on a
 * device. It takes effect where a Robolectric config names it as a shadow.
 */
package renlaren;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * A device's Resources.getIdentifier skips a leading '@' ("@raw/name"); Robolectric's parser does
 * not. Everything else stays as Robolectric's ShadowResources has it.
 */
@Implements(Resources.class)
public class ShadowDeviceResources extends ShadowResources {
	/**
	 * Robolectric injects the Resources object that this shadow serves.
	 */
	@RealObject
	private Resources resources;

	@Implementation
	protected int getIdentifier(String name, String defType, String defPackage) {
		// One leading '@' is dropped, so "@raw/pele" becomes "raw/pele".
		if (name.startsWith("@")) name = name.substring(1);
		// A @Direct reflector call reaches the real getIdentifier rather than this shadow again,
		// which would recurse without end.
		return reflector(ResourcesReflector.class, resources).getIdentifier(name, defType, defPackage);
	}

	@ForType(Resources.class)
	interface ResourcesReflector {
		@Direct
		int getIdentifier(String name, String defType, String defPackage);
	}
}
