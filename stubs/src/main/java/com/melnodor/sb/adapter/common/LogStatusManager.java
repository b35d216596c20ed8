/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb.adapter.common;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;

import org.slf4j.Logger;

/** Logs at the level given and, when there is a status port, emits a status tuple on it. */
public class LogStatusManager implements ILogStatusManager {
    private final Logger logger;
    private final StatusPort statusPort;

    public LogStatusManager(Logger logger, StatusPort statusPort, boolean unused) {
        this.logger = logger;
        this.statusPort = statusPort;
    }

    @Override
    public void sendLogAndStatusOutput(Operator.LogLevel level, String action, String object, String message, Throwable t) {
        String line = action + " [" + object + "]: " + message;
        switch (level) {
            case ERROR: logger.error(line, t); break;
            case WARN: logger.warn(line, t); break;
            case INFO: logger.info(line, t); break;
            case DEBUG: logger.debug(line, t); break;
            default: logger.trace(line, t);
        }
        if (statusPort == null) {
            return;
        }
        try {
            Tuple status = statusPort.getSchema().createTuple();
            status.setTimestamp("Time", Timestamp.now());
            status.setString("Level", level.name());
            status.setString("Action", action);
            status.setString("Object", object);
            status.setString("Message", message);
            statusPort.getOperator().sendOutputAsync(statusPort.getPort(), status);
        } catch (StreamBaseException e) {
            logger.warn("Error sending status tuple: " + e.getMessage(), e);
        }
    }
}
