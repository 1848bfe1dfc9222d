/*
 * Writes a correlation id under the agent's correlation header key into a child document of a
 * message. The child is _env for published documents and properties for JMS messages, and it is
 * created when absent. On the receiving side, the id is read back by scanning every nested
 * document of a trigger's pipeline. All IData access goes through IDataExtractor.
 */
package com.jc.wm.appdynamics.agent.tools;

import com.appdynamics.agent.api.AppdynamicsAgent;

/** Carries the correlation header in a published document's _env or a JMSMessage's properties to the trigger. */
public class TriggerTools {

	private static final String HEADER = AppdynamicsAgent.TRANSACTION_CORRELATION_HEADER;
	private static final String ENVELOPE = "_env";
	private static final String JMS_PROPERTIES = "properties";

	public static void updatePublishDocWithCorrelationId(IDataExtractor extractor, Object document, String correlationId) {
		putIntoChild(extractor, document, ENVELOPE, correlationId);
	}

	public static void updateJMSPublishDocWithCorrelationId(IDataExtractor extractor, Object jmsMessage, String correlationId) {
		putIntoChild(extractor, jmsMessage, JMS_PROPERTIES, correlationId);
	}

	public static String getCorrelationIdFromPipeline(IDataExtractor extractor, Object pipeline) {
		for (Object document : extractor.getDocuments(pipeline)) {
			// _env is checked before properties in each document, and the first non-null header
			// found is returned, so later documents are not examined.
			for (String childName : new String[] {ENVELOPE, JMS_PROPERTIES}) {
				Object child = extractor.getAttribute(document, childName);
				Object correlationId = child!=null ? extractor.getAttribute(child, HEADER) : null;
				if (correlationId!=null)
					return correlationId.toString();
			}
		}
		return null;
	}

	private static void putIntoChild(IDataExtractor extractor, Object document, String childName, String correlationId) {
		Object child = extractor.getAttribute(document, childName);
		// A missing child is created and attached to the document first, so the header put next is
		// stored inside the document.
		if (child==null) {
			child = extractor.create();
			extractor.putAttribute(document, childName, child);
		}
		extractor.putAttribute(child, HEADER, correlationId);
	}
}
