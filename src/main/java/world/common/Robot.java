package world.common;

import javax.swing.Icon;

/**
 * A robot receives its World in start and acts only through it.
 */
public interface Robot
{
    public abstract void start(World world);
    public abstract void pause();
    public abstract void unpause();
    public abstract void stop();
    public abstract void flagCapturedHandler();
    public abstract Icon getIcon();
    public abstract String toString();
}
