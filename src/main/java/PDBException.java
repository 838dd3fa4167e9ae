/**
 * Checked exception that carries only a message.
 */
@SuppressWarnings("serial")
public class PDBException extends Exception
{
	public PDBException(String str)
	{
		super(str);
	}
}
