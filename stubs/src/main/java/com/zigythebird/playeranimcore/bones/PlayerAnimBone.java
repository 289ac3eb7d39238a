// Stand-in for player-animation-library's PlayerAnimBone: not the real thing.
package com.zigythebird.playeranimcore.bones;

public class PlayerAnimBone {
    private final String name;
    public float rotX, rotY, rotZ;
    public float positionX, positionY, positionZ;
    public float bend;

    public PlayerAnimBone(String name) { this.name = name; }

    public String getName() { return name; }

    public float getBend() { return bend; }

    @Override
    public String toString() {
        return String.format(java.util.Locale.ROOT, "%s rot %.3f %.3f %.3f pos %.3f %.3f %.3f bend %.3f",
                name, rotX, rotY, rotZ, positionX, positionY, positionZ, bend);
    }
}
