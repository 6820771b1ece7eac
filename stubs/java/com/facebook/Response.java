// Stand-in for the Facebook Android SDK, written for this project; not the real SDK.
package com.facebook;

import com.facebook.model.GraphObject;

/** Either a graph object (success) or an error, never both. */
public class Response {
	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(GraphObject graphObject, FacebookRequestError error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	public FacebookRequestError getError() { return error; }
	public GraphObject getGraphObject() { return graphObject; }
}
