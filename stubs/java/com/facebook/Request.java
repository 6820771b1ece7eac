// Stand-in for the Facebook Android SDK and the Graph service, written for this project; not the real SDK.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers from a JSON document in the file named by the system property GRAPH_PROPERTY, read
 * anew on every request. The document's keys are graph paths, taken literally ("me",
 * "me/friends", "/fql", "me/feed").
 * <ul>
 * <li>GET answers the path's object; for "/fql" the path's object is keyed by the "q" parameter
 * and the answer is the value under the query.</li>
 * <li>POST adds the parameters plus a new "id" to the path's "data" array, writes the document
 * back and answers {"id": newId}.</li>
 * <li>A missing path or query answers with an error; so does an answer object holding
 * "error": {"code": int, "message": str}, which is reported as given.</li>
 * </ul>
 * The request runs inside executeAsync; only the callback is posted to the main looper.
 */
public class Request {
	public static final String GRAPH_PROPERTY = "facebook.graph";

	private static final int ERROR_NO_SESSION = 401;
	private static final int ERROR_NOT_FOUND = 404;
	private static final int ERROR_DOCUMENT = 500;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle params;
	private final HttpMethod method;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle params, HttpMethod method, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.params = params == null ? new Bundle() : params;
		this.method = method == null ? HttpMethod.GET : method;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				GraphUser user = null;
				if(response.getError() == null)
					user = GraphObject.Factory.create(response.getGraphObject().getInnerJSONObject(), GraphUser.class);
				callback.onCompleted(user, response);
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				List<GraphUser> users = new ArrayList<GraphUser>();
				if(response.getError() == null) {
					JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
					for(int i = 0; data != null && i < data.length(); i++) {
						JSONObject item = data.optJSONObject(i);
						if(item != null)
							users.add(GraphObject.Factory.create(item, GraphUser.class));
					}
				}
				callback.onCompleted(users, response);
			}
		});
	}

	public static void executeBatchAsync(Request... requests) {
		for(Request request : requests)
			request.executeAsync();
	}

	public void executeAsync() {
		final Response response = execute();
		if(callback == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.onCompleted(response);
			}
		});
	}

	private Response execute() {
		if(session == null || !session.isOpened())
			return error(ERROR_NO_SESSION, "No open session for " + method + " " + graphPath);
		try {
			synchronized(Request.class) {
				return answer();
			}
		} catch(Exception e) {
			return error(ERROR_DOCUMENT, "Graph document unusable (" + e + ") for " + method + " " + graphPath);
		}
	}

	private Response answer() throws Exception {
		String fileName = System.getProperty(GRAPH_PROPERTY);
		if(fileName == null)
			return error(ERROR_DOCUMENT, "System property " + GRAPH_PROPERTY + " is not set");
		File file = new File(fileName);
		JSONObject document = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		JSONObject answer = document.optJSONObject(graphPath);
		if(answer == null)
			return error(ERROR_NOT_FOUND, "No graph path '" + graphPath + "'");
		if(answer.has("error"))
			return scriptedError(answer);

		if(method == HttpMethod.GET) {
			if(graphPath.equals("/fql")) {
				String query = params.getString("q");
				answer = answer.optJSONObject(String.valueOf(query));
				if(answer == null)
					return error(ERROR_NOT_FOUND, "No fql query '" + query + "'");
				if(answer.has("error"))
					return scriptedError(answer);
			}
			return new Response(GraphObject.Factory.create(answer, GraphObject.class), null);
		}

		String id = UUID.randomUUID().toString();
		JSONObject entry = new JSONObject();
		for(String key : params.keySet())
			entry.put(key, JSONObject.wrap(params.get(key)));
		entry.put("id", id);
		if(!answer.has("data"))
			answer.put("data", new JSONArray());
		answer.getJSONArray("data").put(entry);
		Files.write(file.toPath(), document.toString(2).getBytes(StandardCharsets.UTF_8));

		JSONObject result = new JSONObject();
		result.put("id", id);
		return new Response(GraphObject.Factory.create(result, GraphObject.class), null);
	}

	private static Response scriptedError(JSONObject answer) {
		JSONObject error = answer.optJSONObject("error");
		if(error == null)
			return error(ERROR_DOCUMENT, "Malformed scripted error: " + answer.opt("error"));
		return error(error.optInt("code"), error.optString("message"));
	}

	private static Response error(int code, String message) {
		return new Response(null, new FacebookRequestError(code, message));
	}
}
