// Stand-in for Minecraft 1.21.10's WorldData (intermediary class_5219): not the real thing.
package net.minecraft;

public class class_5219 {
    private final String levelName;

    public class_5219(String levelName) { this.levelName = levelName; }

    public String method_150() { return levelName; }
}
