/*
 * Contract for receivers of a request thread's response stream, with release.
 */
package unnamed;

import java.io.InputStream;

public interface DataListener {

	public abstract void release();

	public abstract void load(InputStream inputStream);

	public abstract void setConnection(RequestThread dataRequester);
}
