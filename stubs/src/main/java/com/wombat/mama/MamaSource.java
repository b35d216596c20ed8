// Stands in for the MAMA library: a transport and a symbol namespace. Publishers and subscribers
// meet on the transport's name, the namespace and the symbol.
package com.wombat.mama;

public class MamaSource {
    private MamaTransport transport;
    private String namespace;

    public void setTransport(MamaTransport transport) { this.transport = transport; }

    public void setSymbolNamespace(String namespace) { this.namespace = namespace; }

    MamaTransport getTransport() { return transport; }

    String getSymbolNamespace() { return namespace; }
}
