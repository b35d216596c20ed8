/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb.internal;

import java.util.List;

/** An enum whose constants may also be named by other strings. */
public interface AltNamedEnum {
    List<String> altNames();
}
