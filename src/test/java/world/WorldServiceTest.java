/*
 * Checks the world service's rules end to end. Before each test a fresh Felix runs
 * WorldServiceActivator in its system bundle, and the test takes the WorldService that activator
 * registers and attaches a Recorder before anything else happens. Tests load test.maze, a 7 by 7
 * board, register TestRobots that only count their callbacks, and drive each robot's World
 * directly from the test thread. The test never tracks positions itself: goTo and the assertions
 * read the cell the Recorder last heard for each robot, and board scans read the service's
 * getType. Refusals are checked through the WorldException message that refusal returns.
 */
package world;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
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
 * Runs WorldServiceActivator in an embedded Felix and plays through the WorldService it registers.
 */
public class WorldServiceTest {
    /**
     * Same clockwise order as Direction's constants; dirTo and freeNeighbour try the directions in
     * this order.
     */
    static final Direction[] DIRS = { Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST };
    /**
     * Its neighbours include both cells corner can return: (2, 1) above it and (1, 2) to its left.
     */
    static final Point WALL = new Point(2, 2); // an inner wall of test.maze

    /**
     * Ends any test stuck in a loop or a blocked move after two minutes.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(120);

    Felix framework;
    WorldService service;
    Recorder recorder = new Recorder();
    TestRobot a = new TestRobot("a");
    TestRobot b = new TestRobot("b");

    @Before
    public void startFramework() throws Exception {
        Map<String, Object> config = new HashMap<>();
        config.put("org.osgi.framework.storage", "target/felix-test");
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        // Runs the activator as part of the system bundle, so no bundle jar is needed; the next
        // lines expect the service to be registered once start returns.
        config.put("felix.systembundle.activators", Collections.singletonList(new WorldServiceActivator()));
        framework = new Felix(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        service = context.getService(context.getServiceReference(WorldService.class));
        // Added before any load or game, so the Recorder hears every event of the test.
        service.addWorldListener(recorder);
    }

    @After
    public void stopFramework() throws Exception {
        framework.stop();
        // Each test gets a new framework, and this waits up to ten seconds for the old one to
        // finish stopping.
        framework.waitForStop(10000);
    }

    @Test
    public void startLoadsDefaultMazeWithWallsAllRound() {
        // Without any load, the service already holds a 10 by 10 maze ringed by walls.
        assertEquals(new Dimension(10, 10), service.getSize());
        for (int i = 0; i < 10; i++) {
            assertSame(Type.WALL, service.getType(i, 0));
            assertSame(Type.WALL, service.getType(i, 9));
            assertSame(Type.WALL, service.getType(0, i));
            assertSame(Type.WALL, service.getType(9, i));
        }
    }

    @Test
    public void typesAreReadColumnFirstAndNullPastTheEdges() {
        // The first argument is the column: (3, 2) and (2, 3) hold different types, so swapping
        // the arguments would fail. An index equal to the size gives null rather than an
        // exception.
        assertSame(Type.WALL, service.getType(3, 2));
        assertSame(Type.OPEN, service.getType(2, 3));
        assertNull(service.getType(10, 1));
        assertNull(service.getType(1, 10));
    }

    @Test
    public void listenersHearEveryEventUntilRemoved() {
        Recorder removed = new Recorder();
        service.addWorldListener(removed);
        // A listener removed right after being added hears nothing afterwards.
        service.removeWorldListener(removed);
        loadTestMaze();
        service.register(a);
        service.startGame();
        service.stopGame(a);
        // For one robot the expected order is the load's worldChanged, one homeDefined, five
        // locationUpdated, then the gameCompleted from stopGame.
        assertEquals(Arrays.asList("worldChanged", "homeDefined", "locationUpdated", "locationUpdated",
                "locationUpdated", "locationUpdated", "locationUpdated", "gameCompleted"), recorder.heard);
        assertTrue(removed.heard.isEmpty());
    }

    @Test
    public void loadMazeIsIgnoredWhileAGameRuns() {
        loadTestMaze();
        assertEquals(new Dimension(7, 7), service.getSize());
        service.register(a);
        service.startGame();
        // A load during a game leaves the 7 by 7 board in place.
        service.loadMaze(getClass().getResource("/world/default.maze"));
        assertEquals(new Dimension(7, 7), service.getSize());
    }

    @Test
    public void startGamePlacesHomesTrapsFlagAndButtonAndStartsRobots() {
        loadTestMaze();
        // Starting with no robot registered adds no event beyond the load's worldChanged.
        service.startGame();
        assertEquals(Collections.singletonList("worldChanged"), recorder.heard);
        service.register(a);
        service.register(b);
        service.startGame();
        // start was called on each robot with its World.
        assertNotNull(a.world);
        assertNotNull(b.world);
        assertEquals(2, count(Type.ROBOT));
        assertEquals(3, count(Type.TRAP));
        assertEquals(1, count(Type.FLAG));
        assertEquals(1, count(Type.BUTTON));
        // homeDefined put a's home in positions, and the board shows a robot there.
        assertSame(Type.ROBOT, type(recorder.positions.get(a)));
    }

    @Test
    public void stopGameNamesTheWinnerAndTheNextGameStartsAfresh() throws Exception {
        startTestGame();
        // a holds the flag, yet stopGame names b as the winner, so the argument decides the
        // winner, not the flag.
        goTo(a, find(Type.FLAG));
        a.world.getFlag();
        service.stopGame(b);
        assertEquals(1, a.stops);
        assertEquals(1, b.stops);
        assertSame(b, recorder.winner);
        // A new start needs no new registration and puts the flag back, so its distance is no
        // longer -1.
        service.startGame();
        assertEquals(2, count(Type.ROBOT));
        assertEquals(3, count(Type.TRAP));
        assertNotEquals(-1, a.world.getDistanceToFlag(Direction.NORTH));
    }

    @Test
    public void robotSensesTheNeighbourInEachDirection() throws Exception {
        startTestGame();
        World world = a.world;
        assertEquals(new Dimension(7, 7), world.getSize());
        Point home = recorder.positions.get(a);
        Point flag = find(Type.FLAG);
        Point button = find(Type.BUTTON);
        for (Direction dir : DIRS) {
            Point n = step(home, dir);
            // A trap reads as open to the robot next to it, so seen is what the robot should
            // report.
            Type seen = type(n) == Type.TRAP ? Type.OPEN : type(n);
            assertSame(seen, world.getType(dir));
            // Distances are Manhattan: from a neighbour at (3, 2) to a flag at (5, 4) the expected
            // value is 2 + 2 = 4.
            assertEquals(Math.abs(n.x - flag.x) + Math.abs(n.y - flag.y), world.getDistanceToFlag(dir));
            assertEquals(Math.abs(n.x - button.x) + Math.abs(n.y - button.y), world.getDistanceToButton(dir));
        }
        // Pins Direction's offsets: north is one row up (y - 1) and east one column right (x + 1).
        assertEquals(Arrays.asList(new Point(home.x, home.y - 1), new Point(home.x + 1, home.y),
                new Point(home.x, home.y + 1), new Point(home.x - 1, home.y)),
                Arrays.asList(step(home, DIRS[0]), step(home, DIRS[1]), step(home, DIRS[2]), step(home, DIRS[3])));

        Point trap = freeTrap();
        goTo(a, freeNeighbour(trap));
        // Standing next to a trap, the robot still senses it as open.
        assertSame(Type.OPEN, world.getType(dirTo(recorder.positions.get(a), trap)));
    }

    @Test
    public void movesAreRefusedIntoWallsOuterRingAndRobotsAndTrapsHold() throws Exception {
        startTestGame();
        Point corner = corner();
        goTo(a, corner);
        // From (2, 1) the wall lies south and the edge north; from (1, 2) the wall lies east and
        // the edge west.
        assertEquals("There is a wall!", refusal(() -> a.world.move(dirTo(corner, WALL))));
        assertEquals("Out of field", refusal(() -> a.world.move(corner.y == 1 ? Direction.NORTH : Direction.WEST)));
        // Neither refusal moved the robot.
        assertEquals(corner, recorder.positions.get(a));

        // Steps beside b so the next move points straight at it.
        goTo(a, freeNeighbour(recorder.positions.get(b)));
        Direction toB = dirTo(recorder.positions.get(a), recorder.positions.get(b));
        assertEquals("There is a another Robot!", refusal(() -> a.world.move(toB)));

        Point trap = freeTrap();
        goTo(a, freeNeighbour(trap));
        long began = System.currentTimeMillis();
        // Entering a trap blocks this call for at least TRAP_DELAY_FACTOR milliseconds; the robot
        // ends on the trap and the board still shows a trap there, not a robot.
        a.world.move(dirTo(recorder.positions.get(a), trap));
        assertTrue(System.currentTimeMillis() - began >= World.TRAP_DELAY_FACTOR);
        assertEquals(trap, recorder.positions.get(a));
        assertSame(Type.TRAP, type(trap));

        began = System.currentTimeMillis();
        // Leaving the trap is a single step, and even that takes at least MOVE_DELAY_FACTOR
        // milliseconds.
        goTo(a, freeNeighbour(trap));
        assertTrue(System.currentTimeMillis() - began >= World.MOVE_DELAY_FACTOR);
    }

    @Test
    public void flagIsTakenOnlyOnItsCellAndEveryRobotHears() throws Exception {
        startTestGame();
        // getFlag away from the flag's cell is refused.
        refusal(a.world::getFlag);
        goTo(a, find(Type.FLAG));
        a.world.getFlag();
        assertEquals(1, a.flags);
        // Both robots' flagCapturedHandler ran once, and while the flag is held its distance reads
        // -1.
        assertEquals(1, b.flags);
        assertEquals(-1, b.world.getDistanceToFlag(Direction.NORTH));
        // A second getFlag by the holder is refused too.
        refusal(a.world::getFlag);
    }

    @Test
    public void flagHolderReachingHomeWinsAndEndsTheGame() throws Exception {
        startTestGame();
        Point home = recorder.positions.get(a);
        goTo(a, find(Type.FLAG));
        a.world.getFlag();
        // The move that lands on home ends the game; no stopGame call is made.
        goTo(a, home);
        assertSame(a, recorder.winner);
        assertEquals(1, a.stops);
        assertEquals(1, b.stops);
        // Once the game has ended, loadMaze takes effect again.
        service.loadMaze(getClass().getResource("/world/default.maze"));
        assertEquals(new Dimension(10, 10), service.getSize());
    }

    @Test
    public void buttonWithTheFlagShakesEverythingAnewAndFreesTrappedRobots() throws Exception {
        // c is registered before startTestGame, so three robots play.
        TestRobot c = new TestRobot("c");
        service.register(c);
        startTestGame();
        Point homeA = recorder.positions.get(a);
        Point homeB = recorder.positions.get(b);
        Point trap = freeTrap();
        goTo(b, freeNeighbour(trap));
        b.world.move(dirTo(recorder.positions.get(b), trap));
        goTo(c, freeNeighbour(trap));
        c.world.move(dirTo(recorder.positions.get(c), trap));
        Direction away = dirTo(trap, freeNeighbour(trap));
        // The blocked move runs on its own thread so the test can go on; the test expects it to
        // finish once the button resets the board.
        Thread waiting = inThread(() -> b.world.move(away)); // waits for c to leave the trap

        Point button = find(Type.BUTTON);
        goTo(a, button);
        // Refused without the flag.
        refusal(a.world::pushButton);
        goTo(a, find(Type.FLAG));
        a.world.getFlag();
        // Refused while holding the flag but standing on the flag's cell instead of the button.
        refusal(a.world::pushButton);
        goTo(a, button);
        a.world.pushButton();
        // Pushing pauses and unpauses a and b once each; c's counters are not checked.
        assertEquals(Arrays.asList(1, 1, 1, 1), Arrays.asList(a.pauses, a.unpauses, b.pauses, b.unpauses));
        // Every robot is back on its home, and the flag, button and traps are placed anew with the
        // flag free again.
        assertEquals(homeA, recorder.positions.get(a));
        assertEquals(homeB, recorder.positions.get(b));
        assertEquals(1, count(Type.FLAG));
        assertEquals(1, count(Type.BUTTON));
        assertEquals(3, count(Type.TRAP));
        assertNotEquals(-1, a.world.getDistanceToFlag(Direction.NORTH));
        // b's waiting move must end within two seconds, leaving b at its home and all three robots
        // on the board.
        waiting.join(2000);
        assertFalse(waiting.isAlive());
        assertEquals(homeB, recorder.positions.get(b));
        assertEquals(3, count(Type.ROBOT));
    }

    @Test
    public void bridgesGoOnInnerWallsOnlyAndTheThirdWaits() throws Exception {
        startTestGame();
        Point corner = corner();
        goTo(a, corner);
        // b stands on another free side of the same inner wall, since a's cell now reads as a
        // robot.
        Point other = freeNeighbour(WALL);
        goTo(b, other);
        Direction toWall = dirTo(corner, WALL);
        assertEquals("tried to build bridge on outer wall",
                refusal(() -> a.world.createBridge(corner.y == 1 ? Direction.NORTH : Direction.WEST)));
        // A bridge toward (1, 1), which both corner cells touch, is refused; only the refusal is
        // checked, not its message.
        refusal(() -> a.world.createBridge(dirTo(corner, new Point(1, 1))));

        long began = System.currentTimeMillis();
        // Two calls toward the same wall both return in under BRIDGE_DELAY_FACTOR milliseconds,
        // and the bridge counts as a's.
        a.world.createBridge(toWall);
        a.world.createBridge(toWall);
        assertTrue(System.currentTimeMillis() - began < World.BRIDGE_DELAY_FACTOR);
        assertTrue(a.world.isMyBridge(toWall));
        assertFalse(b.world.isMyBridge(dirTo(other, WALL)));
        // b cannot cross a's bridge from its own side.
        assertEquals("This is a bridge. But not yours", refusal(() -> b.world.move(dirTo(other, WALL))));

        began = System.currentTimeMillis();
        // The third call blocks for at least BRIDGE_DELAY_FACTOR milliseconds.
        a.world.createBridge(toWall);
        assertTrue(System.currentTimeMillis() - began >= World.BRIDGE_DELAY_FACTOR);
        // After that, a can step onto the wall cell over its bridge.
        a.world.move(toWall);
        assertEquals(WALL, recorder.positions.get(a));
    }

    void loadTestMaze() {
        service.loadMaze(getClass().getResource("/test.maze"));
    }

    /**
     * Registration comes before start so both robots get homes and a World; a test that adds c
     * registers it before calling this.
     */
    void startTestGame() {
        loadTestMaze();
        service.register(a);
        service.register(b);
        service.startGame();
    }

    /** A cell between the inner wall and the outer ring: (2, 1), or (1, 2) when b stands there. */
    Point corner() {
        Point corner = new Point(2, 1);
        // Any robot other than a on (2, 1) switches the choice to (1, 2), which is not checked in
        // turn.
        return type(corner) == Type.ROBOT && !recorder.positions.get(a).equals(corner) ? new Point(1, 2) : corner;
    }

    Type type(Point p) {
        return service.getType(p.x, p.y);
    }

    int count(Type type) {
        int n = 0;
        // The bounds are fixed to test.maze's 7 by 7 size.
        for (int row = 0; row < 7; row++) {
            for (int column = 0; column < 7; column++) {
                n += service.getType(column, row) == type ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Scans row by row, so the first match in reading order wins; returns null when there is none.
     */
    Point find(Type type) {
        for (int row = 0; row < 7; row++) {
            for (int column = 0; column < 7; column++) {
                if (service.getType(column, row) == type) {
                    return new Point(column, row);
                }
            }
        }
        return null;
    }

    /** A trap that the robots' homes do not wall in. */
    Point freeTrap() {
        for (int row = 0; row < 7; row++) {
            for (int column = 0; column < 7; column++) {
                Point p = new Point(column, row);
                // freeNeighbour may return a trap, so a trap with only traps beside it still
                // counts; a trap surrounded by walls and robots is skipped.
                if (type(p) == Type.TRAP && freeNeighbour(p) != null) {
                    return p;
                }
            }
        }
        return null;
    }

    static Point step(Point p, Direction dir) {
        Point n = new Point(p);
        dir.addToPoint(n);
        return n;
    }

    /**
     * Returns null when to is not one of from's four neighbours.
     */
    static Direction dirTo(Point from, Point to) {
        for (Direction dir : DIRS) {
            if (step(from, dir).equals(to)) {
                return dir;
            }
        }
        return null;
    }

    /** A neighbour of p that is no wall and no robot, a trap only when there is nothing else. */
    Point freeNeighbour(Point p) {
        // Tries the types in priority order, each over all four directions, so an open cell to the
        // west beats a trap to the north. Cells off the board read null and never match.
        for (Type free : new Type[] { Type.OPEN, Type.FLAG, Type.BUTTON, Type.TRAP }) {
            for (Direction dir : DIRS) {
                if (type(step(p, dir)) == free) {
                    return step(p, dir);
                }
            }
        }
        return null;
    }

    /** Walks the robot to target by the shortest way round robots, and round traps where it can. */
    void goTo(TestRobot robot, Point target) throws WorldException {
        // Traps are allowed only after a pass finds no way without them, and stay allowed for the
        // rest of the walk.
        boolean traps = false;
        // Reads the robot's cell from the Recorder, so each move must have reported its
        // locationUpdated before the next pass.
        while (!recorder.positions.get(robot).equals(target)) {
            // Recomputed after every step, because the robot's own move changes which cells read
            // as a robot.
            int[][] dist = distances(target, traps);
            Point p = recorder.positions.get(robot);
            Direction best = null;
            for (Direction dir : DIRS) {
                Point n = step(p, dir);
                // Picks the reachable neighbour with the lowest distance, with ties going to the
                // earlier direction; dist is indexed [row][column].
                if (dist[n.y][n.x] >= 0 && (best == null || dist[n.y][n.x] < dist[step(p, best).y][step(p, best).x])) {
                    best = dir;
                }
            }
            if (best == null) {
                traps = true;
            } else {
                robot.world.move(best);
            }
        }
    }

    /**
     * Breadth-first search outward from target over cells a robot may enter, so each value is the
     * number of steps from that cell to target, and -1 marks cells not reached, walls and robots
     * among them. The target gets 0 whatever its type, so a home or a trap can be a goal. For
     * example, a cell two open steps away gets 2.
     */
    int[][] distances(Point target, boolean traps) {
        int[][] dist = new int[7][7];
        for (int[] row : dist) {
            Arrays.fill(row, -1);
        }
        dist[target.y][target.x] = 0;
        Deque<Point> queue = new ArrayDeque<>(Collections.singleton(target));
        while (!queue.isEmpty()) {
            Point c = queue.poll();
            for (Direction dir : DIRS) {
                Point n = step(c, dir);
                Type t = type(n);
                if (dist[n.y][n.x] < 0 && (t == Type.OPEN || t == Type.FLAG || t == Type.BUTTON || traps && t == Type.TRAP)) {
                    dist[n.y][n.x] = dist[c.y][c.x] + 1;
                    queue.add(n);
                }
            }
        }
        return dist;
    }

    /**
     * Lets lambdas and method references that throw WorldException, such as a.world::getFlag, be
     * passed to refusal and inThread.
     */
    interface Action {
        void run() throws WorldException;
    }

    /**
     * Runs the action on a daemon thread and drops any refusal, so the caller only watches whether
     * the thread ends.
     */
    static Thread inThread(Action action) {
        Thread thread = new Thread(() -> {
            try {
                action.run();
            } catch (WorldException e) {
                // only whether the thread ends counts
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** The message the action is refused with; fails when it is not refused. */
    static String refusal(Action action) {
        try {
            action.run();
        } catch (WorldException e) {
            return e.getMessage();
        }
        throw new AssertionError("not refused");
    }

    static class Recorder implements WorldListener {
        /**
         * Event names in the order heard, events for items included.
         */
        final List<String> heard = new ArrayList<>();
        /**
         * Each robot's last known cell, taken from homeDefined and from locationUpdated events
         * that carry a robot.
         */
        final Map<Robot, Point> positions = new HashMap<>();
        Robot winner;

        public void worldChanged(WorldEvent e) {
            heard.add("worldChanged");
        }

        public void homeDefined(WorldEvent e) {
            heard.add("homeDefined");
            positions.put(e.getRobot(), new Point(e.getNewColumn(), e.getNewRow()));
        }

        public void locationUpdated(WorldEvent e) {
            heard.add("locationUpdated");
            // A null robot means an item moved; the event is logged in heard but there is no robot
            // position to keep.
            if (e.getRobot() != null) {
                positions.put(e.getRobot(), new Point(e.getNewColumn(), e.getNewRow()));
            }
        }

        public void gameCompleted(WorldEvent e) {
            heard.add("gameCompleted");
            winner = e.getRobot();
        }
    }

    /**
     * Does nothing on its own: start only keeps the World, so the tests make every move
     * themselves, and the counters record how often the service called back.
     */
    static class TestRobot implements Robot {
        final String name;
        World world;
        int pauses, unpauses, stops, flags;

        TestRobot(String name) {
            this.name = name;
        }

        public void start(World world) {
            this.world = world;
        }

        public void pause() {
            pauses++;
        }

        public void unpause() {
            unpauses++;
        }

        public void stop() {
            stops++;
        }

        public void flagCapturedHandler() {
            flags++;
        }

        public Icon getIcon() {
            return null;
        }

        public String toString() {
            return name;
        }
    }
}
