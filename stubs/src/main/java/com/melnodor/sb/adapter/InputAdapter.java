/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb.adapter;

import com.melnodor.sb.operator.Operator;

/** An operator that brings data in from outside. */
public abstract class InputAdapter extends Operator {
}
