/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;

/** A string property with a fixed list of choices. */
public class EnumPropertyDescriptor extends SBPropertyDescriptor {
    public EnumPropertyDescriptor(String name, Class<?> beanClass, String[] choices) throws IntrospectionException {
        super(name, beanClass);
        setValue("choices", choices);
    }
}
