/*
 * Traces server service execution with agent transactions, segments and exit calls. The rules hook
 * service processing, circuit-breaker and service-thread async hand-offs, native and JMS trigger
 * delivery, and inbound HTTP dispatch. onMethodBegin and onMethodEnd switch on the intercepted
 * class name and call paired begin and end helpers; whatever begin returns comes back as state to
 * the matching end. Top-level services start or enrich a transaction, while selected pub services
 * start exit calls and inject a correlation value into the outgoing headers, document or JMS
 * message. Async work is linked by marking a hand-off at init and starting a segment from the same
 * session object when the work runs.
 */
package com.jc.wm.appdynamics.agent;

import com.appdynamics.agent.api.AppdynamicsAgent;
import com.appdynamics.agent.api.ExitCall;
import com.appdynamics.agent.api.Transaction;
import com.appdynamics.agent.api.impl.NoOpExitCall;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.instrumentation.sdk.Rule;
import com.jc.wm.appdynamics.agent.tools.IDataExtractor;
import com.jc.wm.appdynamics.agent.tools.ServiceDataExtractor;
import com.jc.wm.appdynamics.agent.tools.TriggerTools;
import com.jc.wm.appdynamics.agent.tools.WmInterceptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceInterceptor extends WmInterceptor {


	/**
	 * Every class name below has a matching case in both switch statements; a rule added without a
	 * case would be intercepted but ignored.
	 */
	private final static String SVC_INTERCEPT_CLASS = "com.wm.app.b2b.server.AuditLogManager";
	private final static String SVC_CALL_METHOD = "process";

	private final static String CBREAKER_INTERCEPT_CLASS = "com.softwareag.is.circuitbreaker.CircuitBreakerThread";
	private static final String CBREAKER_INIT_METHOD = "init";
	private final static String CBREAKER_RUN_METHOD = "invokeService";

	private final static String THREAD_INTERCEPT_CLASS = "com.wm.app.b2b.server.ServiceThread";
	private static final String THREAD_INIT_METHOD = "init";
	private final static String THREAD_RUN_METHOD = "run";

	private final static String NATIVE_TRIGGER_INTERCEPT_CLASS = "com.wm.app.b2b.server.dispatcher.trigger.Trigger";
	private final static String NATIVE_TRIGGER_INTERCEPT_METHOD = "invokeService";

	private final static String JMS_TRIGGER_INTERCEPT_CLASS = "com.wm.app.b2b.server.jms.consumer.JMSTrigger";
	private final static String JMS_TRIGGER_INTERCEPT_METHOD = "invokeService";

	private final static String HTTP_INTERCEPT_CLASS  = "com.wm.app.b2b.server.HTTPDispatch";
	private final static String HTTP_INTERCEPT_METHOD  = "handleRequest";

	
	
	/**
	 * Reads service names, top-level status, status, thrown exceptions, context ids and request
	 * data from the intercepted arguments and objects.
	 */
	ServiceDataExtractor extractor = null;
	/**
	 * Reads, creates and writes pipeline attributes, and is used to inject correlation values into
	 * outgoing headers and documents.
	 */
	IDataExtractor idataExtractor = null;

	public ServiceInterceptor() {
		getLogger().debug("ServiceInterceptor interceptor initiated");
		extractor = new ServiceDataExtractor (this);
		idataExtractor = new IDataExtractor (this);
	}


	/**
	 * Per-thread storage, so a correlation id stashed on one thread can only seed a transaction
	 * started on that same thread.
	 */
	private final ThreadLocal<String> stashedCorrelationId = new ThreadLocal<String>();

	/**
	 * The stored value replaces any earlier one and is consumed by the next fetchCorrelationId on
	 * this thread.
	 */
	public void stashCorrelationId(String correlationId) {
		stashedCorrelationId.set(correlationId);
	}


	public String fetchCorrelationId() {
		String correlationId = stashedCorrelationId.get();
		// The value is removed after reading so it seeds at most one transaction and does not
		// carry over into a later, unrelated one on the same thread.
		stashedCorrelationId.remove();
		return correlationId;
	}


	@Override
	public List<Rule> initializeRules() {
		final List<Rule> rules = new ArrayList<Rule>();
		//service start or end
		rules.add(ruleForClassAndMethod(SVC_INTERCEPT_CLASS, SVC_CALL_METHOD));
		//handling circuit breaker (async execution) start or end
		rules.add(ruleForClassAndMethod(CBREAKER_INTERCEPT_CLASS, CBREAKER_INIT_METHOD));
		// init runs while the transaction is active and marks the hand-off; invokeService starts a
		// segment from the session read off the same object.
		rules.add(ruleForClassAndMethod(CBREAKER_INTERCEPT_CLASS, CBREAKER_RUN_METHOD));
		//handling async service execution start or end
		rules.add(ruleForClassAndMethod(THREAD_INTERCEPT_CLASS, THREAD_INIT_METHOD));
		rules.add(ruleForClassAndMethod(THREAD_INTERCEPT_CLASS, THREAD_RUN_METHOD));
		//handling inbound trigger call
		rules.add(ruleForClassAndMethod(NATIVE_TRIGGER_INTERCEPT_CLASS, NATIVE_TRIGGER_INTERCEPT_METHOD));
		rules.add(ruleForClassAndMethod(JMS_TRIGGER_INTERCEPT_CLASS, JMS_TRIGGER_INTERCEPT_METHOD));
		rules.add(ruleForClassAndMethod(HTTP_INTERCEPT_CLASS, HTTP_INTERCEPT_METHOD));
		return rules;
	}

	@Override
	public Object onMethodBegin (Object invokedObject, String className, String methodName, Object[] paramValues) {
		Transaction t = null;
		// A class name with no matching case leaves t null, which the paired end helpers read as
		// nothing to end.
		switch (className) {
			case SVC_INTERCEPT_CLASS: 
				t = processServiceBegin (paramValues);
				break;
			case CBREAKER_INTERCEPT_CLASS:
				// An init call returns the current transaction as state, but onMethodEnd does no
				// work for init methods.
				if (methodName.equals(CBREAKER_INIT_METHOD))
					t = handOffTransaction(null, paramValues);
				else {
					t = processAsyncServiceBegin(invokedObject);
				}
				break;
			case THREAD_INTERCEPT_CLASS:
				if (methodName.equals(THREAD_INIT_METHOD))
					t = handOffTransaction(null, paramValues);
				else
					t = processAsyncServiceBegin(invokedObject);
				break;
			case NATIVE_TRIGGER_INTERCEPT_CLASS:
				t = processTriggerBegin(paramValues);
				break;
			case JMS_TRIGGER_INTERCEPT_CLASS:
				t = processJMSTriggerBegin(paramValues);
				break;
			case HTTP_INTERCEPT_CLASS:
				t = processHttpRequestBegin (invokedObject);
				break;
		}
		return t;
	}
	

	@Override
	public void onMethodEnd(Object state, Object invokedObject, String className, String methodName, Object[] paramValues, Throwable thrownException,	Object returnValue) {
		// Only the run-type methods of the async classes end a segment, mirroring the segment
		// started for them in onMethodBegin.
		switch (className) {
		case SVC_INTERCEPT_CLASS:
			processServiceEnd ((Transaction)state, paramValues);
			break;
		case CBREAKER_INTERCEPT_CLASS:
			if (methodName.equals(CBREAKER_RUN_METHOD)) {
				processAsyncServiceEnd ((Transaction)state, paramValues);
			}
			break;
		case THREAD_INTERCEPT_CLASS:
			if (methodName.equals(THREAD_RUN_METHOD)) {
				//perform invoke end tasks
				processAsyncServiceEnd ((Transaction)state, paramValues);
			}
			break;
		case NATIVE_TRIGGER_INTERCEPT_CLASS:
			processTriggerEnd ((Transaction)state, paramValues);
			break;
		case JMS_TRIGGER_INTERCEPT_CLASS:
			processJMSTriggerEnd ((Transaction)state, paramValues);
			break;
		case HTTP_INTERCEPT_CLASS:
			// The HTTP end helper takes the dispatcher object, not the parameters, because the URL
			// is read from that object.
			processHttpRequestEnd ((Transaction)state, invokedObject);
			break;
		}
	}

	
	private Transaction processServiceBegin (Object[] allArguments) {
		String serviceName = extractor.getServiceName(allArguments);
		Transaction t = AppdynamicsAgent.getTransaction();
		getLogger().debug("**JC** - BEGIN service "+serviceName+", current id "+t.getUniqueIdentifier()+" in thread "+Thread.currentThread().getId());
		/*
		 * Cases here: 
		 *   1. top level service execution - start transaction or update the existing one
		 *   2. http call initiated - start exit call
		 *   3. publish call initiated (pub.publish:publish or publishAndWait) - start exit call
		 *   4. JMS call initiated (pub.jms:send or sendAndWait) - start exit call
		 *   5. anything else - do nothing 
		 */
		if (extractor.isTopLevelService(allArguments)) {
			// The context, stage and tenant ids are read without any arguments, so they come from
			// state the extractor holds rather than from this call's arguments.
			String packageName = extractor.getPackageName(allArguments);
			String customContextId = extractor.getCustomContextId();
			String stageId = extractor.getStageId();
			String tenantId = extractor.getTenantId();
			String briefName = omitPath(serviceName);
			t = AppdynamicsAgent.getTransaction();
			// An existing real transaction, such as one opened by the gateway or HTTP dispatch
			// entry points, is kept and only enriched, so nested entry points yield one
			// transaction.
			if (t!=null&&!(t instanceof NoOpTransaction)) {
				getLogger().debug("**JC** - Updating existing transaction for "+serviceName+", "+t.getUniqueIdentifier()+", in thread "+Thread.currentThread().getId());
				getLogger().debug("**JC** - transaction id after setTransactionName "+t.getUniqueIdentifier()+" in thread "+Thread.currentThread().getId());
			}
			else {
				// Takes and clears any correlation id stashed on this thread so the new
				// transaction can continue an upstream one.
				String correlationId = fetchCorrelationId();
				t = AppdynamicsAgent.startTransaction(serviceName, correlationId, "POJO", false);
				getLogger().debug("**JC** - Started new transaction for "+serviceName+", "+t.getUniqueIdentifier()+", in thread "+Thread.currentThread().getId());
			}
			// This runs on both branches, so name, package and context ids are attached whether
			// the transaction is new or reused.
			populateTransactionData (t, briefName, serviceName, customContextId, packageName, stageId, tenantId);
		}
		else if (serviceName.equals("pub.client:http")) {
			// Unlike the publish and JMS branches, this branch checks only for null.
			if (t!=null) {
				// allArguments[2] is treated as the service's input pipeline for this and the
				// following branches.
				String url = (String) idataExtractor.getAttribute(allArguments[2], "url");
				Object headers = idataExtractor.getAttribute(allArguments[2], "headers");
				// When the caller passed no headers document, a new one is created and attached to
				// the input so the correlation header still reaches the outgoing request.
				if (headers==null) {
					headers = idataExtractor.create();
					idataExtractor.putAttribute(allArguments[2], "headers", headers);
				}
				ExitCall exitCall = startExitCall(url);
				// With this exit call open on the thread, HttpContextInterceptor can find it at
				// begin and skip opening its own.
				idataExtractor.putAttribute(headers, "singularityheader", exitCall.getCorrelationHeader());
			}
		}
		else if (serviceName.equals("pub.publish:publish")||serviceName.equals("pub.publish:publishAndWait")) {
			if (t!=null&&!(t instanceof NoOpTransaction)) {
				//store topic name
				String topicName = (String) idataExtractor.getAttribute(allArguments[2], "documentTypeName");
				Object idocument = idataExtractor.getAttribute(allArguments[2], "document");
				// The topic name is used both as a property and as the exit call's name passed to
				// startExitCall.
				HashMap<String,String> properties = new HashMap<>();
				properties.put("topic", topicName);
				ExitCall exitCall = startExitCall(properties, topicName);
				//put correlationId into idocument
				TriggerTools.updatePublishDocWithCorrelationId(idataExtractor, idocument, exitCall.getCorrelationHeader());
			}
		}
		else if (serviceName.equals("pub.jms:send")||serviceName.equals("pub.jms:sendAndWait")) {
			if (t!=null&&!(t instanceof NoOpTransaction)) {
				//store alias and destination names
				String aliasName = (String) idataExtractor.getAttribute(allArguments[2], "connectionAliasName");
				Object jmsMessage = idataExtractor.getAttribute(allArguments[2], "JMSMessage");
				String destination = (String) idataExtractor.getAttribute(allArguments[2], "destinationName");
				HashMap<String,String> properties = new HashMap<>();
				properties.put("alias", aliasName);
				properties.put("destinationName", destination);
				// The connection alias names the exit call, and the alias and destination are
				// recorded as its properties.
				ExitCall exitCall = startExitCall(properties, aliasName);
				//put correlationId into the JMS message
				TriggerTools.updateJMSPublishDocWithCorrelationId(idataExtractor, jmsMessage, exitCall.getCorrelationHeader());
			}
		}
		return t;
	}

	
	private void processServiceEnd (Transaction t, Object[] allArguments) {
		String serviceName = extractor.getServiceName(allArguments);
		getLogger().debug("**JC** - END service "+serviceName+", current id "+AppdynamicsAgent.getTransaction().getUniqueIdentifier()+" in thread "+Thread.currentThread().getId());
		/*
		 * Three cases here: 
		 *   1. anything else - do nothing 
		 *   2. http, publish or JMS call completed - end exit call
		 *   3. top level service execution -  collect exception info and end transaction  
		 */
		if (extractor.isTopLevelService(allArguments)) {
			if (t!=null&&!(t instanceof NoOpTransaction)) {
				String customContextId = extractor.getCustomContextId();
				//use custom business transaction id if any
				if (customContextId!=null) {
					// The custom id is recorded only when it is non-null.
					t.collectData("CUSTOM_TRANSACTION_ID", customContextId, dataScopes);
				}
	
				int status = extractor.getStatus(allArguments);
				//do exception info collection
				if (status!=1) {
					//collect exception
					Throwable e = extractor.getThrownException(allArguments);
					if (e!=null) {
						t.markAsError(e.getMessage());
						// Builds one line per stack frame of the top-level exception only, without
						// causes; for example, two frames give "frameA\nframeB\n".
						String st = "";
						for (StackTraceElement ste : e.getStackTrace()) {
							st += ste.toString()+"\n";
						}
						t.collectData("ERROR_STACK_TRACE", st, dataScopes);
					}
				}
				// The transaction is ended whether this call started it or found it already active
				// at begin.
				t.end();
				getLogger().debug("**JC** - ended transaction for service "+serviceName+", "+t.getUniqueIdentifier()+", in thread "+Thread.currentThread().getId());
			}
		}
		else if (serviceName.equals("pub.client:http")||serviceName.equals("pub.publish:publish")||
				serviceName.equals("pub.publish:publishAndWait")||
				serviceName.equals("pub.jms:send")||serviceName.equals("pub.jms:sendAndWait")) {
			//end exit call
			ExitCall exitCall = AppdynamicsAgent.fetchExitCall(Thread.currentThread());
			// The exit call is fetched from the thread, because the state for these services is
			// the transaction, not the exit call.
			if (exitCall!=null && !(exitCall instanceof NoOpExitCall)) {
				getLogger().debug("**JC** - END exit call for transaction "+t.getUniqueIdentifier()+", "+Thread.currentThread().getId());
				exitCall.end();
			}
		}
	}

	
	private Transaction processTriggerBegin (Object allArguments[]) {
		// allArguments[0] yields the target service name and allArguments[1] is the pipeline
		// searched for a correlation value.
		String serviceName = extractor.getServiceNameForTrigger (allArguments[0]);
		//check if pipeline already has the correlationId for this transaction (e.g., cross process communicated)
		String correlationId = TriggerTools.getCorrelationIdFromPipeline (idataExtractor, allArguments[1]); 
		getLogger().debug("**JC** - correlation id is "+correlationId);
		// A transaction is started unconditionally, even when one is already active on this
		// thread.
		Transaction t = AppdynamicsAgent.startTransaction(serviceName, correlationId, "POJO", false);
		getLogger().debug("**JC** - Started new transaction for trigger to "+serviceName+", "+t.getUniqueIdentifier()+", in thread "+Thread.currentThread().getId());

		return t;
	}
	
	private void processTriggerEnd (Transaction t, Object allArguments[]) {
		// Only a real transaction returned by the begin helper is ended.
		if (t!=null&&!(t instanceof NoOpTransaction)) {
			t.end();
			getLogger().debug("**JC** - ended trigger for "+t.getUniqueIdentifier()+", in thread "+Thread.currentThread().getId());
		}
	}

	private Transaction processJMSTriggerBegin (Object allArguments[]) {
		// Mirrors processTriggerBegin, including the argument positions; the only difference is
		// that the correlation id is not logged.
		String serviceName = extractor.getServiceNameForTrigger (allArguments[0]);
		//check if pipeline already has the correlationId for this transaction (e.g., cross process communicated)
		String correlationId = TriggerTools.getCorrelationIdFromPipeline (idataExtractor, allArguments[1]); 
		Transaction t = AppdynamicsAgent.startTransaction(serviceName, correlationId, "POJO", false);
		getLogger().debug("**JC** - Started new transaction for trigger to "+serviceName+", "+t.getUniqueIdentifier()+", in thread "+Thread.currentThread().getId());

		return t;
	}
	
	private void processJMSTriggerEnd (Transaction t, Object allArguments[]) {
		if (t!=null&&!(t instanceof NoOpTransaction)) {
			t.end();
			getLogger().debug("**JC** - ended trigger for "+t.getUniqueIdentifier()+", in thread "+Thread.currentThread().getId());
		}
	}

	
	private Transaction processHttpRequestBegin (Object httpDispatch) {
		// The request URL becomes the transaction name.
		String serviceName =  extractor.getRequestUrl(httpDispatch);
		//check if the correlationId was passed in the request headers
		Map<String,String> reqHeaders = extractor.getRequestHeaders(httpDispatch);
		// A missing header gives a null correlation id, which startTransaction receives as no
		// upstream transaction.
		String correlationId = reqHeaders.get("singularityheader");
		// Uses the SERVLET entry type, while services and triggers use POJO.
		Transaction t = AppdynamicsAgent.startTransaction(serviceName, correlationId, "SERVLET", false);
		getLogger().debug("**JC** - BEGIN new transaction for http to "+serviceName+", "+t.getUniqueIdentifier()+", in thread "+Thread.currentThread().getId());
		return t;
	}
	
	private void processHttpRequestEnd (Transaction t, Object httpDispatch) {
		// The URL is read before the check and is used only for logging.
		String serviceName =  extractor.getRequestUrl(httpDispatch);
		if (t!=null&&!(t instanceof NoOpTransaction)) {
			
			t.end();
			getLogger().debug("**JC** - END transaction for http to "+serviceName+", "+t.getUniqueIdentifier()+", in thread "+Thread.currentThread().getId());
		}
	}

	
	private Transaction handOffTransaction (Thread thread, Object[] allArguments) {
		Transaction t =  AppdynamicsAgent.getTransaction();
		if (t!=null&&!(t instanceof NoOpTransaction)) {
			Object session = null;
			// The session is the second argument when there are two or more, otherwise the first;
			// for example, init(a, b) gives b and init(a) gives a. A call with no arguments would
			// throw.
			if (allArguments.length >1)
				session = allArguments[1];
			else 
				session = allArguments[0]; 
			//for initiation method, meaning the handoff represents session to be used in startSegment
			getLogger().debug("**JC** - handing of transaction "+t.getUniqueIdentifier()+" / "+session.hashCode()+", in thread "+Thread.currentThread().getId());
			// The same session object must later come back from getSessionFromCircuitBreakerThread
			// for startSegment to resume this transaction.
			t.markHandoff(session);
		}
		// The transaction is returned even when it is a NoOpTransaction; the end hooks do nothing
		// for init methods.
		return t;
	}

	
	private Transaction processAsyncServiceBegin (Object circuitBreakThread) {
		// Used for both circuit-breaker invokeService and service-thread run, whatever the
		// parameter name says.
		Object session = extractor.getSessionFromCircuitBreakerThread(circuitBreakThread);
			//resume the transaction handed off with this session
			Transaction t =  AppdynamicsAgent.startSegment(session);
			getLogger().debug("**JC** - BEGIN segment for transaction "+t.getUniqueIdentifier()+" / "+session.hashCode()+", in thread "+Thread.currentThread().getId());
			return t;
	}

	
	private void processAsyncServiceEnd (Transaction t, Object[] allArguments) {
		if (t!=null&&!(t instanceof NoOpTransaction)) {
			// endSegment, not end, is called here, so the transaction itself stays open past this
			// thread's work.
			t.endSegment();
			getLogger().debug("**JC** - END segment for transaction "+t.getUniqueIdentifier());
		}
	}



}
