/*
 * Holds two public mutable strings that start empty; setValues replaces both at once.
 */
package unnamed;

// Holds a pair of strings
public final class StringPair
{
	public String first;
	public String second;
	
	public StringPair() throws Exception
	{
		// Fields start as empty strings rather than null, though setValues accepts nulls.
		clear();
	}
	
	public final void setValues(String newFirst, String newSecond) throws Exception
	{
			first = newFirst;
			second = newSecond;
	}
	
	private void clear() throws Exception
	{	
			first = "";
			second = "";
	}	
}
