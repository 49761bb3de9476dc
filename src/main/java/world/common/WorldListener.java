/*
 * Listener registered through WorldService.addWorldListener; each of its four callbacks receives a
 * WorldEvent.
 */
package world.common;

import java.util.EventListener;

public interface WorldListener extends EventListener
{
    public void homeDefined(WorldEvent e);
    public void locationUpdated(WorldEvent e);
    public void worldChanged(WorldEvent e);
    public void gameCompleted(WorldEvent e);
}
