/*
 * Robot contract: started with the World it acts on, then paused, resumed or stopped, and notified
 * of flag capture.
 */
package world.common;

import javax.swing.Icon;

public interface Robot
{
    public void start(World world);
    public void pause();
    public void unpause();
    public void stop();
    public void flagCapturedHandler();
    public Icon getIcon();
    public String toString();
}
