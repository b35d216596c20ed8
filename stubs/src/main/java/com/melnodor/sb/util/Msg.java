/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb.util;

import org.slf4j.LoggerFactory;

/** Messages to the host's log. */
public class Msg {
    public static void warn(String message) {
        LoggerFactory.getLogger(Msg.class).warn(message);
    }
}
