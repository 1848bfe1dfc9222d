/*
 * The example, doing the AppDynamics agent's part with the stand-ins in stubs/: it creates the interceptors, calls
 * them around sample webMethods calls that match their rules and prints the BTs that the stand-in agent recorded.
 */
package com.jc.wm.appdynamics.agent;

import com.jc.wm.appdynamics.agent.tools.WmInterceptor;
import com.softwareag.pg.http.MessageContext;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceStatus;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpContext;

import java.util.Collections;

public class Example {

	public static final String SERVICE = "com.wm.app.b2b.server.AuditLogManager";

	/** what the agent does around a method that an interceptor's rule matches */
	public static void call(WmInterceptor interceptor, Object invoked, String className, String methodName, Object[] args, Runnable method) {
		Object state = interceptor.onMethodBegin(invoked, className, methodName, args);
		method.run();
		// Unlike the agent, this always passes null as the thrown exception and the return value.
		interceptor.onMethodEnd(state, invoked, className, methodName, args, null, null);
	}

	public static Object[] service(String name, IData pipeline, boolean topLevel, int status, Throwable thrown) {
		return new Object[] {null, new BaseService(name, "Demo"), pipeline, new ServiceStatus(topLevel, status, thrown)};
	}

	public static IData document(Object... keysAndValues) {
		IData document = IDataFactory.create();
		for (int i = 0; i < keysAndValues.length; i += 2)
			IDataUtil.put(document.getCursor(), (String) keysAndValues[i], keysAndValues[i + 1]);
		return document;
	}

	public static void main(String[] args) {
		ServiceInterceptor services = new ServiceInterceptor();
		// a top-level service calls a REST backend and publishes an order, which a native trigger receives
		InvokeState.setCurrentState(new InvokeState("order-42", "stage1", "tenantA"));
		IData order = document("id", "42");
		IData pipeline = document("url", "http://localhost:8080/stock", "documentTypeName", "demo.docs:order", "document", order);
		call(services, null, SERVICE, "process", service("demo.orders:submit", pipeline, true, 1, null), () -> {
			call(services, null, SERVICE, "process", service("pub.client:http", pipeline, false, 1, null), () -> {});
			call(services, null, SERVICE, "process", service("pub.publish:publish", pipeline, false, 1, null), () -> {});
		});
		call(services, null, "com.wm.app.b2b.server.dispatcher.trigger.Trigger", "invokeService",
				new Object[] {NSName.create("demo.orders:receive"), document("demo.docs:order", order)}, () -> {});
		// an API Gateway request, continuing its caller's BT, calls its backend
		MessageContext request = new MessageContext("OrdersAPI", Collections.singletonMap("singularityheader", "appId=caller*btId=7"));
		call(new ApiGatewayInterceptor(), null, "com.softwareag.pg.http.MediatorHttpHandler", "processContext", new Object[] {null, request}, () ->
			call(new HttpContextInterceptor(), new HttpContext("http://localhost:8080/orders"), "com.wm.net.HttpContext", "post", new Object[0], () -> {}));

		System.out.println("\nBusiness transactions recorded by the stand-in agent:");
		for (ApiBootstrapFacade.BT bt : ApiBootstrapFacade.ENDED)
			System.out.println(bt);
	}
}
