/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb.adapter.common;

import com.melnodor.sb.operator.Operator;

/** Logs an event and reports it on the status port. */
public interface ILogStatusManager {
    void sendLogAndStatusOutput(Operator.LogLevel level, String action, String object, String message, Throwable t);
}
