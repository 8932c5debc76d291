// Stand-in for the Mono runtime host (not in this repository): the interface its Java peers implement.
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference (Object obj);
	void monodroidClearReferences ();
}
