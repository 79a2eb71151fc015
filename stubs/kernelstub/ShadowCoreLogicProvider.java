package kernelstub;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Part of the STAND-IN for the native kernel: registers ShadowCoreLogic's @Resetter, which
 * Robolectric runs between tests only for shadows that a ShadowProvider names. The shadow itself
 * is named in robolectric.properties.
 */
public class ShadowCoreLogicProvider implements ShadowProvider {

	@Override
	public void reset(ClassTracker classTracker) {
		ShadowCoreLogic.reset();
	}

	@Override
	public String[] getProvidedPackageNames() {
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows() {
		return Collections.emptyList();
	}
}
