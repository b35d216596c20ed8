/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;

/** A property whose choices are the constants of a Java enum. */
public class JavaEnumPropertyDescriptor extends SBPropertyDescriptor {
    public JavaEnumPropertyDescriptor(String name, Class<?> beanClass, Class<? extends Enum<?>> enumClass)
            throws IntrospectionException {
        super(name, beanClass);
        setValue("choices", enumClass.getEnumConstants());
    }
}
