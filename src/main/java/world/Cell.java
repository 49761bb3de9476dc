package world;

import world.common.Robot;
import world.common.Type;

/**
 * The class <TT>Cell</TT> describes the contents of an individual
 * cell in the maze. This is used internally to store contents about
 * the state of the game for a particular maze cell, such as the
 * location of flags, buttons, walls, open areas, etc.
 *
 */
class Cell {
	private Type m_actualMazeCell = null;
	private Robot m_homeOwner = null;
	private Type m_contents = null;
	private Robot m_trapped = null;
	private Robot m_occupant = null;
	private Robot m_bridgeOwner = null;
	
	/**
	 * Constructs a new cell containing the specified type.
	 * Contents can be later added, which may cause the contents to change.
	 *
	 * @param contents The type of element in the cell.
	 */
	public Cell(Type contents) {
		// This base type is never changed afterwards; later contents and occupants only override
		// it in getType.
		m_actualMazeCell = contents;
	}
	
	/**
	 * Returns the home owner, if any.
	 * @return The home owner, if any.
	 */	
	public Robot getHomeOwner() { return m_homeOwner; }
	
	/**
	 * Sets the home owner for this cell. Only one robot can be defined
	 * as the home owner for any given cell.
	 *
	 * @param robot The home owner for this cell.
	 */
	public void setHomeOwner(Robot robot) { 
		m_homeOwner = robot;
	}
	
	/**
	 * Return the type of cell. An occupying robot takes precedence,
	 * then the contents, and finally the actual maze cell type if no
	 * contents are in the cell.
	 */
	public Type getType() {
		// a robot occupies the cell
		if (m_occupant != null) {
			// An occupying robot hides whatever lies beneath, so a robot standing on a flag,
			// button or bridge reads as ROBOT. A trapped robot is not an occupant, so its trap
			// still reads as TRAP.
			return Type.ROBOT;
		}
		
		// contents were placed on the cell, return them
		if (m_contents != null) {
			return m_contents;
		}
		
		// no robot and no contents, return original
		return m_actualMazeCell;
	}
	
	
	/**
	 * Sets the contents of the cell. This is the only way to change
	 * the contents of a cell, which no longer makes the original
	 * maze cell type of importance. Everything after that is meant
	 * to be ephemeral, in the case of robots, and permanent, in the
	 * case of other objects (bridges, traps, flags, etc.).
	 *
	 * @param contents The new contents of the cell.
	 */
	public void setContents(Type contents) {
		// Passing null clears the contents and makes getType fall back to the type given to the
		// constructor.
		m_contents = contents;
	}
	
	/**
	 * Sets the robot occupying the cell. If set to
	 * <TT>null</TT>, then no robot occupies the cell.
	 */
	public void setOccupant(Robot occupant) {
		m_occupant = occupant;
	}
	
	/**
	 * Returns <TT>true</TT> if the cell is trapping a robot.
	 *
	 * @return <TT>true</TT> if the cell contains a trapped robot.
	 */
	public boolean isTrapped() {
		return m_trapped != null;
	}
	
	/**
	 * Returns <TT>true</TT> if the specified robot was trapped
	 * in this cell.
	 *
	 * @return <TT>true</TT> if the cell contains the specified robot.
	 */
	public boolean isTrapped(Robot trapped) {
		// Compares by identity. Passing null returns true exactly when no robot is trapped here.
		return m_trapped == trapped;
	}
		
	
	/**
	 * Sets the trapped robot for this cell. If set to
	 * <TT>null</TT>, then no robot is trapped.
	 */
	public void setTrapped(Robot robot) {
		m_trapped = robot;
	}
	
	/**
	 * Returns <TT>true</TT> if the specified robot is the bridge
	 * owner for this cell. This is used primarily to determine
	 * if the robot can use the bridge to go on to a different
	 * maze cell.
	 *
	 * @param robot The robot that is trying to determine whether or not it owns a bridge on this cell.
	 */
	public boolean isBridgeOwner(Robot robot) {
		// Compares by identity, so passing null returns true when no bridge has been built on this
		// cell.
		return robot == m_bridgeOwner;
	}
	
	/**
	 * Sets the bridge owner for this cell. A <TT>null</TT> bridge owner
	 * means that no bridge has been built.
	 *
	 * @param robot The robot that can use this bridge, or <TT>null</TT> to reset the bridge.
	 */
	public void setBridgeOwner(Robot robot) {
		m_bridgeOwner = robot;
	}
}
