package com.zalnebex.SunCloud.utility;

/**
 * Receives the reply of an HttpAsyncRequest on the main thread: its body, or null when the request
 * failed.
 */
public interface HttpAsyncPostExecuteDelegate {
    void onHttpAsyncPostExecute(String result);
}
