/* Stand-in for the host engine's API: a plain replacement with the members that the adapters call. */
package com.melnodor.sb.operator.parameter;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;

/**
 * A property of an operator. As java.beans does, the constructor throws IntrospectionException
 * when the class has no matching getter and setter.
 */
public class SBPropertyDescriptor extends PropertyDescriptor {
    private boolean optional;
    private UIHints uiHints = UIHints.create();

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

    public SBPropertyDescriptor optional() {
        this.optional = true;
        return this;
    }

    public boolean isOptional() {
        return optional;
    }

    public SBPropertyDescriptor setUIHints(UIHints uiHints) {
        this.uiHints = uiHints;
        return this;
    }

    public UIHints getUIHints() {
        return uiHints;
    }
}
