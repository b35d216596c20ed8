package com.melnodor.adapter.wombat.mamapub;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import java.util.Set;

/**
 * Publishing side of the Wombat MAMA output adapter. The adapter hands itself in through
 * setAdapter during its own initialization. destroyMamaMsg takes a plain Object, so these
 * signatures never name the MAMA message type. buildDataDictionary reports a failed load either by
 * returning false or by throwing.
 */
public interface MamaPubManager {

    /** Called from 'init' method of main class. */
    void init();

    /** Called from main class 'suspend' method. Stop publishing Wombat Mama messages */
    void suspend();

    /** Called from main class 'resume' method. Resume publishing Wombat Mama messages */
    void resume();

    void postShutdown();

    /** Displays current publishing dictionary */
    void displayDictionary();

    /**
     * Gets and loads Wombat data dictionary
     * @return true if dictionary was successfully loaded
     * @throws StreamBaseException
     */
    boolean buildDataDictionary() throws StreamBaseException;

    /**
     * Validate if Mama adapter supports given schema to publish
     * @param schema StreamBase Schema to be published
     * @param excludedFields Set of predefined fields that are already used within the adapter
     */
    void validatePublishSchema(Schema schema, Set<Schema.Field> excludedFields);

    /**
     * Process Tuples coming from StreamBase, build a message, and send it through Mama.
     * @param tuple Tuple coming from StreamBase
     * @throws StreamBaseException
     */
    void processTuple(Tuple tuple) throws StreamBaseException;

    /**
     * Set adapter. Called back from adapter during initialization
     * @param adapter WombatMamaOutputAdapter
     */
    void setAdapter(WombatMamaOutputAdapter adapter);

    /** Called from main class, destroys MamaMsg */
    void destroyMamaMsg(Object msg);

}
