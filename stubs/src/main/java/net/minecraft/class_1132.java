// Stand-in for Minecraft 1.21.10's IntegratedServer (intermediary class_1132): not the real thing.
package net.minecraft;

public class class_1132 {
    private final class_2170 commands = new class_2170();
    private final class_5219 worldData;

    public class_1132(String levelName) { worldData = new class_5219(levelName); }

    // runs the task at once (there is no server thread)
    public void execute(Runnable task) { task.run(); }

    // createCommandSourceStack
    public class_2168 method_3739() { return new class_2168(); }
    public class_2170 method_3734() { return commands; }
    public class_5219 method_27728() { return worldData; }
}
