package world.common;

import java.awt.Point;

public class Direction
{
    private final String m_name;
    private final int m_dx;
    private final int m_dy;

    public static final Direction NORTH = new Direction("north", 0, -1);
    public static final Direction EAST = new Direction("east", 1, 0);
    public static final Direction SOUTH = new Direction("south", 0, 1);
    public static final Direction WEST = new Direction("west", -1, 0);

    /**
     * Private, so these four constants are the only instances. Rows count down the maze file, so
     * north is one row less.
     */
    private Direction(String name, int dx, int dy)
    {
        m_name = name;
        m_dx = dx;
        m_dy = dy;
    }

    /**
     * Moves p, a column and row, one cell this way.
     */
    public void addToPoint(Point p)
    {
        p.translate(m_dx, m_dy);
    }

    public String toString()
    {
        return m_name;
    }
}
