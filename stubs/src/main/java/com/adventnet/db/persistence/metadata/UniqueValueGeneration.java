package com.adventnet.db.persistence.metadata;

/**
 * Stand-in for the framework's UniqueValueGeneration, written for this project from its callers:
 * the name of the generator (a SeqGenState row) that fills a column on insert.
 */
public class UniqueValueGeneration {

    private String generatorName;

    public String getGeneratorName() {
        return generatorName;
    }

    public void setGeneratorName(String generatorName) {
        this.generatorName = generatorName;
    }

    public boolean equals(Object o) {
        return o instanceof UniqueValueGeneration && String.valueOf(generatorName).equals(String.valueOf(((UniqueValueGeneration) o).generatorName));
    }

    public int hashCode() {
        return String.valueOf(generatorName).hashCode();
    }

    public String toString() {
        return generatorName;
    }
}
