// Stand-in for the Mono runtime host (not in this repository): records each registration and loads nothing.
package mono.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Runtime {

	/** One entry per call: managed type name, Java class, method list. */
	public static final List<Object[]> registrations = Collections.synchronizedList (new ArrayList<Object[]> ());

	public static void register (String managedType, Class<?> javaType, String methods)
	{
		registrations.add (new Object[] { managedType, javaType, methods });
	}
}
