// Stands in for the MAMA library: the latest value of each field of the messages applied to it.
package com.wombat.mama;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MamaFieldCache {
    private final Map<Integer, MamaFieldCacheField> fields = new LinkedHashMap<>();

    /**
     * Does nothing in this stub, unlike OpenMAMA, where create sets up the native field cache that
     * apply then fills.
     */
    public void create() {}

    /** Keeps each field as the MamaFieldCacheField subclass of its type in msg; closure is unused. */
    public void apply(MamaMsg msg, MamaDictionary dictionary, Object closure) {
        for (MamaMsg.F f : msg.fieldList()) {
            MamaFieldCacheField c = fields.get(f.fid());
            if (c == null || c.getDescriptor().getType() != f.type()) {
                MamaFieldDescriptor known = dictionary == null ? null : dictionary.getFieldByFid(f.fid());
                String name = f.name() != null ? f.name() : known == null ? null : known.getName();
                c = MamaFieldCacheField.of(new MamaFieldDescriptor(f.fid(), f.type(), name));
                fields.put(f.fid(), c);
            }
            c.value = f.value();
        }
    }

    /** The cached fields (MamaFieldCacheField), in the order first applied. */
    public Iterator<MamaFieldCacheField> getIterator() { return fields.values().iterator(); }
}
