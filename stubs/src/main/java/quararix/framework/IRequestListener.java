/*
 * Stand-in for the host server that loads the metadata index module: a listener attached to the current request.
 */
package quararix.framework;

import quararix.fake.FakeHttpRequest;

public interface IRequestListener {
	/**
	 * Called when the request's work is about to end.
	 */
	public void doEndRequest(FakeHttpRequest request);
}
