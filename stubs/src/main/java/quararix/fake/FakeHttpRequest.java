/*
 * Stand-in for the host server that loads the metadata index module: a request made by the server itself, with attributes and attached listeners.
 */
package quararix.fake;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.framework.IRequestListener;

public class FakeHttpRequest {
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final List<IRequestListener> listeners = new ArrayList<IRequestListener>();

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	/**
	 * The live list of listeners attached to this request.
	 */
	public List<IRequestListener> getListeners() {
		return listeners;
	}
}
