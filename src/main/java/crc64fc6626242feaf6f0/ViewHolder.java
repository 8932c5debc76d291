/*
 * A RecyclerView view holder for the given item view that keeps objects passed to
 * monodroidAddReference reachable until monodroidClearReferences empties the list.
 */
package crc64fc6626242feaf6f0;

public class ViewHolder
	extends androidx.recyclerview.widget.RecyclerView.ViewHolder
	implements
		mono.android.IGCUserPeer
{
	public ViewHolder (android.view.View view)
	{
		super (view);
	}

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
