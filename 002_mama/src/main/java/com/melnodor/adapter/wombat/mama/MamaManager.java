/*
 * Declares the operations a MAMA handler offers once it is bound to a WombatMamaInputAdapter
 * through setAdapter: init, resume, suspend and postShutdown as lifecycle hooks, processTuple for
 * input tuples by port number, bridge creation, queries on the last error, and loading a
 * MamaDictionary from a file.
 */
package com.melnodor.adapter.wombat.mama;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.wombat.mama.MamaDictionary;

import java.util.Set;

public interface MamaManager {
    public void setAdapter(WombatMamaInputAdapter parent);

    public void init() throws StreamBaseException;

    public void resume();

    public void suspend();

    public void postShutdown();

    public void processTuple(int portNo, Tuple inputTuple) throws StreamBaseException;

    public void createBridges(Set<String> bridgesToCreate);

    public boolean isLastErrorInitialMessageTimeout();

    public boolean isLastErrorRecapTimeout();

    public String getLastErrorText();

    public MamaDictionary loadDictionaryFromFile();
}
