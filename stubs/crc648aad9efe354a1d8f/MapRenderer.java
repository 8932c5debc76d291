// Stand-in for the UI framework's MapRenderer base (part of the host, not in this repository): only the constructors its subclasses call, on a plain Android view.
package crc648aad9efe354a1d8f;

public class MapRenderer
	extends android.widget.FrameLayout
{
	public MapRenderer (android.content.Context context)
	{
		super (context);
	}

	public MapRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
	}

	public MapRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
	}
}
