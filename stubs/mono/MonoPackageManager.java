// Stand-in for the Mono runtime host (not in this repository): records the application context and starts nothing.
package mono;

public class MonoPackageManager {

	/** The context handed in last, or null. */
	public static volatile android.content.Context context;

	public static void setContext (android.content.Context context)
	{
		MonoPackageManager.context = context;
	}
}
