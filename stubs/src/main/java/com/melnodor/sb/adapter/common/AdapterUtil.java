/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb.adapter.common;

import com.melnodor.sb.operator.Operator;

import org.slf4j.Logger;

public class AdapterUtil {
    /** The operator's logger; the level is the host logging configuration's to apply. */
    public static Logger getLogger(Operator operator, Operator.LogLevel level) {
        return operator.getLogger();
    }
}
