/*
 * An abstract RecyclerView adapter whose item count, view holder creation and binding are each
 * forwarded, unchanged, to a private native method. Like the other IGCUserPeer types, it keeps
 * objects passed to monodroidAddReference reachable in a lazily created list until
 * monodroidClearReferences empties it.
 */
package crc64fc6626242feaf6f0;

public abstract class ListAdapter_2
	extends androidx.recyclerview.widget.RecyclerView.Adapter
	implements
		mono.android.IGCUserPeer
{
	public ListAdapter_2 ()
	{
		super ();
	}


	@Override
	public int getItemCount ()
	{
		// RecyclerView calls this to learn how many positions to bind. A native result of 0 shows
		// an empty list.
		return n_getItemCount ();
	}

	private native int n_getItemCount ();


	@Override
	public void onBindViewHolder (androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position)
	{
		// The holder passed in was made by onCreateViewHolder, and position is below the count
		// that getItemCount returns.
		n_onBindViewHolder (holder, position);
	}

	private native void n_onBindViewHolder (androidx.recyclerview.widget.RecyclerView.ViewHolder holder, int position);


	@Override
	public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder (android.view.ViewGroup parent, int viewType)
	{
		return n_onCreateViewHolder (parent, viewType);
	}

	private native androidx.recyclerview.widget.RecyclerView.ViewHolder n_onCreateViewHolder (android.view.ViewGroup parent, int viewType);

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
