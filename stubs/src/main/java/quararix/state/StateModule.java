/*
 * Stand-in for the host server that loads the metadata index module: the per-thread request state: request, session attributes, system id and current user.
 */
package quararix.state;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.fake.FakeHttpRequest;
import quararix.framework.IRequestListener;
import quararix.user.IUser;

public class StateModule implements IStateModule {
	private static class State {
		FakeHttpRequest request;
		Map<String, Object> session = new HashMap<String, Object>();
		String systemId;
		IUser user;
	}

	private final ThreadLocal<State> states = new ThreadLocal<State>() {
		protected State initialValue() {
			return new State();
		}
	};

	public FakeHttpRequest getRequest() {
		return states.get().request;
	}

	public void doStartRequest(FakeHttpRequest request) {
		states.get().request = request;
	}

	public void doEndRequest(FakeHttpRequest request) {
		if (request != null) {
			for (IRequestListener listener : request.getListeners()) {
				listener.doEndRequest(request);
			}
		}
		states.get().request = null;
	}

	/**
	 * The current request's listeners, or null outside a request.
	 */
	public List<IRequestListener> getAttachedListeners() {
		FakeHttpRequest request = getRequest();
		return request == null ? null : request.getListeners();
	}

	public Object getRequestAttribute(String name) {
		FakeHttpRequest request = getRequest();
		return request == null ? null : request.getAttribute(name);
	}

	/**
	 * Outside a request there is nowhere to keep the value, and it is dropped.
	 */
	public void setRequestAttribute(String name, Object value) {
		FakeHttpRequest request = getRequest();
		if (request != null) {
			request.setAttribute(name, value);
		}
	}

	public Object getSessionAttribute(String name) {
		return states.get().session.get(name);
	}

	public void setSessionAttribute(String name, Object value) {
		states.get().session.put(name, value);
	}

	public String getSystemId() {
		return states.get().systemId;
	}

	public void setSystemId(String systemId) {
		states.get().systemId = systemId;
	}

	public IUser getCurrentUser() {
		return states.get().user;
	}

	public void setCurrentUser(IUser user) {
		states.get().user = user;
	}
}
