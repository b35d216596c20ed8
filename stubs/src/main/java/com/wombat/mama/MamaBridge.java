// Stands in for the MAMA library: a middleware bridge; the in-process bus needs none, so it is a name.
package com.wombat.mama;

public class MamaBridge {
    private final String name;

    MamaBridge(String name) { this.name = name; }

    @Override
    public String toString() { return "MamaBridge[" + name + "]"; }
}
