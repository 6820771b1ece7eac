package privedex.modules.connection;

/**
 * Base of the connectors' responses: a result and, when the body was kept in memory, its bytes.
 */
public abstract class ADataResponse<T> {
	protected T result;
	public boolean keepsData = false;
	public byte[] data;

	public T getResult() {
		return result;
	}
}
