/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * A property of an operator. As java.beans does, the constructor throws IntrospectionException
 * when the class has no matching getter and setter.
 */
public class SBPropertyDescriptor extends PropertyDescriptor {
    public SBPropertyDescriptor(String name, Class<?> beanClass) throws IntrospectionException {
        super(name, beanClass);
    }

    public SBPropertyDescriptor displayName(String displayName) {
        setDisplayName(displayName);
        return this;
    }

    public SBPropertyDescriptor description(String description) {
        setShortDescription(description);
        return this;
    }

    /** Marks the property as one that may be left unset. */
    public SBPropertyDescriptor optional() {
        setValue("optional", true);
        return this;
    }

    public SBPropertyDescriptor setUIHints(UIHints uiHints) {
        setValue("uiHints", uiHints);
        return this;
    }
}
