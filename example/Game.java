/*
 * Starts an OSGi framework found through ServiceLoader, installs and starts the world bundle jar
 * from target, and plays one game through the WorldService that bundle registers. main attaches a
 * listener that prints every event, optionally loads a maze file, registers two Explorer robots,
 * starts the game and prints one snapshot of the board. It then blocks on a latch that only
 * gameCompleted releases, stops the framework and prints the winner. Each Explorer runs its own
 * daemon thread once given a World, and steers only by what that World reports about the cells
 * around it.
 */
package example;

import java.awt.Dimension;
import java.awt.Point;
import java.io.File;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.swing.Icon;

import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

import world.common.Direction;
import world.common.Robot;
import world.common.Type;
import world.common.World;
import world.common.WorldEvent;
import world.common.WorldException;
import world.common.WorldListener;
import world.common.WorldService;

/**
 * Runs the world bundle in Apache Felix and plays one game with two robots.
 * Usage: java -cp "target/classes:target/dependency/*" example/Game.java [maze-file]
 */
public class Game {
    /**
     * Set in gameCompleted just before the latch is counted down, so main reads it only after the
     * winner is known; volatile makes the write from the listener's thread visible to main.
     */
    static volatile Robot winner;

    public static void main(String[] args) throws Exception {
        // Takes the first file in target whose name matches world-*.jar. target must exist and
        // hold at least one such jar, or listFiles or the index fails; if several match, the
        // listing order decides which one is used.
        File jar = new File("target").listFiles((dir, name) -> name.matches("world-.*\\.jar"))[0];
        Map<String, String> config = new HashMap<>();
        // Framework state lives under target/felix-cache and is wiped on the first init of this
        // run, so bundles installed by an earlier run are not reused.
        config.put("org.osgi.framework.storage", "target/felix-cache");
        config.put("org.osgi.framework.storage.clean", "onFirstInit");
        // world.common from the class path, at the version the bundle exports, so both share it
        config.put("org.osgi.framework.system.packages.extra",
                "world.common;version=" + jar.getName().replaceAll("world-|\\.jar", ""));
        // Uses the first FrameworkFactory the class path provides. The framework is started before
        // its context is taken, so the bundle can be installed and started right away.
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
        framework.start();
        BundleContext context = framework.getBundleContext();
        context.installBundle(jar.toURI().toString()).start();
        // The service is looked up straight after the bundle starts; if nothing is registered
        // under WorldService by then, the reference is null.
        WorldService world = context.getService(context.getServiceReference(WorldService.class));

        // Counted down once, by gameCompleted, which lets main go on to shut everything down.
        CountDownLatch done = new CountDownLatch(1);
        world.addWorldListener(new WorldListener() {
            public void worldChanged(WorldEvent e) {
                System.out.println("world changed: " + world.getSize().width + " x " + world.getSize().height);
            }
            public void homeDefined(WorldEvent e) {
                System.out.println("home of " + e.getRobot() + ": " + e.getNewColumn() + "," + e.getNewRow());
            }
            public void locationUpdated(WorldEvent e) {
                // A null robot marks a move of something other than a robot, which is printed as
                // item.
                System.out.println((e.getRobot() == null ? "item" : e.getRobot().toString()) + ": "
                        + e.getOldColumn() + "," + e.getOldRow() + " -> " + e.getNewColumn() + "," + e.getNewRow());
            }
            public void gameCompleted(WorldEvent e) {
                System.out.println("game completed, winner: " + e.getRobot());
                winner = e.getRobot();
                done.countDown();
            }
        });
        // With no argument the game runs on whatever maze the service already holds.
        if (args.length > 0) {
            world.loadMaze(new File(args[0]).toURI().toURL());
        }
        // startGame is what hands each registered robot its World through start, so both robots
        // are registered first.
        world.register(new Explorer("red"));
        world.register(new Explorer("blue"));
        world.startGame();

        // A single snapshot taken right after the start while the explorers may already be moving.
        // Each cell maps to one character, and any type not listed, null included, prints as '.'.
        Dimension size = world.getSize();
        for (int row = 0; row < size.height; row++) {
            StringBuilder line = new StringBuilder();
            for (int column = 0; column < size.width; column++) {
                Type type = world.getType(column, row);
                line.append(type == Type.WALL ? '#' : type == Type.ROBOT ? 'R' : type == Type.TRAP ? 'T'
                        : type == Type.FLAG ? 'F' : type == Type.BUTTON ? 'B' : type == Type.BRIDGE ? '=' : '.');
            }
            System.out.println(line);
        }
        // No timeout: main waits for as long as the game runs.
        done.await();
        framework.stop();
        // Waits at most ten seconds for shutdown; System.exit then ends the JVM whatever threads
        // remain.
        framework.waitForStop(10000);
        System.out.println("The winner is " + winner + ".");
        System.exit(0);
    }
}

/**
 * Explores depth-first from its home, nearest to the flag first, and walks its moves back home
 * once it holds the flag.
 */
class Explorer implements Robot, Runnable {
    /**
     * Indexed 0 to 3 clockwise, so (d + 2) % 4 is the opposite direction: 0 north gives 2 south,
     * and 3 west gives 1 east.
     */
    private static final Direction[] DIRECTIONS = { Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST };

    private final String name;
    private World world;
    /**
     * Read and written only inside synchronized methods, so the object's monitor guards it.
     */
    private boolean paused;
    /**
     * Cleared by stop or by an interrupt; checked on every loop pass and while paused.
     */
    private volatile boolean running;

    Explorer(String name) {
        this.name = name;
    }

    /**
     * Keeps the World for the loop and runs that loop on a daemon thread named after the robot, so
     * the thread alone never keeps the JVM alive.
     */
    public void start(World world) {
        this.world = world;
        running = true;
        Thread thread = new Thread(this, name);
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void pause() {
        paused = true;
    }

    public synchronized void unpause() {
        paused = false;
        notifyAll();
    }

    /**
     * Unpausing after clearing running wakes a thread parked in holdWhilePaused, so it sees
     * running is false and leaves run.
     */
    public void stop() {
        running = false;
        unpause();
    }

    public void flagCapturedHandler() {
    }

    public Icon getIcon() {
        return null;
    }

    public String toString() {
        return name;
    }

    /**
     * position is the robot's offset from its home, changed only by moves that succeeded. moves
     * holds the direction of every forward step, newest on top, so walking back pops them in
     * reverse order.
     */
    public void run() {
        Point position = new Point();
        Set<Point> visited = new HashSet<>();
        visited.add(new Point(position));
        Deque<Integer> moves = new ArrayDeque<>();
        boolean flag = false;
        while (running) {
            holdWhilePaused();
            // getFlag succeeds only on the flag's cell and throws anywhere else, so the call also
            // tests where the robot stands.
            if (!flag) {
                try {
                    world.getFlag();
                    flag = true;
                } catch (WorldException notHere) {
                    // the flag is elsewhere
                }
            }
            Integer next = null;
            boolean back = flag;
            if (flag) {
                // Holding the flag, it retraces the newest forward step in the opposite direction.
                // For example, a last step east (1) gives west (3).
                next = (moves.peek() + 2) % 4;
            } else {
                // Among free neighbours not yet visited, picks the one the World reports nearest
                // the flag; getDistanceToFlag is asked again on every comparison.
                next = Arrays.asList(0, 1, 2, 3).stream()
                        .filter(d -> isFree(d) && !visited.contains(step(position, d)))
                        .min(Comparator.comparingInt(d -> world.getDistanceToFlag(DIRECTIONS[d]))).orElse(null);
                // At a dead end with steps left on the stack, it backtracks one step; setting back
                // makes tryMove pop the step instead of pushing a new one.
                if (next == null && !moves.isEmpty()) {
                    next = (moves.peek() + 2) % 4;
                    back = true;
                } else if (next == null) {
                    // The current cell is added again at the end of this pass, so home itself
                    // stays visited.
                    visited.clear(); // home again with nothing left to explore: start afresh
                }
            }
            // A failed move leaves position and moves unchanged. A robot without the flag then
            // takes the first free direction in north, east, south, west order as a forward step,
            // which is pushed and later walked back like any other. If that fails too, the robot
            // sleeps 200 ms before the next pass.
            if (next == null || !tryMove(next, back, moves, position)) {
                // blocked: the flag holder waits and tries again, the other one steps aside
                int aside = flag ? -1 : Arrays.asList(0, 1, 2, 3).stream().filter(d -> isFree(d)).findFirst().orElse(-1);
                if (aside < 0 || !tryMove(aside, false, moves, position)) {
                    pauseFor(200);
                }
            }
            // Marks the cell the robot ends on, whether it moved or not.
            visited.add(new Point(position));
        }
    }

    /**
     * A neighbour reported as a robot is not tried at all, and a refusal from move changes
     * nothing. Only after move returns are position and the stack updated, so both stay in step
     * with the World.
     */
    private boolean tryMove(int d, boolean back, Deque<Integer> moves, Point position) {
        if (world.getType(DIRECTIONS[d]) == Type.ROBOT) {
            return false;
        }
        try {
            world.move(DIRECTIONS[d]);
        } catch (WorldException refused) {
            return false;
        }
        DIRECTIONS[d].addToPoint(position);
        if (back) {
            moves.pop();
        } else {
            moves.push(d);
        }
        return true;
    }

    private boolean isFree(int d) {
        Type type = world.getType(DIRECTIONS[d]);
        // Walls, robots and bridges count as blocked, while traps are entered like open cells.
        return type == Type.OPEN || type == Type.FLAG || type == Type.BUTTON || type == Type.TRAP;
    }

    /**
     * Works on a copy, so the caller's position is left unchanged.
     */
    private static Point step(Point position, int d) {
        Point p = new Point(position);
        DIRECTIONS[d].addToPoint(p);
        return p;
    }

    private synchronized void holdWhilePaused() {
        // Loops because wait can return without a call to unpause; an interrupt ends the robot
        // instead of pausing it further.
        while (paused && running) {
            try {
                wait();
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    private void pauseFor(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupted sleep stops the robot.
            running = false;
        }
    }
}
