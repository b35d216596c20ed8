/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;

/** A string property with a fixed list of choices. */
public class EnumPropertyDescriptor extends SBPropertyDescriptor {
    private final String[] choices;

    public EnumPropertyDescriptor(String name, Class<?> beanClass, String[] choices) throws IntrospectionException {
        super(name, beanClass);
        this.choices = choices;
    }

    public String[] getChoices() {
        return choices;
    }
}
