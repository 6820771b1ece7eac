/*
 * Holds an FTP download's Boolean success flag, which is false until set true.
 */
package privedex.modules.connection;

public class BFTPResponse extends ADataResponse<Boolean>
{
	public BFTPResponse()
	{
		result = false;
	}

	public boolean getStatus()
	{
		return getResult().booleanValue();
	}
}
