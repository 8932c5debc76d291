// Stand-in for the UI framework's ButtonRenderer base (part of the host, not in this repository): only the constructors its subclasses call, on a plain Android view.
package crc643f46942d9dd1fff9;

public class ButtonRenderer
	extends android.widget.Button
{
	public ButtonRenderer (android.content.Context context)
	{
		super (context);
	}

	public ButtonRenderer (android.content.Context context, android.util.AttributeSet attrs)
	{
		super (context, attrs);
	}

	public ButtonRenderer (android.content.Context context, android.util.AttributeSet attrs, int defStyleAttr)
	{
		super (context, attrs, defStyleAttr);
	}
}
