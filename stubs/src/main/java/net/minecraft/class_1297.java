// Stand-in for Minecraft 1.21.10's Entity (intermediary class_1297): not the real thing.
package net.minecraft;

import java.util.UUID;

/** Position, rotation, size and flags in fields; no physics: the host moves entities and ticks them. */
public abstract class class_1297 {
    private static int nextId = 1;
    private final int id = nextId++;
    final class_1299<?> type;
    /** level */
    public class_1937 field_6002;
    /**
     * The UUID is built from the entity id, so it is repeatable, whereas Minecraft gives each new
     * entity a randomly generated UUID.
     */
    UUID uuid = new UUID(0x1297L, id);
    boolean removed;
    double x, y, z;
    float yRot, xRot;
    /** xo, yo, zo: the position at the start of the tick */
    public double field_6014, field_6036, field_5969;
    /** tickCount */
    public int field_6012;
    /** horizontalCollision */
    public boolean field_5976;
    /** host-settable flags */
    public boolean onGround = true, sprinting, crouching, invisible;
    public class_1297 vehicle;
    class_243 deltaMovement = new class_243(0, 0, 0);
    private class_5819 random;

    protected class_1297(class_1299<?> type, class_1937 level) {
        this.type = type;
        this.field_6002 = level;
    }

    /** tick: counts the tick and remembers the old position (host side; no movement) */
    public void method_5773() {
        field_6012++;
        field_6014 = x; field_6036 = y; field_5969 = z;
    }

    /** setPos (host side) */
    public void method_5814(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    /** snapTo(x, y, z, yRot, xRot): position, old position and rotation at once */
    public void method_5808(double x, double y, double z, float yRot, float xRot) {
        method_5814(x, y, z);
        field_6014 = x; field_6036 = y; field_5969 = z;
        method_36456(yRot);
        method_36457(xRot);
    }

    public int method_5628() { return id; }
    public UUID method_5667() { return uuid; }
    /** getType */
    public class_1299<?> method_5864() { return type; }
    /** getName */
    public class_2561 method_5477() { return class_2561.method_43471("entity.minecraft." + type.id); }
    /** level */
    public class_1937 method_73183() { return field_6002; }
    /** getRandom */
    public class_5819 method_59922() {
        // Seeded from the UUID's low bits, so every run gives the same numbers, unlike Minecraft,
        // where each entity owns a freshly seeded random source.
        if (random == null) random = class_5819.method_43049(uuid.getLeastSignificantBits());
        return random;
    }

    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }
    /** position */
    public class_243 method_73189() { return new class_243(x, y, z); }
    /** getPosition(partialTick) */
    public class_243 method_30950(float pt) {
        return new class_243(field_6014 + (x - field_6014) * pt, field_6036 + (y - field_6036) * pt, field_5969 + (z - field_5969) * pt);
    }
    public int method_31477() { return (int) Math.floor(x); }
    public int method_31478() { return (int) Math.floor(y); }
    public int method_31479() { return (int) Math.floor(z); }
    /** blockPosition */
    public class_2338 method_24515() { return class_2338.method_49637(x, y, z); }
    /** chunkPosition */
    public class_1923 method_31476() { return new class_1923(method_31477() >> 4, method_31479() >> 4); }

    /** getEyeY */
    public double method_23320() { return y + type.eyeHeight; }
    /** getEyePosition */
    public class_243 method_33571() { return new class_243(x, method_23320(), z); }
    /** getBoundingBox */
    public class_238 method_5829() {
        double w = type.width / 2;
        return new class_238(x - w, y, z - w, x + w, y + type.height, z + w);
    }

    public float method_36454() { return yRot; }
    public float method_36455() { return xRot; }
    public void method_36456(float v) { yRot = v; }
    public void method_36457(float v) { xRot = v; }
    /** getViewYRot */
    public float method_5705(float pt) { return yRot; }
    /** setDeltaMovement (stored; nothing moves the entity) */
    public void method_18800(double dx, double dy, double dz) { deltaMovement = new class_243(dx, dy, dz); }

    /** distanceTo */
    public float method_5739(class_1297 o) {
        double dx = x - o.x, dy = y - o.y, dz = z - o.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public boolean method_31481() { return removed; }
    /** isAlive */
    public boolean method_5805() { return !removed; }
    /** isPickable */
    public boolean method_5863() { return false; }
    public boolean method_5767() { return invisible; }
    public boolean method_24828() { return onGround; }
    public boolean method_5624() { return sprinting; }
    public void method_5728(boolean v) { sprinting = v; }
    /** isShiftKeyDown */
    public boolean method_18276() { return crouching; }
    /** isSpectator */
    public boolean method_7325() { return false; }
    /** isSwimming */
    public boolean method_5681() { return false; }
    /** isVisuallySwimming */
    public boolean method_20232() { return false; }
    /** isPassenger */
    public boolean method_5765() { return vehicle != null; }
    /** getVehicle */
    public class_1297 method_5854() { return vehicle; }

    private boolean waterAt(double py) {
        // Only the one block at the entity's x and z and the given height is tested here, while
        // Minecraft's water state comes from fluid checks against the whole bounding box.
        return field_6002 != null && field_6002.method_8320(class_2338.method_49637(x, py, z)).method_26227().method_15767(class_3486.field_15517);
    }
    /** isInWater */
    public boolean method_5799() { return waterAt(y); }
    /** isUnderWater */
    public boolean method_5869() { return waterAt(method_23320()); }
    /** isEyeInFluid */
    public boolean method_5777(class_6862 tag) {
        return field_6002 != null && field_6002.method_8320(class_2338.method_49637(x, method_23320(), z)).method_26227().method_15767(tag);
    }

    /** Sounds played through playSound (the host prints or counts them). */
    public final java.util.List<class_3414> sounds = new java.util.ArrayList<>();
    /** playSound */
    public void method_5783(class_3414 sound, float volume, float pitch) { sounds.add(sound); }
}
