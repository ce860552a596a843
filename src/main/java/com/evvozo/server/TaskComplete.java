/*
 * Callback that hands a finished task's result back with its request id.
 */
package com.evvozo.server;

public interface TaskComplete {
	void onTaskComplete(Object data, int requestId);
}
