// Stand-in for the Mono runtime host (not in this repository): records each activation and creates no managed peer.
package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TypeManager {

	/** One entry per call: managed type name, constructor signature, Java instance, arguments. */
	public static final List<Object[]> activations = Collections.synchronizedList (new ArrayList<Object[]> ());

	public static void Activate (String typeName, String signature, Object instance, Object[] parameters)
	{
		activations.add (new Object[] { typeName, signature, instance, parameters });
	}
}
