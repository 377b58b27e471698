// Stand-in for the server (stubs/): a plain host that loads each plug-in by its plugin.yml, ticks,
// runs scheduled tasks, dispatches events and commands, and reads console commands. No game runs.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockRedstoneEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private static final String HELP = """
            Console commands:
              <plug-in command> [args]           run it as the console, e.g. blackbox stats
              tab <command line>                 what the command's tab completer offers
              join <name> | op <name>            a player joins at the spawn | becomes op
              sudo <name> <command line>         run a command as that player
              summon <type> <x> <y> <z>          add an entity at that block
              setblock <x> <y> <z> <material>    set a block (air clears it)
              power <x> <y> <z> <0-15>           change the redstone current at a block
              tick rate <n>                      change the target tick rate
              stop                               disable the plug-ins and exit""";

    private final File folder;
    private final PrintStream out;
    private final CommandSender console;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final Map<List<Integer>, Integer> redstoneCurrents = new HashMap<>();
    /** Real times of the ticks of about the last second, from which getTPS measures the rate. */
    private final Deque<Long> tickTimes = new ArrayDeque<>();
    private final Queue<String> consoleLines = new ConcurrentLinkedQueue<>();
    private volatile int tickRate = 20;
    private volatile boolean running = true;

    public Server(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        this.console = new CommandSender("", out);
        worlds.put("world", new World("world"));
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."), System.out);
        server.loadPlugins();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    server.consoleLines.add(line);
                }
            } catch (Exception e) {
                server.out.println("Console closed: " + e.getMessage());
            }
            server.consoleLines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        while (server.running) {
            long next = System.nanoTime() + 1_000_000_000L / server.tickRate;
            server.tick();
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
        }
        // The console reader may still wait on input; the server is done.
        System.exit(0);
    }

    /** Finds each plugin.yml on the classpath, creates its main class, registers its commands and enables it. */
    @SuppressWarnings("unchecked")
    public void loadPlugins() throws Exception {
        Enumeration<URL> descriptions = getClass().getClassLoader().getResources("plugin.yml");
        while (descriptions.hasMoreElements()) {
            Map<String, Object> description;
            try (InputStream in = descriptions.nextElement().openStream()) {
                description = new Yaml().load(in);
            }
            String name = (String) description.get("name");
            JavaPlugin plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
            plugin.init(this, name, new File(folder, "plugins/" + name), logger(name));
            for (String command : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
                commands.put(command, new PluginCommand());
            }
            plugins.add(plugin);
            plugin.getLogger().info("Enabling " + name + " v" + description.get("version"));
            plugin.onEnable();
        }
    }

    /** One tick: runs the due tasks, then the console lines typed since the last tick. */
    public void tick() {
        long now = System.nanoTime();
        tickTimes.addLast(now);
        while (now - tickTimes.peekFirst() >= 1_000_000_000L) tickTimes.pollFirst();
        scheduler.tick();
        for (String line = consoleLines.poll(); running && line != null; line = consoleLines.poll()) {
            console(line);
        }
    }

    /** Ticks a second over the last second of ticks; only index 0 is measured. */
    public double[] getTPS() {
        long span = tickTimes.isEmpty() ? 0 : tickTimes.peekLast() - tickTimes.peekFirst();
        // Paper's getTPS returns three averages (over 1, 5 and 15 minutes). This stub returns a
        // single value measured over the ticks of the last second, and the target tick rate while
        // fewer than two tick times span any time.
        return new double[] { span > 0 ? (tickTimes.size() - 1) * 1e9 / span : tickRate };
    }

    public void console(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "tab" -> out.println(tabComplete(line.stripLeading().substring(3).stripLeading()));
                case "join" -> players.put(words[1], new Player(words[1], new Location(getWorld("world"), 0.5, 64, 0.5), out));
                case "op" -> player(words[1]).setOp(true);
                case "sudo" -> dispatch(player(words[1]), line.trim().split("\\s+", 3)[2]);
                case "summon" -> block(words, 2).getChunk().addEntity(new Entity());
                case "setblock" -> block(words, 1).getChunk().setBlock(Integer.parseInt(words[1]), Integer.parseInt(words[2]),
                        Integer.parseInt(words[3]), Material.valueOf(words[4].toUpperCase()));
                case "power" -> power(words);
                case "tick" -> {
                    if (!words[1].equals("rate")) throw new IllegalArgumentException("tick takes rate <n>");
                    tickRate = Math.max(1, Integer.parseInt(words[2]));
                }
                case "stop" -> stop();
                default -> {
                    if (commands.containsKey(words[0].toLowerCase())) dispatch(console, line);
                    else out.println(HELP);
                }
            }
        } catch (RuntimeException e) {
            out.println("Error: " + e + "\n" + HELP);
        }
    }

    public void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().replaceFirst("^/", "").split("\\s+");
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage(Component.text("Unknown command: " + words[0]));
            return;
        }
        command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** As Bukkit does, a trailing space starts a new, empty argument. */
    private List<String> tabComplete(String commandLine) {
        String[] words = commandLine.split(" ", -1);
        return commands.get(words[0].toLowerCase()).tabComplete(console, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    private void power(String[] words) {
        List<Integer> key = List.of(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
        int oldCurrent = redstoneCurrents.getOrDefault(key, 0);
        int newCurrent = Integer.parseInt(words[4]);
        redstoneCurrents.put(key, newCurrent);
        if (newCurrent != oldCurrent) {
            pluginManager.callEvent(new BlockRedstoneEvent(block(words, 1), oldCurrent, newCurrent));
        }
    }

    /** The block at the x y z given from words[from]. */
    private Block block(String[] words, int from) {
        return new Block(getWorld("world"), Integer.parseInt(words[from]), Integer.parseInt(words[from + 2]));
    }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) throw new IllegalArgumentException("no player named " + name);
        return player;
    }

    public void stop() {
        for (JavaPlugin plugin : plugins) {
            plugin.onDisable();
        }
        running = false;
    }

    /** A plug-in's logger prints one line a record. */
    private Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { out.println("[" + record.getLevel() + "] [" + name + "] " + record.getMessage()); }
            @Override public void flush() { out.flush(); }
            @Override public void close() {}
        });
        return logger;
    }

    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public World getWorld(String name) { return worlds.get(name); }
    public Collection<Player> getOnlinePlayers() { return new ArrayList<>(players.values()); }
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }
}
