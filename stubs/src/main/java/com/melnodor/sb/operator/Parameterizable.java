/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb.operator;

/** Marks an operator whose properties the host sets through its BeanInfo. */
public interface Parameterizable {
}
