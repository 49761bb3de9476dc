package world;

import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Random;
import java.util.StringTokenizer;

import javax.swing.event.EventListenerList;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

import world.common.Direction;
import world.common.Robot;
import world.common.Type;
import world.common.World;
import world.common.WorldEvent;
import world.common.WorldException;
import world.common.WorldListener;
import world.common.WorldService;

/**
 * <p>Implementation of the world service.</p>
 * 
 */
public class WorldServiceActivator implements BundleActivator, WorldService {
    /**
     * <p>List of all listeners for world events.</p>
     */
    private EventListenerList m_listenerList = new EventListenerList();

    /**
     * <p>Random number generator.</p>
     */
    private Random m_random = new Random();

    /**
     * <p>Registration map for robots.</p>
     */
    private HashMap m_robotRegMap = new HashMap();

    /**
     * <p>Storage for actual robots objects.</p>
     */
    private Robot[] m_players = null;

    /**
     * <p>All the robots' starting positions.</p>
     */
    private Point[] m_homes = null;

    /**
     * <p>Representation of the maze composed of cell.</p>
     */
    private Cell[][] m_maze = null;

    /**
     * <p>Indicates whether the game is running or not.</p>
     */
    private boolean m_running = false;

    /**
     * <p>Array of all robot positions.</p>
     */
    private Point[] m_robotPositions = null;

    /**
     * <p>Array representing the positions of all of the traps.</p>
     */
    private Point[] m_trapPositions = null;

    /**
     * <p>Location of the flag in the maze.</p>
     */
    private Point m_flagPosition = null;

    /**
     * <p>Location of the button in the maze.</p>
     */
    private Point m_buttonPosition = null;

    /**
     * <p>Robot that has captured the flag.</p>
     */
    private int m_flagCaptured = -1;

    /**
     * <p>Time flag - not time for moving if this flag is <tt>true</tt></p>
     */
    private boolean m_isEarthQuake = false;

    /**
     * <p>Number of bridges that the robots are allowed to build</p>
     */
    private int bridgeCount = World.INITIAL_BRIDGE_COUNT;

    /**
     * <p>Starts the world Bundle and loads the default maze.</p>
     *
     * @param context Context information for bundle.
     * @return void
     */
    public synchronized void start(BundleContext context) {
        //
        // Load a default maze and register the service.
        //
        loadMaze(getClass().getResource("default.maze"));
        // Registered only after loadMaze has run, so the first consumer to find the service finds
        // the default maze already loaded.
        context.registerService("world.common.WorldService", this, null);
    }

    /**
     * <p>Stops the world bundle.</p>
     *
     * @param context Context information for bundle.
     * @return void
     */
    public void stop(BundleContext context) {
        // do nothing
    }

    /**
     * <p>Gets the size of the maze.</p>
     *
     * @return The size of the maze.
     */
    public synchronized Dimension getSize() {
        if (m_maze == null) {
            return new Dimension(0, 0);
        }
        // Width is the column count of the first row and height is the row count. With a maze of
        // zero rows, m_maze[0] throws.
        return new Dimension(m_maze[0].length, m_maze.length);
    }

    /**
     * <p>Gets the type of maze cell at the specified coordinate.</p>
     *
     * @param x Horizontal coordinate of cell.
     * @param y Vertical coordinate of cell.
     * @return The specified maze cell type.
     */
    public synchronized Type getType(int x, int y) {
        // Coordinates at or past the right or bottom edge give null instead of throwing.
        if ((y >= m_maze.length) || (x >= m_maze[0].length)) {
            return null;
        }
        return (m_maze[y][x].getType());
    }

    /**
     * <p>Adds a world event listener interested in various world events
     * by invoking one of the methods in its interface.</p>
     *
     * @param l The world event listener to add to the list.
     * @return void
     * @see world.common.WorldListener
     */
    public void addWorldListener(WorldListener l) {
        // Listeners are stored under the WorldListener Class object, which the fire methods
        // compare against.
        m_listenerList.add(WorldListener.class, l);
    }

    /**
     * <p>Removes a world event listener from the list.</p>
     *
     * @param l The world event listener to remove from the list.
     * @return void
     * @see world.common.WorldListener
     */
    public void removeWorldListener(WorldListener l) {
        m_listenerList.remove(WorldListener.class, l);
    }

    /**
     * <p>Loads a maze from a maze file.</p>
     *
     * @param url URL pointing to a maze file.
     * @return void
     */
    public synchronized void loadMaze(URL url) {
        //
        // If the game is running we cannot change
        // the maze, so just return.
        //
        if (m_running) {
            // The maze cannot be swapped while a game is running, so the call is silently ignored.
            return;
        }
        //
        // Parse the maze information.
        //
        InputStream is = null;
        BufferedReader br = null;
        try {
            int rows;
            int cols;
            StringTokenizer tok = null;
            int ch;
            //
            // Open the URL.
            //
            is = url.openConnection().getInputStream();
            br = new BufferedReader(new InputStreamReader(is));
            //
            // Get the size of the maze
            //
            tok = new StringTokenizer(br.readLine());
            // The first line holds the row count, then the column count, separated by whitespace.
            rows = Integer.valueOf(tok.nextToken()).intValue();
            cols = Integer.valueOf(tok.nextToken()).intValue();
            //
            // Create the maze.
            //
            Cell[][] maze = new Cell[rows][];
            for (int i = 0; i < maze.length; i++) {
                maze[i] = new Cell[cols];
            }
            //
            // Read in all of the cells.
            //
            for (int i = 0; i < maze.length; i++) {
                tok = new StringTokenizer(br.readLine());
                for (int j = 0; j < maze[i].length; j++) {
                    // Each following line holds one integer per column: 1 makes a wall, any other
                    // value an open cell. Extra tokens are ignored. A short line or a non-number
                    // throws an unchecked exception that is not caught here.
                    ch = Integer.valueOf(tok.nextToken()).intValue();
                    maze[i][j] = new Cell((ch == 1) ? Type.WALL : Type.OPEN);
                }
            }
            // Only a maze read whole replaces the current one.
            m_maze = maze;
        } catch (IOException ex) {
            // Read errors are only logged, and the finally block still notifies listeners that the
            // world changed.
            System.err.println("WorldActivator: " + ex);
        } finally {
            //
            // Make sure all streams are closed.
            //
            try {
                if (br != null) {
                    br.close();
                }
                if (is != null) {
                    is.close();
                }
            } catch (IOException ex) {
                System.err.println("WorldActivator: " + ex);
            }
            //
            // Notify any listeners.
            //
            fireWorldChanged(new WorldEvent(this));
        }
        return;
    }

    /**
     * <p>Allows a robot to register.</p>
     *
     * @param robot Robot registering.
     * @return void
     */
    public synchronized void register(Robot robot) {
        // Keyed by the robot itself, so registering the same robot again keeps a single entry.
        m_robotRegMap.put(robot, robot);
    }

    /**
     * <p>Starts the game.</p>
     *
     * @return void
     */
    public synchronized void startGame() {
        //
        // If we are running, then don't start the game.
        //
        if (m_running) {
            return;
        }
        //
        // Check to make sure that we have some robots.
        //
        if (m_robotRegMap.size() == 0) {
            return;
        }
        //
        // Now we can say that the game is running,
        // since all is well so far.
        //
        m_running = true;
        //
        // Clear what the last game left on the maze.
        //
        m_flagCaptured = -1;
        bridgeCount = World.INITIAL_BRIDGE_COUNT;
        for (int i = 0; i < m_maze.length; i++) {
            for (int j = 0; j < m_maze[i].length; j++) {
                Cell c = m_maze[i][j];
                c.setContents(null);
                c.setOccupant(null);
                c.setTrapped(null);
                c.setHomeOwner(null);
                c.setBridgeOwner(null);
            }
        }
        //
        // Set up our player list.
        //
        m_players = new Robot[m_robotRegMap.size()];
        // HashMap gives no defined order, so a robot's index, its id from here on, need not match
        // registration order.
        m_players = (Robot[]) m_robotRegMap.values().toArray(m_players);
        m_homes = new Point[m_players.length];
        m_robotPositions = new Point[m_players.length];
        //
        // Place the robots.
        //
        for (int i = 0; i < m_players.length; i++) {
            // Each chosen cell is made a home and occupied at once, so later draws skip it.
            Point p = findRandomOpenCell();
            m_homes[i] = p;
            // A separate Point, so the home and the live position never share an object.
            m_robotPositions[i] = new Point(p);
            Cell c = m_maze[p.y][p.x];
            c.setHomeOwner(m_players[i]);
            c.setOccupant(m_players[i]);
            fireHomeDefined(new WorldEvent(this, p.x, p.y, m_players[i]));
        }
        //
        // Place the traps.
        //
        m_trapPositions = new Point[World.TRAP_COUNT];
        for (int i = 0; i < World.TRAP_COUNT; i++) {
            Point p = findRandomOpenCell();
            m_maze[p.y][p.x].setContents(Type.TRAP);
            m_trapPositions[i] = p;
            fireLocationUpdated(
                    new WorldEvent(this, p.x, p.y, null));
        }
        //
        // Place the flag (only one for now).
        //
        Point p = findRandomOpenCell();
        m_maze[p.y][p.x].setContents(Type.FLAG);
        fireLocationUpdated(
                new WorldEvent(this, p.x, p.y, null));
        m_flagPosition = p;
        //
        // Place the button (only one for now).
        //
        p = findRandomOpenCell();
        m_maze[p.y][p.x].setContents(Type.BUTTON);
        fireLocationUpdated(
                new WorldEvent(this, p.x, p.y, null));
        m_buttonPosition = p;
        //
        // Now we're ready to kick off the robots.
        //
        for (int i = 0; i < m_players.length; i++) {
            // Each robot gets its own view bound to index i, the id used for m_players, m_homes
            // and m_robotPositions.
            m_players[i].start(new WorldImpl(i));
        }

        System.out.println("Game started.");
    }

    /**
     * <p>Stops the current game if it is running.</p>
     *
     * @return void
     */
    public synchronized void stopGame(Robot winner) {
        // Ignored when no game runs. Otherwise robots are stopped before listeners hear of the
        // end.
        if (!m_running) {
            return;
        }
        //
        // Indicate that it is not running and stop the robots.
        //
        m_running = false;
        for (int i = 0; i < m_players.length; i++) {
            m_players[i].stop();
        }
        //
        // Notify listeners that the world has completed.
        //
        fireGameCompleted(new WorldEvent(this, -1, -1, winner));
    }

    /**
     * <p>Find a random open maze cell.</p>
     *
     * @return A random open maze cell.
     */
    private Point findRandomOpenCell() {
        int row, col;
        Cell cell;
        do {
            // Draws until it finds a cell that reads OPEN and has no home owner; if none exists,
            // the loop never ends. Cells holding a robot, trap, flag, button or bridge never read
            // OPEN.
            row = m_random.nextInt(getSize().height);
            col = m_random.nextInt(getSize().width);
            cell = m_maze[row][col];
        } while ((cell.getType() != Type.OPEN) ||
                (cell.getHomeOwner() != null));

        // Point takes x first: the column, then the row.
        return new Point(col, row);
    }

    /**
     * <p>Notifies listeners of a robot home assignment.</p>
     *
     * @param e Event containing the home location and owner.
     * @return void
     */
    private void fireHomeDefined(WorldEvent e) {
        Object[] listeners = m_listenerList.getListenerList();
        // getListenerList returns a flat array of class and listener pairs. i steps by two from
        // the last pair, and i + 1 holds the listener, so listeners are called in reverse order of
        // addition.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == WorldListener.class) {
                ((WorldListener) listeners[i + 1]).homeDefined(e);
            }
        }
    }

    /**
     * <p>Notifies listeners of a robot location update.</p>
     *
     * @param e Event containing the location update information.
     * @return void
     */
    private void fireLocationUpdated(WorldEvent e) {
        Object[] listeners = m_listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == WorldListener.class) {
                ((WorldListener) listeners[i + 1]).locationUpdated(e);
            }
        }
    }

    /**
     * <p>Notifies listeners of a world update.</p>
     *
     * @param e Event to nofity listeners of.
     * @return void
     */
    private void fireWorldChanged(WorldEvent e) {
        Object[] listeners = m_listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == WorldListener.class) {
                ((WorldListener) listeners[i + 1]).worldChanged(e);
            }
        }
    }

    /**
     * <p>Notifies listeners that the game has ended.</p>
     *
     * @param e Event to nofity listeners of.
     * @return void
     */
    private void fireGameCompleted(WorldEvent e) {
        Object[] listeners = m_listenerList.getListenerList();
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == WorldListener.class) {
                ((WorldListener) listeners[i + 1]).gameCompleted(e);
            }
        }
    }

    /**
     * <p>Calls all the robots' flag captured handlers if the
     * game is running.</p>
     *
     * @return void
     */
    private void callFlagCapturedHandlers() {
        //
        // If the game is not running, then do nothing.
        //
        if (!m_running) {
            return;
        }
        //
        // Call each robot's handler.
        //
        for (int i = 0; i < m_players.length; i++) {
            m_players[i].flagCapturedHandler();
        }
    }


    ///////////////////////////////////////////////////////////
    //    Functionality Specific to Robotic Controllers      //
    ///////////////////////////////////////////////////////////

    private Type getType(int rid, Direction dir) {
        // if earthquake, don't allow unauthorized stuff
        if (m_isEarthQuake) {
            // During an earthquake every probe gives a neutral answer: null, false or -1.
            return null;
        }
        //
        // Get the maze cell type in the specified direction.
        //
        Point p = new Point(m_robotPositions[rid]);
        // Works on a copy, so probing a neighbour leaves the robot's stored position unchanged.
        dir.addToPoint(p);
        if ((p.y >= m_maze.length) || (p.x >= m_maze[0].length)) {
            return null;
        }
        Type type = m_maze[p.y][p.x].getType();
        //
        // A trap that holds no robot is reported as an open cell.
        //
        if (type.equals(Type.TRAP) &&
                !m_maze[p.y][p.x].isTrapped()) {
            type = Type.OPEN;
        }
        return type;
    }

    private boolean isMyBridge(int rid, Direction dir) {
        // if earthquake, don't allow unauthorized stuff
        if (m_isEarthQuake) {
            return false;
        }
        //
        // Get the maze cell type in the specified direction.
        //
        Point p = new Point(m_robotPositions[rid]);
        dir.addToPoint(p);
        if ((p.y >= m_maze.length) || (p.x >= m_maze[0].length)) {
            return false;
        }
        return m_maze[p.y][p.x].isBridgeOwner(m_players[rid]);
    }

    private boolean isTrappedRobot(int rid, Direction dir) {
        // if earthquake, don't allow unauthorized stuff
        if (m_isEarthQuake) {
            return false;
        }
        //
        // Get the maze cell type in the specified direction.
        //
        Point p = new Point(m_robotPositions[rid]);
        dir.addToPoint(p);
        if ((p.y >= m_maze.length) || (p.x >= m_maze[0].length)) {
            return false;
        }
        return m_maze[p.y][p.x].isTrapped();
    }

    private int getDistanceToFlag(int rid, Direction dir) {
        // if earthquake, don't allow unauthorized stuff
        if (m_isEarthQuake) {
            return -1;
        }
        //
        // If the flag is captured, return -1.
        //
        if (m_flagCaptured >= 0) {
            // Once any robot holds the flag, every robot gets -1.
            return -1;
        }
        //
        // Calculate the distance.
        //
        Point p = new Point(m_robotPositions[rid]);
        dir.addToPoint(p);
        // Manhattan distance from the neighbouring cell in dir, not from the robot itself. From
        // (2, 3) to a flag at (5, 1) it is 3 + 2 = 5.
        return getDistance(p, m_flagPosition);
    }

    private int getDistanceToButton(int rid, Direction dir) {
        // if earthquake, don't allow unauthorized stuff
        if (m_isEarthQuake) {
            return -1;
        }

        //
        // Calculate the distance.
        //
        Point p = new Point(m_robotPositions[rid]);
        dir.addToPoint(p);
        return getDistance(p, m_buttonPosition);
    }

    private void move(int rid, Direction dir) throws WorldException {
        // if earthquake, don't allow unauthorized stuff
        if (m_isEarthQuake) {
            return;
        }

        // At most one of these is set by the checks below.
        boolean move = false;
        boolean trapped = false;

        Point p = new Point(m_robotPositions[rid]);
        dir.addToPoint(p);

        Point old = m_robotPositions[rid];

        // The outermost ring counts as outside the field. In a 10 by 10 maze, only rows and
        // columns 1 to 8 can be entered. Nothing has been changed when this exception is thrown.
        if ((p.y >= m_maze.length - 1) || (p.x >= m_maze[0].length - 1) ||
                (p.y <= 0) || (p.x <= 0)) {
            //
            // We cannot have gone out of the world.
            //
            throw new WorldException("Out of field");
        } else {
            Cell newCell = m_maze[p.y][p.x];
            // For a trapped robot this is the trap cell, since its position was moved there when
            // it was caught.
            Cell currentCell = m_maze[old.y][old.x];

            //
            // If we are trapped, wait as long as a robot
            // occupies the current square.
            //
            if (currentCell.isTrapped(m_players[rid])) {
                synchronized (currentCell) {

                    // The condition is re-checked after every wake-up, so a notifyAll for a cell
                    // that is still occupied only sends the robot back to waiting.
                    while (currentCell.getType().equals(Type.ROBOT)) {
                        try {
                            currentCell.wait();
                        } catch (InterruptedException iex) {
                            System.out.println("Robot " + rid + " was interrupted in a Trap");
                            return;
                        }
                    }
                }
            }

            // The target cell's monitor is held from the type check until the occupant is set, so
            // two robots moving onto the same cell cannot both pass the ROBOT check.
            synchronized (newCell) {
                // An earthquake may have sent this robot home while it waited; then it stays there.
                if (m_isEarthQuake || !old.equals(m_robotPositions[rid])) {
                    return;
                }
                //
                // If it is a wall, then throw an exception.
                //
                if (newCell.getType().equals(Type.WALL)) {
                    throw new WorldException("There is a wall!");
                } else if (newCell.getType().equals(Type.ROBOT)) {
                    //
                    // If it is a robot, then throw an exception.
                    //
                    throw new WorldException("There is a another Robot!");
                } else if ((newCell.getType().equals(Type.OPEN)) ||
                        (newCell.getType().equals(Type.FLAG)) ||
                        (newCell.getType().equals(Type.BUTTON))) {
                    //
                    // We can move, so leave the current square
                    // and occupy the new one.
                    //
                    handleTrapProblems(currentCell, rid);
                    newCell.setOccupant(m_players[rid]);
                    move = true;
                } else if (newCell.getType().equals(Type.BRIDGE)) {
                    //
                    // If it is a bridge, then check to see if
                    // we own the bridge. If not, then throw
                    // an exception.
                    //
                    if (!newCell.isBridgeOwner(m_players[rid])) {
                        throw new WorldException("This is a bridge. But not yours");
                    }
                    // it was our bridge, so we can move

                    handleTrapProblems(currentCell, rid);

                    newCell.setOccupant(m_players[rid]);
                    move = true;

                } else if (newCell.getType().equals(Type.TRAP)) {
                    //
                    // If a robot is already trapped here, we simply
                    // occupy the cell. Otherwise we get trapped.
                    //
                    if (newCell.isTrapped()) {
                        // A robot entering a trap that already holds one becomes an ordinary
                        // occupant. The trapped robot then stays blocked until this one moves
                        // away.
                        handleTrapProblems(currentCell, rid);

                        newCell.setOccupant(m_players[rid]);
                        move = true;
                    } else {
                        //
                        // Set the trap to us.
                        //
                        handleTrapProblems(currentCell, rid);

                        // Stepping onto an empty trap records the robot as trapped but not as
                        // occupant. The cell keeps reading TRAP, and the robot's next move goes
                        // through the wait above.
                        newCell.setTrapped(m_players[rid]);
                        trapped = true;
                    }
                }

            }
            if (move) {
                // The recorded position changes only on a completed move or when trapped; every
                // exception above leaves it as it was.
                m_robotPositions[rid] = p;
                fireLocationUpdated(
                        new WorldEvent(this, old.x, old.y, p.x, p.y, m_players[rid]));

                //
                // Check for a flag capture and a successful escape.
                //
                if (m_players[rid].equals(newCell.getHomeOwner()) &&
                        (m_flagCaptured == rid)) {
                    //
                    // Notify listeners of the game completion and then
                    // stop all of the robots.
                    //
                    m_running = false;
                    fireGameCompleted(
                            new WorldEvent(this, p.x, p.y, m_players[rid]));
                    // A robot wins by reaching its own home cell while holding the flag. All other
                    // robots are stopped first, and the mover itself last.
                    for (int i = 0; i < m_players.length; i++) {
                        if (i != rid) {
                            m_players[i].stop();
                        }
                    }
                    m_players[rid].stop();
                    return;
                }
                //
                // Slow down the game.
                //
                try {
                    // Each completed move costs 500 ms.
                    Thread.sleep(World.MOVE_DELAY_FACTOR);
                } catch (InterruptedException iex) {
                    System.out.println("Robot " + rid + " was interrupted while moving.");
                }
            } else if (trapped) {
                // The trapped robot's position is the trap cell even though it is not that cell's
                // occupant.
                m_robotPositions[rid] = p;
                fireLocationUpdated(
                        new WorldEvent(this, old.x, old.y, p.x, p.y, m_players[rid]));
                //
                // A trapped robot is held much longer.
                //
                try {
                    // Ten times the normal move delay.
                    Thread.sleep(World.TRAP_DELAY_FACTOR);
                } catch (InterruptedException iex) {
                    System.out.println("Robot " + rid + " was interrupted while moving.");
                }
            }
        }
    }

    /**
     * Called while the target cell's monitor is held; this takes the monitor of the cell being
     * left as well.
     */
    private void handleTrapProblems(Cell cell, int rid) throws WorldException {
        //
        // Release our trap on the cell we leave, or vacate it and
        // wake up a robot trapped there.
        //
        synchronized (cell) {
            // The robot held by this trap was never its occupant, so leaving only releases the
            // trap.
            if (cell.isTrapped(m_players[rid])) {
                cell.setTrapped(null);
            } else {
                // Otherwise the robot was the occupant. Clearing it lets getType fall back to the
                // contents or base type.
                cell.setOccupant(null);
                if (cell.isTrapped()) {
                    // Wakes a robot trapped in this cell so it re-checks whether it may leave.
                    // notifyAll needs the cell's monitor, which the enclosing block holds.
                    cell.notifyAll();
                }
            }
        }
    }

    private void getFlag(int rid) throws WorldException {
        // if earthquake, don't allow unauthorized stuff
        if (m_isEarthQuake) {
            return;
        }
        //
        // If we can capture the flag, make sure that
        // none else has the flag first and then
        // notify interested listeners and robot listeners.
        //
        Point p = new Point(m_robotPositions[rid]);
        // Succeeds only if no robot holds the flag and the caller stands on it. The cell reverts
        // to OPEN while m_flagPosition keeps the old point. getDistanceToFlag returns -1 from then
        // on, until pushButton places a new flag.
        if ((m_flagCaptured == -1) && (p.equals(m_flagPosition))) {
            m_maze[p.y][p.x].setContents(Type.OPEN);
            m_flagCaptured = rid;
            // Every robot's handler runs, the capturer's included.
            callFlagCapturedHandlers();
        } else {
            throw new WorldException("I don't think, the flag is here.");
        }
    }

    private void pushButton(int rid) throws WorldException {
        if (m_isEarthQuake) {
            return;
        }
        //
        // check if flag caught and we are on the button-cell
        //
        Point p = new Point(m_robotPositions[rid]);
        // The button works only while some robot holds the flag and the caller stands on the
        // button cell.
        if (m_flagCaptured >= 0 && p.equals(m_buttonPosition)) {
            //
            // Pause all robots
            //
            this.m_isEarthQuake = true;
            for (int i = 0; i < this.m_players.length; i++) {
                this.m_players[i].pause();
            }
            //
            // Put the robots to home
            //
            for (int i = 0; i < this.m_players.length; i++) {
                Point sp = this.m_robotPositions[i];
                Point hp = this.m_homes[i];
                if (this.m_maze[sp.y][sp.x].getHomeOwner() == null) {
                    this.m_maze[sp.y][sp.x].setOccupant(null);
                }
                synchronized (this.m_maze[sp.y][sp.x]) {
                    // Frees a robot trapped here and wakes it if it waits for this cell's occupant.
                    this.m_maze[sp.y][sp.x].setTrapped(null);
                    this.m_maze[sp.y][sp.x].notifyAll();
                }
                this.m_maze[hp.y][hp.x].setOccupant(this.m_players[i]);
                fireLocationUpdated(
                        new WorldEvent(this, sp.x, sp.y, hp.x, hp.y, this.m_players[i]));
                // A copy, so the live position and the home never share one Point.
                this.m_robotPositions[i] = new Point(hp);
            }
            //
            // Place the flag to random-place
            //
            p = findRandomOpenCell();
            this.m_maze[p.y][p.x].setContents(Type.FLAG);
            fireLocationUpdated(new WorldEvent(this, p.x, p.y, null));
            this.m_flagPosition = p;
            // -1 means no robot holds the flag.
            this.m_flagCaptured = -1;
            //
            // re-place all traps to random-place
            //
            for (int i = 0; i < World.TRAP_COUNT; i++) {
                Point tp = new Point(this.m_trapPositions[i]);
                // The new spot is drawn before the old one is set OPEN, so a trap never lands back
                // on the cell it left.
                p = findRandomOpenCell();
                this.m_maze[p.y][p.x].setContents(Type.TRAP);
                this.m_maze[tp.y][tp.x].setContents(Type.OPEN);
                fireLocationUpdated(
                        new WorldEvent(this, tp.x, tp.y, p.x, p.y, null));
                this.m_trapPositions[i] = p;
            }
            //
            // re-place button to random-place
            //
            Point bp = new Point(this.m_buttonPosition);
            // Same ordering as for the traps: the button never lands back on its old cell.
            p = findRandomOpenCell();
            this.m_maze[p.y][p.x].setContents(Type.BUTTON);
            this.m_maze[bp.y][bp.x].setContents(Type.OPEN);
            fireLocationUpdated(
                    new WorldEvent(this, bp.x, bp.y, p.x, p.y, null));
            this.m_buttonPosition = p;
            //
            // Now continue the robots
            //
            this.m_isEarthQuake = false;
            for (int i = 0; i < this.m_players.length; i++) {
                this.m_players[i].unpause();
            }
        } else {
            throw new WorldException("Flag not captured yet or this is not the button-field");
        }

    }

    private void createBridge(int rid, Direction dir) throws WorldException {
        //
        // Bridges can only be built on inner walls or existing bridges.
        //
        Point p = new Point(m_robotPositions[rid]);
        dir.addToPoint(p);
        Cell cell = getCell(p);
        Dimension dim = getSize();
        // The outer ring is refused. With width 10, columns 0 and 9 are outer wall.
        if ((p.x == 0) || (p.y == 0) ||
                (p.x == dim.width - 1) || (p.y == dim.height - 1)) {
            //
            // We cannot build bridges on the outer wall.
            //
            throw new WorldException("tried to build bridge on outer wall");
        } else {
            Type type = cell.getType();
            // Only walls and bridges qualify, and building on any existing bridge hands its
            // ownership to this robot. A robot standing on the cell makes it read ROBOT, which
            // lands in the else branch.
            if ((type == Type.WALL) || (type == Type.BRIDGE)) {
                //
                // If the cell we are building on is a wall or
                // bridge, then build the bridge.
                //				
                if (bridgeCount <= 0) {
                    try {
                        Thread.sleep(World.BRIDGE_DELAY_FACTOR);
                        // The sleep runs without the cell's monitor. The cell is re-checked under
                        // it, since a robot may have stepped onto it meanwhile.
                        synchronized (cell) {
                            if (cell.getType().equals(Type.ROBOT)) {
                                //
                                // If it is a robot, then cancel building and
                                // throw en exception.
                                //
                                bridgeCount++;
                                throw new WorldException("There is a another Robot!");
                            } else {
                                //
                                // Build the bridge.
                                //
                                buildBridge(rid, p, cell);
                            }
                        }
                        //
                        // Notify listeners.
                        //
                        fireLocationUpdated(new WorldEvent(this, p.x, p.y, null));
                    } catch (InterruptedException iex) {
                        System.out.println("robot " + rid + " was interrupted while building a bridge");
                    }
                } else {
                    bridgeCount--;
                    synchronized (cell) {
                        // Re-read under the monitor, since the type seen above was read without
                        // it.
                        if (cell.getType().equals(Type.ROBOT)) {
                            //
                            // If it is a robot, then cancel building and
                            // throw en exception.
                            //
                            bridgeCount++;
                            throw new WorldException("There is a another Robot!");
                        } else {

                            //
                            // Build the bridge.
                            //
                            buildBridge(rid, p, cell);
                        }
                    }
                    //
                    // Notify listeners.
                    //
                    fireLocationUpdated(new WorldEvent(this, p.x, p.y, null));
                }
            } else {
                //
                // Throw an exception indicating we can't build it.
                //
                throw new WorldException("cannot build bridge on a " + type + " cell");
            }
        }
    }

    private void buildBridge(int rid, Point p, Cell cell) throws WorldException {
        cell.setContents(Type.BRIDGE);
        // The owner is replaced, not added, so only the last builder may cross this bridge.
        cell.setBridgeOwner(m_players[rid]);
    }

    private Cell getCell(Point p) {
        try {
            // Out-of-range indices, negative ones included, give null rather than an exception.
            return (m_maze[p.y][p.x]);
        } catch (ArrayIndexOutOfBoundsException ex) {
            return (null);
        }
    }

    /**
     * Counts horizontal plus vertical steps and ignores walls.
     */
    private int getDistance(Point p1, Point p2) {
        int dx = Math.abs(p1.x - p2.x);
        int dy = Math.abs(p1.y - p2.y);

        return (dx + dy);
    }

    /**
     * <p>Simple implementation of the world interface to be
     * handed out to each registered robot.</p>
     */
    private class WorldImpl implements World {
        /**
         * <p>This identifies the registered robot.</p>
         */
        private int m_robotId = -1;

        /**
         * <p>Constructs an instance of the world interface that
         * is used to communicate with the world object.</p>
         *
         * @param id This identifies the registered robot.
         */
        public WorldImpl(int id) {
            m_robotId = id;
        }

        /**
         * <p>Gets the size of the maze.</p>
         *
         * @return The size of the maze.
         */
        public Dimension getSize() {
            return WorldServiceActivator.this.getSize();
        }

        /**
         * <p>Gets the type of cell in the maze in the specified
         * direction relative to the robot's current location.</p>
         *
         * @param dir Direction of cell relative to robot.
         * @return The type of the cell in the specified direction.
         */
        public Type getType(Direction dir) {
            return WorldServiceActivator.this.getType(m_robotId, dir);
        }

        /**
         * <p>Determins if the specified cell in the maze in the specified
         * direction is a bridge owned by the querying robot relative to the
         * robot's current location.</p>
         *
         * @param dir Direction of cell relative to robot.
         * @return <tt>true</tt> if the cell in the specified direction is a
         *         bridge owned by the robot, <tt>false</tt> otherwise.
         */
        public boolean isMyBridge(Direction dir) {
            return WorldServiceActivator.this.isMyBridge(m_robotId, dir);
        }

        /**
         * <p>Determins if the specified cell in the maze in the specified
         * direction holds a trapped robot relative to the
         * robot's current location.</p>
         *
         * @param dir Direction of cell relative to robot.
         * @return <tt>true</tt> if the cell in the specified direction
         *         contains a trapped robot, <tt>false</tt> otherwise.
         */
        public boolean isTrappedRobot(Direction dir) {
            return WorldServiceActivator.this.isTrappedRobot(m_robotId, dir);
        }

        /**
         * <p>Gets the distance in maze cells from a square in the specified
         * direction relative to the current position of the robot to the
         * flag.</p>
         *
         * @param dir Direction of square relative to robot.
         * @return The distance from the specified square to the flag in cells
         *         given the specified direction relative to the robot's
         *         current position.
         */
        public int getDistanceToFlag(Direction dir) {
            return WorldServiceActivator.this.getDistanceToFlag(m_robotId, dir);
        }

        /**
         * <p>Gets the distance in maze cells from a square in the specified
         * direction relative to the current position of the robot to the
         * button.</p>
         *
         * @param dir Direction of square relative to robot.
         * @return The distance from the specified square to the button in cells
         *         given the specified direction relative to the robot's
         *         current position.
         */
        public int getDistanceToButton(Direction dir) {
            return WorldServiceActivator.this.getDistanceToButton(m_robotId, dir);
        }

        /**
         * <p>Moves the robot in the indicated direction.</p>
         *
         * @param dir Direction to move.
         * @throws world.common.WorldException Throws exceptions if
         * there are problems moving (e.g., moves out of the field,
         * into a wall, onto another robot or onto a foreign bridge).
         */
        public void move(Direction dir) throws WorldException {
            WorldServiceActivator.this.move(m_robotId, dir);
        }

        /**
         * <p>Grabs the flag at the robots present location.</p>
         *
         * @throws world.common.WorldException Raised if the robot is not on the flag position.
         */
        public void getFlag()
                throws WorldException {
            WorldServiceActivator.this.getFlag(m_robotId);
        }

        /**
         * <p>Pushes the button at the robots present location.</p>
         *
         * @throws world.common.WorldException Raised if the robot is not on the button position.
         */
        public void pushButton() throws WorldException {
            WorldServiceActivator.this.pushButton(m_robotId);
        }

        /**
         * <p>Builds a bridge on the specified square.</p>
         *
         * @param dir Location of square relative to robot to build bridge.
         * @throws world.common.WorldException Throws exceptions if
         * there are problems building a bridge (e.g., the square is neither
         * a wall nor a bridge, a robot is on the square, or the square is
         * on the outer wall).
         */
        public void createBridge(Direction dir) throws WorldException {
            WorldServiceActivator.this.createBridge(m_robotId, dir);
        }
    }
}
