/*
 * Stand-in for the host server that loads the metadata index module: the connection to another node of the server: each call goes Java-serialized by HTTP POST to url + path.
 */
package quararix.sdk;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ClientConnector {
	private final String url;
	private final String path;
	private final boolean keepAlive;

	/**
	 * @param url http://host:port/context
	 * @param path the servlet below the context
	 * @param keepAlive whether connections are kept open between calls
	 */
	public ClientConnector(String url, String path, boolean keepAlive) {
		this.url = url;
		this.path = path;
		this.keepAlive = keepAlive;
	}

	/**
	 * Sends the service name, method name, parameter types and arguments; returns the result, or
	 * throws the exception the call threw there.
	 */
	public Object remoteInvoke(String serviceName, String methodName, Class<?>[] types, Object[] args) throws Throwable {
		HttpURLConnection conn = (HttpURLConnection) new URL(url + path).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-java-serialized-object");
		conn.setRequestProperty("Connection", keepAlive ? "keep-alive" : "close");
		ObjectOutputStream out = new ObjectOutputStream(conn.getOutputStream());
		try {
			out.writeObject(serviceName);
			out.writeObject(methodName);
			out.writeObject(types);
			out.writeObject(args);
		} finally {
			out.close();
		}
		ObjectInputStream in = new ObjectInputStream(conn.getInputStream());
		try {
			boolean failed = in.readBoolean();
			Object result = in.readObject();
			if (failed) {
				throw (Throwable) result;
			}
			return result;
		} finally {
			in.close();
			conn.disconnect();
		}
	}
}
