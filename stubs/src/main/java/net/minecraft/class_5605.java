// Stand-in for Minecraft 1.21.10's CubeDeformation (intermediary class_5605): not the real thing.
package net.minecraft;

public class class_5605 {
    /** NONE */
    public static final class_5605 field_27715 = new class_5605(0f);
    final float grow;

    public class_5605(float grow) { this.grow = grow; }

    /** Host side: this deformation grown by {@code more}. */
    class_5605 plus(float more) { return new class_5605(grow + more); }
}
