/*
 * Tests ServiceInterceptor against the agent and webMethods classes under stubs, driving each hook
 * through Example.call. AuditLogManager.process covers services, HTTPDispatch.handleRequest covers
 * inbound HTTP, and invokeService covers native and JMS triggers. ServiceThread and
 * CircuitBreakerThread init, run and invokeService cover asynchronous work. ENDED and the thread's
 * InvokeState are reset before each test, because both are shared static state. Helpers nest a
 * service inside a top-level one to get its exit call, and invoke a trigger on a pipeline to get
 * the transaction it started.
 */
package com.jc.wm.appdynamics.agent;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade.BT;
import com.singularity.ee.agent.appagent.api.ApiBootstrapFacade.Exit;
import com.softwareag.is.circuitbreaker.CircuitBreakerThread;
import com.wm.app.b2b.server.HTTPDispatch;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceThread;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static com.jc.wm.appdynamics.agent.Example.*;
import static com.singularity.ee.agent.appagent.api.ApiBootstrapFacade.ENDED;
import static org.junit.Assert.*;

public class ServiceInterceptorTest {

	private static final String HEADER = "singularityheader", THREAD = "com.wm.app.b2b.server.ServiceThread",
			BREAKER = "com.softwareag.is.circuitbreaker.CircuitBreakerThread";

	private final ServiceInterceptor services = new ServiceInterceptor();

	@Before
	public void clear() {
		ENDED.clear();
		// An InvokeState holding null ids makes the audit getters give null, so those keys stay
		// out of the collected data unless a test sets its own state.
		InvokeState.setCurrentState(new InvokeState(null, null, null));
	}

	private static BT last() {
		// This is the transaction that ended most recently, which for nested service calls is the
		// top-level one.
		return ENDED.get(ENDED.size() - 1);
	}

	private static Object header(IData document, String child) {
		// Reads the named child document (headers, _env or properties) and then the correlation
		// header inside it; a missing child makes this throw.
		return IDataUtil.get(((IData) IDataUtil.get(document.getCursor(), child)).getCursor(), HEADER);
	}

	private void run(String serviceName, IData pipeline, boolean topLevel, Runnable method) {
		call(services, null, SERVICE, "process", service(serviceName, pipeline, topLevel, 1, null), method);
	}

	/** runs serviceName in a top-level service: the exit call it ended */
	private Exit exitCallOf(String serviceName, IData pipeline) {
		// The outer top-level run starts the transaction, and the nested non-top-level service
		// inside it makes the exit call, which must be ended by the time the transaction ends.
		run("demo:top", document(), true, () -> run(serviceName, pipeline, false, () -> {}));
		Exit exit = last().exitCalls.get(0);
		assertTrue(exit.ended);
		return exit;
	}

	private BT trigger(String triggerClass, IData pipeline) {
		// A trigger's invokeService receives the service's NSName and the pipeline, and the
		// transaction it starts is expected to be named after that service.
		call(services, null, triggerClass, "invokeService", new Object[] {NSName.create("demo:receive"), pipeline}, () -> {});
		return last();
	}

	@Test
	public void topLevelServiceStartsTransactionWithItsData() {
		InvokeState.setCurrentState(new InvokeState("order-42", "stage1", "tenantA"));
		run("demo.orders:submit", document(), true, () -> {});
		// The expected text shows the brief name taken after the colon, Demo as the package set by
		// Example.service, and CUSTOM_TRANSACTION_ID equal to the custom context id.
		assertEquals(last().id + " demo.orders:submit POJO, continuing null, error null, data {BRIEF_NAME=submit, "
				+ "SERVICE_NAME=demo.orders:submit, CUSTOM_CONTEXT_ID=order-42, PACKAGE_NAME=Demo, STAGE_ID=stage1, TENANT_ID=tenantA, "
				+ "CUSTOM_TRANSACTION_ID=order-42}, exit calls [], segments on []", last().toString());
	}

	@Test
	public void failedTopLevelServiceMarksTransactionAsError() {
		call(services, null, SERVICE, "process", service("demo:fail", document(), true, 0, new IllegalStateException("boom")), () -> {});
		assertEquals("boom", last().error);
		// The stack trace varies, so it is removed after checking that it mentions this test
		// class; the rest then shows no null audit ids.
		assertTrue(last().data.remove("ERROR_STACK_TRACE").contains("ServiceInterceptorTest"));
		assertEquals("{BRIEF_NAME=fail, SERVICE_NAME=demo:fail, PACKAGE_NAME=Demo}", last().data.toString());
	}

	@Test
	public void topLevelServiceUpdatesRunningTransaction() {
		BT running = (BT) AppdynamicsAgent.startTransaction("running", null, "POJO", false);
		run("demo.orders:submit", document(), true, () -> {});
		// The running transaction is the only one that ended, so the service ended it instead of
		// starting a second one.
		assertEquals(Arrays.asList(running), ENDED);
		assertEquals("demo.orders:submit", running.data.get("SERVICE_NAME"));
	}

	@Test
	public void inboundHttpStartsServletTransaction() {
		HTTPDispatch request = new HTTPDispatch("/invoke/demo:submit", Collections.singletonMap(HEADER, "caller"));
		// The HTTPDispatch is the invoked object, and its request URL names the transaction, with
		// entry type SERVLET.
		call(services, request, "com.wm.app.b2b.server.HTTPDispatch", "handleRequest", new Object[0], () -> {});
		assertEquals("/invoke/demo:submit SERVLET caller", last().name + " " + last().continued);
	}

	@Test
	public void httpClientPutsCorrelationHeaderIntoHeaders() {
		IData pipeline = document("url", "http://localhost:8080/stock");
		Exit exit = exitCallOf("pub.client:http", pipeline);
		assertEquals("HTTP 'http://localhost:8080/stock' {URL=http://localhost:8080/stock}", exit.toString());
		assertEquals(exit.correlationHeader, header(pipeline, "headers"));

		// The second run reuses a pipeline that already has a headers child, so the header must be
		// overwritten; the new value differs because the stub puts the BT id into it.
		exit = exitCallOf("pub.client:http", pipeline);
		assertEquals(exit.correlationHeader, header(pipeline, "headers"));
	}

	@Test
	public void publishedDocumentCarriesCorrelationToNativeTrigger() {
		IData order = document("id", "42");
		// The exit call is named after documentTypeName, which is also its topic property.
		Exit exit = exitCallOf("pub.publish:publish", document("documentTypeName", "demo.docs:order", "document", order));
		assertEquals("CUSTOM 'demo.docs:order' {topic=demo.docs:order}", exit.toString());
		// The header lands in the _env child of the published document itself, not of the
		// pipeline.
		assertEquals(exit.correlationHeader, header(order, "_env"));

		// The trigger pipeline holds the published document next to a plain count value, so the
		// correlation lookup must skip entries that are not documents.
		BT received = trigger("com.wm.app.b2b.server.dispatcher.trigger.Trigger", document("count", 1, "demo.docs:order", order));
		assertEquals("demo:receive POJO " + exit.correlationHeader, received.name + " " + received.continued);
	}

	@Test
	public void jmsMessageCarriesCorrelationToJmsTrigger() {
		IData message = document("body", document("string", "hello"));
		// The exit call is named after the connection alias and carries the destination and the
		// alias as properties.
		Exit exit = exitCallOf("pub.jms:send", document("connectionAliasName", "DEFAULT_JMS", "destinationName", "orders", "JMSMessage", message));
		assertEquals("CUSTOM 'DEFAULT_JMS' {destinationName=orders, alias=DEFAULT_JMS}", exit.toString());
		assertEquals(exit.correlationHeader, header(message, "properties"));

		// The JMS trigger is expected to find the header in the properties child of the JMSMessage
		// document.
		BT received = trigger("com.wm.app.b2b.server.jms.consumer.JMSTrigger", document("JMSMessage", message));
		assertEquals("demo:receive POJO " + exit.correlationHeader, received.name + " " + received.continued);
	}

	@Test
	public void asyncServicesRunAsSegmentsOfTheHandedOffTransaction() throws InterruptedException {
		// Two distinct session objects act as handoff keys, one for the service thread and one for
		// the circuit breaker thread.
		Object session = new Object(), breakerSession = new Object();
		run("demo:top", document(), true, () -> {
			call(services, null, THREAD, "init", new Object[] {NSName.create("demo:async"), session}, () -> {});
			call(services, null, BREAKER, "init", new Object[] {breakerSession}, () -> {});
		});
		Thread worker = new Thread(() -> {
			call(services, new ServiceThread(session), THREAD, "run", new Object[0], () -> {});
			call(services, new CircuitBreakerThread(breakerSession), BREAKER, "invokeService", new Object[0], () -> {});
			// This session was never handed off, so it finds no transaction; only two segments are
			// expected.
			call(services, new ServiceThread(new Object()), THREAD, "run", new Object[0], () -> {});
		}, "worker");
		worker.start();
		// Waiting for the worker makes sure both segments have ended before the check.
		worker.join();
		// demo:top ended before the worker ran, yet the segments are still recorded on that same
		// object.
		assertEquals(Arrays.asList("worker", "worker"), last().segments);
	}

	@Test
	public void stashedCorrelationIdIsContinuedByTheNextNewTransactionOnly() {
		services.stashCorrelationId("stashed");
		run("demo:first", document(), true, () -> {});
		assertEquals("stashed", last().continued);
		// The stashed id was used up by the first transaction, so the second one continues
		// nothing.
		run("demo:second", document(), true, () -> {});
		assertNull(last().continued);
	}
}
