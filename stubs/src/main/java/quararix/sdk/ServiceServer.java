/*
 * Stand-in for the host server that loads the metadata index module: serves a node's services by HTTP at /<context>/vision/IndexServlet (the JDK's com.sun.net.httpserver): a POST is a call as ClientConnector sends it, any GET answers that the servlet is there.
 */
package quararix.sdk;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.util.Map;

import org.apache.log4j.Logger;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ServiceServer implements HttpHandler {
	private static final Logger log = Logger.getLogger(ServiceServer.class);
	private final Map<String, Object> services;
	private final HttpServer server;

	/**
	 * Starts serving on localhost at the given port.
	 */
	public ServiceServer(int port, String context, Map<String, Object> services) throws IOException {
		this.services = services;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/" + context + "/vision/IndexServlet", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public void handle(HttpExchange exchange) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			byte[] body = "IndexServlet".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
			return;
		}
		boolean failed = false;
		Object result;
		try {
			ObjectInputStream in = new ObjectInputStream(exchange.getRequestBody());
			String serviceName = (String) in.readObject();
			String methodName = (String) in.readObject();
			Class<?>[] types = (Class<?>[]) in.readObject();
			Object[] args = (Object[]) in.readObject();
			Object service = services.get(serviceName);
			if (service == null) {
				throw new IllegalArgumentException("No service: " + serviceName);
			}
			result = service.getClass().getMethod(methodName, types).invoke(service, args);
		} catch (InvocationTargetException e) {
			failed = true;
			result = e.getCause();
		} catch (Exception e) {
			log.warn(e.getMessage(), e);
			failed = true;
			result = e;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/x-java-serialized-object");
		exchange.sendResponseHeaders(200, 0);
		ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody());
		try {
			out.writeBoolean(failed);
			out.writeObject(result);
		} finally {
			out.close();
			exchange.close();
		}
	}
}
