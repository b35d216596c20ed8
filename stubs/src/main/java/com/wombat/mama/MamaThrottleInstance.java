// Stands in for the MAMA library: which throttle of a transport a rate applies to.
package com.wombat.mama;

public enum MamaThrottleInstance {
    DEFAULT_THROTTLE
}
