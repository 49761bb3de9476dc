/*
 * Checked exception thrown by World actions, carrying only a message.
 */
package world.common;

public class WorldException extends Exception
{
    public WorldException(String message)
    {
        super(message);
    }
}
