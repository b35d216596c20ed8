// Stands in for the MAMA library: called once per field by MamaMsg.iterateFields.
package com.wombat.mama;

public interface MamaMsgFieldIterator {
    void onField(MamaMsg msg, MamaMsgField field, MamaDictionary dictionary, Object closure);
}
