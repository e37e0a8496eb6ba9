/*
 * A plain mutable holder for a recurrence frequency, a repeat count for that frequency, the
 * counters and flag for a special case, and a list of repeats, each a Long paired with a
 * frequency. It does no computation or validation. Every field is null, 0 or false until a setter
 * runs. The list is stored as given, not copied, so later changes by its owner show through
 * getRepeats.
 */
package ru.pelraro.calendar.entities;

import android.util.Pair;

import java.util.List;

public class CrossResult {
    private Recurrence.Freq freq;
    private int countRepeatsInFreqType;
    private int addCountRepeatsInSpecificCase;
    private int updateAfterRepeatsSpecificCase;
    private boolean specificCase;
    private List<Pair<Long, Recurrence.Freq>> repeats;

    public Recurrence.Freq getFreq() {
        return freq;
    }

    public void setFreq(Recurrence.Freq aFreq) {
        freq = aFreq;
    }

    public int getCountRepeatsInFreqType() {
        return countRepeatsInFreqType;
    }

    public void setCountRepeatsInFreqType(int aCountRepeatsInFreqType) {
        countRepeatsInFreqType = aCountRepeatsInFreqType;
    }

    public int getAddCountRepeatsInSpecificCase() {
        return addCountRepeatsInSpecificCase;
    }

    public void setAddCountRepeatsInSpecificCase(int aAddCountRepeatsInSpecificCase) {
        addCountRepeatsInSpecificCase = aAddCountRepeatsInSpecificCase;
    }

    public void setUpdateAfterRepeatsSpecificCase(int aUpdateAfterRepeatsSpecificCase) {
        updateAfterRepeatsSpecificCase = aUpdateAfterRepeatsSpecificCase;
    }

    public boolean isSpecificCase() {
        return specificCase;
    }

    public void setSpecificCase(boolean isSpecificCase) {
        specificCase = isSpecificCase;
    }

    public List<Pair<Long, Recurrence.Freq>> getRepeats() {
        return repeats;
    }

    public void setRepeats(List<Pair<Long, Recurrence.Freq>> aRepeats) {
        repeats = aRepeats;
    }
}
