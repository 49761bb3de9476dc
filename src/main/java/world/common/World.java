/*
 * Declares a single robot's view of its world: queries made relative to a Direction, and actions
 * that throw WorldException on failure.
 */
package world.common;

import java.awt.Dimension;

/**
 * This interface represents a world that a robot can be in
 */
public interface World
{
    /**
     * Fields of an interface are implicitly public, static and final, so these constants are
     * shared by every implementation.
     */
    final int TRAP_COUNT = 3;
    final int TRAP_DELAY_FACTOR = 5000; // 5 sec
    final int MOVE_DELAY_FACTOR = 500; // 500 milli-sec
    final int BRIDGE_DELAY_FACTOR = 10000; // 10 sec
    final int INITIAL_BRIDGE_COUNT = 2;

    public Dimension getSize();
    public Type getType(Direction dir);
    public boolean isMyBridge(Direction dir);
    public boolean isTrappedRobot(Direction dir);
    public int getDistanceToFlag(Direction dir);
    public int getDistanceToButton(Direction dir);
    public void move(Direction dir) throws WorldException;
    public void getFlag() throws WorldException;
    public void pushButton() throws WorldException;
    public void createBridge(Direction dir) throws WorldException;
}
