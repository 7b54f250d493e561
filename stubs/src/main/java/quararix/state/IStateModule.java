/*
 * Stand-in for the host server that loads the metadata index module: the per-thread request state.
 */
package quararix.state;

import java.util.List;

import quararix.fake.FakeHttpRequest;
import quararix.framework.IRequestListener;
import quararix.user.IUser;

public interface IStateModule {
	/**
	 * This thread's request, or null outside one.
	 */
	public FakeHttpRequest getRequest();

	public void doStartRequest(FakeHttpRequest request);

	/**
	 * Runs the request's listeners and ends it.
	 */
	public void doEndRequest(FakeHttpRequest request);

	public List<IRequestListener> getAttachedListeners();

	public Object getRequestAttribute(String name);

	public void setRequestAttribute(String name, Object value);

	public Object getSessionAttribute(String name);

	public void setSessionAttribute(String name, Object value);

	public String getSystemId();

	public void setSystemId(String systemId);

	public IUser getCurrentUser();

	public void setCurrentUser(IUser user);
}
