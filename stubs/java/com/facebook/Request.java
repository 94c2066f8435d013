/*
 * Stand-in for the Facebook SDK (no Graph server here): a post to "me/feed" is kept in WALL when
 * the session is open and holds publish_actions, and is answered without error; otherwise the
 * answer carries the error. Answers arrive on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request {

	public static final List<Bundle> WALL = Collections.synchronizedList(new ArrayList<Bundle>());

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
	}

	public static Request newMeRequest(final Session session, final GraphUserCallback callback) {
		Request request = new Request(session, "me", null, HttpMethod.GET);
		request.setCallback(new Callback() {
			@Override
			public void onCompleted(Response response) {
				GraphUser user = null;
				if (response.getError() == null) {
					// A fixed name and an empty map, where the SDK fills the user from the Graph
					// answer.
					user = new GraphUser() {
						@Override
						public Map<String, Object> asMap() {
							return new HashMap<String, Object>();
						}

						@Override
						public String getName() {
							return "Facebook user";
						}
					};
				}
				callback.onCompleted(user, response);
			}
		});
		return request;
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	/**
	 * Runs at once on the calling thread and returns nothing, while the SDK runs the request in
	 * the background and returns a RequestAsyncTask.
	 */
	public void executeAsync() {
		final Response response = new Response(execute());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}

	private String execute() {
		boolean open = session != null
				&& (session.getState() == SessionState.OPENED || session.getState() == SessionState.OPENED_TOKEN_UPDATED);
		if (!open) {
			return "(#190) the session is not open";
		}
		if (httpMethod == HttpMethod.POST && "me/feed".equals(graphPath)) {
			if (!session.getPermissions().contains("publish_actions")) {
				return "(#200) the user hasn't authorized the application to perform this action";
			}
			WALL.add(new Bundle(parameters));
		}
		return null;
	}
}
