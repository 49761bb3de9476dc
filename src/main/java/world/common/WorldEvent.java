/*
 * Event carrying a robot and its grid position before and after a change, passed to the
 * WorldListener callbacks.
 */
package world.common;

import java.util.EventObject;

@SuppressWarnings("nls")
public class WorldEvent extends EventObject
{
    /**
     * -1 marks a coordinate the chosen constructor did not set; the source-only constructor leaves
     * all four at -1 and the robot null.
     */
    private int m_oldCol = -1;
    private int m_oldRow = -1;
    private int m_newCol = -1;
    private int m_newRow = -1;
    private Robot m_robot = null;

    public WorldEvent(Object source)
    {
        super(source);
    }

    /**
     * Sets only the new position and robot, so old column and row stay -1.
     */
    public WorldEvent(Object source, int newCol, int newRow, Robot robot)
    {
        super(source);
        m_newCol = newCol;
        m_newRow = newRow;
        m_robot = robot;
    }

    public WorldEvent(Object source, int oldCol, int oldRow, int newCol, int newRow, Robot robot)
    {
        super(source);
        m_oldCol = oldCol;
        m_oldRow = oldRow;
        m_newCol = newCol;
        m_newRow = newRow;
        m_robot = robot;
    }

    public Robot getRobot()
    {
        return m_robot;
    }
    public int getOldColumn()
    {
        return m_oldCol;
    }
    public int getOldRow()
    {
        return m_oldRow;
    }
    public int getNewColumn()
    {
        return m_newCol;
    }
    public int getNewRow()
    {
        return m_newRow;
    }
}
