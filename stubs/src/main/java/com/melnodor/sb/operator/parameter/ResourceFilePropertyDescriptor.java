/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;

/** A property that names a resource file. */
public class ResourceFilePropertyDescriptor extends SBPropertyDescriptor {
    public ResourceFilePropertyDescriptor(String name, Class<?> beanClass) throws IntrospectionException {
        super(name, beanClass);
    }
}
