/*
 * Immutable holder of three resource ids that are fixed in the constructor and read back through
 * getters; being Serializable, it can travel as a serialised extra.
 */
package com.solvolor.babymonitor;

import java.io.Serializable;

// One help slide: icon, header and text resource ids
public class TrainingFiller implements Serializable {
    /**
     * A fixed version id keeps serialised copies readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    private final int icon;
    private final int header;
    private final int mainText;

    public TrainingFiller(int icon, int header, int mainText) {
        this.icon = icon;
        this.header = header;
        this.mainText = mainText;
    }

    public int getIcon() {
        return icon;
    }

    public int getHeader() {
        return header;
    }

    public int getMainText() {
        return mainText;
    }
}
