// Stand-in for the UI framework's LabelRenderer base (part of the host, not in this repository): only the constructors its subclasses call, on a plain Android view.
package crc64ee486da937c010f4;

public class LabelRenderer
	extends android.widget.TextView
{
	public LabelRenderer (android.content.Context context)
	{
		super (context);
	}

	public LabelRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
	}

	public LabelRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
	}
}
