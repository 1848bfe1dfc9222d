/*
 * Tests the API Gateway and outbound HTTP interceptors against the agent classes under stubs.
 * Example.call runs onMethodBegin, then the wrapped body, then onMethodEnd, and ENDED collects the
 * transactions that ended. The tests check rule counts, and that a transaction is named after the
 * API and continues the incoming correlation header. They also check that a transaction already
 * running is left alone, and that only the outer of two nested posts gets an exit call and its
 * header.
 */
package com.jc.wm.appdynamics.agent;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade.BT;
import com.softwareag.pg.http.MessageContext;
import com.wm.net.HttpContext;
import org.junit.Test;

import java.util.Collections;
import java.util.List;

import static com.jc.wm.appdynamics.agent.Example.call;
import static com.singularity.ee.agent.appagent.api.ApiBootstrapFacade.ENDED;
import static org.junit.Assert.*;

public class InterceptorsTest {

	private final ApiGatewayInterceptor apiGateway = new ApiGatewayInterceptor();
	private final HttpContextInterceptor httpContexts = new HttpContextInterceptor();

	private void request(MessageContext context) {
		// ENDED is static and shared by all tests, so it is cleared before each request.
		ENDED.clear();
		// The message context goes in as the second argument of processContext, with the first
		// left null.
		call(apiGateway, null, "com.softwareag.pg.http.MediatorHttpHandler", "processContext", new Object[] {null, context}, () -> {});
	}

	private void post(HttpContext context, Runnable method) {
		call(httpContexts, context, "com.wm.net.HttpContext", "post", new Object[0], method);
	}

	@Test
	public void eachInterceptorHasOneRulePerClassAndMethod() {
		assertEquals(1, apiGateway.getRules().size());
		assertEquals(5, httpContexts.getRules().size());
		List<Rule> rules = new ServiceInterceptor().getRules();
		assertEquals(8, rules.size());
		// Rule order matters: the rule at index 7 must match HTTPDispatch.handleRequest.
		assertEquals("com.wm.app.b2b.server.HTTPDispatch.handleRequest", rules.get(7).getClassMatchString() + "." + rules.get(7).getMethodMatchString());
	}

	@Test
	public void apiRequestStartsTransactionNamedAfterApiContinuingCaller() {
		request(new MessageContext("OrdersAPI", Collections.singletonMap("singularityheader", "caller")));
		// The name is the API name plus the POJO entry type, and continued holds the
		// singularityheader value sent with the request.
		assertEquals("OrdersAPI POJO caller", ENDED.get(0).name + " " + ENDED.get(0).continued);
	}

	@Test
	public void apiRequestLeavesRunningTransactionAlone() {
		Transaction running = AppdynamicsAgent.startTransaction("running", null, "POJO", false);
		request(new MessageContext("OrdersAPI", null));
		assertSame(running, AppdynamicsAgent.getTransaction());
		assertTrue(ENDED.isEmpty());
		// The interceptor must not end the caller's transaction, so the test ends it itself to
		// leave the thread with no transaction for later tests.
		running.end();
	}

	@Test
	public void outboundHttpInTransactionCarriesExitCallHeader() {
		BT bt = (BT) AppdynamicsAgent.startTransaction("orders", null, "POJO", false);
		HttpContext outer = new HttpContext("http://localhost:8080/orders"), inner = new HttpContext("http://localhost:8080/stock");
		post(outer, () -> {
			post(inner, () -> {});
			// Inside the outer post, the exit call is still open.
			assertFalse(bt.exitCalls.get(0).ended);
		});
		bt.end();
		// Only one exit call is recorded, for the outer URL, and its text lacks "not ended", so it
		// ended together with the outer post.
		assertEquals("[HTTP 'http://localhost:8080/orders' {URL=http://localhost:8080/orders}]", bt.exitCalls.toString());
		assertEquals(bt.exitCalls.get(0).correlationHeader, outer.getRequestHeader("singularityheader"));
		assertNull(inner.getRequestHeader("singularityheader"));
	}

	@Test
	public void outboundHttpWithoutTransactionStartsNoExitCall() {
		HttpContext context = new HttpContext("http://localhost:8080/orders");
		post(context, () -> assertNull(AppdynamicsAgent.fetchExitCall(Thread.currentThread())));
		assertNull(context.getRequestHeader("singularityheader"));
	}
}
