/*
 * Holds three public integer counters, each starting at zero.
 */
package unnamed;

public final class CounterSet {
    public int eulaAccepted = 0,updateAccepted = 0,needsUpdate = 0;
}
