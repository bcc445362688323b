package unnamed;

public final class CounterSet {
    public int first = 0,second = 0,third = 0;
}
