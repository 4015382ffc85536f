/*
 * An unordered pair of objects: (a, b) equals (b, a). The XOR hash is symmetric, so equal pairs
 * get equal hashes. Null elements make equals and hashCode throw NullPointerException.
 */
package util;

public class Pair
{
    private Object _1st;
    private Object _2nd;

    /**
     * Copies the element references, not the elements themselves.
     */
    public Pair(Pair arg)
    {
        _1st = arg.get1st();
        _2nd = arg.get2nd();
    }
    
    public Pair(Object arg1, Object arg2)
    {
        _1st = arg1;
        _2nd = arg2;
    }

    public Object get1st()
    {
        return _1st;
    }
    
    public Object get2nd()
    {
        return _2nd;
    }
    
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (!(obj instanceof Pair))
            return false;
        Pair that = (Pair)obj;
        return (_1st.equals(that._1st) && _2nd.equals(that._2nd))
            || (_1st.equals(that._2nd) && _2nd.equals(that._1st));
    }
    
    public int hashCode()
    {
        // A pair of two equal elements always hashes to 0.
        return _1st.hashCode() ^ _2nd.hashCode();
    }
}
