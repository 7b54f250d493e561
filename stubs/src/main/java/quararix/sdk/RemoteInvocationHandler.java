/*
 * Stand-in for the host server that loads the metadata index module: a proxy's handler that makes each call of a service on another node through a ClientConnector.
 */
package quararix.sdk;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class RemoteInvocationHandler implements InvocationHandler {
	private final ClientConnector connector;
	private final String serviceName;

	public RemoteInvocationHandler(ClientConnector connector, String serviceName) {
		this.connector = connector;
		this.serviceName = serviceName;
	}

	/**
	 * Object's own methods answer here; every other call goes to the other node.
	 */
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		if (method.getDeclaringClass() == Object.class) {
			return method.invoke(this, args);
		}
		return connector.remoteInvoke(serviceName, method.getName(), method.getParameterTypes(), args);
	}
}
