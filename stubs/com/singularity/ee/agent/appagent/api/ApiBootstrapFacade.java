/*
 * Stand-in for the AppDynamics Java agent, which agent-api looks up by this name: one BT per thread, exit calls
 * stashed per object, handoffs and segments, collected data and errors, and the ended BTs in ENDED.
 */
package com.singularity.ee.agent.appagent.api;

import com.appdynamics.agent.api.*;
import com.appdynamics.agent.api.bootstrap.IApiBootstrapFacade;
import com.appdynamics.agent.api.bootstrap.IApiTransactionDelegate;
import com.appdynamics.agent.api.bootstrap.NoOpTransactionDelegate;
import com.appdynamics.agent.api.impl.NoOpTransaction;
import com.appdynamics.apm.appagent.api.DataScope;

import java.net.URL;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApiBootstrapFacade implements IApiBootstrapFacade {

	public static final List<BT> ENDED = new CopyOnWriteArrayList<>();

	private static final ThreadLocal<BT> CURRENT = new ThreadLocal<>();
	private static final Map<Object, Exit> STASHED = new ConcurrentHashMap<>();
	private static final Map<Object, BT> HANDOFFS = new ConcurrentHashMap<>();
	private static int ids;

	public static ApiBootstrapFacade getInstance() {
		return new ApiBootstrapFacade();
	}

	/**
	 * Answers true for any API level, while the real agent reports whether it supports the level
	 * asked for.
	 */
	public boolean isAgentCompatible(int apiLevel) {
		return true;
	}

	public MetricPublisher getMetricPublisher() {
		return null;
	}

	public EventPublisher getEventPublisher() {
		return null;
	}

	public IApiTransactionDelegate getTransactionDelegate() {
		return new NoOpTransactionDelegate() {
			public Transaction getTransaction() {
				return CURRENT.get()!=null ? CURRENT.get() : new NoOpTransaction();
			}

			public Transaction startApiTransaction(String name, String correlationHeader, String entryType, boolean isAsync) {
				CURRENT.set(new BT(name + " " + entryType, correlationHeader));
				return CURRENT.get();
			}

			public ExitCall fetchExitCall(Object holder) {
				return STASHED.get(holder);
			}

			public Transaction startSegment(Object handoff) {
				BT bt = HANDOFFS.remove(handoff);
				if (bt==null)
					return new NoOpTransaction();
				CURRENT.set(bt);
				return bt;
			}
		};
	}

	public static class BT implements Transaction {
		/** name is "name entryType" */
		public final String id = "bt" + ++ids, name, continued;
		public final Map<String, String> data = Collections.synchronizedMap(new LinkedHashMap<>());
		public final List<Exit> exitCalls = new CopyOnWriteArrayList<>();
		public final List<String> segments = new CopyOnWriteArrayList<>();
		public String error;

		BT(String name, String continued) {
			this.name = name;
			this.continued = continued;
		}

		public void end() {
			if (CURRENT.get()==this)
				CURRENT.remove();
			if (!ENDED.contains(this))
				ENDED.add(this);
		}

		public ExitCall startExitCall(Map<String, String> properties, String displayName, String exitType, boolean isAsync) {
			Exit exit = new Exit(exitType + " '" + displayName + "' " + properties, "appId=demo*btId=" + id + "*exitGuid=" + (exitCalls.size() + 1));
			exitCalls.add(exit);
			return exit;
		}

		public void markHandoff(Object handoff) {
			HANDOFFS.put(handoff, this);
		}

		public void markAsError(String message) {
			error = message;
		}

		public void endSegment() {
			if (CURRENT.get()==this) {
				CURRENT.remove();
				segments.add(Thread.currentThread().getName());
			}
		}

		public String getUniqueIdentifier() {
			return id;
		}

		/**
		 * Ignores the scopes and keeps only the latest value per key, while the real agent sends
		 * the data only to the snapshot or analytics scopes given.
		 */
		public void collectData(String key, String value, Set<DataScope> scopes) {
			data.put(key, value);
		}

		public String toString() {
			return id + " " + name + ", continuing " + continued + ", error " + error + ", data " + data + ", exit calls " + exitCalls + ", segments on " + segments;
		}

		// not used by the plug-in
		public ExitCall startExitCall(String displayName, String exitType, String identifier, boolean isAsync) { return null; }
		/**
		 * Returns null here, while the real agent starts and returns an HTTP exit call.
		 */
		public ExitCall startHttpExitCall(Map<String, String> properties, URL url, boolean isAsync) { return null; }
		public boolean isAsyncTransaction() { return false; }
		public void close() {}
		public Map<String, String> getEumMetadata() { return null; }
	}

	public static class Exit implements ExitCall {
		public final String call, correlationHeader;
		public boolean ended;

		Exit(String call, String correlationHeader) {
			this.call = call;
			this.correlationHeader = correlationHeader;
		}

		public String getCorrelationHeader() {
			return correlationHeader;
		}

		public void stash(Object holder) {
			STASHED.put(holder, this);
		}

		public void end() {
			ended = true;
			STASHED.values().remove(this);
		}

		public String toString() {
			return call + (ended ? "" : " not ended");
		}
	}
}
