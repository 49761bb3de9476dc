package world.common;

import java.awt.Dimension;
import java.net.URL;

/**
 * This interface represents a service interface through which
 * information about a world can be retrieved and manipulated.
 */
public interface WorldService
{
    public Dimension getSize();
    /**
     * Cells are addressed column first, then row, the same order WorldEvent uses.
     */
    public Type getType(int column, int row);
    public void addWorldListener(WorldListener listener);
    public void removeWorldListener(WorldListener listener);
    public void loadMaze(URL url);
    public void register(Robot robot);
    public void startGame();
    public void stopGame(Robot robot);
}
