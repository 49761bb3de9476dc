/*
 * Fixed set of cell kinds a maze can hold; the private constructor limits instances to these seven
 * constants, so they can be compared with ==.
 */
package world.common;

public class Type
{
    private final String m_value;

    public static final Type WALL = new Type("wall");
    public static final Type OPEN = new Type("open");
    public static final Type FLAG = new Type("flag");
    public static final Type BUTTON = new Type("button");
    public static final Type BRIDGE = new Type("bridge");
    public static final Type TRAP = new Type("trap");
    public static final Type ROBOT = new Type("robot");

    private Type(String value)
    {
        m_value = value;
    }

    /**
     * Returns the lowercase label passed in by the constant's declaration.
     */
    public String toString()
    {
        return m_value;
    }
}
